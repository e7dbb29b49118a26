package com.mivorio.dev844351.app981088;

/**
 * Shows the track info dialog using only the item's own title and description, with every
 * looked-up field left empty.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio579192 owner;
    final AudioItem audioItem;

    TrackInfoFallbackRunnable(Audio579192 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        // scrollTrackInfoToTop runs after all fields are set, so this item opens at the top and
        // not at the previous one's scroll offset.
        this.owner.scrollTrackInfoToTop();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
