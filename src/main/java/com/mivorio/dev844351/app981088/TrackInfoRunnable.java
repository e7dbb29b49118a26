/*
 * Shows dialog 2 for one AudioItem without any looked-up details. After removing dialog 3 and
 * ending the lookup, it sets the owner's title and description from the item and sets artist,
 * album, year and shoutcast to empty strings.
 */
package com.mivorio.dev844351.app981088;

final class TrackInfoRunnable implements Runnable {
    final Audio579136 owner;
    final AudioItem item;
    TrackInfoRunnable(Audio579136 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        // prepareTrackInfoDialog runs before the fields are set, the reverse of TrackInfoCallback's
        // order.
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scrollTrackInfoToTop();
        owner.showingTrackInfo = true;

        // Show track info
        owner.showDialog(2);
    }
}
