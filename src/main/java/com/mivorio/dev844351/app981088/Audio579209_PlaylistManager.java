/*
 * Runs playlist work on IntentService's single background worker thread: loading a playlist from a
 * file, expanding the current playlist with tracks from string-array resources, and saving it to a
 * file. Each request arrives as an intent whose action is the shared prefix plus "action.LOAD",
 * "action.EXPAND" or "action.SAVE". The playlist in use lives in a static field shared by every
 * instance; a successful load or expansion replaces it, and expansion and saving read it. Each
 * step writes a status to private SharedPreferences, so other components can poll it through the
 * static helpers. Outcomes go to local broadcasts.
 */
package com.mivorio.dev844351.app981088;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio579209_PlaylistManager extends IntentService {
	
	public static String getActionPrefix() {
		return "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.";
	}
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives one service instance. The broadcast methods set it before sending, so
	 * a receiver calling getCurrentPlaylist sees the new playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Audio579209_PlaylistManager() {
		super("Audio579209_PlaylistManager");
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
		// Local broadcaster for the playlist status intents
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader created for a save is left running while the status is SAVING, so shutting the
		// service down does not mark an in-progress save as cancelled.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, before it is queued behind
		// running work. A CANCEL can therefore interrupt a load or expansion that onHandleIntent
		// is still processing.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    // The CANCEL intent is still passed on and queued, so it later reaches onHandleIntent,
	    // where it does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// load now
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME");
				// The default age limit is 24*60*60*1000 = 86,400,000 ms, one day. A caller can
				// pass zero or less to accept a file of any age.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// A load is reported as cancelled if any cancel path fired, even when loadPlaylist
				// already set a result status. The error broadcast then carries CANCELLED_LOADING.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				broadcastPlaylistLoaded(playlist, fileName);
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String expandingPlaylistId = expandingPlaylist.id;
				// Every resource id defaults to 0. No resource has id 0, so a missing extra makes
				// getStringArray throw Resources.NotFoundException, which is not caught here.
				final int filesResId = intent.getIntExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileToSaveName = intent.getStringExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME");
				// A missing file name is null, and null passes the empty-string test. If the
				// boolean extra is true, savePlaylist then rejects the null name and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileToSaveName) && intent.getBooleanExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylistId);
					return;
				} else if (expandingPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
			    		expander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.title);
			    		if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Carry the current playlist's settings over to the expanded one
							expander.description = expandingPlaylist.description;
							expander.author = expandingPlaylist.author;
							expander.imageUrl = expandingPlaylist.imageUrl;
							expander.link = expandingPlaylist.link;
							expander.activityClassName = expandingPlaylist.activityClassName;
							// Expand
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			    		}
					}
				}
				// The expansion succeeds only if the builder was not cancelled and produced a
				// playlist. Otherwise the intent ends with CANCELLED_EXPANDING, or with
				// ERROR_EXPANDING when no cancel was requested.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandingPlaylist);
					broadcastPlaylistExpanded(playlist);
					// The save runs only after the EXPANDED broadcast has been sent, so receivers
					// learn about the expansion before the save result arrives.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileToSaveName);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandingPlaylistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME");
				// Saves whatever the static playlist holds when this intent runs. If it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads without error or cancellation and is fresh
	 * enough; in every other case it returns null. Example: with the one-day default, a file
	 * stamped 1,000 ms before now has age 1,000 and gives FRESH. A timestamp later than now gives
	 * a negative age, which is STALE unless the limit is zero or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// load now
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not count against the
				// file's age.
				long now = System.currentTimeMillis();
			    fileLoader.load(this, fileName);
			    if (!fileLoader.isCancelled() && !fileLoader.hasError()) {
					long fileLoaderAgeInMillisecs = now - fileLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (fileLoaderAgeInMillisecs >= 0 && fileLoaderAgeInMillisecs <= maxAgeMillisecs)) {
						playlist = fileLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
			    } else if (fileLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
			    }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Both a rejected argument and an IOException reach the shared ERROR_SAVING path at the end,
	 * and that path sends an error broadcast. Only a completed save returns early.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the fileLoader field, which is what lets onDestroy tell a save apart
			// from a load.
			fileLoader = new Playlist.PlaylistLoader(playlist);
		    if (fileLoader == null) {
		    	return;
		    }
			try {
			    fileLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			    return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio579209_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", fileName);
		// An age limit of 0 makes loadPlaylist accept a file however old it is.
		intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The status goes both into the field and into preferences. broadcastError and
	 * broadcastPlaylistLoaded read the field, while the static helpers read preferences, possibly
	 * from another component.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
	    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev844351.app981088.Audio579209.PlaylistManager", MODE_PRIVATE);
	    if (sharedPreferences != null) {
		    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		    if (sharedPreferencesEditor != null) {
			    sharedPreferencesEditor.putString(key, status.name());
			    // commit writes synchronously, so a readStatus call made right after this step
			    // already sees the new value.
			    sharedPreferencesEditor.commit();
		    }
	    }
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev844351.app981088.Audio579209.PlaylistManager", MODE_PRIVATE);
	    if (sharedPreferences != null) {
	    	if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
	    		// valueOf throws IllegalArgumentException for a string that is not a
	    		// PlaylistStatus name. This class only stores values produced by status.name().
	    		status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    return status;
	}
	
	/**
	 * Each of these helpers reads the persisted status, not a live instance, so the result
	 * reflects the last recorded step. That status can remain in preferences after the service has
	 * stopped.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		// Build the broadcast
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", fileName);
			intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The attached status tells receivers why nothing loaded, for example STALE, NOT_FOUND
			// or ERROR_LOADING, as set in loadPlaylist.
			intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", fileName);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		// Build the broadcast
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is the only thing that tells receivers which failure occurred. The file
		// name and playlist id are added only when they are known: load and save errors carry the
		// name, and expansion errors carry the id.
		intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
}
