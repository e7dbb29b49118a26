package com.mivorio.dev844351.app981088;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset, opened with AssetManager.openFd; the descriptor is closed. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        finally {
            // the retriever keeps no use of the descriptor once setDataSource returns
            try {
                afd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
