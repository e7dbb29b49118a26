package com.mivorio.dev844351.app981088;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's tags (artist, album, year) with MediaMetadataRetriever in the background and
 * hands them to its listener on the main thread, null when the track could not be read. A
 * cancelled task hands over nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> implements Cancellable {

    private final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the track. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    @Override
    protected TrackInfo doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        catch (RuntimeException e) {
            // the retriever cannot open the track
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
