/*
 * Passes a stream metadata request's outcome for one audio item back to its owning Audio579111. A
 * result goes to loadTrackInfo for that item.
 */
package com.mivorio.dev844351.app981088;

/** Receives the result of a stream metadata request for an audio item */
final class Audio579111_StreamMetadataListener
        implements StreamMetadataTask.Listener
{
    final Audio579111 owner;
    final AudioItem item;

    Audio579111_StreamMetadataListener(Audio579111 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        owner.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only error codes -3 and -1 store the message as lastFailedStreamUrl; any other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1)
            owner.lastFailedStreamUrl = message;
    }
}
