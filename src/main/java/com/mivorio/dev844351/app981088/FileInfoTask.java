package com.mivorio.dev844351.app981088;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a local file (a path) or of a file on a web server (an http(s) URL). */
class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        }
        else {
            retriever.setDataSource(uri);
        }
    }
}
