/*
 * Tests AudioCacheService and the IntentServices it starts. A LocalMediaServer serves files from a
 * temporary folder for the downloads. setUp gets a service instance through its binder. Requests
 * are made either as start intents passed to onStartCommand or by calling the service's methods
 * directly. Robolectric records started services without running them, so runStarted takes each
 * started intent: it builds and runs the IntentServices of the cache and downloader, and collects
 * intents for any other service in otherStarts. A receiver records the local broadcasts, which the
 * tests then look up by action.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The cache jobs as the screens start them, with the cache's IntentServices run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix used for every action and extra key below.
     */
    private static final String P = "com.mivorio.dev844351.app981088.";
    /**
     * The name of the cache index file in the app's files directory, as read through
     * getFileStreamPath and openFileOutput.
     */
    private static final String INDEX = "audio_cache.dat";

    /**
     * Serves as the document root for the local server, and as a place for a download target
     * folder.
     */
    @Rule
    public TemporaryFolder www = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order. broadcast() returns the earliest one with a matching action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Started intents of services that are not the cache's own (the autoplay target). */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Every IntentService built by start, newest last, so ran(type) can find the latest of a type.
     */
    private final List<IntentService> ran = new ArrayList<>();
    private LocalMediaServer server;
    private AudioCacheService cacheService;
    private byte[] track;

    @Before
    public void setUp() throws IOException {
        // Reports external storage as mounted before any cache path is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        track = new byte[3 * 1024 * 1024];
        // Gives the bytes a pattern that changes both within and between 4 KiB blocks. For
        // example, i = 1 gives 31, and i = 4096 gives 4096 * 31 + 1 = 126977, which stores as byte
        // 1.
        for (int i = 0; i < track.length; i++) track[i] = (byte) (i * 31 + i / 4096);
        Files.write(new File(www.getRoot(), "track.mp3").toPath(), track);
        // The live mount serves the same bytes. startLiveDownload treats /live as never ending.
        Files.write(new File(www.getRoot(), "live.mp3").toPath(), track);
        // An HTML page, which the downloader must refuse by its content type.
        Files.write(new File(www.getRoot(), "page.html").toPath(), "<html></html>".getBytes());
        server = new LocalMediaServer(www.getRoot(), "/live", "live.mp3", 24000, 4).start(0);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // IntentFilter requires every category on an intent to be in the filter, so adding DEFAULT
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Bound before any test runs, so every test works on the same instance that the binder
        // exposes.
        cacheService = bind();
    }

    @After
    public void tearDown() {
        server.stop();
        // both are process-wide statics that outlive Robolectric's reset between tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** Binds the cache service as the screens do and returns what the binder hands out. */
    private AudioCacheService bind() {
        // The created service's binder is registered with the shadow, so bindService connects to
        // this instance.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
        // A one-element array lets the anonymous connection hand its result back.
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder that holds a reference to the service.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected. Any starts made during creation are then cleared, so
        // runStarted does not replay them.
        idle();
        shadowOf(app).clearStartedServices();
        return bound[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent cacheIntent(String action, String url) {
        // An explicit intent for AudioCacheService, with the track URL in the FROM_URI extra.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url);
    }

    /** Starts an IntentService for a started intent; its own worker thread handles the intent. */
    @SuppressWarnings("unchecked")
    private IntentService start(Intent intent) throws Exception {
        // The concrete IntentService class is taken from the intent's component.
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, intent).create();
        // Hands the intent to the service's own worker looper. Callers idle that looper to wait
        // until it has been handled.
        controller.get().onStartCommand(intent, 0, 1);
        ran.add(controller.get());
        return controller.get();
    }

    private static Looper worker(IntentService service) {
        // Reads IntentService's private worker looper by reflection.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Runs every started service to its end, and what they start in turn, delivering the local broadcasts. */
    private void runStarted() throws Exception {
        // Idles first, so work posted by the caller produces its start intents before the queue is
        // read.
        idle();
        // Idles the main looper after each intent, so the broadcasts it sent are delivered and the
        // services it started join the queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            // && binds tighter than ||. A class starting with the AudioCache prefix runs unless
            // its name ends in "Service", which leaves the bound AudioCacheService out.
            // FileDownloader also runs, and AudioService lands in otherStarts.
            if (name.startsWith(P + "AudioCache") && !name.endsWith("Service") || name.equals(FileDownloader.class.getName()))
                shadowOf(worker(start(intent))).idle();
            else
                otherStarts.add(intent);
        }
    }

    private IntentService ran(Class<? extends IntentService> type) {
        // Searches from the newest entry, so a type started more than once returns its latest run.
        for (int i = ran.size() - 1; i >= 0; i--)
            if (type.isInstance(ran.get(i))) return ran.get(i);
        return null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, for about 10 s in all. It idles the main looper each
        // time, so results posted from worker threads get delivered. The final assert fails the
        // test on timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent broadcast(String action) {
        // Returns null when no broadcast with the action arrived.
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + action)) return intent;
        return null;
    }

    private File cacheFile(String url) {
        return new File(cacheService.getFilePath(url));
    }

    private String download(String path) throws Exception {
        String url = server.url(path);
        // Sends a DOWNLOAD intent to the bound service, then runs the downloader and whatever it
        // starts.
        cacheService.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 1);
        runStarted();
        return url;
    }

    @Test
    public void downloadIntentFetchesTheTrackIntoTheCacheWithProgressAndMarksIt() throws Exception {
        String url = download("/track.mp3");

        File file = cacheFile(url);
        // Cached files sit directly in the cache folder.
        assertEquals(new File(CachePrefs.getCacheFolder()), file.getParentFile());
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        CacheItem item = cacheService.getItem(url);
        assertTrue(item.flagged);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(file.getName(), item.fileName);
        Intent progress = broadcast("FileDownloader.broadcast.PROGRESS");
        // broadcast() returns the first PROGRESS, which here reports 2 MiB of the 3 MiB track.
        assertEquals(2 * 1024 * 1024, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(track.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(file.getPath(), broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The service leaves the foreground once the download has ended.
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void autoplayDownloadFiresItsPendingIntent() throws Exception {
        // The PendingIntent wraps a PLAY intent for AudioService with track index 2. The test
        // expects it to be started after the download.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 2);
        String url = server.url("/track.mp3");
        cacheService.onStartCommand(cacheIntent("DOWNLOAD", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 7, play, 0)), 0, 1);
        assertTrue(otherStarts.isEmpty());
        runStarted();
        // After the download, exactly one non-cache service has started: the PLAY intent with its
        // index extra.
        assertEquals(1, otherStarts.size());
        assertEquals(AudioService.class.getName(), otherStarts.get(0).getComponent().getClassName());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertEquals(2, otherStarts.get(0).getIntExtra(P + "extra.TRACK_INDEX", 0));
        assertTrue(cacheFile(url).isFile());
    }

    /** Starts a download of the endless live mount through the bound service and waits until bytes flow. */
    private FileDownloader startLiveDownload(String url) throws Exception {
        // download returns true and starts a FileDownloader. It is run by hand here instead of
        // through runStarted, whose worker idle would wait on a download that never ends.
        assertTrue(cacheService.download(url));
        FileDownloader downloader = (FileDownloader) start(shadowOf(app).getNextStartedService());
        // Waits until the downloader has a progress listener and has broadcast progress, which
        // shows that bytes are flowing.
        await(() -> downloader.progressListener != null && broadcast("FileDownloader.broadcast.PROGRESS") != null);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cacheService.getItem(url).state);
        return downloader;
    }

    /** Hands a started cancel to the running downloader. */
    private void deliverCancel(FileDownloader downloader) throws Exception {
        // The cancel must be the next started intent. It goes to the running downloader instead of
        // a new instance, so it reaches the object whose listener it stops.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        downloader.onStartCommand(cancel, 0, 3);
        idle();
    }

    @Test
    public void cancelStopsOnlyTheRunningDownloadAndLeavesNoFileOfIt() throws Exception {
        String url = server.url("/live");
        FileDownloader downloader = startLiveDownload(url);
        String queued = server.url("/track.mp3");
        assertTrue(cacheService.download(queued));
        // Queues the second download on the same downloader as start id 2, behind the live one.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        cacheService.cancelDownload(url);
        deliverCancel(downloader);
        // The queued download completes only after the live one has stopped.
        await(() -> cacheService.getItem(queued).state == CacheItem.CacheState.DOWNLOADED);

        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getItem(url).state);
        assertFalse(cacheService.getItem(url).flagged);
        assertNull(broadcast("AudioCache.broadcast.ERROR"));
        // Only the queued track's file remains in the cache folder; the cancelled download left
        // none.
        assertEquals(1, new File(CachePrefs.getCacheFolder()).list().length);
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void cancelStampedBeforeTheRunningDownloadIsIgnored() throws Exception {
        String url = server.url("/live");
        // Taken 1 ms before the download starts, so the cancel's timestamp predates it.
        long before = System.currentTimeMillis() - 1;
        FileDownloader downloader = startLiveDownload(url);

        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TIMESTAMP", before));
        deliverCancel(downloader);
        // The count is saved so the test can wait until one more broadcast arrives after the stale
        // cancel.
        int seen = broadcasts.size();
        await(() -> broadcasts.size() > seen);

        // The stale cancel left the listener running, and the item is still DOWNLOADING.
        assertFalse(downloader.progressListener.cancelled);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cacheService.getItem(url).state);
        cacheService.cancelDownload(url);
        deliverCancel(downloader);
        await(() -> cacheService.getItem(url).state == CacheItem.CacheState.CANCELLED);
        // neither cancel was queued as a download of its own
        shadowOf(worker(downloader)).idle();
        idle();
        assertNull(broadcast("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String url = download("/track.mp3");
        File file = cacheFile(url);

        // Start id 2, since the download used start id 1.
        cacheService.onStartCommand(cacheIntent("DELETE", url), 0, 2);
        await(() -> broadcast("AudioCache.broadcast.DELETED") != null);

        assertFalse(file.exists());
        assertEquals(file.getPath(), broadcast("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(cacheService.getItem(url).flagged);
        // Deleting unflags the item and returns it to READY.
        assertEquals(CacheItem.CacheState.READY, cacheService.getItem(url).state);
    }

    @Test
    public void savedCacheIndexLoadsBackIntoAnotherService() throws Exception {
        // Choosing the cache starts a load, which runStarted completes.
        cacheService.selectCache(INDEX);
        runStarted();
        String url = download("/track.mp3");
        // A size of 42 is a marker that must survive the save and reload.
        cacheService.setSize(url, 42);

        cacheService.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 2);
        runStarted();
        // The saver runs in the foreground under the save notification id.
        assertEquals(R.id.audio_cache_save_notification, shadowOf(ran(AudioCacheSaver.class)).getLastForegroundNotificationId());
        assertEquals(INDEX, broadcast("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // Clears the shared in-memory map for the index, so the other service must read the file.
        AudioCacheService.putCacheMap(INDEX, null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.selectCache(INDEX);
        // The entry is absent until the loader started by selectCache has run.
        assertFalse(other.contains(url));
        runStarted();
        CacheItem item = other.getItem(url);
        assertTrue(item.flagged);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(42, item.size);
        assertEquals(cacheFile(url).getPath(), other.getFilePath(url));
    }

    @Test
    public void downloadEndingAfterACacheSwitchIsRecordedInItsOwnCacheFile() throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        // The download is requested while other.dat is selected. The cache switches to INDEX
        // before any of it runs.
        cacheService.selectCache("other.dat");
        runStarted();
        String url = server.url("/track.mp3");
        cacheService.downloadFile(url, false, true, PendingIntent.getService(app, 3, play, 0));
        cacheService.selectCache(INDEX);
        runStarted();

        // The download's result is written by the updater, under the update notification.
        assertEquals(R.id.audio_cache_update_notification, shadowOf(ran(AudioCacheUpdater.class)).getLastForegroundNotificationId());
        // The finished entry is recorded in other.dat, not in the cache that is current now.
        CacheItem item = AudioCacheLoader.readFile(app, "other.dat").getItem(url);
        assertTrue(item.flagged);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(CachePrefs.getCacheFolder(), item.fileName).isFile());
        assertFalse(cacheService.contains(url));
        // The PendingIntent given to downloadFile starts one other service.
        assertEquals(1, otherStarts.size());
        assertNotNull(broadcast("AudioCache.broadcast.DOWNLOADED"));
    }

    private void writeIndex(String fileName, String url) throws IOException {
        // Writes an index holding one URL, flagged and DOWNLOADED, into the app's files directory
        // under the given name.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        map.setFlagged(url, true);
        map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        try (FileOutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Test
    public void aDownloadBeforeTheFirstCacheIsChosenIsKeptInIt() throws Exception {
        String url = download("/track.mp3");
        // The load started by choosing the first cache keeps the entry the download had already
        // made.
        cacheService.selectCache(INDEX);
        runStarted();
        assertTrue(cacheService.getItem(url).flagged);
    }

    @Test
    public void mergeAndDeleteTakesAnOldCacheFileIntoTheCurrentOne() throws Exception {
        writeIndex("Audio579111_cache.dat", "http://old/a.mp3");
        cacheService.selectCache(INDEX);
        runStarted();
        // An entry that exists only in the current cache, which the merge must keep.
        cacheService.setStatus("http://new/b.mp3", CacheItem.CacheState.QUEUED);

        cacheService.mergeAndDelete("Audio579111_cache.dat");
        runStarted();
        // The old file's deletion is awaited, because it can happen after runStarted returns.
        await(() -> !app.getFileStreamPath("Audio579111_cache.dat").exists());

        assertTrue(cacheService.getItem("http://old/a.mp3").flagged);
        assertEquals(CacheItem.CacheState.QUEUED, cacheService.getItem("http://new/b.mp3").state);
        assertNotNull(broadcast("AudioCache.broadcast.LOADED"));
        assertNull(AudioCacheService.getCacheMap("Audio579111_cache.dat"));
        // A second merge of the now-deleted file starts no service.
        cacheService.mergeAndDelete("Audio579111_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alreadyCachedUrlIsNotFetchedAgain() throws Exception {
        String url = download("/track.mp3");
        File file = cacheFile(url);

        cacheService.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 2);
        // Only the main looper is idled here. No download may be queued, and ALREADY_IN_CACHE
        // carries the existing path.
        idle();

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(file.getPath(), broadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cacheService.getItem(url).state);
    }

    @Test
    public void requestsThatStartNoDownloadLeaveTheServiceOutOfTheForeground() throws Exception {
        String url = download("/track.mp3");

        // An already cached URL returns true and an empty URL returns false. Neither starts a
        // download or moves the service into the foreground.
        assertTrue(cacheService.downloadFile(url, false, false, null));
        assertFalse(cacheService.downloadFile("", false, false, null));

        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void httpErrorRefusedHtmlAndARequestWithoutExtrasEndInAnErrorWithoutAFile() throws Exception {
        // A 404 and an HTML page must each end with an ERROR broadcast. Its message names "404" or
        // "text/html" respectively, and its FILE extra holds the URL.
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            broadcasts.clear();
            String url = download(path);
            Intent error = broadcast("AudioCache.broadcast.ERROR");
            String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(path.equals("/page.html") ? "text/html" : "404"));
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertEquals(CacheItem.CacheState.ERROR, cacheService.getItem(url).state);
            assertFalse(cacheService.getItem(url).flagged);
        }
        // Neither failure leaves a file in the cache folder.
        assertEquals(0, new File(CachePrefs.getCacheFolder()).list().length);

        broadcasts.clear();
        // A FileDownloader started with no extras broadcasts the invalid-parameters error.
        shadowOf(worker(start(new Intent(app, FileDownloader.class)))).idle();
        idle();
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcast("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterTheTrack() throws Exception {
        File folder = www.newFolder("downloads");
        Intent get = new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", server.url("/track.mp3")).putExtra(P + "extra.TO_PATH", folder.getPath());
        shadowOf(worker(start(get))).idle();
        assertArrayEquals(track, Files.readAllBytes(new File(folder, "track.mp3").toPath()));
    }

    @Test
    public void corruptCacheFileLoadsAsAnErrorAndKeepsTheCache() throws Exception {
        cacheService.selectCache(INDEX);
        runStarted();
        // The flag is set only in memory. The file on disk is then overwritten with text that is
        // not an index.
        cacheService.setFlagged("http://x/a.mp3", true);
        Files.write(app.getFileStreamPath(INDEX).toPath(), "not a cache".getBytes());
        broadcasts.clear();

        cacheService.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class), 0, 2);
        runStarted();

        // The load reports ERROR instead of LOADED, and the in-memory entry survives.
        assertNotNull(broadcast("AudioCache.broadcast.ERROR"));
        assertNull(broadcast("AudioCache.broadcast.LOADED"));
        assertTrue(cacheService.getItem("http://x/a.mp3").flagged);
    }

    @Test
    public void aChangeWhileASaveIsUnderWayIsSavedNextTime() throws Exception {
        cacheService.selectCache(INDEX);
        runStarted();
        cacheService.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 2);
        // The first save is handled fully before the change below is made.
        shadowOf(worker(start(shadowOf(app).getNextStartedService()))).idle();
        // A short pause separates the change from the save that has just run.
        Thread.sleep(5);
        cacheService.setStatus("http://new/b.mp3", CacheItem.CacheState.QUEUED);
        idle();

        // The ONLY_IF_CHANGED save must still write the change, as readFile then shows.
        cacheService.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
        runStarted();
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheLoader.readFile(app, INDEX).getItem("http://new/b.mp3").state);
    }

    @Test
    public void loadingAnotherCacheFileEndsAndCanBeRepeated() throws Exception {
        writeIndex("other.dat", "http://old/a.mp3");
        cacheService.selectCache(INDEX);
        runStarted();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", "other.dat");
        cacheService.onStartCommand(load, 0, 2);
        runStarted();
        // LOADED names the file that was loaded.
        assertEquals("other.dat", broadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));

        // The same load sent again starts a service, so the first load did not leave the request
        // blocked.
        cacheService.onStartCommand(load, 0, 3);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void saveWhileALoadIsQueuedKeepsTheStoredEntries() throws Exception {
        writeIndex(INDEX, "http://old/a.mp3");
        cacheService.selectCache(INDEX);
        // The load intent started by selectCache is set aside and not yet run.
        Intent load = shadowOf(app).getNextStartedService();

        cacheService.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 2);
        // The save runs before the stored entries have been loaded.
        runStarted();
        // The held-back load now runs. Both the memory and the file must still show the entry, so
        // the earlier save did not wipe it.
        shadowOf(worker(start(load))).idle();
        idle();

        assertTrue(cacheService.getItem("http://old/a.mp3").flagged);
        assertTrue(AudioCacheLoader.readFile(app, INDEX).getItem("http://old/a.mp3").flagged);
    }
}
