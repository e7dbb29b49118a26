package com.mivorio.dev844351.app981088;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: entry KEY of cache file
 * AUDIO_CACHE_FILENAME gets the downloaded file PATH, the flag and DOWNLOADED, and the cache is
 * saved. A published map is changed in memory too, so a later save keeps the change. The answer
 * carries the request's extras, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev844351.app981088.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.PATH");
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        }
        else if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readFile(this, fileName);
                    }
                    catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    }
                }
                map.setFileName(key, new File(path).getName());
                map.setFlagged(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeFile(this, fileName, map);
                result = "SAVED";
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .putExtras(intent)
                .setAction("com.mivorio.dev844351.app981088.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT));
    }
}
