package com.mivorio.dev844351.app981088;

import android.os.Environment;

import java.io.File;

/**
 * The cache settings. The app has no settings screen for them, so they are fixed here, and they
 * need no Context: callers run on worker threads without one.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    /**
     * Downloaded files are kept on external storage, so the cache works only while it is mounted.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether downloaded files are kept. When false, the screens clear the downloaded flags.
     */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Whether entries left QUEUED are queued for download again.
     */
    public static boolean isQueuedDownloadEnabled() {
        return true;
    }

    /**
     * The app's own folder on external storage, which needs no storage permission and goes away
     * with the app.
     */
    public static String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev844351.app981088/cache/audio").getAbsolutePath();
    }
}
