package com.mivorio.dev844351.app981088;

/**
 * Forwards a stream metadata lookup for one item to its owner.
 */
final class TrackResolvedListener implements StreamMetadataTask.Listener {
    final Audio579136 owner;
    final AudioItem item;

    TrackResolvedListener(Audio579136 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.openTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String statusText, int statusCode) {
        // Only status codes -3 and -1 keep their text in lastFailedStreamUrl; any other status is
        // dropped.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastFailedStreamUrl = statusText;
        }
    }
}
