package com.mivorio.dev844351.app981088;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the control buttons wired in onCreate, and the row
 * click and row context menu listener for PlaylistAdapter. All user input on the list and the
 * controls therefore arrives in onClick, onItemClick and onCreateContextMenu.
 */
public class Audio579111 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Returned as the analytics type and also used, lowercased with a suffix, by buildEventName:
     * "Audio" becomes "audio_event".
     */
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";

    private static boolean logEnabled = true;

    /**
     * A pure string build with no side effect; for the constant above it always yields
     * "audio_event".
     */
    private static String buildEventName() {
        return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
    }

    /////////////////////////////////////////////////
    // Parent activity

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so one instance is shared by every Audio579111 created in the
        // process; it is always asked with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string-array resource, so the list can
        // change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /////////////////////////////////////////////////
    // MivorioActivity methods

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource is set as the toolbar title in onCreate, so the analytics title
        // and the visible title agree.
        return getString(R.string.Audio579111_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler view, since onCreate uses trackList without a null
        // check; the other views it looks up (music_controls, seekbar, contentAdLayout) are
        // null-checked where used.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Empty override: the parent's onUserLeaveHint is not called, so whatever it does when the
     * user leaves the activity is skipped for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Last background color taken from the toolbar swatch; it is only written in
     * onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no swatch background was generated; the controls then keep their layout
        // background, while the foreground color below is still applied.
        if (bgColor != -1) {
            // use the generated swatch color as background of the music controls
            toolbarSwatchColor = bgColor;
            // The lookup returns null if the music_controls stub did not inflate, hence the check
            // before coloring.
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // fgColor is passed on even when it is -1, which makes applyToolbarColors fall back to the
        // toolbar theme's colors.
        applyToolbarColors(fgColor);
    }

    /**
     * Sets primaryColor for the active controls and text and secondaryColor for shuffle and repeat
     * indicators showing an inactive mode, then colors each control that can be found.
     */
    private void applyToolbarColors(int fgColor) {

        // Without a swatch foreground, the active color is a contrast color to the toolbar theme's
        // background.
        if (fgColor == -1) {
            // no swatch color, so derive the colors from the toolbar theme
            int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // resolveResourceId gives 0 when the theme has no toolbar_theme; then primaryColor
            // keeps its earlier value, which at first is the field default.
            if (style != 0) {
                // Example: a dark toolbar background gives a light contrast color, which then
                // colors play, pause, prev, next and the three text views.
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, style));
            }
        }
        else {
            primaryColor = fgColor;
        }

        // Without a resolvable toolbar theme, the inactive color equals the active one, so shuffle
        // and repeat look the same in every mode.
        secondaryColor = primaryColor;
        int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            // getInactiveColor gets the background and the final primaryColor, so the inactive
            // shade is always derived after primaryColor has been chosen.
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackgroundColor(this, style), primaryColor);
        }

        // Each view is looked up fresh and null-checked; PorterDuff SRC_IN keeps the drawable's
        // shape and replaces its color with the tint.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the inactive color; updateShuffleIcon and updateRepeatIcon later
        // switch them to primaryColor for active modes.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /////////////////////////////////////////////////
    // Lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the three receivers with it and before onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio579111_activity_title);

        // The controls are inflated into the stub at runtime; after inflation the stub is no
        // longer in the hierarchy, so this lookup finds it only on the first pass over a fresh
        // layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation gives nothing, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // play button - see onClick() for click action
        if (playButton == null) {
            // The field may already be set; setPlayButtonsVisible does the same lazy lookup when
            // it toggles play and pause.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control button shares this activity as listener; onClick tells them apart by
            // view id.
            playButton.setOnClickListener(this);
        }

        // pause button - see onClick() for click action
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev button - see onClick() for click action
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        // next button - see onClick() for click action
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // shuffle indicator - see onClick() for click action
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        // repeat indicator - see onClick() for click action
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // main list of audio items
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a relayout of itself on updates.
        trackList.setHasFixedSize(true);
        // layoutManager is also used by saveListPosition and restoreListPosition to store and
        // restore the top row.
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // An accentColor that is already set is kept. It is read from AppInfo only while still -1.
        if (accentColor == -1) {
            // accentColor is only passed to AppInfo.getAppName when share text falls back to the
            // app name.
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a track info dialog was showing or a lookup was pending at save time. It
        // selects the max age passed to loadPlaylistFromStorage below.
        boolean restoringTrackInfo;
        // restore track info (if any)
        if (savedInstanceState != null) {
            // The fields restored here mirror what onSaveInstanceState wrote; missing keys give
            // false, null or 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key is used as it stands; the value is the URI whose stream info failed before,
            // read by isNewTrackInfo.
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means the waiting dialog was up, which also counts as restoring track
            // info.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Default 0 opens the info dialog at its top when no scroll offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle writes statusText again and shows it, so the title line survives
                // recreation without waiting for the service.
                setTrackTitle(statusText);
            }
            // Lets onCreateOptionsMenu restart the refresh animation if a refresh was running when
            // the state was saved.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // check if we were started up with a message intent
        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to play once both the playlist and the service are ready, -1 for
            // none. setupPlaylistAdapter or onServiceConnected consumes it, whichever has both
            // first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // When true, the same two places play track 0 once ready; a new creation starts without
        // such a request.
        pendingListRefresh = false;

        // If the manager service is idle, this activity decides how to obtain the playlist. If the
        // manager is loading or expanding, its broadcast will later deliver the playlist to
        // PlaylistManagerReceiver, and nothing is built here.
        if (!Audio579111_PlaylistManager.isLoadingOrExpanding(this)) {
            // PlaylistManager is not currently running so create a new Playlist and PlaylistAdapter
            // or load a saved Playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio579111_track_types, R.array.Audio579111_track_files);

            if (playlistExpandable) {
                // We will show a Refresh item in the options menu
                needRefreshAction = true;
                // The max age is 24*60*60*1000 = 86,400,000 ms, one day, on a plain start, and 0
                // when a track info dialog or lookup is being restored. The answer comes back as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylistFromStorage(!showingTrackInfo && !restoringTrackInfo ? 24*60*60*1000L : 0L);
            }
            else {
                // not using the PlaylistManager so create our own playlist and adapter here
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same id string is used by expandPlaylist, so a built and an expanded
                // playlist carry one id.
                playlistBuilder.id = "Audio579111/playlist_0";
                // The four resource arrays are read in parallel, one entry per track: file, title,
                // description and type.
                Playlist.PlaylistBuilder tracksBuilder
                        = playlistBuilder
                        .addTracks(this,
                                R.array.Audio579111_track_files,
                                R.array.Audio579111_track_titles,
                                R.array.Audio579111_track_descriptions,
                                R.array.Audio579111_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the mode preferences first, so the stored
                // modes apply here, with SEQUENTIAL and OFF when nothing was stored.
                tracksBuilder.playOrder = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The activity's class name travels with the playlist.
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();

                // create adapter, set it and restore list position
                setupPlaylistAdapter();
            }
        }
        else {
            // Only a fresh start recomputes the two flags here; after recreation the values
            // restored from the bundle stay.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio579111_track_types, R.array.Audio579111_track_files);
            }
            // Reopening during an expansion shows the refresh animation again; PLAYLIST_EXPANDED
            // or an ERROR_EXPANDING status stops it.
            if (Audio579111_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation at creation; displayRotation stays -1 when no display is returned.
            displayRotation = display.getRotation();
        }

        // Gives the controls theme-based colors right away; a later onToolbarSwatchReady with a
        // generated swatch replaces them.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a change made in preferences while the activity was stopped
        // takes effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to player service
        if (!serviceBound && !bindingRequested) {
            // Set before bindService, so a second onStart or playTrack does not bind again while
            // this bind is pending; onStop clears it after unbinding.
            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev844351.app981088.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is also sent with play actions from onClick and with the
            // download-and-play request.
            intent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the reference arrives later in
            // audioServiceConnection.onServiceConnected.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register state receiver
        if (audioServiceReceiver == null) {
            // Five player service actions: state change, now-playing text, position, track change
            // and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // register ringtone receiver
        if (setRingtoneReceiver == null) {
            // Success and error results of setting a ringtone, notification or alarm sound through
            // setAudioAs.
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev844351.app981088.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // register playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Load, failed load, save, expand and error results of the playlist manager service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service is bound, this shows the idle controls; onServiceConnected calls it
        // again once the service exists.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable playlists are rebuilt only in onCreate, so a restart needs nothing for
        // them.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            // expand an expanded playlist again, or reload a saved one
            PlaylistStatus status = Audio579111_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromStorage(24*60*60*1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row, the playback state and the current track in this
        // activity's preferences on every pause; restoreListPosition reads the row back.
        saveListPosition();

        // Set true in onRetainCustomNonConfigurationInstance and cleared again on every pause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are stored, and not while the manager is saving or expanding,
        // so a second save does not start on top of one that is running.
        if (playlistExpandable && !Audio579111_PlaylistManager.isSavingOrExpanding(this)) {
            // save playlist DB to storage
            savePlaylist();
        }

        // cancel cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) makes isCancelled true inside doInBackground, whose loops then stop,
            // and onPostExecute skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from service
        if (serviceBound || bindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        // unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With trackTitleView null, the next setTrackTitle looks the view up again, and
        // updateSeekBar rewrites the title from the service.
        trackTitleView = null;
        // progressUpdater stops rescheduling itself while this is null; updateSeekBar finds the
        // seek bar again on its next call.
        seekBar = null;

        // Collapses the refresh action view and clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // if we have a running task we must cancel it to avoid memory leaks
        if (metadataTask != null) {
            // Nulling the field after cancel means the waiting dialog's cancel listener finds no
            // task to stop.
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // The lookup item is not kept past destroy; a recreated instance reads it from the bundle
        // saved before.
        pendingTrackItem = null;

        // The blink of a paused track ends with the screen.
        if (blinker != null) {
            blinker.stop();
        }

        // The reference is only dropped here; onServiceDisconnected keeps it and clears
        // serviceBound only.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when set; onCreate treats a missing key as no pending lookup.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The info texts are saved even when the dialog is closed, so a dialog reopened after
        // recreation shows the last fetched values.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Restored in onCreate, so the options menu keeps or drops the refresh item without
        // recomputing expandability.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate and shown at once through setTrackTitle.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All fields are restored in onCreate, not here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /////////////////////////////////////////////////
    // Initialization methods

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the playlist comes from the manager service. It decides saving in onStop, reloading
     * in onRestart and whether the refresh item is shown.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point that has both playlist and service plays track 0.
     */
    private boolean pendingListRefresh;
    private boolean retainingInstance;

    /**
     * Sends the manager an empty playlist shell (id, source, modes, activity name) plus the
     * resource ids of the four track arrays. The manager fills in the tracks, saves to the JSON
     * file and answers with PLAYLIST_EXPANDED or an ERROR status.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio579111_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio579111/playlist_0";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playOrder = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        // The shell is placed in the manager's static slot before the intent is sent, so it is
        // there when EXPAND is handled; PlaylistManagerReceiver reads the filled playlist back
        // from the same slot.
        Audio579111_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio579111_track_files);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio579111_track_titles);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio579111_track_descriptions);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio579111_track_types);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", "Audio579111_playlist.json");
        // With this extra true, the expanded playlist is written to the file named above without a
        // separate save request.
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // the PlaylistManagerReceiver will do the rest
        startService(intent);

        // Stopped by the receiver on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list and, once the service is also known, consumes a pending
     * autoplay or refresh request. Called from onCreate and from the manager receiver.
     */
    private void setupPlaylistAdapter() {

        // Without the list nothing is done, the autoplay check included.
        if (trackList == null) {
            return;
        }

        // create adapter, set it and restore list position
        if (trackList.getAdapter() == null) {
            // The first call creates the adapter with the activity as context and as both
            // listeners; later calls only swap the playlist, so the adapter instance stays.
            PlaylistAdapter adapter
                    = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio579111);
            trackList.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row stored by saveListPosition, or to 0 if none was stored.
        restoreListPosition();

        // Without a service reference, autoPlayTrack and pendingListRefresh stay set, so
        // onServiceConnected can act on them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a track plays when the service is stopped, or
                // paused on a different playlist. Example: the service is paused on this same
                // playlist, so nothing plays; a playing service is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not a track played, so the request is acted on once.
                autoPlayTrack = -1;
            }
            else {
                // With no pending refresh, there is nothing left to do.
                if (!pendingListRefresh) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    // Same rule as above, starting from the first track.
                    playTrack(0);
                }
            }
            pendingListRefresh = false;
        }
    }

    /////////////////////////////////////////////////
    // On-click handlers

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
        // The analytics category, action and label are fixed strings.
        Analytics.trackEvent("Audio", "Play", "Audio579111");
    }

    /**
     * Plays the track at position in the service, using this activity's playlist; also used by the
     * context menu and the autoplay paths.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            // The current index is set even without a service, so the list and a later play press
            // start from this track.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // The adapter supplies the item; with no adapter, or no item at position, nothing is sent.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // The service takes this playlist before the play intent, so the index in the intent
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            // The action and class come from the bound service instance, so the intent targets the
            // service that is running.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev844351.app981088.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces the title to be refreshed on the next updateSeekBar.
            trackTitleView = null;

            // A reference kept after a disconnect is no longer bound; the same play intent is
            // reused to bind again, and the seek bar waits for onServiceConnected.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    @Override
    public void onClick(View v) {

        // Each branch checks its own needs, because a click can come before the service connects.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service and plays its current track, or
                    // 0 when there is no playlist. Example: with the current index at 3, track 3
                    // plays.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev844351.app981088.extra.TRACK_INDEX", trackIndex);
                    // Play sends the player type 0 extra; pause and stop do not.
                    intent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio579111");
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent only when a service reference exists; otherwise the
                    // press is ignored.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next are done by the service.
                // Otherwise only the local current index moves, and the list is redrawn to show
                // it.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // When there is no playlist yet, for example while the manager is still
                        // loading, a toast is shown instead.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // MANUAL marks a user step; what it changes is decided inside Playlist.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // A toggle: SEQUENTIAL becomes SHUFFLE, and every other order becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // A cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode m = getRepeatMode();
                switch (m) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /////////////////////////////////////////////////
    // Shuffle and repeat modes

    private SharedPreferences getModePreferences() {
        // A named preferences file, separate from the getPreferences file used for the list
        // position; it holds the REPEAT_MODE and PLAYLIST_MODE keys.
        return getSharedPreferences("com.mivorio.dev844351.app981088.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores it. A null or
     * empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and loadRepeatMode reads it back with valueOf, so
                // renaming a RepeatMode constant makes a stored old name throw
                // IllegalArgumentException.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local playlist when switching to SHUFFLE. Switching to SEQUENTIAL only sets the
     * order and does not bring back an earlier order.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold its own playlist object, which gets the same order separately.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
            // It is shuffled only when hasSameTrackOrder reports that its order differs from the
            // local playlist, or when there is no local playlist. If the two already agree, it is
            // left as is so they stay in step.
            if (playOrder == Playlist.PlayOrder.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTrackOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // Then the icon and the preference are updated, as in setRepeatMode.
        updateShuffleIcon(playOrder);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. The fallback to playlist, service and OFF runs only when
     * getModePreferences gives null, because loadRepeatMode returns OFF for a missing key; a fresh
     * install therefore reads OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order of sources as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder playOrder = loadShuffleMode();
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            }
            else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            }
            else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
        // name.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.PlayOrder loadShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        // Same rule for PlayOrder under the PLAYLIST_MODE key.
        return prefs != null
                ? Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()))
                : null;
    }

    /////////////////////////////////////////////////
    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar with its icon; otherwise the item is
        // removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set. Its reference is kept so
        // startRefreshAnimation and stopRefreshAnimation can expand or collapse its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed, recorded in startProgressWhenReady,
            // starts its animation now.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // With the item removed and the reference null, refresh animation requests only set
            // startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and true on to the parent's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs before each display of the menu, so the checked sub-items always reflect the stored
        // modes.
        MenuItem shuffleMode;
        shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlayOrder mode = getShuffleMode();
                // SEQUENTIAL checks the off item; any other order checks the on item.
                int id = mode == Playlist.PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleMode = shuffleSubMenu.findItem(id);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeatMode;
        repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any value not listed, checks the off item.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatMode = repeatSubMenu.findItem(id);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false go on to the parent's handler as well.
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This item shows the no-current-track toast each time it is chosen.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_all:
                // Without a playlist, the repeat items are passed to the parent instead.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items change the mode without a toast and still go on to the parent,
                // since handled is set false.
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share: {
                String nowPlaying = "";
                // From the service: the listening-to text for the now-playing title, unless that
                // title is empty or the no-track text.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // For a remote item, its URI follows after a space. Example: title "Song"
                    // gives the listening-to text for "Song", then a space and the URI; an empty
                    // title gives the URI alone.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is described, when
                    // one is set.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If nothing was built, the app name is shared inside the listening-to text.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                // ACTION_SEND with text/plain lets the system offer the apps that accept shared
                // text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
                // Saving first means setupPlaylistAdapter, which runs when the expanded playlist
                // arrives, scrolls back to the same row.
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio579111");
                break;

            default:
                handled = false;
                break;
        }

        // Handled cases return true at once.
        if (handled) {
            return handled;
        }
        return super.onOptionsItemSelected(item);
    }

    /////////////////////////////////////////////////
    // Context menu

    private static final int GROUP_RINGTONE = 1;
    /**
     * With GROUP_RINGTONE above, these group ids tag context menu items, while each item id
     * carries the track position. onCreateContextMenu adds items in the track info, ringtone,
     * notification, alarm and share groups.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_CACHED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_CACHED = 19;

    /**
     * True only when a service reference and a local playlist exist and the service's playlist is
     * the same playlist. Broadcasts, controls and the seek bar act only in that case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // With no playlist or an invalid position, the menu gets no header and no items.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // Track info needs an item; without one only the generic header is set.
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The item id is the list position, read back in onContextItemSelected.
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone also needs telephony; notification, alarm and share only need their switches.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id holds the track position set in onCreateContextMenu; -1 belongs to no track
        // and goes to the parent.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item must be set before showDialog, because onPrepareDialog for the
                        // waiting dialog reads pendingTrackItem to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_WAITING);
                    }
                }
                break;

            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // When system settings can be written, which is always true before Android M,
                    // the flow goes straight to the storage permission step. Otherwise the user is
                    // asked to allow it first, and onActivityResult continues.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERM_REQUEST_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(PERM_REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERM_REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(PERM_REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;

            case GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERM_REQUEST_ALARM_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(PERM_REQUEST_ALARM_SOUND, trackIndex);
                    }
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled) {
                    // The intent stays null on both error paths, so nothing is started after a
                    // toast.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // If the text comes out empty, the app name is shared instead.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable non-stream items are handled; anything else falls through
                    // with nothing done.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so this
                        // one and the playlist-load one below stay distinct and do not match a
                        // pending intent made earlier with the same content.
                        int pendingIntentId = IdGenerator.next();
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev844351.app981088.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev844351.app981088.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            // The playlist id, the manager's action prefix and the title travel
                            // with the play request.
                            playIntent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio579111_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev844351.app981088.extra.TITLE", title);
                        }

                        // A pending service intent that loads the stored playlist file is embedded
                        // as an extra of the play request.
                        Intent playlistLoadIntent = Audio579111_PlaylistManager.createLoadIntent(this, "Audio579111_playlist.json");
                        playIntent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is started directly.
                            // Otherwise a DOWNLOAD intent carries the URI, AUTOPLAY true and the
                            // play request.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev844351.app981088.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev844351.app981088.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio579111");
                        }
                        else {
                            // getService gave null, so nothing is started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Same filter as above; AUTOPLAY false downloads without playing afterward.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev844351.app981088.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev844351.app981088.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; this group has no intent path.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case GROUP_PLAY:
            case GROUP_PLAY_CACHED:
                // Both play groups take the same path through playTrack.
                playTrack(trackIndex);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio579111");
                break;

            case GROUP_PAUSE:
                // only when this track is the current one
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    // Applied only to the service's current track in this playlist; a pause or
                    // stop chosen on another row changes nothing.
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_STOP:
                // only when this track is the current one
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_RESET_POSITION:
                // For the service's current track, the player seeks to 0 and, with the cache
                // service bound, the cached size is reset. For any other track only the cached
                // size is reset, which needs the bound cache service.
                if (audioService != null && playlist != null) {
                    boolean needAdapterRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        }
                        needAdapterRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        needAdapterRefresh = true;
                    }
                    // The list is redrawn only when something was changed.
                    if (needAdapterRefresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent with the URI is sent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev844351.app981088.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev844351.app981088.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its checks let nothing happen.
        return true;
    }

    /**
     * Receives the bound AudioService and reconciles its playlist with the one shown here.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        /** Called when the service is connected */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // get a reference to the running service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // From here on, playTrack no longer rebinds, and updateSeekBar can read the service.
            serviceBound = true;

            // The controls are refreshed first; a service paused on this playlist makes the
            // current time blink.
            updateSeekBar();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // make sure the service uses our playlist
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A non-empty service playlist is taken over only when it is the same playlist as
                // ours; both sides then share the service's instance and its current index. A
                // different non-empty playlist is left in the service untouched.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        // service has a playlist that matches ours
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    // service had no playlist or an empty one - set ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                // Both markers are cleared here, after at most one track was started.
                if (autoPlayTrack >= 0) {
                    // As in setupPlaylistAdapter, a playing service is never interrupted.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingListRefresh = false;
                }
                else if (pendingListRefresh) {
                    // A pending refresh plays the first track without the stopped-or-paused check
                    // used for autoplay.
                    playTrack(0);
                    pendingListRefresh = false;
                }
            }
            // The icons show the stored modes, with the playlist and the service as fallbacks.
            updateModeIcons();
        }

        /** Called when the service is disconnected */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, and
            // playTrack rebinds when it sees the flag false.
            serviceBound = false;
        }
    };

    /**
     * Receives the bound AudioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        /** Called when the service is connected */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // get a reference to the running service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first; then the activity's own cache file name is
            // passed to mergeAndDelete.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio579111_cache.dat");
        }

        /** Called when the service is disconnected */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheManager is cleared together with the flag.
            cacheManager = null;
        }
    };

    /** Checks whether a cached file with the given name exists. */
    private boolean isCachedFileAvailable(String fileName) {
        // False without a cache service, or for a null or empty name. Otherwise true when the file
        // exists in the cache folder; for example, "a.mp3" checks for "a.mp3" inside
        // getCacheFolder().
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFolder(), fileName).exists();
    }

    /** Brings the cache states of the playlist items in line with the cached files and the player. */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Becomes true whenever a cache state or flag was changed, which makes onPostExecute
            // redraw the list.
            boolean needToSync = false;

            // Both a playlist and a cache service are needed; otherwise the result is false.
            if (playlist != null && audioCacheService != null) {
                // Read once per run, so a preference change applies from the next run.
                boolean doCache = CachePrefs.isCachingEnabled();
                boolean doDownloadQueued = CachePrefs.isQueuedDownloadEnabled();

                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, each track is compared with AudioItem.empty() instead
                    // of the service's item.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int tracks = playlist.size();
                    // isCancelled is checked on each step, so a cancel from onStop ends the loop
                    // between tracks.
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentItem = track.isSameTrack(currentItem);
                            // Only tracks known to the cache are adjusted in this block.
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A flagged item is unflagged when caching is off or its file is
                                // missing.
                                if (cacheItem.flagged) {
                                    if (!(doCache && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setFlagged(uri, false);
                                        needToSync = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged downloaded item is flagged if caching is on and
                                    // its file exists; otherwise its state drops to NONE. Both
                                    // count as a change.
                                    if (doCache && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needToSync = true;
                                }
                                // The state is read from cacheItem as fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With queued downloads on, a queued downloadable non-stream track
                                // starts downloading; this alone does not set needToSync.
                                if (doDownloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // on, or one from another playlist, becomes STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needToSync = true;
                                }
                            }
                            // the current item of the player service
                            if (isSamePlaylist && isCurrentItem) {
                                // The service's current track gets STREAMING or PLAYING while
                                // playing, and PAUSED while paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        // Neither playing nor paused: the mark stays and
                                        // needToSync is not set for this track.
                                        continue;
                                    }
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                needToSync = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only the flag and downloaded-state rules run, and
                    // playing marks stay as they are.
                    int tracks = playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (doCache && isCachedFileAvailable(cacheItem.fileName)) {
                                        // Flagged, with caching on and the file present: nothing
                                        // changes for this track.
                                        continue;
                                    }
                                    audioCacheService.setFlagged(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Here only unflagged items in the DOWNLOADED state are
                                        // touched.
                                        continue;
                                    }
                                    if (doCache && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the updates above.
                                needToSync = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return needToSync;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && result && trackList != null) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheManager cacheManager;
    /**
     * Found again on every updateSeekBar; null after onStop, which stops progressUpdater from
     * rescheduling.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime; it is also the view the blinker toggles.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Found lazily by setTrackTitle; set to null in onStop and playTrack so updateSeekBar
     * refreshes the title.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The view inflated for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate and used by onStart and onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Null before the menu is created and when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    private boolean cacheBound;
    /**
     * Set in cacheServiceConnection; every cache action checks it, and several send an intent
     * instead when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set when the service connects and kept after a disconnect until onDestroy.
     */
    private AudioService audioService;
    /**
     * The playlist shown in the list. It is replaced by the service's instance when that is the
     * same playlist, and by the manager's result when one is loaded or expanded.
     */
    private Playlist playlist;

    /**
     * Request codes for the storage permission, also kept in pendingPermissionRequest while the
     * flow runs.
     */
    private static final int PERM_REQUEST_RINGTONE = 1;
    private static final int PERM_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERM_REQUEST_ALARM_SOUND = 3;
    /**
     * Managed dialog ids handled in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_WAITING = 3;
    /**
     * Request code for the system write settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * -1 means no permission flow is running; set together with pendingTrackIndex and reset to -1
     * when the flow ends.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * serviceBound is true from onServiceConnected to onServiceDisconnected or onStop;
     * bindingRequested is true from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * Switches for the context menu entries and the share action; this class only reads them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the blinker sets on its next tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * -1 means no autoplay is pending.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Active and inactive control colors until applyToolbarColors sets them.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Whether the options menu keeps the refresh item; saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when a refresh animation was requested before the menu item existed.
     */
    private boolean startProgressWhenReady;
    /**
     * The last text given to setTrackTitle; compared with the no-track string to decide whether
     * the title may be replaced.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new mode message replaces the text of the one already shown.
     */
    private Toast toast = null;
    /**
     * -1 until onCreate reads it from AppInfo.
     */
    private int accentColor = -1;

    /**
     * Runs about once a second while the service plays, posted through the seek bar. A run that
     * finds the service not playing, or no seek bar, does not post again, so the loop ends with
     * playback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is known; the bar gets -1, which SeekBar clamps to 0,
                    // and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Receives broadcasts from AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from player broadcasts, and only while the service is playing this
         * activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts sent while another playlist plays leave these controls as they are.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev844351.app981088.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.STATE");
                intent.getIntExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped shows the play button and clears the title unless it already shows
                    // the no-track text.
                    case Stopped:
                        resetSeekBar();
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reloads the seek bar, which also restarts progressUpdater.
                    case Playing:
                        updateSeekBar();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Row visuals follow the new state after every state change.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev844351.app981088.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes in the extra, or 0 if it is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev844351.app981088.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }

            else if ("com.mivorio.dev844351.app981088.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A real text arriving while the service
                // is stopped and some title is shown clears the line instead; for example,
                // statusText "Song" with a stopped service gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }

            else if (!"com.mivorio.dev844351.app981088.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev844351.app981088.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Receives broadcasts from AudioCacheService */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receives broadcasts from SetRingtoneService */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev844351.app981088.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receives broadcasts from the PlaylistManager */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Takes the manager's results. The playlist itself is read from the manager's static
         * current playlist, not from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: false without a service, or when
                // the service holds a playlist that is not the same as the one shown so far.
                // Example: the service is on another activity's playlist, so it is left alone.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist loaded = Audio579111_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    // The service sync comes before setupPlaylistAdapter, whose autoplay check
                    // compares the service's playlist with this one.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIcons();
                    // The loaded playlist is written back to its file.
                    savePlaylist();
                    // Set again, with start position 0, only when the service was on the old
                    // playlist or had none.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is built from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except there is no separate save because the expand
                // request already asked for one. The refresh animation is stopped even when no
                // playlist arrived.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist expanded = Audio579111_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the status name selects what to undo.
            if (!"com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            // Only an expand error has an animation to stop.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Hands the given playlist to the service, keeping the service's current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // Callers pass the playlist field itself, so this compares the service's list with
                // the new one; equal lists skip the index search.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service is kept, and the new one is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only while the new playlist's item there is
                    // the item the service is playing. Otherwise the item is searched in the new
                    // playlist, first as an item and then by URI. -1 means no current item or no
                    // match.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service plays "b.mp3" at index 4. The new list inserted a track
                    // before it, so index 4 holds another item; indexOf finds index 5, and the new
                    // playlist's current index becomes 5.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; otherwise the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, an equal one, or the same playlist after
            // the index search.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called after the service connects and after a playlist arrives from the manager.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Each tick flips the current time view between visible and invisible. The first tick after a
     * start hides it when blinkVisible is false, and stopBlinking forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    // state to persist
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Offset of the info dialog's scroll view, applied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be shown; cleared by its OK button or by cancel.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; kept in the bundle so the lookup can start again after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; cancelled from the waiting dialog or in onDestroy.
     */
    Cancellable metadataTask;
    volatile String lastFailedStreamUrl;

    /**
     * Called from the stream info callback or for a stream whose info failed before. The dialog
     * work is posted to a handler created on the main thread with the activity, so it runs there.
     */
    void loadTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {

        // Cleared on the calling thread at once, so a cancel from the waiting dialog finds no task
        // to stop.
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // On the main thread, in order: drop the waiting dialog, fill the texts, reset
                    // the scroll, mark the dialog as showing, then show the info dialog, whose
                    // onPrepareDialog reads those fields.
                    removeDialog(DIALOG_TRACK_INFO_WAITING);
                    setTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /** The tag lookup is over: no task to cancel and no item to fetch after a restart. */
    void endTrackInfoLookup() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /** New info opens at the top of the dialog. */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /** Nothing more to set up before the info dialog shows. */
    void prepareTrackInfoDialog() {
    }

    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        // Stream info counts only when it is non-null and not the ShoutcastInfo.empty() instance.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineEnd = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                // Example: item title "Radio One" and song title "Track A" give "Radio One", an
                // empty line, then "Track A".
                trackInfoTitle = audioItem.title + lineEnd + lineEnd + shoutcastInfo.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            // Five lines: online or offline from status != 0, current and unique listeners, peak
            // listeners, max listeners and bitrate.
            trackInfoShoutcast
                    = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineEnd
                    + getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineEnd
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineEnd
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineEnd
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True unless this URI's stream info failed before. lastFailedStreamUrl is volatile, so a write
     * from another thread is seen here.
     */
    private boolean isNewTrackInfo(String audioURL) {
        return audioURL != null && !audioURL.equals(lastFailedStreamUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            // An indeterminate spinner while a lookup runs; onPrepareDialog starts the lookup
            // itself.
            case DIALOG_TRACK_INFO_WAITING:
                // wait for the task to get the info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back cancels the running lookup and discards the dialog, so the next
                        // showDialog builds a new one; with no task, only the dialog closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAITING);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:

                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing clears showingTrackInfo, so a recreated activity does
                                // not treat the dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and after the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title shows the no-title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        }
                        else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text. A non-empty
                    // text shows all three and an empty one hides all three; the same pattern
                    // repeats for album, year, stream info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll offset is restored in a post, so it runs after layout;
                            // this happens only in the description branch.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_WAITING:

                // The item chosen in the context menu, or the one restored from the bundle.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        // A stream whose info did not fail before starts a StreamMetadataTask. One
                        // that failed before shows the dialog at once with empty stream info.
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrackItem = item;

                            // callback from the task
                            StreamMetadataTask.Listener streamListener = new Audio579111_StreamMetadataListener(this, item);
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(streamListener);
                            metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{item.uri});
                            return;
                        }
                        // the stream info could not be read before
                        loadTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrackItem = item;

                    // callback from the task
                    TrackInfoListener listener = new Audio579111_TrackInfoListener(this, item);

                    // Assets are opened by path, with the playlist folder prefixed when set:
                    // folder "sounds" and URI "a.mp3" give "sounds/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        metadataTask = assetInfoTask;

                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the lookup is dropped and a fallback
                            // runnable is posted to the main thread.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio579111_TrackInfoFallbackRunnable(this, item));
                            }
                            return;
                        }
                    }

                    // Other non-stream items are read from their URI by FileInfoTask.
                    FileInfoTask fileMetadataTask = new FileInfoTask(listener);
                    metadataTask = fileMetadataTask;
                    fileMetadataTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item, an error runnable is posted instead of a lookup.
                if (handler != null) {
                    handler.post(new Audio579111_TrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /** used to save the list position in onPause */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, stores 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state name and the current index come from the playlist;
                        // with no playlist only the row is stored.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** used to restore the saved list position */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Default 0 scrolls to the top when nothing was saved.
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void startRefreshAnimation() {
        // With a menu item, its action view is expanded at once. Before the menu exists, the
        // request is recorded and onCreateOptionsMenu starts the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases, so a stopped refresh is not restarted by a later menu creation.
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {

        // Found again on each call, since onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Enabled only while the service plays this playlist; otherwise every control shows
            // the idle state.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Max and progress both come straight from the service, so they share its
                    // unit.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten from the service when no view is cached, no text is
                    // set, or the no-track string shows; any other text already shown stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means unknown; the bar and the time then show 0.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // An unknown duration of -1 shows 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second loop of progressUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek, and only while this
                // playlist is still in the service; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormat.format(position));
                        }
                    }
                });

                // Shows pause while playing and play otherwise.
                setPlayButtonsVisible(audioService.isPlaying());
            }
            else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Row visuals are reset together with the idle controls.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Asks the manager to load the JSON file, passing maxAgeMillis as the max age extra. The
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistFromStorage(long maxAgeMillis) {
        // load the playlist DB into PlaylistManager
        Intent intent = new Intent("com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.action.LOAD", null, this,
                Audio579111_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", "Audio579111_playlist.json");
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // Save the playlist DB in PlaylistManager to storage
        Intent intent = new Intent("com.mivorio.dev844351.app981088.Audio579111.PlaylistManager.action.SAVE", null, this,
                Audio579111_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", "Audio579111_playlist.json");
        // The playlist to save travels through the manager's static slot, which is set before the
        // intent is sent.
        Audio579111_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean isPlaying) {

        // Playing counts only for this playlist, so while another playlist plays the play button
        // is shown here.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // Exactly one of the two buttons is visible: pause while playing, play otherwise.
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before M, writing system settings is granted at install, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void updateShuffleIcon(Playlist.PlayOrder shuffleMode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and uses the active color; other orders set
                // the shuffle drawable and the inactive color.
                case SHUFFLE:
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable,
                // both in the active color; OFF uses the inactive color.
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state and the title
        // checks see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Acts only once the time view is known, and then leaves the view visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "Title (Artist, Album, Year)" from the parts present, adds the URI for remote items,
     * and wraps the result in the listening-to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                // show something like "Track (Artist, Album, Year)"
                String artistPart = audioItem.artist;
                String albumPart = audioItem.album;
                String yearPart = audioItem.year;
                boolean hasArtist = artistPart != null && artistPart.length() > 0;
                boolean hasAlbum = albumPart != null && albumPart.length() > 0;
                boolean hasYear = yearPart != null && yearPart.length() > 0;
                // Example: title "Song", artist "A", no album and year "1999" give "Song (A,
                // 1999)"; with none of the three the text stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";
                }
                if (hasArtist) {
                    track += artistPart;
                    if (hasAlbum) {
                        track += ", " + albumPart;
                    }
                    if (hasYear) {
                        track += ", " + yearPart;
                    }
                }
                else if (hasAlbum) {
                    track += albumPart;
                    if (hasYear) {
                        track += ", " + yearPart;
                    }
                }
                else if (hasYear) {
                    track += yearPart;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    track += ")";
                }
                nowPlaying = track;
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else {
                // Without a title, the URI alone is used; with neither, the listening-to string
                // gets an empty text.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /////////////////////////////////////////////////
    // Permission request

    private void requestStoragePermissionAndSet(final int permissionRequestId, final int trackIndex) {

        // trackIndex comes from the context menu. Both pending values survive the
        // permission round trip and return to -1 when it ends.
        pendingPermissionRequest = permissionRequestId;
        pendingTrackIndex = trackIndex;

        // If already granted, setAudioAs runs at once. Otherwise the result arrives in
        // onRequestPermissionsResult under the same request id.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog comes first, and only its OK button
            // sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio579111.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(msg, okAction, cancelAction);
            }
            else {
                // With no rationale needed, the system permission dialog is requested directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestId);
            }
        }
        else {
            // Request ids map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch (permissionRequestId) {
                case PERM_REQUEST_RINGTONE:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERM_REQUEST_NOTIFICATION_SOUND:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERM_REQUEST_ALARM_SOUND:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String msg,
            DialogInterface.OnClickListener okAction,
            DialogInterface.OnCancelListener cancelAction) {

        // Both buttons use okAction, which tells them apart by which: BUTTON_POSITIVE goes on, and
        // the negative button resets the pending values.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okAction)
                .setNegativeButton(android.R.string.cancel, okAction)
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The track comes from pendingTrackIndex, stored before the request was made.
        switch (requestCode) {
            case PERM_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERM_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERM_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are reset for every request code, including codes passed to the
        // parent.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsAndSet(final int permissionRequestId, final int trackIndex) {

        // Stored so onActivityResult can continue after the system settings screen.
        pendingPermissionRequest = permissionRequestId;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the settings screen opens for
                        // this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev844351.app981088"));
                        // onActivityResult() continues the request if the permission was granted
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(msg, okAction, cancelAction);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // return from permission request
            if (canWriteSettings()) {
                // Both pending values must still be set; the flow then goes on to the storage
                // permission step.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        // The parent sees every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // No TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device without
        // a phone radio, counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid item, not a stream, and
     * telephony for ringtones.
     */
    private void setAudioAs(final int trackIndex, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // isValidIndex guards getItem; an invalid index shows the could-not-get-item
                // toast.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony; notification and alarm sounds do not.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the
                    // RingtoneManager type; SetRingtoneReceiver listens for its RINGTONE_SET and
                    // ERROR actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev844351.app981088.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev844351.app981088.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // external storage not mounted
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        // Only the three RingtoneManager types used by setAudioAs have names; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

}
