/*
 * Fills the owner's track-info fields for one AudioItem from a lookup result and opens the
 * track-info dialog.
 */
package com.mivorio.dev844351.app981088;

final class AudioItemTrackInfoListener implements TrackInfoListener {
    final Audio579192 owner;
    final AudioItem audioItem;

    AudioItemTrackInfoListener(Audio579192 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // State is reset before the fields are filled in; scrollTrackInfoToTop runs after they
        // are assigned.
        this.owner.endTrackInfoLookup();
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null result blanks artist, album and year, so values from an earlier item never show.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.scrollTrackInfoToTop();
        // The flag is set and prepareTrackInfoDialog runs before showDialog(2). Dialog 3 was
        // already removed at the start.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
