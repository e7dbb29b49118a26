/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each status change goes through setStatus, which
 * keeps it in a volatile field and commits its name to a private SharedPreferences file, so the
 * static readStatus, isExpanding, isBusyLoading and isBusySaving helpers can query it from any
 * ContextWrapper. The last loaded or expanded playlist is kept in a static field. An expand
 * request uses it as its source, and a save request writes it out. Cancel requests skip the queue:
 * onStartCommand sets the cancel flag and cancels the active loader or builder on the main thread,
 * and the worker checks for cancellation after loading and before and after expanding.
 */
package com.mivorio.dev844351.app981088;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An <Code>IntentService</Code> subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio579136_PlaylistManager extends IntentService {

    /**
     * Returns the prefix shared by every action string, which the broadcast event names also begin
     * with.
     */
    public static String getActionPrefix() {
        return _PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    private static final String _PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.";

    private static final String ACTION_LOAD       = _PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND     = _PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE       = _PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL     = _PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use their own prefix. The same keys are read from request intents and written into
     * outgoing broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev844351.app981088.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME                   = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS                     = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID                = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file that holds the persisted status under PLAYLIST_MANAGER_STATUS_KEY.
     * readStatus opens the same file from other contexts.
     */
    private static final String PLAYLIST_MANAGER_STATUS_FILE_NAME = "com.mivorio.dev844351.app981088.Audio579136.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    private static final String BROADCAST_EVENT_PREFIX = _PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_EVENT_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_EVENT_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_EVENT_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_EVENT_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_EVENT_PREFIX + "ERROR";

    /**
     * Added to every broadcast sent here. It has the same value as Intent.CATEGORY_DEFAULT.
     */
    public static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    /**
     * Assigned in onCreate. Every broadcast method dereferences it, so none of them may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread. The
     * persisted copy, not this field, is what the static helpers read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save. handleActionCancel and onDestroy reach it from
     * the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by handleActionCancel. The load and expand paths test it to choose a cancelled
     * status.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it stays in the process after the service instance ends. broadcastLoaded and
     * broadcastExpanded set it, and the expand and save actions read it as their input.
     */
    private static Playlist currentPlaylist;


    public Audio579136_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio579136_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left untouched. Otherwise a pending or running
        // loader has its loadMode switched to CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
            }
        }
        // A pending or running builder is cancelled regardless of the status.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Override to allow cancellation of an ongoing tasks.
     *
     * @param intent Intent to handle
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued for
        // onHandleIntent, so a cancel acts while earlier work is still running. The intent still
        // goes to super and later reaches onHandleIntent, where CANCEL does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                handleActionCancel();
                // Requests that the whole service stop, which leads to onDestroy cancelling any
                // active loader or builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent the Intent with action and extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist thePlaylist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the max age is one day. createLoadIntent always passes 0, which
                // accepts a file of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Try to load playlist from file, checking for freshness
                    thePlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over the result. If the flag is set or the
                    // loader or builder reports cancelled, CANCELLED_LOADING is broadcast as an
                    // error even when a playlist was returned.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (thePlaylist != null) {
                        broadcastLoaded(thePlaylist, filename);
                    } else {
                        // The broadcast carries the status loadPlaylist left behind, for example
                        // STALE or NOT_FOUND.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so the source stays the same even if the static field is
                // reassigned during the expand.
                final Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    String originalPlaylistId = origPlaylist.id;
                    // Each id defaults to 0 when the extra is missing. All four must name
                    // string-array resources for getStringArray to succeed.
                    int filesResourceId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePath = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty path and the flag. A null path passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (! "".equals(savePath))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrives before building starts ends the request with
                    // CANCELLED_EXPANDING and no builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder keeps the original id and title. Author, image,
                            // description, link and folder are copied across below.
                            playlistExpander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
                            if (playlistExpander != null) {
                                String[] urls = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResourceId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResourceId);
                                playlistExpander.author = origPlaylist.author;
                                playlistExpander.imageUrl = origPlaylist.imageUrl;
                                playlistExpander.description = origPlaylist.description;
                                playlistExpander.link = origPlaylist.link;
                                playlistExpander.folder = origPlaylist.folder;
                                // The four resource arrays go into addTracks together, and build
                                // yields the expanded playlist.
                                thePlaylist = playlistExpander.addTracks(
                                        urls, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled during the build outranks any playlist it produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (thePlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(origPlaylist);
                            // broadcastExpanded also replaces currentPlaylist with the expanded
                            // playlist, so a later SAVE writes the expanded version.
                            broadcastExpanded(thePlaylist);
                            // Check if save playlist requested after expanding
                            if (saveAfterExpanding) {
                                // Moves the status on through SAVING to SAVED or ERROR_SAVING, so
                                // the final persisted status is no longer EXPANDED.
                                savePlaylist(thePlaylist, savePath);
                            }
                        } else if (!cancelled) {
                            // Reached when build gave null and the cancel flag is clear. With the
                            // flag set and the builder not cancelled, nothing is broadcast.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. A null playlist or a null or empty filename
                // becomes ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread from onStartCommand while the worker may be inside load or build. It
     * only flips flags and modes that the worker checks.
     */
    private void handleActionCancel() {
        cancelled = true;
        if (playlistLoader != null) {
            playlistLoader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (playlistExpander != null) {
            playlistExpander.cancel();
        }
    }

    /**
     * Handles action LoadPlaylist in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist thePlaylist = null;
        // Stored in the field before loading so a cancel from the main thread can reach this
        // loader while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // Taken before load, so the time spent reading the file does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            try {
                playlistLoader.load(this, filename);
                if (! playlistLoader.isCancelled() && ! playlistLoader.hasError()) {
                    // Example: saved 1000 ms before now with maxAge 86400000 gives FRESH. A
                    // negative age (timestamp in the future) is STALE unless maxAge <= 0.
                    long ageMillis = now - playlistLoader.timestamp;
                    if (maxAge <= 0
                            || (ageMillis >= 0 && ageMillis <= maxAge)) {
                        thePlaylist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(thePlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Non-null only on the FRESH path. Every other outcome returns null, with the reason
        // recorded as the status.
        return thePlaylist;
    }

    private void savePlaylist(Playlist thePlaylist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to the
        // error at the end.
        if (thePlaylist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The wrapping loader replaces any earlier one in the shared field. onDestroy leaves
            // it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(thePlaylist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error report below, which runs only after invalid input
                // or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change passes through here, so the field and the persisted copy always change
     * together.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PLAYLIST_MANAGER_STATUS_KEY, status);
    }

    private void storeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_STATUS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored value must be the name of a
     * PlaylistStatus constant for valueOf to accept it.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                PLAYLIST_MANAGER_STATUS_FILE_NAME, ctx.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(android.content.ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both LOADING and EXPANDING count as busy loading. Finished states such as FRESH or SAVED do
     * not.
     */
    static boolean isBusyLoading(android.content.ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy saving as well as busy loading.
     */
    static boolean isBusySaving(android.content.ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /** Returns an Intent to launch load request. */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio579136_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 means loadPlaylist treats the saved file as fresh whatever its timestamp.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Includes the current status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastLoaded(Playlist thePlaylist, String filename) {
        if (thePlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist get this playlist.
            currentPlaylist = thePlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist thePlaylist) {
        if (thePlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(CATEGORY_DEFAULT);
            // Replaces the unexpanded source with the expanded result before receivers are
            // notified.
            currentPlaylist = thePlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The status is always included. The filename and playlist id are added only when not null, so
     * receivers must allow for either being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
