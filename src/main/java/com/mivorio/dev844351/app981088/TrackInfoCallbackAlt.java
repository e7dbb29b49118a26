package com.mivorio.dev844351.app981088;

/**
 * Listener for track info lookups.
 */
final class TrackInfoCallbackAlt implements TrackInfoListener {
    /**
     * Parent.
     */
    final Audio579140 owner;
    /**
     * Item in question.
     */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param parent Owner.
     * @param item Item in question
     */
    TrackInfoCallbackAlt(Audio579140 parent, AudioItem item) {
        owner = parent;
        this.item = item;
    }

    /**
     * Called when data received.
     *
     * @param info Audio track details, or null.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year cleared so values from
        // an earlier track are not shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the lookup returned.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.scrollTrackInfoToTop();
        owner.showingTrackInfo = true;

        owner.prepareTrackInfoDialog();

        // Show track info
        owner.showDialog(2);
    }

}
