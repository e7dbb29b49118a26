package com.mivorio.dev844351.app981088;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file. The data goes to a temporary file first, which becomes the target
 * only when it is complete, so an error or a cancel leaves no partial file behind.
 */
public final class HttpFetcher {
    static final String TEMP_SUFFIX = ".part";

    public interface ProgressListener {
        /**
         * Bytes between two onProgress calls. Asked again after setTotalBytes and after each call.
         */
        int getChunkSize();

        /**
         * The Content-Length, or -1 when the server sends none.
         */
        void setTotalBytes(long total);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long bytesSoFar);
    }

    private HttpFetcher() {
    }

    /**
     * Returns the target, or null when the listener cancelled. An HTTP error, a refused content
     * type and any other failure throw IOException with a message for the user.
     */
    public static File fetch(String url, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressListener listener) throws IOException {
        File temp = new File(target.getPath() + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP error " + code + " " + connection.getResponseMessage() + ": " + url);
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null) {
                for (String refused : unacceptableMimeTypes) {
                    if (refused.equalsIgnoreCase(mimeType))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            long total = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    total = -1;
                }
            }
            if (listener != null)
                listener.setTotalBytes(total);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long count = 0;
                long nextReport = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;
                int n;
                // reads stop at each report boundary, so progress comes in whole chunks
                while ((n = in.read(buffer, 0, (int) Math.min(buffer.length, nextReport - count))) > 0) {
                    out.write(buffer, 0, n);
                    count += n;
                    if (count >= nextReport) {
                        if (listener.onProgress(count))
                            return null;
                        nextReport = count + listener.getChunkSize();
                    }
                }
                if (listener != null && listener.onProgress(count))
                    return null;
            } finally {
                out.close();
                in.close();
            }
            if (target.exists() && !target.delete() || !temp.renameTo(target))
                throw new IOException("Unable to write " + target.getPath());
            complete = true;
            return target;
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        } finally {
            if (connection != null)
                connection.disconnect();
            if (!complete)
                temp.delete();
        }
    }
}
