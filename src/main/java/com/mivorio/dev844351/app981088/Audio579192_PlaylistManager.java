/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. It also writes the latest PlaylistStatus to
 * shared preferences, so other components in the package can poll it through readStatus and its
 * helpers. A load reads a cached file through a PlaylistLoader and keeps it only if its timestamp
 * falls within the freshness window. An expand builds a fuller playlist from resource string
 * arrays, starting from the static current playlist, and may save it afterwards; a save writes the
 * current playlist to a named file. Load and expand replace the static current playlist, which
 * save reads, while a cancel is handled on the main thread in onStartCommand.
 */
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

public class Audio579192_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev844351.app981088.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app981088.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev844351.app981088.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev844351.app981088.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev844351.app981088.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev844351.app981088.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev844351.app981088.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev844351.app981088.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String STATUS_PREF_NAME = "com.mivorio.dev844351.app981088.Audio579192.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field, not a local, so that onStartCommand and onDestroy on the main thread can
	 * reach the loader or builder currently in use and cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request and never cleared for this service instance, so any later load
	 * or expand handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives the service instance that produced it; load and expand replace it on
	 * success, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio579192_PlaylistManager() {
		super(Audio579192_PlaylistManager.class.getSimpleName());
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		// Must be set before any broadcast is sent; every broadcast here stays within the app
		// process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel unfinished loading (unless a save is in progress) and unfinished expanding.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}
		// The builder is cancelled whatever the status is, unlike the loader above, which is
		// spared while SAVING.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        // Cancel has to be caught here because onStartCommand runs on the main thread at once,
	        // whereas onHandleIntent only gets the intent after the request in progress finishes.
	        if (ACTION_CANCEL_PLAYLIST.equals(action)) {
	        	cancelled = true;
	    		if (loader != null) {
	    			loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	        	// Stopping the service also runs onDestroy, which cancels the same loader or
	        	// builder again if it is pending or running.
	        	stopSelf();
	        } 
    	}
 	    // The cancel intent is still queued by super and later reaches onHandleIntent, where it
 	    // does nothing.
 	    return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is written before the filename is checked, so pollers see it for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Number of milliseconds below which cached playlist is considered still fresh (up to date).
				final long freshnessMaxAgeMilliseconds = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty name sends ERROR with no filename extra when the name is
				// null.
				if (fileName == null || "".equals(fileName)) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist =
							loadPlaylist(fileName, freshnessMaxAgeMilliseconds);
				    // Cancellation is checked before the result, so a playlist that finished
				    // loading just before a cancel is thrown away.
				    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) { 
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // that call getCurrentPlaylist get this one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
						} 
					} else {
                        // A null result without cancellation means the status is STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a loader error with no exception,
                        // and EXTRA_STATUS tells receivers which.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once into a local, so the whole expand works from one source
				// even if setCurrentPlaylist runs meanwhile.
				final Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = source.id;
				// Each resource id defaults to 0, which getStringArray would reject with
				// Resources.NotFoundException, so callers must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The flag is false for an empty filename. A null filename passes this check, but
				// savePlaylist then rejects it and reports ERROR_SAVING.
				boolean  saveAfterExpanding = (!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				final Playlist playlist;
				// This catches a cancel that arrived before building; a cancel during building is
				// caught by the isCancelled check after it.
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					final Resources res = getResources();
					if (res != null) {
						// The builder only takes the id and title; the lines below copy the other
						// source fields, so the expanded playlist keeps the source's metadata.
						expander = new Playlist.PlaylistBuilder(source.id, source.title);
						if (expander != null) {
							final String[] fileNames = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = source.description;
							expander.imageUrl = source.imageUrl;
							expander.author = source.author;
							expander.link = source.link;
							expander.activityClassName = source.activityClassName;
							playlist = expander
									.addTracks(fileNames, titles, descriptions, trackTypes)
					        		.build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			    // A cancelled builder wins over a result, just as in the load branch.
			    if (expander != null && expander.isCancelled()) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Let the audio service know which playlist was expanded.
					AudioService.onPlaylistExpanded(source);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					} 
					// The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
					// and then SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is set here and again inside savePlaylist; while it holds, onDestroy
				// leaves the loader running.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Handled in onStartCommand (receipt of this command as intent to the service 
				// passes control to onStartCommand, not here).
			}
		}
    }

	/**
	 * Returns a playlist only when loading finishes without cancellation or error and the cache is
	 * fresh enough, setting the matching status on every path it handles. A cancelled load leaves
	 * the status at LOADING for the caller to change.
	 */
	private Playlist loadPlaylist(String fileName, long freshnessMaxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the cache age.
				long nowMilliseconds = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasError()) {
					// Loading was stopped before it finished
					playlist = null;
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long cachedPlaylistAge = nowMilliseconds - loader.timestamp;
					// A max age of zero or less turns the check off, as createLoadIntent does.
					// With the default of 86400000 (one day), a file stamped two hours ago has an
					// age of 7200000 and is accepted; a timestamp in the future gives a negative
					// age and is treated as STALE.
					if (freshnessMaxAgeMilliseconds <= 0 ||
							(!(cachedPlaylistAge < 0 || cachedPlaylistAge > freshnessMaxAgeMilliseconds))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
		    	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				playlist = null;
				(ie).printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Writes through a loader that wraps the playlist. A null playlist, a null or empty filename,
	 * or an IOException all end in ERROR_SAVING plus an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a cancel during a save targets this loader, while
			// onDestroy skips it because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ie) {
				success = false;
				(ie).printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field serves this instance, and the preference serves readers outside the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(KEY_STATUS, status);
	}
	
	private void writeStatusPref(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes at once, on the worker thread, so a readStatus call made right
				// after this sees the new value.
				editor.commit();
			}
		}
	}
	
	// Package-private, for use from context within same package.
	static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
				context.getSharedPreferences(STATUS_PREF_NAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
		    final String statusString =
		    		prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(statusString);
		} 
		return status;
	}
	
	/**
	 * These helpers report the last persisted status, not whether a service instance is actually
	 * running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Package-private, for use from context within same package
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio579192_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the freshness check in loadPlaylist, so a cached copy of any age
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * EXTRA_STATUS takes the current field value, so callers set the status before calling; every
	 * caller shown does.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * This prefix matches the ACTION_ and BROADCAST_ constants but not the EXTRA_ ones, which
	 * leave out the Audio579192 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.";
	}
}
