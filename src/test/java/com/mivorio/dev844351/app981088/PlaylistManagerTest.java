/*
 * Runs the playlist manager services inside Robolectric and checks them through the local
 * broadcasts they send, the status they record and their static current playlist. A test first
 * registers a receiver for a manager's action prefix with listen, then starts the service with an
 * intent built here, then reads what was heard with heard, which also clears the list for the next
 * step. The shared helpers take each manager's static methods as method references, so one body
 * covers all five managers. An expansion works on a template playlist set as current before the
 * service runs.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The five managers share one shape: every manager runs EXPAND + SAVE and LOAD here, and
 * Audio579111's manager the other branches.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for all five managers; only the action and broadcast
     * prefixes differ per manager.
     */
    private static final String EXTRA = "com.mivorio.dev844351.app981088.PlaylistManager.extra.";
    /**
     * The test later removes it with app.deleteFile, so it takes the saved playlist to be among
     * the app's private files.
     */
    private static final String FILE = "test_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts heard since the last heard() call, one string each, such as "PLAYLIST_EXPANDED
     * <prefix>0".
     */
    private final List<String> heard = new ArrayList<>();

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // Strips prefix + "broadcast." and appends the STATUS and PLAYLIST_ID extras when
                // present; an ERROR with status CANCELLED_EXPANDING for playlist "slow" becomes
                // "ERROR CANCELLED_EXPANDING slow".
                heard.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                        + (status != null ? " " + status : "") + (id != null ? " " + id : ""));
            }
        }, filter);
    }

    private String heard() {
        // Local broadcasts are delivered on the main looper, so it is idled first; without this
        // the list could still miss what the service sent.
        shadowOf(Looper.getMainLooper()).idle();
        String s = heard.toString();
        // Cleared so each assertion sees only the broadcasts of the step just run.
        heard.clear();
        return s;
    }

    private static Intent expandIntent(String prefix, Class<?> manager) {
        Intent intent = new Intent(prefix + "action.EXPAND", null, RuntimeEnvironment.getApplication(), manager);
        // One platform array serves as files, titles, descriptions and types; the tests below
        // expect it to expand to four tracks whose first uri is "Home".
        intent.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes);
        intent.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Asks for a save right after the expansion, so one run should broadcast PLAYLIST_EXPANDED
        // and then PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Playlist template(String id) {
        // The id is the playlist id carried in the broadcasts, e.g. prefix + "0".
        return new Playlist.PlaylistBuilder(id, "Title").build();
    }

    private static <T extends IntentService> void run(Class<T> manager, Intent intent) {
        // Creates the service and handles the intent synchronously on the test thread, so its
        // broadcasts are queued once this returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    private <T extends IntentService> void expandSaveAndLoad(Class<T> manager, String prefix,
            Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent,
            Function<ContextWrapper, PlaylistStatus> readStatus, Function<String, Intent> loadIntent) {
        listen(prefix);
        // The expansion works on the current playlist, so a template with id prefix + "0" is set
        // first.
        setCurrent.accept(template(prefix + "0"));
        run(manager, expandIntent(prefix, manager));
        assertEquals("[PLAYLIST_EXPANDED " + prefix + "0, PLAYLIST_SAVED]", heard());
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
        assertEquals(4, getCurrent.get().size());

        // Cleared so the following load has to rebuild the playlist from FILE rather than keep the
        // expanded one.
        setCurrent.accept(null);
        run(manager, loadIntent.apply(FILE));
        assertEquals("[PLAYLIST_LOADED " + prefix + "0]", heard());
        // A load from the file just written records FRESH, replacing the SAVED status.
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
        assertEquals("Home", getCurrent.get().getItem(0).uri);
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsPlaylist() {
        // Each manager keeps its own static state, so its setter, getter, status reader and
        // load-intent factory are passed as method references; the lambda binds the application
        // context.
        expandSaveAndLoad(Audio579111_PlaylistManager.class, Audio579111_PlaylistManager.getActionPrefix(),
                Audio579111_PlaylistManager::setCurrentPlaylist, Audio579111_PlaylistManager::getCurrentPlaylist,
                Audio579111_PlaylistManager::readStatus, f -> Audio579111_PlaylistManager.createLoadIntent(app, f));
        expandSaveAndLoad(Audio579136_PlaylistManager.class, Audio579136_PlaylistManager.getActionPrefix(),
                Audio579136_PlaylistManager::setCurrentPlaylist, Audio579136_PlaylistManager::getCurrentPlaylist,
                Audio579136_PlaylistManager::readStatus, f -> Audio579136_PlaylistManager.createLoadIntent(app, f));
        expandSaveAndLoad(Audio579140_PlaylistManager.class, Audio579140_PlaylistManager.getActionPrefix(),
                Audio579140_PlaylistManager::setCurrentPlaylist, Audio579140_PlaylistManager::getCurrentPlaylist,
                Audio579140_PlaylistManager::readStatus, f -> Audio579140_PlaylistManager.createLoadIntent(app, f));
        expandSaveAndLoad(Audio579192_PlaylistManager.class, Audio579192_PlaylistManager.getActionPrefix(),
                Audio579192_PlaylistManager::setCurrentPlaylist, Audio579192_PlaylistManager::getCurrentPlaylist,
                Audio579192_PlaylistManager::readStatus, f -> Audio579192_PlaylistManager.createLoadIntent(app, f));
        expandSaveAndLoad(Audio579209_PlaylistManager.class, Audio579209_PlaylistManager.getActionPrefix(),
                Audio579209_PlaylistManager::setCurrentPlaylist, Audio579209_PlaylistManager::getCurrentPlaylist,
                Audio579209_PlaylistManager::readStatus, f -> Audio579209_PlaylistManager.createLoadIntent(app, f));
        // Audio579136's screen asks its manager under the manager's own names
        assertTrue(!Audio579136_PlaylistManager.isBusyLoading(app) && !Audio579136_PlaylistManager.isBusySaving(app));
    }

    private <T extends IntentService> void cancelAfterAnExpansion(Class<T> manager, String prefix, Consumer<Playlist> setCurrent) {
        listen(prefix);
        setCurrent.accept(template(prefix + "0"));
        // The controller is kept so the cancel and the second handleIntent reach the same service
        // instance that has already expanded once.
        IntentServiceController<T> controller = Robolectric.buildIntentService(manager, expandIntent(prefix, manager)).create();
        controller.handleIntent();
        // Drains the broadcasts of the first expansion so only the cancelled one is asserted.
        heard();
        // Delivers the cancel as another start of that instance, flags 0 and start id 2; the next
        // handleIntent hands it the controller's expand intent again, which must end with one
        // ERROR CANCELLED_EXPANDING and nothing else.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 2);
        controller.handleIntent();
        assertEquals("[ERROR CANCELLED_EXPANDING " + prefix + "0]", heard());
    }

    /** A cancel on a manager that has expanded before ends the expansion queued behind it once. */
    @Test
    public void everyManagerReportsACancelledExpansionOnce() {
        cancelAfterAnExpansion(Audio579111_PlaylistManager.class, Audio579111_PlaylistManager.getActionPrefix(), Audio579111_PlaylistManager::setCurrentPlaylist);
        cancelAfterAnExpansion(Audio579136_PlaylistManager.class, Audio579136_PlaylistManager.getActionPrefix(), Audio579136_PlaylistManager::setCurrentPlaylist);
        cancelAfterAnExpansion(Audio579140_PlaylistManager.class, Audio579140_PlaylistManager.getActionPrefix(), Audio579140_PlaylistManager::setCurrentPlaylist);
        cancelAfterAnExpansion(Audio579192_PlaylistManager.class, Audio579192_PlaylistManager.getActionPrefix(), Audio579192_PlaylistManager::setCurrentPlaylist);
        cancelAfterAnExpansion(Audio579209_PlaylistManager.class, Audio579209_PlaylistManager.getActionPrefix(), Audio579209_PlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void loadReportsAStaleAndAMissingFile() throws InterruptedException {
        String prefix = Audio579111_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio579111_PlaylistManager.setCurrentPlaylist(template("stale"));
        // Saves the current playlist "stale" to FILE, so the file exists before the age check.
        run(Audio579111_PlaylistManager.class, new Intent(prefix + "action.SAVE", null, app, Audio579111_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("[PLAYLIST_SAVED]", heard());

        // Waits 20 ms so the file is older than the 10 ms MAX_AGE_MILLISECS given below: an age of
        // at least 20 against a limit of 10 makes the load answer STALE.
        Thread.sleep(20);
        Intent load = new Intent(prefix + "action.LOAD", null, app, Audio579111_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        run(Audio579111_PlaylistManager.class, load);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", heard());

        // Without the file the same load intent reports NOT_FOUND and records that status.
        app.deleteFile(FILE);
        run(Audio579111_PlaylistManager.class, load);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", heard());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio579111_PlaylistManager.readStatus(app));
    }

    /** Expands one feed entry whose server never answers: the stand-in for a slow feed. */
    public static class SlowFeedManager extends Audio579111_PlaylistManager {
        /**
         * Static because Robolectric creates the service instance itself; set before the service
         * runs.
         */
        static String feed;

        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Every lookup gets a one-element array: the phoneTypes id used for files
                    // returns the feed URL, any other id returns "feed", so the single track's
                    // title, description and type are all "feed".
                    return new String[] {id == android.R.array.phoneTypes ? feed : "feed"};
                }
            };
        }
    }

    @Test
    public void cancelEndsTheExpansionAsCancelled() throws Exception {
        String prefix = Audio579111_PlaylistManager.getActionPrefix();
        listen(prefix);
        Intent cancel = new Intent(prefix + "action.CANCEL", null, app, Audio579111_PlaylistManager.class);
        // Port 0 lets the system choose a free port; the socket listens on loopback only, with a
        // backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The one file entry points at this server, which reads the request and never replies.
            SlowFeedManager.feed = "http://127.0.0.1:" + server.getLocalPort() + "/feed.xml";
            Audio579111_PlaylistManager.setCurrentPlaylist(template("slow"));
            Intent expand = expandIntent(prefix, SlowFeedManager.class).putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes);
            IntentServiceController<SlowFeedManager> controller = Robolectric.buildIntentService(SlowFeedManager.class, expand).create();
            // onHandleIntent runs on its own thread because the manager blocks waiting for the
            // reply, while this thread must accept the connection and send the cancel.
            Thread worker = new Thread(() -> controller.get().onHandleIntent(expand));
            worker.start();
            // accept gives up after 10 seconds instead of hanging the test when no request
            // arrives.
            server.setSoTimeout(10000);
            try (Socket client = server.accept()) {
                // the request is read, and the manager waits for the answer
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Reads header lines up to the blank line that ends the request, so the whole
                // request has been sent before the cancel.
                while (!request.readLine().isEmpty()) {
                }
                // Gives the manager 300 ms to start waiting for the response.
                Thread.sleep(300);
                // The cancel arrives through onStartCommand on this thread while the worker is
                // still blocked in the expansion.
                controller.get().onStartCommand(cancel, 0, 1);
                // Bounded join: the worker should end soon after the cancel.
                worker.join(10000);
            }
            assertEquals("[ERROR CANCELLED_EXPANDING slow]", heard());
            // After the cancel the service has called stopSelf.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        }

        // an expansion still queued behind the cancelled job ends cancelled too, and only once
        Audio579111_PlaylistManager.setCurrentPlaylist(template("queued"));
        IntentServiceController<Audio579111_PlaylistManager> queued =
                Robolectric.buildIntentService(Audio579111_PlaylistManager.class, expandIntent(prefix, Audio579111_PlaylistManager.class)).create();
        // Here the cancel comes before the expand is handled, so the expansion that follows is one
        // still queued behind the cancel.
        queued.get().onStartCommand(cancel, 0, 1);
        queued.handleIntent();
        assertEquals("[ERROR CANCELLED_EXPANDING queued]", heard());
        // The cancelled outcome is also recorded as the manager's status.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio579111_PlaylistManager.readStatus(app));
    }
}
