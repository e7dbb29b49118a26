package com.mivorio.dev844351.app981088;

/** Receives the result of a tag lookup (FileInfoTask, AssetInfoTask) on the main thread. */
public interface TrackInfoListener {

    /** @param info the track's tags, or null when the track could not be read */
    void onTrackInfo(TrackInfo info);
}
