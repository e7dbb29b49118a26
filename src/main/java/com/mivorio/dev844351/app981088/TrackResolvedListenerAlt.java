package com.mivorio.dev844351.app981088;

/**
 * Listener for stream metadata lookups.
 */
final class TrackResolvedListenerAlt implements StreamMetadataTask.Listener {
    /**
     * Parent.
     */
    final Audio579140 owner;
    /**
     * Item being displayed.
     */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param parent Audio for ui etc.
     * @param item Current item.
     */
    TrackResolvedListenerAlt(Audio579140 parent, AudioItem item) {
        owner = parent;
        this.item = item;
    }

    /**
     * Called with the lookup result.
     *
     * @param info The resolved ShoutcastInfo.
     */
    @Override
    public final void onResult(ShoutcastInfo info) {
        // Display is left to the owner; this listener keeps only owner and item.
        owner.buildAndShowInfo(item, info);
    }

    /**
     * Called when the status changes.
     *
     * @param statusText status text.
     * @param statusCode status code.
     */
    @Override
    public final void onError(String statusText, int statusCode) {
        // Only status codes -3 and -1 store their text in the owner's lastFailedStreamUrl; any
        // other status is ignored.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastFailedStreamUrl = statusText;
        }
    }
}
