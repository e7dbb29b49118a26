package com.mivorio.dev844351.app981088;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the status of a live stream: fetches {@code /7.html} from the stream's host (SHOUTcast
 * v1) and parses its line. The listener hears on the main thread; a cancelled task tells it
 * nothing.
 */
public class StreamMetadataTask extends AsyncTask<String, Void, ShoutcastInfo> implements Cancellable {

    /** Receives the lookup of one stream. */
    public interface Listener {

        /** The stream's status, or {@link ShoutcastInfo#empty()} after a failed lookup. */
        void onResult(ShoutcastInfo info);

        /**
         * A failed lookup, told before its {@link #onResult}: code -1 when the host's status page
         * could not be read, -3 when the page held no status line; the text is the stream URL.
         */
        void onError(String text, int code);
    }

    private final Listener listener;
    private String streamUrl;
    private int errorCode;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        String html;
        try {
            html = read(new URL(new URL(streamUrl), "/7.html"));
        }
        catch (IOException e) {
            errorCode = -1;
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = ShoutcastInfo.parse(html);
        if (info == ShoutcastInfo.empty()) {
            errorCode = -3;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (errorCode != 0) {
            listener.onError(streamUrl, errorCode);
        }
        listener.onResult(info);
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // v1 hosts answer the status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        }
        finally {
            connection.disconnect();
        }
    }
}
