package com.mivorio.dev844351.app981088;

/**
 * Shows the item's own data without looked-up details.
 */
final class TrackInfoRunnableAlt implements Runnable {
    /**
     * Invoker.
     */
    final Audio579140 owner;
    /**
     * Item in question.
     */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param parent Owner
     * @param item Actual track to display
     */
    TrackInfoRunnableAlt(Audio579140 parent, AudioItem item) {
        owner = parent;
        this.item = item;
    }

    /**
     * Call to run it.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        // Unlike TrackInfoCallbackAlt, prepareTrackInfoDialog runs before the fields are set. Only
        // title and description come from the item; the rest are blanked.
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
