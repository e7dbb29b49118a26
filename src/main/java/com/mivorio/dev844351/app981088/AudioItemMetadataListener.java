/*
 * Passes the result of a stream metadata lookup for one AudioItem back to the owning Audio579192.
 * A result goes to onTrackInfoLoaded with that item, and some errors record the failed stream url.
 */
package com.mivorio.dev844351.app981088;

final class AudioItemMetadataListener implements StreamMetadataTask.Listener {
    final Audio579192 owner;
    final AudioItem audioItem;

    AudioItemMetadataListener(Audio579192 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.owner.onTrackInfoLoaded(this.audioItem, result);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // only error codes -3 and -1 keep the stream's url
        if (code == -3 || code == -1) {
            this.owner.lastFailedStreamUrl = streamUrl;
        }
    }
}
