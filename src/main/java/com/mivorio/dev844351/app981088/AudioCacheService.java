/*
 * Runs a background service that owns the current cache map of downloaded audio files, keyed by
 * URL, and persists that map to named files. Commands arrive as start intents or through the
 * public methods of the bound service. The work itself is handed to helper services: a saver, a
 * loader, an updater and a file downloader. Four local broadcast receivers take their replies,
 * update entry states, the pending-download set, a foreground download counter and its
 * notification, and then re-broadcast AudioCache events for the rest of the app. A static registry
 * maps file names to maps, so a map outlives the service instance, and the names in savingFile and
 * loadingFile plus change and save timestamps decide which saves and loads may start. onCreate
 * must register the receivers before commands arrive, and onDestroy unregisters them before its
 * final save.
 */
package com.mivorio.dev844351.app981088;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheManager getters and setters below go through whatever map is current and return empty
 * values once onDestroy has set that map to null.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Holds the file name of the current map. It is empty until the first selectCache. SAVE_CACHE
     * and LOAD_CACHE use it when no name is given, and downloads are tagged with it, so the
     * receivers can tell a reply for this cache from a reply for another one.
     */
    private String currentName = "";
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance in the process and survives onDestroy. It is
     * created on the first putCacheMap. ConcurrentHashMap rejects null keys and values, which is
     * why putCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Taken from savingTime when a save reply arrives, not from the reply's own arrival time, so a
     * change made while the save ran still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change and on each merge or load. needsSave compares it with
     * lastSaveTime. For example, a save started at 100, a change at 150 and SAVED at 200 leave 150
     * > 100, so another save is due.
     */
    private long lastChangeTime;
    /**
     * Names a load that waits for the running save. The saver receiver starts it after any save
     * reply, and startLoad clears it once that name is actually loading.
     */
    private String queuedName = "";
    /**
     * Name of the file being loaded, or empty when no load runs. It is null until onCreate
     * registers the loader receiver. It stops a second load of the same name, stops a save of that
     * name, and loader replies for other names are dropped.
     */
    private String loadingFile;
    /**
     * Name of the file being saved, or empty. A second save of the same name is refused, and saver
     * replies whose name differs are ignored.
     */
    private String savingFile;
    /** When the running save was started: a change after it may be missing from the saved file. */
    private long savingTime;

    /**
     * Outside listener that cacheStatusListener calls after it has sent its own STATUS_CHANGE
     * broadcast. It may be null.
     */
    private CacheManager.StatusListener statusListener;
    /**
     * URLs whose download is in flight for this service. Null stands for empty: each removal that
     * empties it sets it back to null, and isPending treats null as "not pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the downloads started by downloadFile, one per showForeground call. Each finished,
     * cancelled or failed download that counts as pending lowers it by one. At zero or below it is
     * clamped to 0, a due save runs and the foreground notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Used for deletions that the map carries out itself. Success is re-broadcast as DELETED;
     * failure becomes an ERROR broadcast whose message carries the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The field initializer gives every instance a map before onCreate runs. onCreate replaces it
     * only if it is null or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), mapListener);

    /**
     * Capacity given to every map this class creates, including the maps built in switchCache.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Attached to whichever map is current. Stamping lastChangeTime first is what makes needsSave
     * true after any state change. The state travels as its enum name in STATUS and the URL
     * travels in FILE.
     */
    private CacheManager.StatusListener cacheStatusListener = new CacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.mivorio.dev844351.app981088.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev844351.app981088.extra.STATUS", status.name())
                    .putExtra("com.mivorio.dev844351.app981088.extra.FILE", key));
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Builds the notification channel and makes sure a map exists, then registers one local
     * receiver per helper service. Each receiver is guarded by its null check and gets a filter
     * listing that helper's reply actions plus the default category.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0 and later every notification must name a channel. The id "audio_cache"
        // must match the one getNotificationBuilder uses. The channel is low-importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCapacity(), mapListener);
        }
        // Without this listener a status change would neither update lastChangeTime nor be
        // broadcast, so nothing would ever be saved.
        this.cache.statusListener = this.cacheStatusListener;

        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev844351.app981088.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev844351.app981088.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev844351.app981088.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app981088.FileDownloader.broadcast.ERROR");
            // An intent's categories must all appear in the filter for it to match. Adding the
            // default category lets the helpers' replies, which carry it, get through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            //noinspection ConstantConditions
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev844351.app981088.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app981088.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            //noinspection ConstantConditions
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starts the service with no save in flight, so the first startSave is not blocked
                // by a null or stale name.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev844351.app981088.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev844351.app981088.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app981088.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            //noinspection ConstantConditions
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Sets "no load in flight". startSave compares against this value, so it must not
                // keep an old name.
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev844351.app981088.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app981088.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            //noinspection ConstantConditions
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }


    /**
     * Dispatches on the intent action. Actions that match no branch do nothing. START_NOT_STICKY
     * means the system does not recreate the service just to redeliver a command after the process
     * is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev844351.app981088.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev844351.app981088.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FILENAME");
            // An empty FILENAME falls back to the current name. If both are empty, fileName stays
            // empty and startSave ignores it.
            if ((fileName == null || fileName.length() == 0) && this.currentName != null && this.currentName.length() > 0)
                fileName = this.currentName;
            // With ONLY_IF_CHANGED set, the save runs only when needsSave is true. For example,
            // lastChangeTime 50 and lastSaveTime 80 skip the save; without the extra, the save
            // always goes to startSave.
            if (!intent.getBooleanExtra("com.mivorio.dev844351.app981088.extra.ONLY_IF_CHANGED", false) || this.needsSave())
                this.saveFile(fileName);
        }
        else if (action.equals("com.mivorio.dev844351.app981088.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentName != null && this.currentName.length() > 0)
                fileName = this.currentName;
            this.startLoad(fileName);
        }
        else if (action.equals("com.mivorio.dev844351.app981088.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev844351.app981088.AudioCache.action.DOWNLOAD")) {
            // Unpacks the download extras as given and passes them straight to downloadFile. A
            // missing PendingIntent becomes null there.
            String uri = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev844351.app981088.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY_INTENT");
            this.downloadFile(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev844351.app981088.AudioCache.action.DELETE")) {
            // An empty or unknown URL makes deleteCachedFile return false without doing anything.
            String uri = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FROM_URI");
            this.deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }


    /**
     * Every call raises the counter, even though startForeground with the same notification id
     * only replaces the one notification. The counter is what later decides when stopForeground
     * runs.
     */
    private void showForeground(Notification notify) {
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notify);
    }


    /**
     * Saves under the current name only when a change is newer than the last completed save.
     * startSave ignores the call while that name is empty.
     */
    private void saveIfChanged() {
        if (this.needsSave()) {
            this.startSave(this.currentName, this.cache);
        }
    }

    private void saveFile(String fileName) {
        this.startSave(fileName, this.cache);
    }

    /**
     * The map is published under the name before the saver starts, so the saver can fetch it with
     * getCacheMap. A different name replaces savingFile, and replies for the earlier name are then
     * ignored. A file that is still loading is not saved, or the load would read what the save
     * wrote; the LOADED reply marks the merged cache as changed, so it is saved later.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        // A file that is saving or loading under this name makes the call a no-op. The name and
        // start time are recorded before the saver starts, so its reply can be matched and
        // lastSaveTime can later be set to this start time.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(this.savingFile) && !fileName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(fileName, cache);
            intent.putExtra("com.mivorio.dev844351.app981088.extra.FILENAME", fileName);
            this.savingFile = fileName;
            this.savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * Runs the loader for a name unless that name is already loading. The result comes back
     * through AudioCacheLoaderReceiver, which compares it with loadingFile and currentName.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev844351.app981088.extra.FILENAME", fileName);
            this.loadingFile = fileName;
            this.startService(intent);
            // A queued load of this same name is now running, so clearing it stops the saver
            // receiver from starting it a second time.
            if (fileName.equals(this.queuedName))
                this.queuedName = "";
        }
    }

    /**
     * Stores a map under a file name, or removes the entry when the map is null. Empty or null
     * names are ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(fileName, cache);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }


    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set. The LOADED reply for
     * that flag folds this service's cache into the loaded map and deletes the file. Names already
     * marked not found, and the current name, are skipped. fileName must not be null, since its
     * length is read first.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(this.currentName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev844351.app981088.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev844351.app981088.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }


    /**
     * Registers the current map under its name before saving it, so a later switch back to this
     * name finds the same map in the registry.
     */
    private void saveCurrent() {
        AudioCacheService.putCacheMap(this.currentName, this.cache);
        this.saveFile(this.currentName);
    }

    /**
     * With no map registered under fileName, an empty one becomes current at once and a load is
     * started; with merge, the old cache is merged into it first. A registered map gets both
     * listeners reattached, since onDestroy of an earlier instance may have cleared them.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap newCache;
        newCache = AudioCacheService.getCacheMap(fileName);
        if (newCache == null) {
            newCache = new AudioCacheMap(defaultCapacity(), mapListener);
            if (merge && this.cache != null)
                newCache.mergeFrom(this.cache);
            this.cache = newCache;
            newCache.statusListener = this.cacheStatusListener;
            AudioCacheService.putCacheMap(fileName, newCache);
            this.startLoad(fileName);
        }
        else {
            newCache.deleteListener = this.mapListener;
            newCache.statusListener = this.cacheStatusListener;
            if (merge && this.cache != null && newCache != this.cache)
                newCache.mergeFrom(this.cache);
            this.cache = newCache;
        }
        // currentName changes only after the map is in place, so a LOADED reply for this name,
        // handled by the loader receiver, sees the new current name.
        currentName = fileName;
    }

    /**
     * fileName must not be null. Selecting the current name does nothing. With no current name
     * yet, the first map is merged into the selected one, so entries gathered before any selection
     * survive. Otherwise the current map is saved under its old name and the switch happens
     * without a merge.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentName))
                    return;
                // Example: currentName is "" and the map holds two URLs. selectCache("a") calls
                // switchCache("a", true); the new map for "a" receives both URLs and a load of "a"
                // starts.
                if (this.currentName == null || this.currentName.length() <= 0) {
                    this.switchCache(fileName, true);
                    return;
                }
                this.saveCurrent();
            }
            // Also reached when cache is null after onDestroy, in which case there is nothing to
            // save or merge.
            this.switchCache(fileName, false);
        }
    }


    /**
     * True only when a change is strictly newer than the last completed save. Equal times count as
     * saved.
     */
    private boolean needsSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }


    /**
     * The set is created on first use because removals set it back to null when it empties.
     */
    private void addPending(String url) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(url);
    }


    /**
     * A null URL or an empty set reads as "not pending".
     */
    final boolean isPending(String url) {
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }


    /**
     * Starts a plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String url) {
        return this.downloadFile(url, false, false, null);
    }


    /**
     * Built once and reused. The download and progress code only change its text and progress
     * before each build, so every built notification keeps the title, icon, ongoing flag and the
     * "audio_cache" channel set here.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }


    /**
     * Returns true when the URL is already pending, already cached with its file present, or when
     * a download was started. It returns false when there is no map, the URL is empty, or
     * CachePrefs reports the cache unavailable.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPending(url))
            return true;

        if (this.cache != null && url != null && url.length() > 0) {
            // An entry whose file no longer exists falls through and is downloaded again. So does
            // any entry when overwrite is set.
            if (!overwrite && this.cache.contains(url)) {
                String path = this.cache.getFilePath(url);
                File f = new File(path);
                // The file is on disk, so the entry is marked READY and ALREADY_IN_CACHE is
                // broadcast instead of downloading.
                if (f.exists()) {
                    this.cache.setStatus(url, CacheItem.CacheState.READY);
                    this.broadcastAlreadyCached(url, path);
                    return true;
                }
            }
            // The entry is marked QUEUED before the download starts, so cancelDownload can already
            // send a cancel for it.
            if (CachePrefs.isCacheAvailable()) {
                this.cache.setStatus(url, CacheItem.CacheState.QUEUED);
                // The folder is created first so the downloader can write straight into TO_PATH.
                // The file name is stored in the map before getFilePath reads it back for that
                // extra.
                File dirs = new File(this.cache.getFolder());
                dirs.mkdirs();
                String tempPath = this.cache.createFileName(url);
                this.cache.setFileName(url, tempPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev844351.app981088.extra.FROM_URI", url);
                downloadIntent.putExtra("com.mivorio.dev844351.app981088.extra.TO_PATH", this.cache.getFilePath(url));
                downloadIntent.putExtra("com.mivorio.dev844351.app981088.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache name. The downloader's replies carry it
                // back, and the receiver compares it with currentName to decide which cache the
                // reply belongs to.
                downloadIntent.putExtra("com.mivorio.dev844351.app981088.extra.AUDIO_CACHE_FILENAME", this.currentName);
                downloadIntent.putExtra("com.mivorio.dev844351.app981088.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY_INTENT", autoplayIntent);

                downloadIntent.putExtra("com.mivorio.dev844351.app981088.extra.OVERWRITE", false);

                // Replies with an HTML MIME type are listed as unacceptable for the downloader.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev844351.app981088.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                Notification notify = this.getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Only a download that starts enters the foreground, so each one is paired with
                // one increment of activeDownloads.
                this.showForeground(notify);
                this.startService(downloadIntent);
                // Marked pending after the service is started, so later DOWNLOADING, DOWNLOADED,
                // CANCELLED and ERROR replies for this URL take part in the counter bookkeeping.
                this.addPending(url);
                return true;
            }
        }
        return false;
    }


    /**
     * Sends a cancel only when the entry is QUEUED or DOWNLOADING. Other states are left alone.
     * The state changes later, when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (this.cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = this.cache.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.mivorio.dev844351.app981088.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                i.putExtra("com.mivorio.dev844351.app981088.extra.FROM_URI", url);
                i.putExtra("com.mivorio.dev844351.app981088.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.mivorio.dev844351.app981088.extra.AUDIO_CACHE_FILENAME", this.currentName);
                this.startService(i);
            }
        }
    }


    /**
     * Returns true whenever the URL is in the map, even if its path is empty and nothing is
     * deleted. The file is deleted on a FileDeleteTask, and the callback then clears the flag,
     * sets READY and broadcasts DELETED, or broadcasts an error.
     */
    public final boolean deleteCachedFile(String url) {
        if (this.cache != null && url != null && url.length() > 0 && CachePrefs.isCacheAvailable() && this.cache.contains(url)) {
            final String path = this.cache.getFilePath(url);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                cache.setFlagged(url, false);
                                cache.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, path);
                            }
                            else
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // With no file on disk, the entry is reset the same way but nothing is
                    // broadcast.
                    this.cache.setFlagged(url, false);
                    this.cache.setStatus(url, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string once the map has been released.
     */
    public final String getCacheFolder() {
        return this.cache != null ? this.cache.getFolder() : "";
    }

    public final CacheItem getItem(String url) {
        return this.cache != null ? this.cache.getItem(url) : CacheItem.empty();
    }

    public final boolean contains(String url) {
        return this.cache != null ? this.cache.contains(url) : false;
    }

    public final void setFlagged(String key, boolean flagged) {
        if (this.cache != null) {
            cache.setFlagged(key, flagged);
        }
    }

    public final void setSize(String key, int size) {
        if (this.cache != null)
            cache.setSize(key, size);
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (this.cache != null)
            cache.setStatus(key, status);
    }

    public final void setSizeStatus(String key, int size, CacheItem.CacheState status) {
        if (this.cache != null)
            cache.setSizeStatus(key, size, status);
    }

    public final String getFilePath(String url) {
        return this.cache != null ? this.cache.getFilePath(url) : "";
    }

    public final String getTempPath(String url) {
        return this.cache != null ? this.cache.getTempPath(url) : "";
    }

    /**
     * The receivers are unregistered first, so no late reply changes state during teardown.
     * Clearing savingFile and loadingFile before saveIfChanged keeps an old name from blocking
     * this final save.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        // The map can stay in the static registry after this instance is gone, so its listeners
        // are detached to stop it calling back into a destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }


    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }


    /**
     * A reply counts as forCurrent when its AUDIO_CACHE_FILENAME equals the current name. A reply
     * tagged with another name is still handled when its URL is in the current map. The actions
     * are tested one by one, and no intent carries more than one action, so only one branch runs.
     */
    @SuppressWarnings({"WeakerAccess"})
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrent = (cacheKey != null && cacheKey.equals(AudioCacheService.this.currentName));
            if ("com.mivorio.dev844351.app981088.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A DOWNLOADING reply for another cache whose URL this map lacks is dropped.
                    if (!forCurrent && !AudioCacheService.this.cache.contains(fromUri))
                        return;
                    // The URL is added to pending here as well, so a download that downloadFile
                    // did not start still gets the later bookkeeping.
                    String toPath = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPending(fromUri);
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.mivorio.dev844351.app981088.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev844351.app981088.extra.FROM_URI", fromUri)
                            .putExtra("com.mivorio.dev844351.app981088.extra.TO_PATH", toPath)
                    );
                }
            }

            if ("com.mivorio.dev844351.app981088.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The entry is flagged and set to DOWNLOADED. If the request asked for
                    // autoplay, its PendingIntent is sent, and a cancelled PendingIntent is
                    // ignored.
                    if (forCurrent || AudioCacheService.this.cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.TO_PATH");
                        AudioCacheService.this.cache.setFlagged(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Handle autoplay:
                        if (intent.getBooleanExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException error) {
                                }
                            }
                        }
                        // Read before the URL is removed from pending, because afterwards
                        // isPending would return false. Any forCurrent reply counts as pending.
                        boolean wasPending = forCurrent || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads--;
                            // Example: two downloads make activeDownloads 2. The first DOWNLOADED
                            // lowers it to 1; the second lowers it to 0, which runs a due save and
                            // removes the foreground notification.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // For another cache, the updater is asked to record the download in that
                    // cache's file. This can run in addition to the branch above when the URL is
                    // also in the current map. Empty cache name, URL or path end the handling.
                    if (!forCurrent) { // The AudioCacheUpdater will handle the sub-cache updates
                        String toPath = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.TO_PATH");
                        if (cacheKey == null || cacheKey.isEmpty())
                            return;
                        if (fromUri == null || fromUri.isEmpty())
                            return;
                        if (toPath == null || toPath.isEmpty())
                            return;
                        Intent updateIntent = new Intent("com.mivorio.dev844351.app981088.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras());
                        // The explicit cache name, key and path are put after the copied extras,
                        // so they win over any same-named extras from the reply.
                        updateIntent.putExtra("com.mivorio.dev844351.app981088.extra.AUDIO_CACHE_FILENAME", cacheKey);
                        updateIntent.putExtra("com.mivorio.dev844351.app981088.extra.KEY", fromUri);
                        updateIntent.putExtra("com.mivorio.dev844351.app981088.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }


            // Shows progress in the foreground notification when the reply belongs to this cache.
            if ("com.mivorio.dev844351.app981088.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || AudioCacheService.this.cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev844351.app981088.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev844351.app981088.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.TO_PATH");
                        // Takes the text after the last '/' or, failing that, the last '\\'. For
                        // example, "/data/cache/a.mp3" gives "a.mp3"; a path with neither
                        // separator is used whole, and a null path gives "".
                        String name = "";
                        if (toPath != null) {
                            int n = toPath.lastIndexOf('/');
                            if (n < 0)
                                n = toPath.lastIndexOf('\\');
                            if (n >= 0)
                                name = toPath.substring(n + 1);
                            else
                                name = toPath;
                        }

                        Notification notify = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notify);
                    }
                }
            }

            // Marks the entry CANCELLED, then does the same pending and counter bookkeeping as a
            // finished download, but sends no DOWNLOADED broadcast.
            if ("com.mivorio.dev844351.app981088.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledUri = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FROM_URI");
                if (cancelledUri != null && cancelledUri.length() > 0) {
                    if (forCurrent || AudioCacheService.this.cache.contains(cancelledUri)) {
                        AudioCacheService.this.cache.setStatus(cancelledUri, CacheItem.CacheState.CANCELLED);
                        if (forCurrent || AudioCacheService.this.isPending(cancelledUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(cancelledUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty())
                                    AudioCacheService.this.pendingDownloads = null;
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }


            // Marks the entry ERROR and re-broadcasts the downloader's message when there is one,
            // or a plain ERROR with an empty FILE otherwise.
            if ("com.mivorio.dev844351.app981088.FileDownloader.broadcast.ERROR".equals(action)) {
                String errorUri = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FROM_URI");
                if (errorUri != null && errorUri.length() > 0) {
                    if (forCurrent || AudioCacheService.this.cache.contains(errorUri)) {
                        AudioCacheService.this.cache.setStatus(errorUri, CacheItem.CacheState.ERROR);
                        String errorMsg = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.ERROR_MESSAGE");
                        // The downloader's message goes in ERROR_MESSAGE and the URL in FILE, as
                        // broadcastErrorMessage puts them.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            // Have message from FileDownloader:
                            broadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.mivorio.dev844351.app981088.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.mivorio.dev844351.app981088.extra.ERROR_MESSAGE", errorMsg)
                                    .putExtra("com.mivorio.dev844351.app981088.extra.FILE", errorUri)
                            );
                        }
                        else {
                            broadcastError();
                        }
                        // Failed downloads also lower the counter, so a failure cannot leave the
                        // service in the foreground.
                        if (forCurrent || AudioCacheService.this.isPending(errorUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(errorUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Announces a finished download with its source URL and local path.
     */
    final void broadcastDownloaded(String url, String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev844351.app981088.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app981088.extra.FROM_URI", url)
                .putExtra("com.mivorio.dev844351.app981088.extra.TO_PATH", path)
        );
    }


    /**
     * Sent instead of a download when the file is already on disk.
     */
    private void broadcastAlreadyCached(String url, String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev844351.app981088.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app981088.extra.FROM_URI", url)
                .putExtra("com.mivorio.dev844351.app981088.extra.TO_PATH", path)
        );
    }


    /**
     * Announces a finished load or merge under the given file name.
     */
    final void broadcastLoaded(String fileName) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev844351.app981088.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app981088.extra.FILENAME", fileName)
        );
    }

    /**
     * Used for both cancelled loads and cancelled saves. The file name is the only way to tell
     * them apart.
     */
    final void broadcastCancelled(String fileName) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev844351.app981088.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app981088.extra.FILENAME", fileName)
        );
    }

    /**
     * Announces a deleted file with its URL and the path it had.
     */
    final void broadcastDeleted(String url, String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev844351.app981088.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app981088.extra.FROM_URI", url)
                .putExtra("com.mivorio.dev844351.app981088.extra.TO_PATH", path)
        );
    }

    /**
     * Sends ERROR with an empty FILE and no message, for failures that have no URL or message.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev844351.app981088.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app981088.extra.FILE", "")
        );
    }

    /**
     * Carries a message and the URL it concerns, in the same extras as the downloader-error
     * broadcast.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev844351.app981088.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev844351.app981088.extra.ERROR_MESSAGE", message)
                .putExtra("com.mivorio.dev844351.app981088.extra.FILE", fromUri)
        );
    }

    /**
     * Records in the "AudioCacheService" preferences that a cache file is missing, under
     * "notfound_" plus its name. mergeAndDelete checks this key and does not ask for that file
     * again.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so isMarkedNotFound sees the mark straight away.
                    edit.apply();
                }
            }
        }
    }

    /**
     * False for an empty or null name and for names never marked.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }


    /**
     * Handles the updater's replies about downloads recorded in other caches' files. Only keys
     * that are pending change the pending set and the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev844351.app981088.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.PATH");
                    // Autoplay is sent here, after the other cache's file has been updated, and a
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException error) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a pending key also does the
                    // pending and counter bookkeeping.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev844351.app981088.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update still ends the download's bookkeeping, so the foreground
                // notification can be dropped.
                String key = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev844351.app981088.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update ends the bookkeeping the same way, with no broadcast.
                String key = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches loader replies against the name being loaded and the current name. A reply flagged
     * MERGE_AND_DELETE follows its own path and ignores loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev844351.app981088.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Handles the reply to mergeAndDelete.
                    if (intent.getBooleanExtra("com.mivorio.dev844351.app981088.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file and mark it as not found:
                        boolean didMerge = false;
                        // Example: current "a" and merge source "b". The registered map for "b"
                        // takes in a's entries, becomes the current map and is registered under
                        // "a"; the file "b" is then deleted, marked not found and dropped from the
                        // registry.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentName)) {
                            AudioCacheMap newCache;
                            newCache = AudioCacheService.getCacheMap(fileName);
                            if (newCache != null) {
                                newCache.deleteListener = AudioCacheService.this.mapListener;
                                newCache.statusListener = AudioCacheService.this.cacheStatusListener;
                                // The merge is skipped when the loaded map already is the current
                                // one, so a map is never merged into itself.
                                if (newCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                    newCache.mergeFrom(AudioCacheService.this.cache);
                                AudioCacheService.this.cache = newCache;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentName, AudioCacheService.this.cache);
                                didMerge = true;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored because the file
                                // is also marked not found.
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                         public final void onComplete(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null)
                                    AudioCacheService.cacheMaps.remove(fileName);
                            }
                        }
                        // Nothing is stamped or broadcast when no map was registered under the
                        // source name.
                        if (didMerge) {
                            // The merged entries now exist only in memory, so the change stamp
                            // makes the next saveIfChanged write them under the current name.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName != null && fileName.equals(AudioCacheService.this.currentName)) {
                        // Reached when the load is for the current name. switchCache finds the
                        // registered map and merges in the entries gathered since the switch, so
                        // downloads recorded during the load are kept.
                        AudioCacheService.this.switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedName))
                            AudioCacheService.this.queuedName = "";
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFile = "";
                    }
                    // A file loaded under another name stays registered for a later selectCache.
                    else if (fileName.equals(AudioCacheService.this.loadingFile)) {
                        // Reached when the load is for another name, not merged and not current.
                        // Only the broadcast is sent, and loadingFile is cleared.
                        broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }

            else if ("com.mivorio.dev844351.app981088.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the load in flight is reported and clears loadingFile. Stale
                // cancels are dropped.
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFile = "";
                }
            }

            else if ("com.mivorio.dev844351.app981088.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FILENAME");
                // Missing merge sources are marked in preferences. A missing current load is
                // reported as an error and ends the load.
                if (intent.getBooleanExtra("com.mivorio.dev844351.app981088.extra.MERGE_AND_DELETE", false)) {
                    // Remember the missing merge source so it is not requested again:
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }

            else if ("com.mivorio.dev844351.app981088.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // A failed load ends it with an error broadcast only when it is the load in flight
                // and not a merge.
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev844351.app981088.extra.MERGE_AND_DELETE", false)) {
                }
                else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }


    /**
     * Matches saver replies against savingFile. All three outcomes clear it, then start any queued
     * load, because that load was waiting for this save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev844351.app981088.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    // Takes the save's start time rather than the current time. For example, save
                    // at 100, change at 150, reply at 200 gives lastSaveTime 100, so the change is
                    // saved next time.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.mivorio.dev844351.app981088.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev844351.app981088.extra.FILENAME", fileName)
                    );
                    AudioCacheService.this.savingFile = "";
                    // The queued name is cleared after startLoad, even if startLoad refused it
                    // because that name was already loading.
                    if (AudioCacheService.this.queuedName != null && AudioCacheService.this.queuedName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedName);
                        AudioCacheService.this.queuedName = "";
                    }
                }
            }
            else if ("com.mivorio.dev844351.app981088.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime as it was, so the changes still count as
                // unsaved.
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedName != null && AudioCacheService.this.queuedName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedName);
                        AudioCacheService.this.queuedName = "";
                    }
                }
            }
            else if ("com.mivorio.dev844351.app981088.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime as it was, so a later saveIfChanged tries
                // again.
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedName != null && AudioCacheService.this.queuedName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedName);
                        AudioCacheService.this.queuedName = "";
                    }
                }
            }
        }
    }

}
