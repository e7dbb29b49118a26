/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback by binding to AudioService and sending it action
 * intents. The playlist is either built at once from four parallel resource arrays or, when
 * expandable, loaded, expanded and saved by Audio579136_PlaylistManager, whose results come back
 * as local broadcasts to PlaylistManagerReceiver. Service state, position, text and error
 * broadcasts reach AudioServiceReceiver, which updates the seek bar, time labels, title and
 * buttons through updatePlaybackUi and the small setters. Binding and receiver registration happen
 * in onStart and are undone in onStop, while shuffle and repeat modes persist in
 * SharedPreferences. Context menu actions set a track as ringtone, notification or alarm sound
 * after permission steps, share it, manage its cached copy, or show a track info dialog filled by
 * background tasks.
 */
package com.mivorio.dev844351.app981088;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for every control button, and refreshPlaylistView
 * passes it to PlaylistAdapter as both the item click listener and the context menu listener. Most
 * fields are declared further down, after the methods that use them.
 */
public class Audio579136 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// ~ Methods

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
		return getString(R.string.Audio579136_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	@Override
	protected boolean isDetailActivity() { return false; }


	@Override
	protected boolean isToolbarEnabled() { return true; }


	@Override
	protected boolean getHandleCustomWindowColor() { return false; }


	private static String getEventName()
	{
		// Lower-cases the fixed word, so the result is always "audio_event" whatever the activity
		// is.
		return "Audio".toLowerCase() + "_event";
	}


	// ~ Sets the view from XML

	@Override
	protected void setContentView()
	{
	    setContentView(R.layout.audio_main);
    }


    // ~ Initializes activity

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class runs first; the view lookups below need the content view to exist, and
		// recyclerView is dereferenced without a null check a few lines on.
		super.onCreate(savedInstanceState);

		// ~ Initialize broadcast manager

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// ~ Set activity title

		setToolbarTitle(R.string.Audio579136_activity_title);

		// ~ Initialize the music controls

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// A null stub means there is no music_controls stub to inflate; every control lookup below
		// is null-checked, so the activity still starts without them.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id from the music_controls layout
			// instead of being given a new one.
			stub.setInflatedId(View.NO_ID);
			// inflate replaces the stub in the hierarchy with the music_controls layout, so later
			// findViewById calls for R.id.play and the other controls reach the inflated buttons.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are cached fields that updatePlayPauseButtons also fills
		// lazily, so the lookup runs only when no earlier call has found them.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			// Every control registers the same listener; onClick(View) tells them apart by view
			// id.
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}


		// ~ Create the adapter

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView must be present in the layout; it is used here and in several methods
		// without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent color as not yet read, so AppInfo is asked only once per activity
		// instance.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

        // gettingTrackInfo marks an unfinished track-info fetch. It and showingTrackInfo set the
        // playlist max age below.
        boolean gettingTrackInfo = false;
        // Each key read here is written by onSaveInstanceState, so the two methods must keep the
        // same key names, including "LastBad7Html" for lastFailedStreamUrl.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved item means a track info lookup had not finished when the activity was torn
            // down; gettingTrackInfo then lowers the playlist max age below.
            if (gettingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored text goes through setTrackTitle so both statusText and the title view
            // match again after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // startProgressWhenReady records a refresh spinner that could not start because the
            // options menu did not yet exist; onCreateOptionsMenu starts it once the refresh item
            // is found.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 means no track to autoplay; a value of 0 or more is consumed once, either in
            // refreshPlaylistView or in the audio service connection callback.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        // startFromFirst is cleared on every creation, so only code that sets it later can make
        // the first track start.
        startFromFirst = false;

		// While the manager is loading or expanding, its playlist arrives through the receiver. On
		// first creation only the flags are recomputed; after recreation the saved flags are used.
		if (Audio579136_PlaylistManager.isBusyLoading(this)) {
			if (savedInstanceState == null) {
				// Recomputing the flags here keeps the refresh menu item available while the
				// manager finishes its work; the playlist itself arrives later through
				// PlaylistManagerReceiver.
				playlistExpandable = Playlist.isExpandable(this,
									R.array.Audio579136_track_types,
									R.array.Audio579136_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio579136_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			// With the manager idle, the flag alone picks the path: an expandable list is loaded
			// through the manager, any other list is built right here.
			playlistExpandable = Playlist.isExpandable(this,
									R.array.Audio579136_track_types,
									R.array.Audio579136_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Worked cases: a first launch with no info dialog and no pending lookup passes
				// DateUtils.DAY_IN_MILLIS, 86,400,000 ms; if either flag restored above is true, 0
				// is passed instead.
				long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylistFromService(maxAge);
			} else {
				// The folder, source, play order, repeat mode and id set here match those set in
				// expandPlaylist, so both paths give playlists built from the same template.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio579136/playlist_1";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Audio579136_track_files,
						R.array.Audio579136_track_titles,
						R.array.Audio579136_track_descriptions,
						R.array.Audio579136_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// playlist is still null at this point, so getShuffleMode and getRepeatMode can
				// fall back only to the service (not bound yet) or the fixed defaults if no
				// preference is read.
				resourceBuilder.playOrder = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				// This path has the playlist at once, so the adapter is created now instead of
				// when a manager broadcast arrives.
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// get the initial rotation

		WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // -1 asks applyColorTheme to derive the colors from the toolbar theme instead of a toolbar
        // swatch.
        applyColorTheme(-1);
    }

	/**
	 * Sets activeColor and inactiveColor, then tints the playback icons and labels; play, pause,
	 * previous, next and the time and title texts get the active color, shuffle and repeat start
	 * with the inactive one. When swatchColor is -1 and the theme has no toolbar style,
	 * activeColor keeps its previous value, which is 0xDFFFFFFF on first use.
	 */
	private void applyColorTheme(int swatchColor)
	{
		if (swatchColor == -1) {
			int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarStyle));
			}
		} else {

			// use the single color calculated

			activeColor = swatchColor;
		}

		// Without a toolbar style the inactive color equals the active one, so shuffle and repeat
		// look the same whether on or off.
		inactiveColor = activeColor;
		int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackgroundColor(this, toolbarStyle), activeColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// These two start as inactive; updateShuffleIcon and updateRepeatIcon recolor them from
		// the current modes later.
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * The parameter activeColor shadows the field of the same name: it becomes the background of
	 * the music controls, while backColor is what applyColorTheme uses as the new active color. A
	 * backColor of -1 falls back to the theme-derived colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int activeColor, int backColor)
	{
		if (activeColor != -1) {
			toolbarColor = activeColor;

			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(backColor);
	}


    // ~ Service connection and receivers with methods used

    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop, which is what keeps them from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Run when the cache service is bound.
	 */

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio579136_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag and cacheManager are reset here; audioCacheService keeps its
			// reference.
			cacheBound = false;
			cacheManager = null;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

    private CacheManager cacheManager;
    /**
     * A Handler made with no arguments uses the Looper of the thread that creates it, so runnables
     * posted to it from the track info code run on the thread that constructed the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Starts as STREAM and is replaced from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // ~ Starts activity and initializes services

    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bindService call while an earlier bind is still pending;
        // onStop clears both flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev844351.app981088.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All five service actions share one receiver, registered with the local broadcast manager
        // only, so only broadcasts sent through LocalBroadcastManager in this process reach it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev844351.app981088.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

		if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev844351.app981088.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
		}

		// The manager reports load, save, expand and error results through these actions; a
		// playlist delivered while the activity is stopped does not reach this receiver.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
		}

        // Before the service is bound this shows the idle state; the connection callback calls it
        // again once audioService is set.
        updatePlaybackUi();
    }


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed playlists are refreshed on restart; an EXPANDED status re-runs the
		// expansion, SAVED reloads with a one day max age, and any other status leaves the
		// playlist as it is.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus status = Audio579136_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromService(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	// ~ Resumes activity

    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    // ~ Pauses activity

    @Override
    public void onPause()
    {
        super.onPause();
		// Stores the list scroll position and playback state in the activity preferences, which
		// restoreListScroll reads back on the next refresh.
		saveListState();

        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again when the
        // system retains state for a configuration change.
        retainingConfig = false;
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	}


    // ~ Stops activity and releases services

    @Override
    public void onStop()
    {
        super.onStop();

		// A save is skipped while the manager is already saving, so a stop during a save does not
		// queue a second one.
		if (playlistExpandable) {
			if (!Audio579136_PlaylistManager.isBusySaving(this)) {
				savePlaylistToService();
			}
		}

		if (cacheSyncTask != null) {
			// cancel(true) also interrupts the background thread; the loop in doInBackground
			// checks isCancelled between tracks.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // A pending bind is unbound too, so a connection requested but not yet delivered does not
        // outlive the stop.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these cached views makes the next use look them up again; a null trackTitleView
		// also lets updatePlaybackUi overwrite the title with the now playing text.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
    }


    @Override
    public void onDestroy()
    {
        // onSaveInstanceState runs before this, so clearing gettingTrackItem here does not lose a
        // lookup that was saved for recreation.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

		// The blink of a paused track ends with the screen.
		blinkTimer.stop();

		// audioService is cleared only here, after unbinding in onStop, so code between those two
		// points can still see the old reference.
		audioService = null;

        super.onDestroy();
    }


    /**
     * Sets a flag if the configuration is retained.
     */

	@Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag stays set until the next onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);

        // The key is written only for an unfinished lookup; onCreate reads a missing key as null.
        if (gettingTrackItem != null) {
            saveState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        saveState.putString("LastBad7Html", lastFailedStreamUrl);

        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view only while the dialog is
        // showing; otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		saveState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


    @Override
    protected void onUserLeaveHint() {
    }


    // ~ Private methods


    private void expandPlaylist()
    {
		// The intent is built on the application context, so it does not hold a reference to this
		// activity.
		Intent expandIntent = new Intent("com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio579136_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio579136/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// setCurrentPlaylist is static, so the template is in place before the service is started.
		Audio579136_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio579136_track_files);
		expandIntent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio579136_track_titles);
		expandIntent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio579136_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio579136_track_types);
		expandIntent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME",
				"Audio579136_playlist.json");
		expandIntent.putExtra(
				"com.mivorio.dev844351.app981088.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshSpinner();
    }


	/**
	 * Creates the adapter on first use, passing the activity as all three listeners, and on later
	 * calls only swaps its playlist. It then restores the saved scroll position and, if the
	 * playlist and service are both present, handles a pending autoplay or start-from-first
	 * request.
	 */
	private void refreshPlaylistView()
	{
    	if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio579136));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Runs on every refresh, so a reload from the manager returns the list to the position
		// saved by saveListState.
		restoreListScroll();

		if (playlist != null && audioService != null) {
			// Autoplay runs only when the service is stopped, or paused on a different
			// playlist. autoPlayTrack is reset either way, so it is tried once.
			if (autoPlayTrack >= 0) {
				boolean isNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startFromFirst) {
				boolean isNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing was requested, so the method ends without touching startFromFirst. When
				// playlist or audioService is null, both requests stay pending for the service
				// connection callback.
				return;
			}
			startFromFirst = false;
		}
	}


    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
			return;
        }

        playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		// Every path that starts a track on request sends the same Play event.
		Analytics.trackEvent("Audio", "Play", "Audio579136");
	}


	/**
	 * Moves the local playlist to trackIndex, then, if the adapter has an item there and the
	 * service exists, hands the whole playlist to the service with the start position at 0 and
	 * playWhenReady off before sending the play action with the index. When the service is not
	 * bound yet, the same intent is also used to bind, and the UI update waits for
	 * onServiceConnected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlayWhenReady(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev844351.app981088.extra.TRACK_INDEX", trackIndex);
            startService(intent);

			// Clearing the cached title view lets updatePlaybackUi replace the title with the new
			// track's now playing text.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}


	private SharedPreferences getPrefs()
	{
		// Holds the shuffle and repeat modes; it is separate from getPreferences, which holds the
		// list scroll position.
		return getSharedPreferences("com.mivorio.dev844351.app981088.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	 * Applies the mode to the service, the local playlist and the repeat icon, then saves its enum
	 * name, which loadSavedRepeatMode turns back into the constant.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			//noinspection ConstantConditions
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the next getRepeatMode call, such as the one in
				// onPrepareOptionsMenu, already reads the new value.
				editor.commit();
			}
		}

		// The menu passes null and gets no toast; the repeat button passes a message and gets one.
		if (statusMessage != null && statusMessage.length() > 0) {
			showStatusToast(statusMessage);
		}
	}


	/**
	 * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's copy is
	 * reshuffled only when there is no local playlist or when hasSameTrackOrder reports that it
	 * differs from the local order just produced. Choosing SEQUENTIAL only sets playOrder on each
	 * copy; no shuffle is undone here.
	 */
	private void setShuffleMode(Playlist.PlayOrder order, String statusMessage)
	{
		if (playlist != null) {
			playlist.playOrder = order;
			if (order == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist =
				(audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = order;
			if (order == Playlist.PlayOrder.SHUFFLE) {
				if (playlist == null ? true : !servicePlaylist.hasSameTrackOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(order);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());

				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showStatusToast(statusMessage);
		}
	}


	/**
	 * loadSavedRepeatMode defaults to OFF when the key is missing, so the fallbacks to the
	 * playlist, the service and OFF are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}


	private Playlist.PlayOrder getShuffleMode()
	{
		Playlist.PlayOrder playOrder = loadSavedShuffleMode();
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.playOrder;
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}


	/**
	 * valueOf throws IllegalArgumentException for a string that is not a RepeatMode constant name;
	 * setRepeatMode stores only mode.name(), which keeps the stored values valid.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null ?
			Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name())) : null);
	}


	private Playlist.PlayOrder loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null ?
				Playlist.PlayOrder.valueOf(prefs.getString(
						"PLAYLIST_MODE",
						Playlist.PlayOrder.SEQUENTIAL.name())) : null);
	}


	/**
	 * Reads listIndex, 0 by default, from the activity's own preferences and scrolls the layout
	 * manager to it; with no layout manager, nothing moves.
	 */
	private void restoreListScroll()
	{
		int listIndex = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}


	private void saveListState()
	{
		if (layoutManager != null) {
			// The first fully visible row is stored; for example, with row 3 cut off at the top
			// and row 4 fully shown, 4 is saved. NO_POSITION, as in an empty list, becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				//noinspection ConstantConditions
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playback state's enum name and current index go into the same
						// preferences as the scroll index.
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	// ~ Creates options menu


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showActionBarShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is stored only while the item exists, which is what startRefreshSpinner
		// and stopRefreshSpinner check before animating it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Starts a spinner that was requested before the menu existed, such as while the
			// manager was already expanding in onCreate.
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	/**
	 * Checks the submenu entries that match the current modes each time the menu opens, so changes
	 * made with the control buttons show up there.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlayOrder playOrder = getShuffleMode();

				// Any play order other than SEQUENTIAL checks the shuffle-on entry.
				int menuItemId =
                        ( playOrder == Playlist.PlayOrder.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on );

				MenuItem targetItem = subMenu.findItem(menuItemId);

				if (targetItem != null) {
					targetItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Defaults to the off entry if the switch matches no case.
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem targetItem = subMenu.findItem(menuItemId);

				if (targetItem != null) {
					targetItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Handles the menu actions; handled stays false for the shuffle entries, so super also
	 * receives them, and the repeat entries count as handled only when a playlist exists,
	 * otherwise the mode is left unchanged.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				// This action always shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first, so the list returns to it when the expanded
				// playlist is shown.
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio579136");
				handled = true;
				break;

			// With a prepared service, the text is listening_to with the now playing title, unless
			// it is empty or the no_track string, followed by a space and the uri when the current
			// item is remote. Example: title T and remote uri U give listening_to(T) + " " + U.
			// Without a prepared service, the local playlist's current item is used.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				// When nothing else gave text, the share names the app instead.
				if (text.length() == 0) {
					text = getString(
							R.string.listening_to,
							AppInfo.getAppName(this, accentColor)
					);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}


	private boolean isPlayingThisPlaylist()
	{
		// True only when the service exists and holds the same playlist as this activity; most
		// controls and all service broadcasts are gated on it.
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	// ~ Creates context menu for list items


	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the playlist holds an item at this position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; hasTelephony treats a missing
            // TelephonyManager as present.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
        }
	}

	@Override
  	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateContextMenu stores the track position as the item id and the action as the
		// group id, so getItemId is read back as a position here.
		int position = item.getItemId();
		// -1 is RecyclerView.NO_POSITION; any other id is taken as a track position.
		if (position != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				// If the app may already write system settings, it goes straight to the storage
				// permission step; otherwise the user is first sent to the system screen, and
				// onActivityResult continues with the same type and position.
				case 1:
					if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, position);
						} else {
                            requestSettingsThenSet(1, position);
						}
					}
					break;

				case 2:
					if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, position);
						} else {
                            requestSettingsThenSet(2, position);
						}
					}
					break;

				case 3:
					if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, position);
						} else {
                            requestSettingsThenSet(3, position);
						}
					}
					break;

				// Shares the long-pressed item, not the playing one, using the same text format as
				// the share menu action.
				case 4:
					if (showShareOption) {
						String text = "";
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem relatedItem = playlist.getItem(position);
							if (relatedItem != null) {
								text = buildNowPlayingText(relatedItem);
								if (text.length() == 0) {
									text = getString(
											R.string.listening_to,
											AppInfo.getAppName(this, accentColor)
									);
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

                // The item is stored before showDialog(3), because onPrepareDialog reads
                // gettingTrackItem to start the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem relatedItem = playlist.getItem(position);
                        if (relatedItem != null) {
							gettingTrackItem = relatedItem;
							showDialog(3);
                        }
                    }
                    break;

                // Downloads the track and plays it when the download ends. The play intent carries
                // the track index, playlist id, manager action prefix and title, plus a nested
                // PendingIntent that reloads the playlist from its JSON file. Streams and items
                // that are not downloadable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem relatedItem = playlist.getItem(position);
						if (relatedItem != null) {
							if (relatedItem.isDownloadable() && !relatedItem.type.isStream()) {

                                // IdGenerator gives each PendingIntent its own request code, so
                                // one created later does not match and reuse this one.
                                int requestCode = IdGenerator.next();

                                // save playlist and index so intent can load and play the track
                                Playlist playList = playlist;
                                String notificationTitle = relatedItem.title;

                                // intent to run as pending result when the download
                                // has completed or failed
                                Intent playTriggerIntent = new Intent(
                                        "com.mivorio.dev844351.app981088.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playTriggerIntent.putExtra("com.mivorio.dev844351.app981088.extra.TRACK_INDEX", position);
                                playTriggerIntent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);
                                if (playList != null) {
                                    playTriggerIntent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYLIST_ID", playList.id);
                                }
                                playTriggerIntent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio579136_PlaylistManager.getActionPrefix());
                                if (notificationTitle != null && !notificationTitle.isEmpty()) {
                                    playTriggerIntent.putExtra("com.mivorio.dev844351.app981088.extra.TITLE", notificationTitle);
                                }

                                // add an intent that loads the playlist from the local file

                                Intent playlistLoadIntent = Audio579136_PlaylistManager.createLoadIntent(
                                        this, "Audio579136_playlist.json");
                                // The nested load intent gets a separate request code from the
                                // play intent wrapping it.
                                int playlistLoadRequestCode = IdGenerator.next();
                                PendingIntent playlistLoadPending = PendingIntent.getService(
                                        this, playlistLoadRequestCode,
                                        playlistLoadIntent, 0);
                                playTriggerIntent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYLIST_LOAD_INTENT",
                                        playlistLoadPending);

                                PendingIntent playTriggerService = PendingIntent.getService(
                                        this, requestCode,
                                        playTriggerIntent, 0);

                                // The bound cache service is called directly; without it, the
                                // DOWNLOAD action is sent to AudioCacheService carrying the same
                                // play trigger as its autoplay intent.
                                if (playTriggerService != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(relatedItem.uri, false, true,
                                                playTriggerService);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.mivorio.dev844351.app981088.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev844351.app981088.extra.FROM_URI",
                                                relatedItem.uri);
                                        intent.putExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY_INTENT", playTriggerService);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Audio", "Play", "Audio579136");

                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
							}
						}
					}
                    break;

                // Same checks as group 11, but downloads without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem relatedItem = playlist.getItem(position);
						if (relatedItem != null) {
							if (relatedItem.isDownloadable() && !relatedItem.type.isStream()) {
								if (audioCacheService != null) {
                                    audioCacheService.download(relatedItem.uri);
								} else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev844351.app981088.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev844351.app981088.extra.FROM_URI",
                                            relatedItem.uri);
                                    intent.putExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
							}
						}
					}
                    break;

                case 13:
					// Cancelling needs the bound cache service; unlike download and delete, there
					// is no intent fallback.
					if (playlist != null && audioCacheService != null) {
                        AudioItem relatedItem = playlist.getItem(position);
						if (relatedItem != null) {
                            audioCacheService.cancelDownload(relatedItem.uri);
                        }
					}
                    break;

                // Groups 14 and 15 both start the track at this position and log a Play event.
                case 14:
                    playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio579136");

					break;

                case 15:
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio579136");

					break;

				// Pause is sent only when this position is the current item of the playlist the
				// service is playing, so pausing another row's entry does nothing.
				case 16:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					break;

				case 17:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					break;

				// For the track loaded in the player, playback is reset to position 0 and its
				// cached size set to 0; for any other track only the cached size is reset, which
				// needs the bound cache service. The list is refreshed only when something
				// changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean isPlayerLoaded = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
											  playlist.isCurrentIndex(position));
						if (isPlayerLoaded) {
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setSize(
										playlist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setSize(
									playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				// Deletes the cached file through the bound service, or through a DELETE intent
				// when it is not bound.
				case 19:
					if (playlist != null) {
						AudioItem relatedItem = playlist.getItem(position);
						if (relatedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(relatedItem.uri);
							} else {
								Intent intent = new Intent(
                                        "com.mivorio.dev844351.app981088.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev844351.app981088.extra.FROM_URI",
                                        relatedItem.uri);
								startService(intent);
							}
						}
					}
                    break;

                // Unknown groups go to super; every listed group returns true, even when its
                // checks let it do nothing.
                default:
                    return super.onContextItemSelected(item);

            }
            return true;
        }
        return super.onContextItemSelected(item);
	}


	/**
	 * Remembers the type and position, then either acts at once when storage write permission is
	 * held or asks for it, using the type as the request code so onRequestPermissionsResult can
	 * map the answer back. Types 1 and 2 pass straight through, while type 3 becomes 4, the value
	 * getTypeLabel labels as alarm sound.
	 */
	private void requestStorageThenSet(int type, int position)
	{
        pendingPermissionType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK button sends the request using pendingPermissionType as
			// the code; any other button or a cancel clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

				DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						boolean cancel = false;
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio579136.this,
										new String[] {
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
										},
                                        pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								cancel = true;
								break;
						}
						if (cancel) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
					}
				};

                showPermissionDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				// Without a rationale to show, the request goes out at once with the type as its
				// code.
				ActivityCompat.requestPermissions(this,
						new String[]{
								"android.permission.WRITE_EXTERNAL_STORAGE"
						},
						type);
			}
		} else {
            switch (type) {
				case 1:
					setRingtoneOrSound(position, 1);
					break;
                case 2:
					setRingtoneOrSound(position, 2);
					break;
                case 3:
					setRingtoneOrSound(position, 4);
					break;
            }
            // Cleared after a direct set, so a later permission result cannot repeat it.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
	}


	/**
	 * Both buttons share one listener, which tells them apart by the which argument;
	 * cancelListener handles back and outside taps.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)

				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}


	/**
	 * Request codes 1, 2 and 3 match the types used in requestStorageThenSet, and a grant sets the
	 * sound for the stored track. The pending values are cleared afterwards in every case,
	 * including results for other codes and denials.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		switch(requestCode) {
			case 1: {

				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneOrSound(pendingTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneOrSound(pendingTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneOrSound(pendingTrackIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Stores the type and position, then offers to open the system write-settings screen for this
     * package; request code 50 brings the result back to onActivityResult.
     */
    private void requestSettingsThenSet(int type, int position)
    {
        pendingPermissionType = type;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        boolean cancel = false;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev844351.app981088"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                cancel = true;
                                break;
                        }
                        if (cancel) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }


    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                    Settings.System.canWrite(this) : true);
    }


    /**
     * Shows the track info dialog for an item, with Shoutcast details if available.
     */

    void openTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcast)
    {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(3);

					// A null shoutcast, or the instance returned by ShoutcastInfo.empty() compared
					// by reference, gives the plain title and an empty Shoutcast section.
					if (shoutcast != null &&
							shoutcast != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// With a song title, the dialog title becomes the item title, a blank line
						// and the song; for example Radio and Song give Radio, an empty line, then
						// Song.
						if (shoutcast.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine +
									shoutcast.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// status != 0 reads as online. The five lines are status, current and
						// unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(shoutcast.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners,
									shoutcast.currentListeners,
									shoutcast.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners,
									shoutcast.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners,
									shoutcast.maxListeners) + newLine +
								getString(R.string.metadata_bitrate,
									shoutcast.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// These are cleared on this path, so onPrepareDialog hides the artist, album
					// and year sections.
					trackInfoArtist ="";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					// New info opens scrolled to the top; only a restored dialog uses a saved
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewTrackInfo(item.uri);
				}
			});
		}
	}


	/**
	 * The tag lookup is over: no task to cancel and no item to fetch after a restart.
	 */
	void endTrackInfoLookup()
	{
		gettingTrackItem = null;
		trackInfoTask = null;
	}


	/**
	 * New info opens at the top of the dialog.
	 */
	void scrollTrackInfoToTop()
	{
		trackInfoScrollY = 0;
	}


	/**
	 * Nothing more to hand to the dialog before it shows.
	 */
	void prepareTrackInfoDialog()
	{
	}


	/**
	 * While lastFailedStreamUrl is null, every non-null url counts as new, because equals(null) is
	 * false.
	 */
	private boolean isNewTrackInfo(String url)
	{
		// A null url, or one equal to lastFailedStreamUrl, does not count as new.
		return ((url != null && !url.equals(lastFailedStreamUrl)));
	}


	/**
	 * Creates the managed dialogs: 2 is the track info dialog, 3 the progress dialog shown during
	 * a lookup. Managed dialogs are built once and then refreshed by onPrepareDialog on each show,
	 * until removeDialog forces a rebuild.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {

            case 2:
				// trackInfoView is replaced on each build; onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear the flag, so the dialog is not restored
								// after recreation and onCreate does not pass a zero max age.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Only a running lookup is cancelled here, along with its stored item and
						// the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


    /**
     * For dialog 2, fills each section from the trackInfo fields, showing heading, divider and
     * text only when the value is non-empty. For dialog 3, starts the lookup for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats for album, year, Shoutcast and
                // description; an empty string hides a section just as null does.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =
						(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

                View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position once the view is laid out

                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posting waits for layout, so scrollTo applies to measured content and
                        // restores trackInfoScrollY.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                	scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the lookup by item kind: a stream goes to StreamMetadataTask with its url, an
            // asset to AssetInfoTask with a file descriptor, and any other item to FileInfoTask
            // with its uri. Each task is stored in trackInfoTask, so the progress dialog's cancel
            // and onDestroy can stop it.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // A stream whose url equals lastFailedStreamUrl skips the query and shows the
                    // basic info at once.
                    if (!isNewTrackInfo(item.uri)) {
                        openTrackInfoDialog(item, ShoutcastInfo.empty());
                    } else {
                        gettingTrackItem = item;

						TrackResolvedListener listener =
								new TrackResolvedListener(this, item);
						StreamMetadataTask task =
								new StreamMetadataTask(listener);
						trackInfoTask = task;

                        task.execute(item.uri);
                    }
                } else {
                    gettingTrackItem = item;

                    TrackInfoCallback callback =
							new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task =
								new AssetInfoTask(callback);
                        trackInfoTask = task;
						try {
							String uriString = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// The playlist folder is prefixed to the asset path; for example
								// folder Audio579136/playlist_1 and uri a.mp3 open
								// Audio579136/playlist_1/a.mp3.
								uriString = folder + '/' + uriString;
							}
                            task.execute(
								getAssets().openFd(uriString));
						} catch (IOException e) {
							e.printStackTrace();
							// ignore track info if unable to read asset

							trackInfoTask = null;
							gettingTrackItem = null;

							if (handler != null) {
								handler.post(new TrackInfoRunnable(this, item));
							}
						}
                    } else {
                        FileInfoTask task =
								new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
				}
            } else {
                // With no item to look up, TrackInfoFailedRunnable is posted.
                if (handler != null) {
                    handler.post(new TrackInfoFailedRunnable(this));
                }
            }
        }
    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Code 50 is the write-settings screen opened by requestSettingsThenSet. If permission is
        // now granted and a request is pending, it continues to the storage step; otherwise the
        // pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}


	private boolean hasTelephony()
	{
		TelephonyManager telephony =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * and that the item is not a live stream, showing a toast when a check fails. Type 1 also
	 * needs telephony; then SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtoneOrSound(int position, int ringtoneType)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Types other than 1 need no telephony, so they also work on devices without a
					// phone.
					if (hasTelephony() || ringtoneType != 1) {

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev844351.app981088.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev844351.app981088.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}


	private String getTypeLabel(int settingType)
	{
		// Only 1, 2 and 4 are labelled; any other value throws, and the callers in this class pass
		// only those three.
		switch (settingType) {

			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException(
						"Invalid type: " + String.valueOf(settingType));
		}
	}


	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}


	/**
	 * Builds the share text as listening_to around the title, with any of album, artist and year
	 * in brackets joined by commas. Example: title T, album A, no artist and year Y give T (A, Y).
	 * A remote item adds a space and its uri; an item with no title uses its uri alone, and a null
	 * item gives listening_to with an empty text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else {
						if (hasArtist) {
							title = title + artist;
							if (hasYear) {
								title = title + ", " + year;
							}
						} else if (hasYear) {
							title = title + year;
						}
					}
					title = title + ")";
				}
				if (item.isRemote()) {
					String url = item.uri;
					text = (title.length() > 0 ? title + ' ' : "") + url;
				} else {
					text = title;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}


	/**
	 * Handles the control buttons. Play resends the current index, or 0 with no playlist; previous
	 * and next go through the service only while it plays this playlist, otherwise they move the
	 * local playlist's index and refresh the rows. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						// The service gets the activity's playlist before the play action, so play
						// always uses this list.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent playIntent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						playIntent.putExtra("com.mivorio.dev844351.app981088.extra.TRACK_INDEX", currentIndex);
						playIntent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);
						startService(playIntent);

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Audio", "Play", "Audio579136");
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					// isPlayingThisPlaylist is true only with a non-null audioService, so the
					// dereference below cannot be null.
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null,
								this, audioService.getClass()));
					} else  if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
						setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}


    // buttons and labels

	private ImageButton playButton;
	/**
	 * These views are found lazily by their setters; seekBar and trackTitleView are dropped in
	 * onStop and found again later.
	 */
	private ImageButton pauseButton;
	private SeekBar	seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// menu items
	private MenuItem refreshMenuItem;
	/**
	 * One toast is reused, so quick button presses replace the message instead of queueing several
	 * toasts.
	 */
	private Toast statusToast = null;

	private View trackInfoView;

	// position for the view

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	// list of tracks

	private Playlist playlist;
	private int toolbarColor;

	// states

	int accentColor = -1;
	/**
	 * Translucent white defaults, used until applyColorTheme computes the real colors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Mirrors the text last set on the title, even when the view is missing; it is saved and
	 * restored with the instance state.
	 */
	private String statusText;

	/**
	 * True when the tracks come from the manager's load and expand actions rather than straight
	 * from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showActionBarShare = true;

	private boolean startFromFirst;
	/**
	 * A track index to play once the playlist and service are both ready; -1 means none.
	 */
	private int autoPlayTrack = -1;

	private int displayRotation = -1;

	/**
	 * -1 in both means no ringtone or sound request is waiting for a permission answer.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	// for multipart configuration changes (rotate)

	private boolean retainingConfig;
	/**
	 * Set when a spinner was requested before the refresh menu item existed.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker =
			new MivorioActivity.ParentChecker();

	private static boolean initialFlag = true;


	// ----------------------------------------------------------
	// Audio player service binding and communication


    private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * On connect, updates the UI and then reconciles playlists: a service with no tracks gets the
	 * activity's list, a service holding the same list is adopted so both share one instance, and
	 * a service holding another list is left alone. Pending autoplay and start-from-first requests
	 * run next, then the shuffle and repeat icons are refreshed.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null &&
					isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					stopBlinking();
				}
			}

			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// After this, changes to playlist, such as shuffling, act directly on the
					// service's copy.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0) {

					// As in refreshPlaylistView, autoplay never interrupts playback.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startFromFirst = false;

				} else if (startFromFirst) {

					// Unlike the autoplay branch, this plays track 0 without first checking
					// whether the service is stopped or paused.
					playTrack(0);
					startFromFirst = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// audioService keeps its reference after a disconnect; only serviceBound tells that
			// the link is gone.
			serviceBound = false;
		}
	};


	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * current track if the service was playing the same playlist.
	 */

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// At both call sites playlist already refers to newPlaylist, so this compares the
				// service's copy with the new list, and equal lists skip the index matching.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playing some other playlist is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept only while the new list's item there is the
					// item the service is playing. Otherwise the playing item is looked up in the
					// new list, first as an item, then by url; -1 means not found.
					int index = servicePlaylist.getCurrentIndex();
					// Example: service index 3 with the same track at 3 in the new list keeps 3;
					// if the track moved to 5, indexOf finds 5, then indexOfUri by url; if neither
					// finds it, index stays -1 and the current index is not set.
					if (index == -1 ||
							!AudioItem.areSameTrack(newPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before the handoff.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}


    /**
     * Updates the controls from the service's local broadcasts, ignoring all of them unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver()
        {
        }


        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;
			
            if ("com.mivorio.dev844351.app981088.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.STATE");
				intent.getIntExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state string.
				switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now playing text and the pause button, resets the
                    // position to 0:00 and starts the time label blinking.
                    case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
                        break;
                    case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            stopBlinking();
                        }
                        break;
                    case Stopped:
						// The seek bar may have been dropped in onStop, so it is looked up again
						// before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
						// The title is cleared only when it holds something other than the
						// no_track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
                        break;
                    default:
                        break;
                }
				// Rows are refreshed after every state change so they show the new playback state.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev844351.app981088.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are shown only while the seek bar is cached; the value is in the units
				// the service uses for getCurrentPosition.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev844351.app981088.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev844351.app981088.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							AudioService.PlaybackState.Stopped == audioService.getState() &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {

						// keep value set by meta data

						text = "";
					}
				}
				setTrackTitle(text);
            } else if ("com.mivorio.dev844351.app981088.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev844351.app981088.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.ERROR_MESSAGE");
                if (message != null) {
					setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Registered in onStart for the two SetRingtoneService result actions; both branches take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver()
		{
		}


		@Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev844351.app981088.SetRingtoneService.ERROR".equals(action)) {

            }
        }
	}


	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the activity's, keeps
	 * the user's repeat and shuffle modes, is synced to the service and shown. A load failure
	 * starts an expansion instead, and expansion results or expand errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver()
		{
		}


		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced, so it compares the service's list with the
				// previous activity playlist.
				boolean isForService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(
						playlist));

				// Read before the replacement so the user's saved modes, not the loaded file's,
				// are applied to the new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = getShuffleMode();

				Playlist loadedPlaylist = Audio579136_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved right back through the manager; the expanded
					// branch skips this because its EXPAND intent already asked to save.
					savePlaylistToService();

					if (isForService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null &&
						isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							stopBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean isForService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(
						playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = getShuffleMode();

				Playlist loadedPlaylist = Audio579136_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isForService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null &&
						isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							stopBlinking();
						}
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.broadcast.ERROR".equals(action)) {

				// This local statusText shadows the field of the same name; the field is not
				// changed here.
				String statusText = intent.getStringExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for a status string that is not a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus) {
						case ERROR_LOADING:

							break;
						case ERROR_SAVING:

							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}

			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver()
		{
		}


		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


    /**
     * True while the track info dialog is open; it is saved with the instance state and lowers the
     * playlist max age in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * These hold the info dialog's section texts; an empty string hides a section in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
	String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; saved as a Parcelable, so dialog 3 can restart its
     * lookup after recreation.
     */
    AudioItem gettingTrackItem;
    Cancellable trackInfoTask;

    /**
     * volatile makes a write from another thread visible to isNewTrackInfo; the value is saved
     * under the key LastBad7Html.
     */
    volatile String lastFailedStreamUrl;


    /**
     * Refreshes the seek bar, times, title and buttons from the service. When the service is
     * absent or plays another list, everything resets to the idle no_track state and the method
     * returns before any seek listener is set. Otherwise, for a prepared track, it sets the range,
     * position, duration and title and starts the once-per-second progress updater while playing.
     */
    private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();

				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// don't overwrite status with "stopped"

					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					// -1 from the service means no position is known, and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// The listener is set again on each call; only user drags seek, and only while the
			// service plays this playlist.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}


				@Override
				public final void onProgressChanged(SeekBar seekBar,
													int progress,
													boolean fromUser)
				{
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormat.format(progress));
					}
				}
			});

			// audioService is non-null here, because the null case returned earlier.
			updatePlayPauseButtons(audioService.isPlaying());
		}
    }

	/**
	 * Asks the manager to load Audio579136_playlist.json with the given max age; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromService(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.action.LOAD", null,
				this, Audio579136_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME",
				"Audio579136_playlist.json");
		loadIntent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}


	private void savePlaylistToService()
	{
		Intent saveIntent = new Intent("com.mivorio.dev844351.app981088.Audio579136.PlaylistManager.action.SAVE", null,
				this, Audio579136_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME",
				"Audio579136_playlist.json");

		// As in expandPlaylist, the static current playlist is set before the service is started
		// for the SAVE action.
		Audio579136_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}


	private void startRefreshSpinner()
	{
    	// With no menu item yet, the request is remembered in startProgressWhenReady for
    	// onCreateOptionsMenu.
    	if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}


	private void stopRefreshSpinner()
	{
    	if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Always cleared, so a deferred start cannot fire after the work has ended.
		startProgressWhenReady = false;
	}


	private void updatePlayPauseButtons(boolean isPlaying)
	{
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

		// Playing counts only for this playlist, so playback of another list shows the play button
		// here.
		isPlaying = (isPlaying && isPlayingThisPlaylist());

        // Exactly one of the two buttons is visible: pause while playing, play otherwise.
        if (playButton != null) {
            if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
        	}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }


	private void updateShuffleIcon(Playlist.PlayOrder order)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable and tints it active; every other order sets the
			// shuffle drawable in the inactive color.
			switch (order) {
			case SEQUENTIAL:
				button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case OFF:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat
				// drawable in the active color, and OFF the same drawable in the inactive color.
				case ONE_TRACK:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	
	private void showStatusToast(String text)
	{
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}


	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}


	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}


	private void setTrackTitle(String displayText)
	{
		// statusText is set even when the view is missing, so saved state and the title checks
		// elsewhere still see the latest text.
		statusText = displayText;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	
	// ----------------------------------------------------------------
	// timer that toggles the visibility of the current time label

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
		if (currentTimeView != null) {
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
		}
	});


	private void startBlinking()
	{
		// Blinking starts only once currentTimeView has been cached by setCurrentTime; the label
		// is shown at once so a blink cycle never starts hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/** A pause leaves the label steady, and visible. */
	private void stopBlinking()
	{
		blinkTimer.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private boolean blinkVisible = false;


	/**
	 * Reconciles the audio cache with the playlist on a background thread. activity is set by no
	 * constructor here, so it must be assigned before execute, since doInBackground dereferences
	 * it at once. It returns whether any cache entry changed, which decides whether the list is
	 * refreshed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio579136 activity;

		// ~ Overrides

		@Override
		protected final Boolean doInBackground(Void... sources)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCachingEnabled();
				boolean downloadEnabled = CachePrefs.isQueuedDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, a placeholder from AudioItem.empty()
					// stands in for the current item.
					AudioItem currentItem = (isPlaylistPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty());
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item =
								activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							boolean isSameItem = item.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								// A flagged entry is unflagged when caching is off or its file is
								// gone from the cache folder.
								if (cacheItem.flagged) {
									boolean available = cacheEnabled &&
											isCachedFileAvailable(activity, cacheItem.fileName);
									if (!available) {
										activity.audioCacheService.setFlagged(itemUrl, false);
										changed = true;
									}
								} else {
									// A downloaded entry that is not flagged gets flagged when its
									// file exists and reset to NONE otherwise; both cases count as
									// a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean available = cacheEnabled &&
												isCachedFileAvailable(activity, cacheItem.fileName);
										if (available) {
											activity.audioCacheService.setFlagged(itemUrl, true);
										} else {
											activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when queued downloads are
								// enabled and the item is a downloadable non-stream; a PLAYING or
								// STREAMING entry that is not the service's current item is set to
								// STOPPED.
								if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlaylistPlaying || !isSameItem) {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the service state; any other state skips the item without marking a
							// change.
							if (isPlaylistPlaying && isSameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// Without the service, only the flag and file checks run, with no queued
					// downloads or play states.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item =
								activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							if (activity.audioCacheService.contains(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								if (cacheItem.flagged) {
									boolean available = cacheEnabled &&
											isCachedFileAvailable(activity, cacheItem.fileName);
									if (!available) {
										activity.audioCacheService.setFlagged(itemUrl, false);
									} else {
										continue;
									}
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean available = cacheEnabled &&
											isCachedFileAvailable(activity, cacheItem.fileName);
									if (available) {
										activity.audioCacheService.setFlagged(itemUrl, true);
									} else {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}


		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// The list is refreshed only for a run that changed something and was not cancelled.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter =
							activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}


		@Override
		protected final void onCancelled()
		{
		}
	}


	private CacheSyncTask cacheSyncTask;

	/**
	 * Pushes the service position into the seek bar and reposts itself every 1000 ms while the
	 * service is playing; it stops once the service is not playing or the seek bar is dropped.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


    private static boolean isCachedFileAvailable(Audio579136 activity, String fileName)
    {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // file must exist in the service's cache folder.
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getCacheFolder(), fileName).exists();
    }

}
