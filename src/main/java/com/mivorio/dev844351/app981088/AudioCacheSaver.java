package com.mivorio.dev844351.app981088;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService published under FILENAME to the private file of that
 * name. It is started with startForegroundService, so every start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        }
        else if (map != null) {
            try {
                writeFile(this, fileName, map);
                result = "SAVED";
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.mivorio.dev844351.app981088.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app981088.extra.FILENAME", fileName));
    }

    /**
     * The notification of the cache services that run in the foreground, on the channel that
     * AudioCacheService creates.
     */
    static android.app.Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes a temporary file and renames it, so the file is never seen half written.
     */
    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        File target = context.getFileStreamPath(fileName);
        File temp = File.createTempFile(fileName, ".tmp", target.getParentFile());
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
            try {
                map.write(out);
            }
            finally {
                out.close();
            }
            if (!temp.renameTo(target))
                throw new IOException("Unable to write " + target.getPath());
        }
        finally {
            temp.delete();
        }
    }
}
