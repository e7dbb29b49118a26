/*
 * Runs an audio playlist screen: it builds or loads a playlist of tracks described by string-array
 * resources, shows it in a RecyclerView, and sends playback requests to a bound AudioService as
 * start intents. Results come back as local broadcasts. AudioServiceReceiver keeps the title, seek
 * bar, time labels and play/pause buttons in step with the service, and PlaylistManagerReceiver
 * adopts playlists that Audio579192_PlaylistManager has loaded from, or expanded into, a JSON
 * file. onStart binds the service and registers three receivers; onStop saves an expandable
 * playlist, unbinds and unregisters them. A per-track context menu can set a track as a ringtone,
 * notification or alarm sound after a write-settings and storage-permission handshake, show track
 * info through a progress dialog and an info dialog, or send work to the download cache. Shuffle
 * and repeat choices are stored in a named preferences file and copied into both the local
 * playlist and the service's playlist.
 */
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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev844351.app981088.Playlist.PlayOrder;
import com.mivorio.dev844351.app981088.Playlist.PlaylistSource;
import com.mivorio.dev844351.app981088.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control strip and its own item-click and
 * context-menu listener for the adapter, which is why refreshPlaylistView passes this activity to
 * the PlaylistAdapter three times.
 */
public class Audio579192 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about this activity with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set to true when the framework asks for a retained non-configuration instance and reset to
     * false in onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, kept only when needRefresh was true while the menu was built.
     * startRefreshing and stopRefreshing expand or collapse its action view; while it is null they
     * fall back to the progressOnReady flag.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh started before the options menu existed, so onCreateOptionsMenu can
     * start the indicator once the item is there. Saved and restored with the instance state.
     */
    private boolean progressOnReady;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it whenever the
     * playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True when the track arrays describe a playlist that the manager service must expand. Such a
     * playlist is loaded from and saved to the JSON file through the manager instead of being
     * built in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * When set, refreshPlaylistView or the service connection plays track 0 and then clears it.
     */
    private boolean pendingAutoPlay;

    /**
     * The playlist shown in the list. The service connection may replace it with the service's own
     * instance when both are the same playlist, after which changes made here are made on the
     * object the service holds.
     */
    private Playlist playlist;

    private CacheManager cacheManager;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is absent, is saved
     * across recreation, and is compared with the no-track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Cached title label. playTrack and onStop clear it, so the next refreshPlaybackUi treats the
     * title as unset and rewrites it from the service.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo once per instance, and it is
     * passed to AppInfo.getAppName when share text has to fall back to the app name.
     */
    int accentColor = -1;
    /**
     * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm) or -1 for none. The
     * same number is used as the runtime permission request code, so onRequestPermissionsResult
     * can map it back.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting to become a system sound, or -1; it travels with
     * pendingPermissionRequest and both are cleared together.
     */
    private int pendingRingtonePosition = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick taps on the shuffle or repeat indicator replace the
     * visible message instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Background color from the toolbar swatch, applied to the music controls layout in
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Tint for enabled controls; applyColors replaces this starting value with the toolbar's
     * contrast color or the swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyColors derives it
     * from the toolbar background and activeColor.
     */
    private int inactiveColor = -536870913;

    /**
     * True once audioConnection reports the service connected. bindPending covers the gap between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds a
     * bind that has not connected yet.
     */
    private boolean serviceBound = false;
    /**
     * Set and cleared by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    private boolean bindPending = false;

    /**
     * Service instance taken from the binder. It is not cleared by onStop or by a disconnect, only
     * by onDestroy, so code here tests it for null rather than testing serviceBound.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheConnection. Code here tests it for null; download and delete
     * requests then go to AudioCacheService as start intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles the cache records with the playlist; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Switches for the context-menu entries. onContextItemSelected checks them again, so a
     * disabled entry does nothing even if its group id arrives.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is always shown as a toolbar action with its own icon; when false
     * it is removed from the menu.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Flipped by every blinkHelper tick; true means the next tick makes the current-time label
     * visible again.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the activity's main thread; lookup callbacks use
     * it to move dialog work onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none. It is consumed once, by
     * refreshPlaylistView or by the service connection, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayIndex = -1;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog, filled in onPrepareDialog
     * and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; saved while the dialog is open and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog is fetching. It is saved as a parcelable, so a
     * recreated activity can tell that a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata lookup; onDestroy cancels it, and so does cancelling the progress dialog.
     */
    Cancellable metadataTask;
    /**
     * Compared with a stream url by isNewTrackInfo and saved across recreation. Being volatile, a
     * write on any thread is seen by reads on other threads.
     */
    volatile String lastFailedStreamUrl;
    /**
     * True while the track-info dialog is open; its OK button and its cancel both clear it, and it
     * is saved across recreation.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of possible parent activities come from a string-array resource, so they
        // can change without a code change.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio579192_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service and the playlist manager answer through local broadcasts; onStart registers
        // its receivers with this manager and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio579192_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is filled with the music controls layout so the controls appear only when
            // the stub is present in audio_main.
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);

            // if the layout could not be inflated
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are looked up lazily here and again in setPlayPauseVisible,
        // so either method can run first and both share the same cached views.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Every control is optional in the layout; a missing one is skipped rather than causing a
        // failure.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never change its own size, so it does not
        // need to lay itself out again on each change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor starts at -1, so the accent is resolved here only once per instance.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        // After recreation, restores the track-info state, the now-playing title and the refresh
        // flags that onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track-info lookup was in progress when the old activity was
            // torn down.
            gettingTrackInfo = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title is rewritten only when one was saved; otherwise the layout's own text
            // stays until the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which refreshPlaylistView and the service connection
            // read as no autoplay request.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        // Each creation starts without a queued first-track autoplay.
        pendingAutoPlay = false;

        // When the manager service is already loading or expanding, its broadcast will deliver the
        // playlist, so no second request is started here.
        if (!Audio579192_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio579192_track_types,
                    R.array.Audio579192_track_files);

            if (playlistExpandable) {
                // The saved playlist is requested with a maximum age of one day, or of 0 when the
                // track-info dialog was showing or being fetched at teardown. The answer arrives
                // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver expand
                // the playlist instead.
                needRefresh = true;
                // Load the saved playlist from disk
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built at once from four parallel string arrays
                // (files, titles, descriptions and types), with the stored shuffle and repeat
                // modes and this activity's class name attached.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist gives the same id string, so both ways of building the playlist
                // carry one id.
                builder.id = "Audio579192/playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio579192_track_files,
                        R.array.Audio579192_track_titles,
                        R.array.Audio579192_track_descriptions,
                        R.array.Audio579192_track_types);
                tracksBuilder.source = PlaylistSource.AUTOMATIC;
                // The modes come from the audio preferences file, so a relaunch keeps the user's
                // last choice.
                tracksBuilder.playOrder = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes expandability here; after recreation the restored
            // flags are kept as they were saved.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio579192_track_types,
                        R.array.Audio579192_track_files);

                needRefresh = playlistExpandable;
            }

            // While the manager is still expanding, the refresh indicator is shown; if the menu is
            // not built yet this only sets progressOnReady.
            if (Audio579192_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // The display's rotation is read once here and kept in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to derive the active tint from the toolbar theme rather than from a
        // swatch.
        applyColors(-1);
    }

    /**
     * Computes activeColor and inactiveColor, then tints play, pause, previous and next, the title
     * and both time labels with the active color, and the shuffle and repeat indicators with the
     * inactive one. With toolbarColor -1 the active color becomes the contrast color of the themed
     * toolbar background, or stays as it was if the theme attribute resolves to 0; any other value
     * is used as given. updateShuffleIcon and updateRepeatIcon later re-tint the indicators from
     * the current modes.
     */
    private void applyColors(int toolbarColor) {
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // -1 is the marker for no explicit toolbar color, as passed by onCreate and by swatch
        // callbacks without one.
        if (toolbarColor == -1) {
            if (toolbarTheme != 0) {
                int toolbarBackground = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
                activeColor = ThemeUtils.getContrastColor(toolbarBackground);
            }
        } else {
            activeColor = toolbarColor;
        }

        // Without a toolbar theme the inactive tint falls back to the active one.
        inactiveColor = activeColor;
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor) {
        // A background of -1 means the swatch gave no color, so the controls keep their
        // background; the toolbar color still goes to applyColors, where -1 again means use the
        // theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColors(toolbarColor);
    }

    /**
     * Always yields "audio_event", because the literal is lowercased before the suffix is added.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first is still connecting; onStop unbinds in
        // either state and clears both flags.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            // BIND_AUTO_CREATE creates the service if it is not running; audioConnection then
            // stores the instance, redraws the controls and reconciles playlists.
            Intent intent = new Intent("com.mivorio.dev844351.app981088.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created at most once per start and dropped in onStop, so every local
        // broadcast reaches at most one live receiver of each kind.
        if (audioReceiver == null) {
            // Service broadcasts about playback state, now-playing text, seek position, track
            // changes and errors.
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev844351.app981088.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, nothing to load, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date on each start; while audioService is still null this
        // shows the idle no-track state until the connection callback redraws them.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is managed by the playlist service, so only then is its
        // status checked; AdLoader is told of the restart in the same case.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            // The manager's stored status decides the catch-up after a restart: an expanded
            // playlist is expanded again through expandPlaylist, a saved one is reloaded with a
            // one-day maximum age, and any other status is left alone.
            PlaylistStatus status = Audio579192_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

        // Stores the first fully visible row and, with a playlist, its playback state and current
        // index in this activity's private preferences; restoreListPosition reads the row back.
        saveListPosition();

        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Update ads
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding; an expansion saves on its own
        // because expandPlaylist sets SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio579192_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
        }

        // A cancelled AsyncTask reports to onCancelled instead of onPostExecute, so the list is
        // not redrawn after the stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while the bind is still pending, since bindService has already been called;
        // resetting both flags lets the next onStart bind again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and refreshPlaybackUi look them up again
        // after a restart.
        titleView = null;
        seekBar = null;

        // Collapses the refresh indicator and clears any deferred start held in progressOnReady.
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // Clean up callbacks
        if (metadataTask != null) {
            // cancel(true) lets the running lookup be interrupted; clearing the field and the item
            // means a dialog shown later has no lookup to resume.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        // The blink of a paused track ends with the screen.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a lookup is pending, so its presence on restore marks an
        // interrupted lookup.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise no offset is written, and onCreate restores it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Requests that Audio579192_PlaylistManager expand the track arrays into a full playlist and
     * write it to Audio579192_playlist.json. A playlist built from the builder without adding
     * tracks, carrying the id, modes and activity class, is handed over through the manager's
     * static current playlist, and the four array resource ids travel as extras. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the refresh indicator started at
     * the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio579192_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio579192/playlist_3";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Playlist playlist = builder.build();

        // The builder's playlist goes into the manager's static slot before the request is sent;
        // PlaylistManagerReceiver later reads the finished playlist from the same slot.
        Audio579192_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILES_RES_ID", R.array.Audio579192_track_files);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio579192_track_titles);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio579192_track_descriptions);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio579192_track_types);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", "Audio579192_playlist.json");
        // Asks the manager to save the expanded playlist itself, which is why onStop and the
        // PLAYLIST_EXPANDED handler do not save it again.
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshing();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, scrolls
     * back to the saved row, then serves autoplay. An autoPlayIndex of 0 or more plays that track
     * only if the service is stopped, or paused on another playlist, and is cleared either way;
     * pendingAutoPlay does the same with track 0. While either the playlist or the service is
     * missing, autoplay requests are left for the service connection to handle.
     */
    private void refreshPlaylistView() {
        // Called from onCreate and from the playlist receivers; without the list view there is
        // nothing to fill.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as context, item-click listener and context-menu
            // listener, plus the row layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio579192);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay never interrupts a playing track or a pause on this same playlist; it
                // only starts when the service is stopped or paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending autoplay always starts from the first row.
                int currentPosition = 0;

                // Check should autoplay
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(currentPosition);
                }
            } else {
                // Don't autoplay
                return;
            }

            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored before any state
        // changes.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
        // Every play request is counted with the same category, action and label.
        Analytics.trackEvent("Audio", "Play", "Audio579192");
    }

    /**
     * Selects index in the local playlist and then, if the adapter has an item there and the
     * service is present, hands the playlist to the service and sends its play action with that
     * index. startPosition 0 and setPlayWhenReady(false) are applied to the service before the
     * intent goes out. If the connection is not yet up, the same intent is used to bind, and the
     * controls redraw from the connection callback; otherwise they redraw at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter decides whether the index has an item; a missing adapter or item ends the
        // call before the service is touched.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // Update the service with the current playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            // Play the selected track
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The action string and the target class are both taken from the service instance, so
            // the intent reaches the class that is actually bound.
            play.putExtra("com.mivorio.dev844351.app981088.extra.TRACK_INDEX", index);
            startService(play);

            // Clearing the cached label makes refreshPlaybackUi rewrite the title for the new
            // track.
            titleView = null;

            // Binding with the play intent covers the case where the first bind from onStart has
            // not connected yet.
            if (!serviceBound) {
                bindPending = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list row and playback
     * state live instead in getPreferences, which is keyed to this activity class.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev844351.app981088.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies repeatMode to the service and to the local playlist, updates the indicator, stores
     * the enum name under REPEAT_MODE and shows message when it is non-empty. commit writes to
     * disk synchronously on the calling thread, so the stored mode is in place before the toast
     * appears.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save/show the new repeat setting
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", repeatMode.name());
                prefsEd.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the play order on the local playlist and on the service's playlist, shuffling each when
     * shuffle is turned on, then updates the indicator and stores the choice under PLAYLIST_MODE.
     * Turning shuffle off only changes the order mode and does not restore a previous track order.
     */
    private void setShuffleMode(PlayOrder shuffle, String message) {
        if (playlist != null) {
            playlist.playOrder = shuffle;
            if (shuffle == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = shuffle;
            if (shuffle == PlayOrder.SHUFFLE) {
                // The service playlist is reshuffled only if its track order now differs from the
                // local one; when both are the same object, the order just produced locally is
                // kept and no second shuffle happens. Without a local playlist it is always
                // reshuffled.
                boolean reshuffle = playlist != null ? !servicePlaylist.hasSameTrackOrder(playlist) : true;
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffle);

        // Save/show the new shuffle setting
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", shuffle.name());
                prefsEd.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks first at the stored preference, then the local playlist, then the service, and finally
     * falls back to OFF. loadRepeatMode is null only when the preferences object is null, and it
     * defaults to OFF when nothing is stored, so the stored value or OFF is what normally comes
     * back.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: stored preference, local playlist, service, then
     * SEQUENTIAL, with the stored value or its SEQUENTIAL default normally winning.
     */
    private PlayOrder getShuffleMode() {
        PlayOrder playOrder = loadShuffleMode();
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * valueOf throws IllegalArgumentException for a string that is not a RepeatMode constant;
     * setRepeatMode only ever writes name(), which keeps the stored value readable.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    /**
     * Reads back the name that setShuffleMode stores; valueOf accepts only exact PlayOrder
     * constant names.
     */
    private PlayOrder loadShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        return prefs != null ? PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the row saved by saveListPosition from this activity's private preferences, 0 when
     * none has been saved, and scrolls the list to it.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list
            // or a single row taller than the screen; that case is stored as row 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt("listIndex", position);

                    // With a playlist, its playback state name and current index are stored next
                    // to the row under playerState and currentTrack.
                    if (playlist != null) {
                        prefsEd.putString("playerState", playlist.playbackState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEd.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its own icon when enabled; otherwise the item is
        // removed from the inflated menu.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Keeping a reference lets
        // startRefreshing show progress, and a refresh that began before the menu existed,
        // recorded in progressOnReady, is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressOnReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu opens and checks the submenu option that matches the current shuffle
     * and repeat modes, since the indicator buttons can change both modes between openings.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                PlayOrder playOrder = getShuffleMode();
                // Any order other than SEQUENTIAL checks the "on" option.
                int id = playOrder == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem option = submenu.findItem(id);
                if (null != option) {
                    option.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not listed below map to the "off" option.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem option = submenu.findItem(id);
                if (null != option) {
                    option.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumed = false;

        switch (item.getItemId()) {
            // The shuffle choices leave consumed false, so after applying the mode the item also
            // reaches the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            // Repeat choices apply only when a playlist exists; otherwise the item falls through
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // The stop item is consumed even when no service is present.
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }

                consumed = true;
                break;
            // This screen always answers that there is no current track to jump to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Saves the visible row first so that, once the rebuilt playlist arrives,
            // refreshPlaylistView scrolls back to the same place; expandPlaylist also shows the
            // refresh indicator.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio579192");
                consumed = true;
                break;
            case R.id.share: {
                // Share text is chosen in this order: the service's now-playing text when the
                // service is prepared and the text is not the no-track string, followed by the
                // current item's uri for remote items; otherwise the selected local track
                // formatted by formatNowPlaying; otherwise a line naming the app. Example: a
                // prepared service reporting "Song" for a remote item at uri U gives the
                // listening_to text for "Song", then a space, then U.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Use the current music to determine the share text
                    String nowPlaying = audioService.getNowPlayingText();
                    // Text equal to the no-track string is not shared as if it were a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the selected track to determine the share text
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = formatNowPlaying(currentItem);
                }

                // Reached when neither branch produced text, for instance a prepared service with
                // no now-playing text playing a local item.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                consumed = true;
                break;
            }
            default:
                break;
        }

        if (consumed) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is present and the local playlist recognises the service's
     * playlist as the same one; the controls, the receivers and the seek listener all rely on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the menu for one row. The row's position becomes each item's id and the group id
     * names the action, which onContextItemSelected switches on: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. Positions outside the playlist produce no menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position){
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // Track info is offered only when an item exists at the position; otherwise a generic
        // header is shown.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, as reported by hasPhoneService.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the track position from the item id and the action from the group id. Groups 1 to 4
     * and 6 come from onCreateContextMenu, groups 11 to 19 are also handled here, and any other
     * group goes to the base class. Sound requests first pass the write-settings check and then
     * the storage-permission step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 means the item belongs to some other context menu, not a playlist row.
        if (position == -1) {
            // Not a playlist item context menu
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;

        switch (item.getGroupId()) {
            case 1:
                // Set Ringtone
                if (ringtoneMenuEnabled) {
                    // On API 23 and later, writing system settings needs a separate grant;
                    // requestWriteSettings sends the user to the settings screen and
                    // onActivityResult resumes with the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }

                break;
            case 2:
                // Set Notification Sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }

                break;
            case 3:
                // Set Alarm Sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }

                break;
            case 4:
                // Share
                if (shareMenuEnabled) {
                    // Use the selected track to determine the share text
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = formatNowPlaying(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            case 6:
                if (playlist != null) {
                    // Track info
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;

                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
                        // for trackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: a PendingIntent that plays this position through AudioService,
            // carrying the playlist id, the manager's action prefix, the title and a pending load
            // intent for the saved playlist, is given to the cache along with the download.
            // Streams and items that are not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    // Download and play track
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one, which PendingIntent.getService would otherwise hand back with its
                        // old extras.
                        int requestCode = IdGenerator.next();

                        // Local copy of the field, read for the playlist id below.
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;

                        final Intent playIntent = new Intent("com.mivorio.dev844351.app981088.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev844351.app981088.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYLIST_MANAGER_PREFIX", Audio579192_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev844351.app981088.extra.TITLE", trackTitle);
                        }

                        // The load intent for Audio579192_playlist.json rides inside the play
                        // intent as its own PendingIntent with another fresh request code.
                        Intent loadIntent = Audio579192_PlaylistManager.createLoadIntent(this, "Audio579192_playlist.json");
                        playIntent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache the download is requested directly; otherwise the
                            // same request is sent as a DOWNLOAD intent with the autoplay flag and
                            // the pending play intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev844351.app981088.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra(
                                        "com.mivorio.dev844351.app981088.extra.FROM_URI",
                                        audioItem.uri);

                                cacheIntent.putExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);
                            }

                            getAudioEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio579192");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }

                break;
            // Save to cache without playing; streams and items that are not downloadable are
            // skipped, as for download-then-play.
            case 12:
                if (playlist != null) {
                    // Save to cache
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev844351.app981088.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra(
                                    "com.mivorio.dev844351.app981088.extra.FROM_URI",
                                    audioItem.uri);

                            cacheIntent.putExtra("com.mivorio.dev844351.app981088.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }

                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            // Skip and play both start the chosen row through playTrack and count a play event.
            case 14:
                // Skip to track
                playTrack(position);

                getAudioEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio579192");
                break;
            case 15:
                // Play track
                playTrack(position);

                getAudioEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio579192");
                break;
            // Pause acts only when the service is on this playlist and the row is its current
            // track, so the menu of any other row does nothing.
            case 16:
                // Pause track
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);

                        // Pause the selected track
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }

                break;
            case 17:
                // Stop track
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);

                        // Stop the selected track
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }

                break;
            // Resets a track. When it is this playlist's current track the service seeks to 0, and
            // in every branch a bound cache has the stored size for the row's uri set to 0. The
            // rows redraw only when one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);

                        // Seek to the start
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                        }

                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);

                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            // Deletes the cached copy through the bound cache, or with a DELETE intent when the
            // cache is not bound.
            case 19:
                // Delete from cache
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev844351.app981088.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra(
                                    "com.mivorio.dev844351.app981088.extra.FROM_URI",
                                    audioItem.uri);

                            startService(cacheIntent);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when a guard made it do nothing.
        return true;
    }

    /**
     * type is one of 1 (ringtone), 2 (notification), 3 (alarm) and also serves as the permission
     * request code. onRequestPermissionsResult maps it back through the same numbers. position is
     * the playlist index of the track and is held in pendingRingtonePosition until the result
     * arrives.
     */
    private void requestStoragePermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingRingtonePosition = position;

        // Check whether the permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and Cancel share this listener; only the positive button goes on to
                        // the system request, using the stored type as request code, while the
                        // negative one clears the pending pair.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio579192.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtonePosition = -1;
                                break;
                        }
                    }
                };

                // Back or an outside touch cancels the dialog without a button, so the pending
                // pair is cleared here as well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtonePosition = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            // Go ahead and set sound
            switch (type) {
                case 1:
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Nothing
                    break;
            }

            // Cleared here because no permission result will arrive to clear them.
            pendingPermissionRequest = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Shows message with OK and Cancel wired to the same listener, which must tell them apart by
     * the which code; cancelListener handles dismissal by back or outside touch.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed to requestPermissions. Each sets the
     * pending position as that kind of sound, but only when the first grant result is
     * PERMISSION_GRANTED; a cancelled request arrives with empty arrays and does nothing. Any
     * other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                    }

                    break;
                }
            case 2:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    break;
                }
            case 3:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                    }

                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes that belong to the base
        // class.
        pendingPermissionRequest = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult and kept apart from
     * the permission codes 1 to 3.
     */
    private static final int PERMISSION_REQUEST_CODE = 50;

    /**
     * Stores the pending type and position, then asks the user before opening the system
     * write-settings screen for this package. Declining or cancelling clears the pending pair;
     * coming back from the screen lands in onActivityResult with PERMISSION_REQUEST_CODE.
     */
    private void requestWriteSettings(int type, int position) {
        pendingPermissionRequest = type;
        pendingRingtonePosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: uri opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev844351.app981088"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtonePosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtonePosition = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Before API 23 the manifest permission alone governs writes to system settings, so no runtime
     * check is made and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * End of a track-info lookup; the dialog work is posted to handler, so this may be called from
     * any thread. Lookup state is cleared at once; on the UI thread the progress dialog is
     * removed, the info fields are filled and dialog 2 is shown. For a stream with station data
     * the title gets the song after a blank line and a summary of status, listeners, peaks,
     * maximum and bitrate is built; otherwise only title and description are shown.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Null or the value returned by ShoutcastInfo.empty() means there is no
                    // station data to show.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song "Tune" give "Radio", two
                            // platform line separators, then "Tune"; an empty song title leaves
                            // just "Radio".
                            trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status selects the online text, zero the offline text; each
                        // further line formats one group of station numbers.
                        trackInfoShoutcast = getString(shoutcastInfo.status !=
                                0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top of the dialog.
                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog fills the view only while
                    // showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /** The tag lookup is over: no task to cancel and no item to fetch after a restart. */
    void endTrackInfoLookup() {
        metadataTask = null;
        trackInfoItem = null;
    }

    /** New info opens at the top of the dialog. */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /** Nothing more to prepare before the info dialog shows. */
    void prepareTrackInfoDialog() {
    }

    /**
     * True for any non-null value that differs from lastFailedStreamUrl, the url of the stream
     * whose lookup failed last.
     */
    private boolean isNewTrackInfo(String uri) {
        return (uri != null) && (!uri.equals(lastFailedStreamUrl));
    }

    /**
     * Creates dialog 2, the track-info box around a newly inflated trackInfoView, and dialog 3, an
     * indeterminate progress box whose cancel stops the lookup; other ids go to the base class.
     * Managed dialogs are created once and reused for later shows, so the content for each show is
     * filled in onPrepareDialog, and removeDialog forces a fresh creation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2/*TRACK_INFO_DIALOG*/:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated without a parent because the dialog takes ownership of it;
                // onPrepareDialog and onSaveInstanceState reach into it through this field.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3/*TRACK_INFO_PROGRESS_DIALOG*/: {
                ProgressDialog helperProgress = new ProgressDialog(this);
                dialog = helperProgress;
                helperProgress.setMessage(getString(R.string.getting_track_info));
                helperProgress.setIndeterminate(true);
                helperProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is torn down; removeDialog also drops the cached
                        // progress dialog so the next show creates it again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every show of a managed dialog. For dialog 2 it sets the title, or a no-title
     * text, and shows artist, album, year, station and description, each with its heading and
     * divider, only when that text is non-empty, then restores the scroll offset. For dialog 3 it
     * starts the lookup that suits trackInfoItem: stream metadata for streams, an asset reader for
     * assets, a file reader for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2/*TRACK_INFO_DIALOG*/) {
            // Nothing is filled unless info is being shown and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    tv.setText(getString(R.string.track_has_no_title));
                } else {
                    tv.setText(trackInfoTitle);
                }
            }

            View v = trackInfoView.findViewById(R.id.artist_heading);

            View divider = trackInfoView.findViewById(R.id.artist_line);

            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Heading, divider and text are hidden together so no empty labelled row remains; the
            // album, year, station and description sections below follow the same rule.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            v = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            v = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            v = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            v = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog has laid out its content;
                    // ScrollView clamps scrollTo to the content size, so scrolling before layout
                    // would not reach the saved offset.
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
        } else if (id == 3/*TRACK_INFO_PROGRESS_DIALOG*/) {
            // With no item there is nothing to look up, and the error runnable is posted instead.
            if (trackInfoItem == null) {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            } else if (trackInfoItem.type.isStream()) {
                final AudioItem item = trackInfoItem;
                // A stream whose url equals lastFailedStreamUrl is not queried again; the info
                // dialog opens at once with the item's own title and description.
                if (isNewTrackInfo(item.uri)) {
                    trackInfoItem = item;

                    // The listener carries both this activity and the item, so the result can be
                    // matched to the track that asked for it.
                    StreamMetadataTask streamInfoTask =
                            new StreamMetadataTask(new AudioItemMetadataListener(this, item));

                    metadataTask = streamInfoTask;
                    streamInfoTask.execute(item.uri);
                } else {
                    onTrackInfoLoaded(item, ShoutcastInfo.empty());
                }
            } else {
                final AudioItem item = trackInfoItem;
                TrackInfoListener callback = new AudioItemTrackInfoListener(this, item);

                // Assets are opened by path, with the playlist folder put in front when it is set;
                // for example folder "music" and uri "a.mp3" give "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetDataTask = new AssetInfoTask(callback);
                    metadataTask = assetDataTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        AssetManager am = getAssets();

                        // openFd throws an IOException, for example a FileNotFoundException, when
                        // the asset is missing or stored compressed; the catch below handles that
                        // case.
                        AssetFileDescriptor afd = am.openFd(path);
                        assetDataTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();

                        // The lookup is abandoned and the fallback runnable is posted with the
                        // item, so the user still gets an answer.
                        metadataTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                    }
                } else {
                    // Any other track is read as a file from its uri.
                    FileInfoTask fileDataTask = new FileInfoTask(callback);
                    metadataTask = fileDataTask;
                    fileDataTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * Resumes a sound request after the write-settings screen. If writing is now allowed and a
     * type and position are both still pending, the storage-permission step runs; if writing is
     * still not allowed, the pending pair is dropped. The result code is not read, only
     * canWriteSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case PERMISSION_REQUEST_CODE :
                if (canWriteSettings()) {
                    // Both values must still be set; the dialog listeners clear them on decline,
                    // so a declined request does not resume here.
                    if (pendingPermissionRequest != -1 && pendingRingtonePosition != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingRingtonePosition);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRingtonePosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Off the UI thread, reconciles the cache service's per-uri records with the playlist and
     * returns a Boolean saying whether any record changed, so onPostExecute can redraw the rows.
     * The raw AsyncTask types make the result travel as an Object.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be assigned before execute; doInBackground reads the activity's playlist and both
         * services through it.
         */
        Audio579192 activity;

        @Override
        protected Object doInBackground(Object[] values) {
            boolean dirty = false;

            // Nothing is checked without both a playlist and a cache service; the result is then
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per pass, so every item is judged by the same two settings.
                boolean autoSave = CachePrefs.isCachingEnabled();
                boolean resumeQueuedDownloads = CachePrefs.isQueuedDownloadEnabled();

                // With the audio service present, playing and paused records are also repaired
                // against what the service reports.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active the comparison item is AudioItem.empty(), so
                    // thisPlaying is false for every item that is not the same track as that
                    // value.
                    AudioItem nowPlaying = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked for every item, so a cancel from onStop ends the loop after the
                        // current item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean thisPlaying = item.isSameTrack(nowPlaying);
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                boolean flagged = cacheItem.flagged;
                                // A flagged record keeps its flag only while auto-save is on and
                                // its non-empty file name exists in the cache folder; otherwise
                                // the flag is cleared and the pass becomes dirty.
                                if (flagged) {
                                    // Repair if necessary
                                    boolean preserve = autoSave && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCacheFolder(), cacheItem.fileName).exists();
                                    if (!preserve) {
                                        activity.cacheService.setFlagged(fromUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record without the flag gains it under the same
                                    // file test, or is reset to NONE when the test fails; both
                                    // count as a change.
                                    boolean save = autoSave && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCacheFolder(), cacheItem.fileName).exists();
                                    if (save) {
                                        // Fix missing flag
                                        activity.cacheService.setFlagged(fromUri, true);
                                    } else {
                                        // Set cache state to none
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are restarted only when that preference is on
                                // and the item is downloadable and not a stream.
                                if (resumeQueuedDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        // Resume queued download
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A record left at PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the service's current track on this playlist.
                                    if (!isPlayingThisPlaylist || !thisPlaying) {
                                        // Fix unknown playing state
                                        activity.cacheService.setStatus(
                                                fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current track's record becomes STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused; a stopped service
                            // leaves the record untouched.
                            if (isPlayingThisPlaylist && thisPlaying) {
                                // Repair playing state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        // Fix playing state
                                        activity.cacheService.setStatus(
                                                fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Fix paused state
                                    activity.cacheService.setStatus(
                                            fromUri,
                                            CacheItem.CacheState.PAUSED);

                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check that the cache status is accurate
                    int count = activity.playlist.size();
                    // Without the audio service only the flag and downloaded-state repairs run;
                    // playing states are not checked.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                boolean flagged = cacheItem.flagged;
                                if (flagged) {
                                    // Repair if necessary
                                    boolean preserve = autoSave && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCacheFolder(), cacheItem.fileName).exists();
                                    if (!preserve) {
                                        activity.cacheService.setFlagged(fromUri, false);
                                    } else {
                                        // A flagged record that passes the file test needs no
                                        // change, so the dirty mark below is skipped.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean save = autoSave && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCacheFolder(), cacheItem.fileName).exists();
                                    if (save) {
                                        // Fix missing flag
                                        activity.cacheService.setFlagged(fromUri, true);
                                    } else {
                                        // Set cache state to none
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Records that are neither flagged nor downloaded are left as
                                    // they are and do not mark the pass dirty.
                                    continue;
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return dirty;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boxed Boolean, so the cast cannot fail.
            boolean dirty = (Boolean) result;
            // A task cancelled after finishing its work still does not redraw the rows.
            if (!isCancelled()) {
                if (dirty) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Overridden with an empty body, so no base-class work runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Copies service broadcasts into the controls, but only while the service is playing this
     * activity's playlist; broadcasts about any other playlist are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio579192.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev844351.app981088.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.STATE");
                intent.getIntExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);
                // The STATE extra has to hold a PlaybackState constant name; valueOf throws for
                // any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button, stops blinking, shows the new now-playing
                    // title and zeroes progress and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped looks the seek bar up again, since onStop may have cleared it,
                    // resets progress and time, shows the play button, and blanks the title unless
                    // it already holds the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        setPlayPauseVisible(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything from the service, which also schedules the
                    // one-second progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        setPlayPauseVisible(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows show each track's state, so every state change redraws them.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev844351.app981088.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until a seek bar is attached; the same position value drives the bar
                // and, through TimeFormat, the current-time label.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev844351.app981088.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev844351.app981088.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string; a stopped service with a real title
                // already showing blanks the title instead, matching the Stopped case above.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.NOW_PLAYING_TEXT");

                // Handle metadata changes
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev844351.app981088.broadcast.ERROR".equals(action)) {
                // Error messages replace the title in place of track text.
                String error = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev844351.app981088.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives finished playlists from Audio579192_PlaylistManager. On load or expansion it adopts
     * the manager's static current playlist, applies the stored repeat and shuffle modes, syncs it
     * with the service, refreshes the list and the icons, and restarts blinking if the service is
     * paused on it. A loaded playlist is saved back to disk; an expanded one is not, since the
     * expansion request already asks the manager to save. A missing saved playlist starts an
     * expansion, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Counts as this playlist when the service holds no playlist yet or already holds
                // the same one, and is measured before the local playlist is replaced.
                int isPlayingThisPlaylist = 0; // Default to false
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlayingThisPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist) ? 1 : 0;
                }

                RepeatMode repeatMode = Audio579192.this.getRepeatMode();
                PlayOrder shuffleMode = Audio579192.this.getShuffleMode();

                // The result is read from the manager's static slot rather than from the broadcast
                // itself; a null slot leaves the screen as it was.
                Playlist managerPlaylist = Audio579192_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(Audio579192.this.getShuffleMode());
                    updateRepeatIcon(Audio579192.this.getRepeatMode());

                    // Writes the loaded playlist, now carrying the current modes, back through the
                    // manager.
                    savePlaylistToDisk();

                    // The new instance is handed to the service again when it had no playlist or
                    // was already on this one, with playback restarting from position 0.
                    if (isPlayingThisPlaylist == 1) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Playback paused on this playlist is shown by blinking the time, as in the
                    // service connection.
                    if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so build the playlist instead
                expandPlaylist();
            } else if ("com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                int isPlayingThisPlaylist = 0; // Default to false
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlayingThisPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist) ? 1 : 0;
                }

                RepeatMode repeatMode = Audio579192.this.getRepeatMode();
                PlayOrder shuffleMode = Audio579192.this.getShuffleMode();

                Playlist managerPlaylist = Audio579192_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(Audio579192.this.getShuffleMode());
                    updateRepeatIcon(Audio579192.this.getRepeatMode());

                    if (isPlayingThisPlaylist == 1) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

                // The expansion is over whether or not the manager supplied a playlist, so the
                // indicator always stops here.
                stopRefreshing();
            } else if ("com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);

                    // Only an expansion error changes the UI; save and load errors are accepted
                    // without any action here.
                    switch (state) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            // Unhandled error state
                            break;
                    }
                }
            }
        }
    }

    // Hand the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            // When the service has no playlist, the new one is handed over without touching its
            // selection or its state.
            if (existingPlaylist != null) {
                Playlist.isDebugEnabled();
                // Compares with the field rather than with newPlaylist; both callers pass the
                // field, so the two are the same object.
                if (!existingPlaylist.isEqualTo(playlist)) {
                    // A different playlist is left alone and the service keeps playing its own.
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Default the selected track to the prior selected track, if any
                    int selectedIndex = existingPlaylist.getCurrentIndex();
                    // The service's own index is kept only while the new playlist's item at that
                    // index is the track the service reports as current. Otherwise the current item
                    // is searched for in the new playlist: first as the same object, then by uri.
                    if (selectedIndex == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem sourceItem = audioService.getCurrentItem();
                        if (sourceItem != null) {
                            // Attempt to match by identity
                            selectedIndex = newPlaylist.indexOf(sourceItem);
                            if (selectedIndex == -1) {
                                // Attempt to find a matching path instead
                                selectedIndex = newPlaylist.indexOfUri(sourceItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }

                    // A track that was not found leaves -1, and the new playlist keeps whatever
                    // selection it already had.
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }

                // The new playlist takes over the service's playback state, so its rows show the
                // right play or pause state.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service always ends up holding newPlaylist, with its start position reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE, which hides the ringtone entry and
     * blocks ringtone requests in setSystemSound; a null manager is counted as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks external storage, the playlist, the index and the track kind, then asks
     * SetRingtoneService to install the item as the given RingtoneManager type, passing the item,
     * the playlist folder and the type. Every failed check ends with a toast instead, and streams
     * are refused.
     */
    private void setSystemSound(int position, int type) {
        // Check to see if there is external storage available
        if (isStorageMounted()) {
            // Check for a valid playlist
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                if (item.type.isStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();

                    return;
                }

                // Notification and alarm sounds are allowed on any device; only the ringtone type
                // needs a phone radio.
                if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev844351.app981088.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev844351.app981088.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    // Unable to set ringtone on WiFi-only device
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. setSystemSound is only called
     * with the ringtone, notification and alarm types, and any other value throws.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and fails this
     * check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the listening_to text for item: its title, then whichever of artist, album and year
     * are present inside parentheses and separated by commas, then a space and the uri for remote
     * items. With no title the uri alone is used, and with neither the inner text is empty.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", or "Song
     * (A, 1999) U" for a remote item at U. The result is always wrapped in listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String metaTitle = item.title;
            if (metaTitle != null && metaTitle.length() > 0) {
                metaTitle = item.title;
                String metaArtist = item.artist;
                String metaAlbum = item.album;
                String metaYear = item.year;

                boolean hasArtist = metaArtist != null && metaArtist.length() > 0;
                boolean hasAlbum = metaAlbum != null && metaAlbum.length() > 0;
                boolean hasYear = metaYear != null && metaYear.length() > 0;

                // Parentheses are added only when at least one of the three fields is present; a
                // title alone stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    metaTitle += " (";
                    if (hasArtist) {
                        metaTitle += metaArtist;

                        if (hasAlbum) {
                            metaTitle += ", " + metaAlbum;
                        }

                        if (hasYear) {
                            metaTitle += ", " + metaYear;
                        }
                    } else if (hasAlbum) {
                        metaTitle += metaAlbum;

                        if (hasYear) {
                            metaTitle += ", " + metaYear;
                        }
                    } else if (hasYear) {
                        metaTitle += metaYear;
                    }

                    metaTitle += ")";
                }

                String url = item.uri;
                // The title is non-empty in this branch, so remote items always get a space
                // between title and uri.
                trackInfo = item.isRemote() ? (metaTitle.length() > 0 ? metaTitle + " " : metaTitle) + url : metaTitle;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        String nowPlaying = trackInfo;
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Handles the control strip. Play hands the local playlist to the service and plays its
     * current index, 0 without a playlist; pause and stop go straight to the service. Previous and
     * next drive the service when it is on this playlist and otherwise only move the local
     * selection and redraw the rows. Shuffle toggles, and repeat cycles through its three modes,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Without a service the play button does nothing and no event is counted.
                if (audioService != null) {
                    // Update the service with the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Play the selected track
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play.putExtra("com.mivorio.dev844351.app981088.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);
                    startService(play);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio579192");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    // Pause the selected track
                    Intent play = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(play);
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop the selected track
                    Intent play = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(play);
                }

                break;
            case R.id.prev:
                // The service changes track itself only when it is on this playlist; otherwise the
                // local selection is moved instead.
                if (isPlayingThisPlaylist()) {
                    // Go back to the previous track
                    Intent play = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(play);
                } else if (playlist != null) {
                    // Moves only the local selection; no playback starts.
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
                    // Go forward to the next track
                    Intent play = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(play);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            // The current mode comes from getShuffleMode, so the toggle follows the stored value
            // even if a playlist holds another one.
            case R.id.indicator_shuffle:
                // Flip the shuffle state
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    // Shuffle
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // No shuffle
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            case R.id.indicator_repeat:
                // Rotate through the repeat states
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // No repeat --> repeat one --> repeat all --> repeat none...
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

                break;
            default:
                break;
        }
    }

    /**
     * On connect it takes the service from the binder, marks the bind complete, redraws the
     * controls and starts blinking if this playlist is paused. It then reconciles playlists: a
     * service with no tracks receives the local playlist, and a service already on the same
     * playlist has its instance adopted here and in the adapter, so both sides work on one object.
     * Finally it serves any pending autoplay and refreshes the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The service is read from the binder's serviceRef.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Blink the time while this playlist is paused
            if (audioService != null && isPlayingThisPlaylist()) {
                if (AudioService.PlaybackState.Paused == audioService.getState()) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // Handle any changes in the associated Playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, is given the local playlist
                // but is told not to start playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Update the Playlist in the Audio Service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopt the service's playlist
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);

                    // Reset the playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoplay index is served first; otherwise a pending autoplay plays
                // track 0, and unlike refreshPlaylistView that path does not check the service's
                // state first.
                if (autoPlayIndex >= 0) {
                    int index = autoPlayIndex;
                    // As in refreshPlaylistView, autoplay never interrupts playback.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(index);
                    }
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else {
                    // Deal with any pending autoplay
                    if (pendingAutoPlay) {
                        // Autoplay the first track
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            updateShuffleIcon(Audio579192.this.getShuffleMode());
            updateRepeatIcon(Audio579192.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Takes the cache service from the binder, then calls selectCache with audio_cache.dat
     * followed by mergeAndDelete with Audio579192_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio579192_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Expands the refresh item's action view to show progress; while the menu does not exist yet
     * it records the request in progressOnReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressOnReady = false;
        } else {
            progressOnReady = true;
        }
    }

    /**
     * Collapses the indicator when the item exists and always cancels a deferred start.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressOnReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. Without a service on this
     * playlist everything shows the idle state: a disabled bar at 0, the play button, 0:00 times,
     * the no-track title, no blinking, and redrawn rows. Otherwise the bar is enabled; when the
     * player is prepared it takes the duration as maximum and the current position, the title is
     * refreshed if unset, and the one-second updater is scheduled while playing. A new seek
     * listener is installed on every call.
     */
    private void refreshPlaybackUi() {
        // Associate views
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Cached so the receivers and progressUpdater can reach the bar without a lookup.
        this.seekBar = seekBar;

        if (seekBar == null) {
            return;
        }

        // The idle state is drawn when no service is present or it is playing another playlist.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        // An unprepared player has no duration yet, so only the progress is reset.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The title is taken from the service only when none is shown, so texts set by
            // broadcasts, such as errors, are not overwritten.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                String nowPlayingText = audioService.getNowPlayingText();
                setTrackTitle(nowPlayingText);
            }

            int pos = audioService.getCurrentPosition();
            // -1 from the service means no position yet, shown as 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormat.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // postDelayed on the bar runs progressUpdater on the UI thread one second later;
                // it keeps rescheduling itself while playback continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(
                    SeekBar seekBar,
                    int progressValue,
                    boolean fromUser) {
                // Only user drags seek; progress set by the updater or by the receivers also
                // reaches this listener, but with fromUser false.
                if (fromUser && audioService != null) {
                    // Dragging while the service is on another playlist moves only the time label.
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progressValue);
                    }
                    setCurrentTimeText(TimeFormat.format(progressValue));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        setPlayPauseVisible(audioService.isPlaying());
    }

    /**
     * Asks the manager to load Audio579192_playlist.json, passing maxAge as the MAX_AGE_MILLISECS
     * extra; PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.action.LOAD", null, this, Audio579192_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", "Audio579192_playlist.json");
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Sends a SAVE request for the same file that loadPlaylist reads.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent("com.mivorio.dev844351.app981088.Audio579192.PlaylistManager.action.SAVE", null, this, Audio579192_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", "Audio579192_playlist.json");

        // The playlist to write goes through the manager's static slot, filled just before the
        // request is sent.
        Audio579192_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * visible asks for the pause button, but pause appears only while the service is on this
     * playlist; otherwise play shows. When both buttons exist, exactly one of them is visible.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean showPause = visible && isPlayingThisPlaylist();

        // Make the play button visible/invisible
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Make the pause button visible/invisible
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential, and any other order, shows the shuffle icon with the inactive tint; shuffle
     * keeps the current icon and uses the active tint.
     */
    private void updateShuffleIcon(PlayOrder playOrder) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active; any other mode is drawn like OFF.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text and then reused; setText swaps the message, so
                // quick taps update the toast that is already on screen.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up lazily and caches it; without the label the call does nothing.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as the total-time label; the blink timer and stopBlinking use this cached
     * view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is kept and saved with the instance
     * state even when the label is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the timer and forces the label visible, because a tick may have left it hidden;
     * nothing happens until the time label has been looked up.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Timer whose runnable flips the current-time label between visible and invisible; started on
     * pause and stopped on play, prepare, stop and destroy.
     */
    private BlinkTimer blinkHelper;

    {
        // Built in an instance initializer, so the timer exists before onCreate and before any
        // receiver can start it.
        blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    // Each tick shows the label if it was hidden and hides it if it was shown,
                    // giving an on-off blink at the timer's rate.
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    /**
     * Copies the service position to the seek bar and time label once a second while the service
     * plays. It stops when the service or seek bar is gone, for example after onStop clears
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The bar is cleared in onStop, so a callback that arrives after the stop ends here
            // without rescheduling.
            if (audioService == null || seekBar == null) {
                return;
            }

            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // When playback has stopped the updater is not posted again, so the chain ends until
            // refreshPlaybackUi starts a new one.
            if (audioService.isPlaying()) {
                // Reschedule the updater
                seekBar.postDelayed(this, 1000);
            }
        }
    };
}
