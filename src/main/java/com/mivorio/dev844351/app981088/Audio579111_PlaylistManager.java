package com.mivorio.dev844351.app981088;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service is used to load and expand the main content playlist in background and to notify the UI when done
 */

public class Audio579111_PlaylistManager extends IntentService
{
    /**
     * These fields are written by onStartCommand and onDestroy on the main thread and read by
     * onHandleIntent on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelRequested;
    /**
     * This is shared between the UI and the worker thread. LOAD and EXPAND replace it before
     * broadcasting.
     */
    private static Playlist currentPlaylist;

    /**
     * Convenience function to allow the UI to set the current playlist so that it can be
     * expanded if necessary.
     *
     * @param playlist playlist to set (may be null)
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Convenience function to allow the UI to retrieve the current playlist .
     *
     * @return currently set playlist (may be null)
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Unique action prefix for actions implemented by this IntentService
     *
     * @return The action prefix used for this service
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.";
    }

    /**
     * Called when service is first created.  Retrieves local broadcast manager for use by all methods
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when service is about to be destroyed.  Cancels loading and expanding that
     * are still in progress.
     */
    @Override
    public void onDestroy()
    {
        // During SAVING, loader refers to the save loader created in savePlaylist, so it is left
        // running.
        if (status != PlaylistStatus.SAVING)
        {
            // stop loader from continuing
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }

        // stop expander from continuing
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent processes intents one at a time and
            // would see it only after the current LOAD or EXPAND ends.
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // This class never clears this flag. Any later LOAD or EXPAND handled by this
                // instance ends as cancelled.
                cancelRequested = true;
                if (loader != null)
                    loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }
        // CANCEL is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAgeMs = intent.getLongExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMs);

                // Cancellation is checked before the result, so a cancelled run reports
                // CANCELLED_LOADING even when a playlist came back.
                if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent bi = new Intent();
                        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before broadcasting, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;

                        bi.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", filename);
                        bi.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(bi);
                    }
                }
                else
                {
                    // The STATUS extra holds what loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. After an interrupted load it is still LOADING.
                    Intent bi = new Intent();
                    bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.STATUS", status.name());
                    bi.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(bi);
                }
            }
        }
        else if ((getActionPrefix() + "action.EXPAND").equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expanded = null;
            // EXPAND works on whatever playlist the last LOAD or setCurrentPlaylist left. A null
            // playlist ends as ERROR_EXPANDING with no id.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            boolean save = false;
            String filename = null;

            if (playlist != null)
            {
                playlistId = playlist.id;
                // These ids default to 0, and getStringArray(0) throws
                // Resources.NotFoundException. All four extras must be supplied.
                int filesResId = intent.getIntExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME");
                // A null filename passes this check. savePlaylist then reports ERROR_SAVING.
                save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.description = playlist.description;
                            builder.author = playlist.author;
                            builder.imageUrl = playlist.imageUrl;
                            builder.link = playlist.link;
                            builder.activityClassName = playlist.activityClassName;
                            expanded = builder.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A CANCEL handled during build() marks the expander as cancelled. That check wins
                // over any result.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null)
                    {
                        Intent bi = new Intent();
                        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is updated before the broadcast. Saving happens after
                        // it, so receivers hear PLAYLIST_EXPANDED first.
                        currentPlaylist = expanded;

                        bi.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(bi);
                    }
                    // Saving moves the stored status on to SAVED or ERROR_SAVING, so it does not
                    // stay EXPANDED.
                    if (save)
                        savePlaylist(expanded, filename);
                }
                else if (!cancelRequested)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist or a missing filename gives ERROR_SAVING with an error
            // broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME"));
        }
        else if ((getActionPrefix() + "action.CANCEL").equals(action))
        {
            // cancel request is handled from onStartCommand
        }
    }

    /**
     * Helper method to load a playlist.
     * Stores status in member variables.
     *
     * @param filename filename for playlist to load
     * @param maxAgeMillis amount of time for which the playlist is considered valid (0 or less: always valid)
     * @return the playlist (may be null)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not add to the playlist's
                // age.
                long t = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel the status stays LOADING for the caller to report; an interrupt ends
                // as ERROR_LOADING. Either way null is returned.
                if (loader.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasError())
                {
                    // do nothing (cancelled)
                }
                else
                {
                    long ageMs = t - loader.timestamp;
                    // Example: a timestamp 2 hours old with a one-day limit is FRESH. A timestamp
                    // in the future gives a negative age, which is STALE unless maxAgeMillis <= 0.
                    if (maxAgeMillis <= 0 || ageMs >= 0 && ageMs <= maxAgeMillis)
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to the AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Helper method to save a playlist.
     * Stores status in member variables.
     *
     * @param playlist Playlist to save
     * @param filename filename to use in saving
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the load loader, so a later CANCEL acts on this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is persisted on every change so that the static helpers can read it from other
     * components through SharedPreferences.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Convenience function to persist status info in SharedPreferences
     *
     * @param name Key to store the value under
     * @param value Value to save
     */
    private void saveStatus(final String name, final PlaylistStatus value)
    {
        // The file name is the action prefix without its trailing dot. readStatus must use the
        // same name.
        SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(name, value.name());
                // commit() writes synchronously, so the status is stored before the next step
                // runs.
                editor.commit();
            }
        }
    }

    /**
     * Convenience function to retrieve status info from SharedPreferences
     *
     * @param contextWrapper context for retrieving preferences
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Convenience function to determine if expanding is in progress
     *
     * @param contextWrapper context for retrieving preferences
     * @return bool
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience function to determine if loading or expanding is in progress
     *
     * @param contextWrapper context for retrieving preferences
     * @return bool
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience function to determine if saving or expanding is in progress
     *
     * @param contextWrapper context for retrieving preferences
     * @return bool
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to create an intent to load a playlist
     *
     * @return intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio579111_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 accepts a cached playlist of any age.
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename)
    {
        Intent bi = new Intent();
        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bi);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent bi = new Intent();
        bi.setAction(getActionPrefix() + "broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra reads the field, so setStatus must run before each call here.
        bi.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            bi.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            bi.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(bi);
    }

    public Audio579111_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio579111_PlaylistManager");
    }
}
