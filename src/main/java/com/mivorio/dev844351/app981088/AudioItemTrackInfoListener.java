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
        // State is reset before the fields are filled in; bindTrackInfoFields runs after they
        // are assigned.
        Audio579192.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null result leaves artist, album and year empty, the same as
        // TrackInfoFallbackRunnable.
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
        Audio579192.bindTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        Audio579192.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
