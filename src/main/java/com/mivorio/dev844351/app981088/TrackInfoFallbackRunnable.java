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
        Audio579192.resetTrackInfoState(this.owner);
        Audio579192.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        // Binding runs after all fields are set, so the dialog shows this item and not the
        // previous one.
        Audio579192.bindTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
