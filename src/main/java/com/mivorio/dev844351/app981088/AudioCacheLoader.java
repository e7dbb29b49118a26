/*
 * Loads a saved cache index in the background and reports the outcome in one local broadcast,
 * whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. onHandleIntent calls readFile
 * first. It then checks the stopped flag that onDestroy sets, and it publishes the map only when
 * the read succeeded and the service was not stopped.
 */
package com.mivorio.dev844351.app981088;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's private files into a new AudioCacheMap and publishes it with
 * AudioCacheService.putCacheMap under the file name before it answers. The answer echoes
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * onDestroy sets this on the main thread and the worker thread reads it, so it is volatile. A
     * map that was read after the service was destroyed is dropped and reported as CANCELLED.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev844351.app981088.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheMap map = readFile(this, fileName);
            if (stopped) {
                result = "CANCELLED";
            }
            else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, because FileNotFoundException is
            // a subclass of IOException.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            // This also covers the wrong-magic and damaged-file errors that AudioCacheMap.read
            // throws.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.mivorio.dev844351.app981088.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app981088.extra.FILENAME", fileName)
                .putExtra("com.mivorio.dev844351.app981088.extra.MERGE_AND_DELETE", merge));
    }

    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        InputStream in = context.openFileInput(fileName);
        try {
            return AudioCacheMap.read(new BufferedInputStream(in));
        }
        finally {
            in.close();
        }
    }
}
