/*
 * Handles a finished track-info lookup for one AudioItem by filling the owner's track-info fields
 * and showing dialog 2. Title and description come from the item. Artist, album and year come from
 * the lookup, or are blank when it returns null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev844351.app981088;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio579136 owner;
    final AudioItem item;

    TrackInfoCallback(Audio579136 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the lookup ended before the fields are refilled and dialog 2 is
        // shown.
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.scrollTrackInfoToTop();
        owner.showingTrackInfo = true;

        owner.prepareTrackInfoDialog();

        // Show track info
        owner.showDialog(2);
    }
}
