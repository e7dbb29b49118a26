/*
 * Runs a screen that lists the tracks of one audio playlist and drives a bound AudioService from
 * music controls, row clicks and menus. The playlist is either built at once from resource arrays
 * or, when it is expandable, loaded or expanded by Audio579209_PlaylistManager; that result
 * arrives as a local broadcast to PlaylistManagerReceiver, which swaps it in and syncs the
 * service. onStart binds the service and registers the local broadcast receivers, and onStop
 * saves, unbinds and unregisters them. Service state broadcasts update the seek bar, the title and
 * the play/pause buttons. Track info uses two managed dialogs: 3 shows progress while a background
 * task fetches tags, and 2 shows the result.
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
 * Serves as the click listener for every control button and as both the item-click and
 * context-menu listener for PlaylistAdapter rows, so all three callbacks read and change the same
 * playlist and audioService fields.
 */
public class Audio579209 extends MivorioActivity
                          implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                     PlaylistAdapter.ContextMenuListener {
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio579209_activity_title);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Builds "audio_event": "Audio" lowercased is "audio", and "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, so changing the navigation
        // parents needs no code change.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent named "material" can be reached from
        // this activity.
        return parentChecker.isReachable(this, "material");
    }

    private static boolean initialized = true;
    
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText" and compared with the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks there keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Set in onCreate, before onStart uses it to register receivers.
     */
    private LocalBroadcastManager broadcastManager;
    
    private CacheManager cacheManager;
    
    /**
     * Cancelled and cleared in onStop so its background pass does not run on after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    
    // Main View items
    
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime and setTotalTime, so they stay null until the first time
     * text is set.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;

    /**
     * setPlayPauseVisible shows exactly one of these two buttons when both are found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Holds the last toolbar swatch that was not -1; it also paints the music controls background.
     */
    private int toolbarSwatch;

    // RecyclerView and LayoutManager
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Which ringtone action waits on a permission (1 ringtone, 2 notification, 3 alarm) and for
     * which track; -1 in both means nothing is pending. They carry the request across the
     * permission dialogs and the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist shown in the list. It may be replaced by the service's own object when both are
     * the same playlist, or by the manager's result after a load or expand.
     */
    private Playlist playlist;

    /**
     * Created on first use and then reused, so a new message replaces the old text instead of
     * queuing another toast.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarColors; primaryColor tints the active controls and secondaryColor
     * the inactive indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    // Service connections
    
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop; with serviceBound it keeps onStart from binding twice
     * and lets onStop unbind a connection that has not reported back yet.
     */
    private boolean serviceBinding = false;
    
    /**
     * Set when the player connection reports; cleared in onDestroy. Most methods check it for null
     * because the binding is asynchronous.
     */
    private AudioService audioService;

    /**
     * These flags gate the context menu entries and whether the share action sits in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    
    /**
     * Called when the player service binding completes: it reconciles the playlists, refreshes the
     * controls and serves any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            // The service is read through the binder's serviceRef; the null checks that follow
            // allow for it yielding null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            
            serviceBound = true;
            
            // The seek bar, title and buttons are brought in line with the service before the
            // playlists are compared.
            updateSeekBar();
            
            // A paused track of this playlist makes the current time blink, as the Paused
            // broadcast does.
            if( audioService != null && hasActiveTrack() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                    
                if( blinker != null ) {

                    blinker.start();
                        
                }
                
            }

            if( (playlist != null) && (audioService != null) ) {
                // Take the service's Playlist if it is the same as this one; otherwise
                // hand this one to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist wins: this screen adopts
                // that object, so both sides then share one instance and the adapter shows the
                // service's order and current index.
                if( (servicePlaylist != null) && (servicePlaylist.size() != 0) ) {
                    if( playlist.isSamePlaylist( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                        
                    }
                }
                else {
                    // A service with no playlist, or an empty one, is handed this screen's
                    // playlist without starting playback.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    
                }
                
                // An AutoPlayTrack extra from the launching intent is served here once the service
                // exists. Both autoplay markers are cleared so the track starts only once. As in
                // refreshAdapter, it starts only when the service is stopped, or paused on another
                // playlist.
                if( autoPlayTrack >= 0 ) {

                    if( audioService.isStopped() || (audioService.isPaused() &&
                            ! playlist.isSamePlaylist( audioService.getPlaylist() )) ) {
                        playTrackAt( autoPlayTrack );
                    }
                    
                    autoPlayTrack = -1;
                    
                    autoPlayPending = false;
                    
                }
                else if( autoPlayPending ) {
                    
                    playTrackAt( 0 );

                    autoPlayPending = false;

                }
                
            }
            
            // The indicators are redrawn because the modes may fall back to the playlist that was
            // just set.
            updateShuffleIndicator( getPlaylistMode() );
            updateRepeatIndicator( getRepeatMode() );

        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
            
        }
        
    };
    
    /**
     * Connection to the cache service. On connect it selects the shared cache file and merges in
     * an older file kept under this activity's name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            
            cacheBound = true;
            
            audioCacheService.selectCache( "audio_cache.dat" );
            
            // The per-activity cache is merged into the selected shared one and then deleted,
            // leaving one cache file.
            audioCacheService.mergeAndDelete( "Audio579209_cache.dat" );
            
        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            cacheBound = false;
            
            // A lost cache connection also drops the cache manager reference.
            cacheManager = null;
            
        }
        
    };
    
    private boolean cacheBound;
    /**
     * Used by the context menu actions and CacheSyncTask; null when not bound, in which case the
     * actions send intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    
    // Item whose track info is being fetched
    private AudioItem pendingItem;

    /**
     * Each tick flips the current time between visible and invisible. blinkOn starts false, so the
     * first tick hides it, the second shows it, and so on.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable() {

        @Override
        public final void run() {

            if( currentTimeView != null ) {

                if( blinkOn ) {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }

                // The flip comes after the change, so the next tick does the opposite.
                blinkOn = !blinkOn;
                
            }

        }

    } );

    /**
     * Phase of the blink; true means the next tick shows the time.
     */
    private boolean blinkOn = false;

    /**
     * Bound to the thread that constructs the activity, which is the main thread; track info
     * results are posted through it so dialog and view work stays on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar and time label to the service position, then posts itself again after
     * 1000 ms while the service plays. Once playback stops it is no longer posted, so the loop
     * ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if( audioService != null ) {
                
                if( seekBar != null ) {
                    int currentPosition = audioService.getCurrentPosition();

                    // -1 means the service reports no position; the label then shows 0:00.
                    if( currentPosition != -1 ) {
                        
                        seekBar.setProgress( currentPosition );
                        
                        setCurrentTime( TimeFormat.format( currentPosition ) );

                    }
                    else {

                        seekBar.setProgress( currentPosition );
                        
                        setCurrentTime( "0:00" );

                    }

                    // Posting on the seek bar ties the next tick to that view.
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed( this, 1000 );
                    }

                }
                
            }

        }

    };
    
    /**
     * The refresh menu item, set only when needRefresh keeps it in the menu; startRefreshAnimation
     * and stopRefreshAnimation work on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the menu existed; onCreateOptionsMenu starts it
     * then. It is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; set from expandability in onCreate.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it switches
     * onCreate, onRestart and onStop to the manager path.
     */
    private boolean playlistExpandable;
    
    int colorIndex = -1;
    
    /**
     * Asks for the first track to start once the playlist and the service are both ready; cleared
     * after it is served.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is served
     * by whichever of refreshAdapter or onServiceConnected finds both playlist and service first.
     */
    private int autoPlayTrack = -1;
    
    /**
     * The display rotation at creation, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Set when the activity hands over state for a configuration change; onPause resets it.
     */
    private boolean retainedForConfigChange;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate( savedInstanceState );
        
        // Must come before onStart, which registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle( R.string.Audio579209_activity_title );

        // The music controls are inflated from a stub. NO_ID as the inflated id leaves the
        // inflated root with the id it has in its own layout, and a null result hides the stub.
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );

            stub.setInflatedId( ViewStub.NO_ID );

            View inflated = stub.inflate();

            if( inflated == null ) {
                stub.setVisibility( View.GONE );
            }

        }

        // The fields start null, so the buttons are found here and then reused by
        // setPlayPauseVisible.
        if( playButton == null ) {

            playButton = (ImageButton)findViewById( R.id.play );

        }

        if( playButton != null ) {

            playButton.setOnClickListener( this );

        }

        if( pauseButton == null ) {

            pauseButton = (ImageButton)findViewById( R.id.pause );

        }

        if( pauseButton != null ) {

            pauseButton.setOnClickListener( this );

        }

        ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
        if( prevButton != null ) {

            prevButton.setOnClickListener( this );

        }

        ImageButton nextButton = (ImageButton)findViewById( R.id.next );
        if( nextButton != null ) {

            nextButton.setOnClickListener( this );

        }

        ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
        if( shuffleButton != null ) {

            shuffleButton.setOnClickListener( this );

        }

        ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
        if( repeatButton != null ) {

            repeatButton.setOnClickListener( this );

        }
        
        // Create and populate the main View
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        
        // Fixed size lets the list skip relayout when only item contents change.
        recyclerView.setHasFixedSize( true );
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager( layoutManager );
        
        // colorIndex is passed to AppInfo.getAppName when share text falls back to the app name.
        if( colorIndex == -1 ) {
            colorIndex = AppInfo.getAccentColor( this );
        }

        // True when a track info fetch was under way before recreation; it makes the playlist load
        // accept any age below.
        boolean gettingTrackInfo = false;
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );

            // Restores the stream address compared by isNewSource, so a stream is not fetched
            // again after recreation.
            lastFailedStreamUrl = savedInstanceState.getString( "LastBad7Html" );

            // A non-null item means dialog 3 was fetching when the activity was destroyed; the
            // recreated dialog 3 starts the fetch again for it.
            pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if( pendingItem != null ) {

                gettingTrackInfo = true;

            }
            
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            // 0 when not saved, so the info dialog then opens at its top.
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null ) {
                setTrackTitle( statusText );

            }
            
            // Restores the deferred spinner, the refresh item's presence and expandability, so a
            // recreation while the manager works keeps them without asking it again.
            refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
            
        }

        // The intent that started or last restarted the activity.
        Intent intent = getIntent();
        if( intent != null ) {
            // -1 when the extra is absent; the track is started later in refreshAdapter or
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            
            intent.getBooleanExtra( "fromNotification", false );
            
        }
        
        // Cleared here, so in the code shown only an explicit set would make the first track
        // autoplay.
        autoPlayPending = false;
        
        // While the manager still loads or expands, no second request is sent; its broadcast will
        // deliver the playlist. Only a fresh start recomputes expandability, since a recreated one
        // restored it.
        if( Audio579209_PlaylistManager.isLoadingOrExpanding( this ) ) {
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio579209_track_types, R.array.Audio579209_track_files );
                
                needRefresh = playlistExpandable;
                
            }
            
            // A running expansion gets the spinner; a plain load does not.
            if( Audio579209_PlaylistManager.isExpanding( this ) ) {
                
                startRefreshAnimation();
                
            }
            
        }
        else {
            
            // With the manager idle, an expandable playlist is loaded from its saved file, and a
            // fixed one is built at once from the resource arrays.
            playlistExpandable = Playlist.isExpandable( this,
                              R.array.Audio579209_track_types,
                              R.array.Audio579209_track_files );

            if( playlistExpandable ) {
                needRefresh = true;
                
                // Load a playlist up to a day old, or any age if track info is being shown
                long maxAge = 24*60*60*1000;
                // 24*60*60*1000 is 86,400,000 ms, one day.
                if( showingTrackInfo || gettingTrackInfo ) {
                
                    maxAge = 0l;
                
                }

                // The LOADED or NOT_LOADED broadcast answers this; NOT_LOADED leads to an
                // expansion.
                loadPlaylist( maxAge );

            }
            else {

                // Build the playlist from the resource arrays, with the stored
                // play order and repeat mode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                
                // The same id is used by expandPlaylist, so the built and the expanded playlists
                // carry one id.
                builder.id = "Audio579209/playlist_4";

                builder = builder.addTracks( this,
                        R.array.Audio579209_track_files,
                        R.array.Audio579209_track_titles,
                        R.array.Audio579209_track_descriptions,
                        R.array.Audio579209_track_types );
                
                // The play order and repeat mode come from the stored settings, so the new list
                // matches the last choice.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playOrder = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                // The activity class name travels with the playlist.
                builder.activityClassName = getClass().getName();
                
                playlist = builder.build();

                // Creates the adapter for the built list and serves an autoplay request if the
                // service is already bound.
                refreshAdapter();
                
            }

        }

        // The volume keys then change the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        
        // The ad goes into contentAdLayout; onDelayedAdLoad loads it again into the same layout.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, adLayout);

        // The rotation is recorded only when a default display is returned.
        WindowManager wm = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }
        
        // -1 asks applyToolbarColors for colors derived from the toolbar theme rather than a
        // swatch.
        applyToolbarColors( -1);
        
    }
    
    /**
     * Picks the active color (a swatch, or the contrast of the toolbar theme background for -1)
     * and an inactive color, then tints the controls. Play, pause, prev, next, the title and both
     * times take the active color; shuffle and repeat take the inactive one until their update
     * methods choose by mode.
     */
    private void applyToolbarColors( int swatchColor ) {
        
        // If the theme attribute does not resolve, primaryColor keeps its earlier value.
        if( swatchColor == -1 ) {
            int themeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if( themeResId != 0 ) {
                primaryColor = ThemeUtils.getContrastColor( ThemeUtils.getThemeBackgroundColor( this, themeResId ) );
            }
        }
        else {
            primaryColor = swatchColor;
        }
        
        // The inactive color starts equal to the active one and only changes when the toolbar
        // theme resolves.
        secondaryColor = primaryColor;
        
        // The theme is resolved a second time for the inactive color, so this part runs for swatch
        // colors too.
        int themeRes = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if( themeRes != 0 ) {
            secondaryColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemeBackgroundColor( this, themeRes ), primaryColor );
        }

        // play button:
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if( playImage != null ) {
            playImage.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        
        // pause button:
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if( pauseImage != null ) {
            pauseImage.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if( titleText != null ) {
            titleText.setTextColor( primaryColor );
        }
        
        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if( timeCurrentText != null ) {
            timeCurrentText.setTextColor( primaryColor );
        }
        
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if( prevButton != null ) {
            prevButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if( nextButton != null ) {
            nextButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if( shuffleIndicator != null ) {
            shuffleIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        }
        
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if( repeatIndicator != null ) {
            repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        }
        
        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if( timeTotalText != null ) {
            timeTotalText.setTextColor( primaryColor );
        }
        
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatch, int colorForText ) {
        // -1 means no swatch; the background is left alone and only the text colors are redone.
        if (swatch != -1) {
            // Use the toolbar swatch as background of the music controls
            toolbarSwatch = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        
        // colorForText may itself be -1, which falls back to the theme-derived color.
        applyToolbarColors( colorForText);
        
    }
    
    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
        
    }
    
    /**
     * True while the info dialog is open; saved so a recreated dialog 2 is filled again, and
     * cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    
    /**
     * Scroll offset of the info dialog, read from its scroll view when state is saved and restored
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Content view of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * position.
     */
    private View trackInfoView;
    
    @Override
    public void onStart() {
        super.onStart();
        
        // The player type is read each time the screen starts.
        playerType = PodcastPreferences.getPlayerType( this );
        
        // Binding is skipped while bound or already binding; onStop clears both flags.
        if( ! serviceBound && ! serviceBinding ) {
            
            serviceBinding = true;
            
            // The START action is sent to AudioService through the binding; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent( "com.mivorio.dev844351.app981088.audio.action.START",
                                        null,
                                        this,
                                        AudioService.class );
            
            // The player type extra is fixed at 0 here and in the play intents.
            intent.putExtra( "com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0 );
            
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            
        }

        // Service broadcasts cover state, now-playing text, position, track changes and errors;
        // AudioServiceReceiver ignores them unless this playlist is the service's.
        if( audioServiceReceiver == null ) {

            IntentFilter filter = new IntentFilter( "com.mivorio.dev844351.app981088.broadcast.STATE_CHANGED" );

            filter.addAction( "com.mivorio.dev844351.app981088.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev844351.app981088.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev844351.app981088.broadcast.TRACK_CHANGED" );

            filter.addAction( "com.mivorio.dev844351.app981088.broadcast.ERROR" );

            // The default category is added to each filter.
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();

            if( audioServiceReceiver != null ) {

                broadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
            
        }

        // Results of SetRingtoneService arrive as RINGTONE_SET or ERROR.
        if( setRingtoneReceiver == null ) {
            
            IntentFilter filter = new IntentFilter( "com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_SET" );

            filter.addAction( "com.mivorio.dev844351.app981088.SetRingtoneService.ERROR" );

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();

            if( setRingtoneReceiver != null ) {

                broadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
            
        }
        
        // The manager answers load, save and expand requests with these actions, and
        // PlaylistManagerReceiver applies them.
        if( playlistManagerReceiver == null ) {
            
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.broadcast.PLAYLIST_LOADED" );

            filter.addAction( "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );

            filter.addAction( "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.broadcast.PLAYLIST_SAVED" );

            filter.addAction( "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );

            filter.addAction( "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.broadcast.ERROR" );
            
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if( playlistManagerReceiver != null ) {

                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }

        }
        
        // The controls are refreshed even before the service connects; without a service they show
        // the idle state.
        updateSeekBar();
        
    }
    
    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists depend on the manager's last status. EXPANDED starts a new
        // expansion and stops; SAVED reloads the saved file.
        if( playlistExpandable ) {
            
            AdLoader.onActivityRestart();

            // The status the manager last recorded.
            PlaylistStatus status = Audio579209_PlaylistManager.readStatus( this );
            if( status == PlaylistStatus.EXPANDED ) {
                
                expandPlaylist();
                return;
                
            }
            else if( status == PlaylistStatus.SAVED ) {
                
                // DAY_IN_MILLIS is 86,400,000 ms, the same one-day limit onCreate uses.
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
                
            }

        }

    }

    @Override
    public void onResume() {

        super.onResume();

    }
    
    volatile String lastFailedStreamUrl;
    
    @Override
    public void onBackPressed() {
        
        super.onBackPressed();
        
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playback state are saved whenever the screen leaves the
        // foreground.
        saveListState();

        // Reset after each pause, so it only reflects a handover that follows the last pause.
        retainedForConfigChange = false;

    }

    @Override
    public void onDelayedAdLoad() {
        // The base class decides when this delayed ad load runs.
        super.onDelayedAdLoad();
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, adLayout);
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // A save is sent only when the manager is not already saving or expanding.
        if( playlistExpandable ) {

            if( ! Audio579209_PlaylistManager.isSavingOrExpanding( this ) ) {
                // No Load/Expand/Save operation running, so save the playlist
                savePlaylist();
            }

        }

        // Cancelling with interruption allowed stops the cache pass early; doInBackground checks
        // isCancelled between items.
        if( cacheSyncTask != null ) {

            cacheSyncTask.cancel( true );
            cacheSyncTask = null;

        }

        // The connection is unbound even if it never reported, since bindService registered it
        // either way; both flags are reset so the next onStart binds again.
        if( serviceBound || serviceBinding ) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        
        // Both views are found again next time; a null titleView also makes updateSeekBar refresh
        // the title.
        titleView = null;
        seekBar = null;

        // The spinner is stopped because the manager's broadcasts are no longer received after the
        // receivers are gone.
        stopRefreshAnimation();
    }
    
    /**
     * The running tag fetch, kept so it can be cancelled from onDestroy or the progress dialog.
     */
    Cancellable metadataTask;

    @Override
    public void onDestroy() {

        // A fetch still running is cancelled and its item dropped so no result arrives after
        // destruction.
        if( metadataTask != null ) {

            metadataTask.cancel( true );
            metadataTask = null;

        }

        pendingItem = null;

        // The blink of a paused track ends with the screen.
        if( blinker != null ) {
            blinker.stop();
        }

        // The service reference is dropped here rather than in onStop.
        audioService = null;

        super.onDestroy();

    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that state is being handed to the next instance for a configuration change.
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        
        super.onSaveInstanceState( savedInstanceState );
        
        // Only a running fetch stores its item, and onCreate uses its presence as the sign to
        // restart the fetch.
        if( pendingItem != null ) {
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        
        // Stored even when null; onCreate reads the same key back.
        savedInstanceState.putString( "LastBad7Html", lastFailedStreamUrl );
        
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        
        // The scroll offset is read from the live dialog only while it shows; otherwise the older
        // value is not written.
        if( showingTrackInfo && (trackInfoView != null) ) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if( scroller != null ) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                
            }
            
        }
        
        // The info fields are saved even when the dialog is closed, so a restored dialog 2 has its
        // text.
        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
        
        // The refresh and expandability flags are saved so a recreation keeps the menu and the
        // spinner.
        savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefresh );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        
        savedInstanceState.putString( "StatusText", statusText );
        
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }
    
    /**
     * Asks the manager to expand the playlist from the resource arrays. It is handed an empty
     * playlist with this screen's id and modes, the resource ids and the file name; the result
     * comes back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio579209_PlaylistManager.class );
        
        // Hand the manager an empty playlist with the current settings
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        
        // Same id as the playlist built in onCreate.
        builder.id = "Audio579209/playlist_4";
        
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        
        Playlist emptyPlaylist = builder.build();

        // The manager reads the playlist to fill from this static slot.
        Audio579209_PlaylistManager.setCurrentPlaylist( emptyPlaylist );

        // Resource ids, not contents, are passed; the manager reads the arrays itself.
        intent.putExtra( "com.mivorio.dev844351.app981088.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio579209_track_files );
        intent.putExtra( "com.mivorio.dev844351.app981088.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio579209_track_titles );
        intent.putExtra( "com.mivorio.dev844351.app981088.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio579209_track_descriptions );
        intent.putExtra( "com.mivorio.dev844351.app981088.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio579209_track_types );

        // The same file name that loadPlaylist and savePlaylist use.
        intent.putExtra( "com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME",
                "Audio579209_playlist.json" );

        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not call savePlaylist.
        intent.putExtra( "com.mivorio.dev844351.app981088.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true );

        // Started as a service, so the expansion goes on without this activity.
        startService( intent );

        // The spinner stops when EXPANDED or an ERROR_EXPANDING broadcast arrives, or in onStop.
        startRefreshAnimation();

    }
    
    /**
     * Shows the current playlist, then serves an autoplay request if one is waiting.
     */
    private void refreshAdapter() {
        
        // Returns early when the list view has not been set up.
        if( recyclerView == null ) {

            return;

        }
        
        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap the playlist so the adapter is reused.
        if( recyclerView.getAdapter() == null ) {
        
            PlaylistAdapter adapter = new PlaylistAdapter( this, this, this, playlist,
                    R.layout.audio_list_row_audio579209 );
            
            recyclerView.setAdapter( adapter );
        
        }
        else {
            
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if( adapter != null ) {
                
                adapter.setPlaylist( playlist );
                
            }
            
        }
        
        // Restore the scroll position of the list...
        restoreListScroll();

        // Start a requested track, if the service is idle or plays another playlist
        if( (playlist != null) && (audioService != null) ) {
            // A specific track wins over the first-track request. Either starts only when the
            // service is stopped, or paused while holding a different playlist, so it never
            // interrupts current playback.
            if( autoPlayTrack >= 0 ) {
                
                boolean differentPlaylist =
                        ! playlist.isSamePlaylist( audioService.getPlaylist() );
                
                if( audioService.isStopped() || (audioService.isPaused() &&
                        differentPlaylist) ) {
                    playTrackAt( autoPlayTrack );
                }

                // The track request is dropped even when it did not start, so it is tried once.
                autoPlayTrack = -1;
                
            }
            else if( autoPlayPending ) {
                
                boolean differentPlaylist =
                        ! playlist.isSamePlaylist( audioService.getPlaylist() );
                
                if( audioService.isStopped() || (audioService.isPaused() &&
                        differentPlaylist) ) {
                    playTrackAt( 0 );
                }

            }
            else {

                // With no request pending there is nothing to clear.
                return;

            }

            // Reached after either request was handled. With no service yet, both markers stay for
            // onServiceConnected.
            autoPlayPending = false;
            
        }
        
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means no row, so nothing plays.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        // Each play started from a row click is recorded as a "Play" event.
        Analytics.trackEvent( "Audio", "Play", "Audio579209" );
    }
    
    /**
     * Starts a track. The index is set on the playlist first; then the row's item is read from the
     * adapter. Both an item and a bound service are needed. An unbound connection is bound with
     * the same intent and returns early, leaving onServiceConnected to refresh the controls.
     */
    private void playTrackAt( int trackNum ) {
        
        if( playlist != null ) {
            // The current index moves even if no service can play it, so the list still shows the
            // selection.
            playlist.setCurrentIndex( trackNum );
        }
        
        AudioItem item = null;

        // The item is read from the adapter rather than the playlist, so it matches what the row
        // shows.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if( adapter != null ) {
            item = (AudioItem)adapter.getItem( trackNum );
            
        }

        if( (item != null) && (audioService != null) ) {
            
            // The service gets this playlist with start position 0 and no autoplay; the PLAY
            // intent with TRACK_INDEX then starts the track.
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setPlayWhenReady( false );
            
            Intent intent = new Intent( audioService.getPlayAction(),
                    null, this, audioService.getClass() );
            
            intent.putExtra( "com.mivorio.dev844351.app981088.extra.TRACK_INDEX", trackNum );

            startService( intent );
            
            // A null titleView makes the following updateSeekBar take the new now-playing text.
            titleView = null;
            
            // If the binding was lost, the player connection is bound again with the play intent.
            if( ! serviceBound ) {
                serviceBinding = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
                return;
            }

            updateSeekBar();
            
        }
        
    }
    
    /**
     * One private preferences file holds the stored repeat and play order settings.
     */
    private SharedPreferences getStatePreferences() {
        SharedPreferences ret = getSharedPreferences( "com.mivorio.dev844351.app981088.AudioActivity",
                        MODE_PRIVATE );
        
        return ret;
        
    }
    
    /**
     * Sets the repeat mode on the service and the playlist, redraws the indicator and stores the
     * mode name. The menu passes null as message, so only button taps show a toast.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String showMessage ) {
        
        if( audioService != null ) {
            
            audioService.setRepeatMode( mode );
            
        }
        
        if( playlist != null ) {
            
            playlist.repeatMode = mode;
            
        }
        
        updateRepeatIndicator( mode );
        
        // Save in prefs
        SharedPreferences prefs = getStatePreferences();
        if( prefs != null ) {
            
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {

                editor.putString( "REPEAT_MODE", mode.name() );

                // commit writes synchronously, so the next read of the mode sees the new value.
                editor.commit();

            }
            
        }

        // A null or empty message shows nothing.
        if( (showMessage != null) && (showMessage.length() > 0) ) {
            showToast( showMessage );
        }
        
    }
    
    /**
     * Sets the play order on both playlists. A shuffle shuffles this playlist, and shuffles the
     * service's only when it does not already have the same track order, so a shared object is not
     * shuffled twice.
     */
    private void setPlaylistMode( Playlist.PlayOrder order, String showMessage ) {
        
        if( playlist != null ) {
            
            playlist.playOrder = order;
            
            // Switching back to sequential does not shuffle; any restoring of the order is left to
            // Playlist.
            if( order == Playlist.PlayOrder.SHUFFLE ) {
                playlist.shuffle();
            }
            
        }
        
        Playlist servicePlaylist = null;
        if( audioService != null ) {
            
            servicePlaylist = audioService.getPlaylist();
            
        }
        
        if( servicePlaylist != null ) {
            
            servicePlaylist.playOrder = order;
            
            if( order == Playlist.PlayOrder.SHUFFLE ) {

                // Without a local playlist to compare, the service's playlist is always shuffled.
                boolean shuffleNeeded = true;
                if( playlist != null ) {
                    shuffleNeeded = ! servicePlaylist.hasSameTrackOrder( playlist );
                }
                
                if( shuffleNeeded ) {
                    servicePlaylist.shuffle();
                }
                
            }
            
        }
        
        // The indicator is redrawn even when neither playlist exists.
        updateShuffleIndicator( order );
        
        // Save in prefs
        SharedPreferences prefs = getStatePreferences();
        if( prefs != null ) {
            
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {

                editor.putString( "PLAYLIST_MODE", order.name() );

                editor.commit();

            }
            
        }
        
        if( (showMessage != null) && (showMessage.length() > 0) ) {
            showToast( showMessage );
        }
        
    }
    
    private Playlist.RepeatMode getRepeatMode() {

        // Look up the stored mode first; else use the playlist, then the
        // player, and lastly the default.

        Playlist.RepeatMode repeatSetting = readStoredRepeatMode();
        // readStoredRepeatMode defaults to OFF whenever preferences exist, so the fallback chain
        // below runs only if getStatePreferences returns null.
        if( repeatSetting == null ) {
            
            if( playlist != null ) {

                repeatSetting = playlist.repeatMode;

            }
            else if( audioService != null ) {

                repeatSetting = audioService.getRepeatMode();

            }
            else {

                repeatSetting = Playlist.RepeatMode.OFF;

            }

        }

        return repeatSetting;
        
    }

    /**
     * readStoredPlaylistMode defaults to SEQUENTIAL when preferences exist, so the later fallbacks
     * matter only if they are null.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        
        // Look up the stored mode first; else use the playlist, then the
        // player, and lastly the default.

        Playlist.PlayOrder playlistSetting = readStoredPlaylistMode();
        if( playlistSetting == null ) {
            
            if( playlist != null ) {

                playlistSetting = playlist.playOrder;

            }
            else if( audioService != null ) {

                playlistSetting = audioService.getPlayOrder();

            }
            else {

                playlistSetting = Playlist.PlayOrder.SEQUENTIAL;

            }

        }

        return playlistSetting;

    }

    /**
     * Reads the stored repeat mode; with nothing stored it returns OFF.
     */
    private Playlist.RepeatMode readStoredRepeatMode() {

        Playlist.RepeatMode ret = null;
        
        SharedPreferences prefs = getStatePreferences();

        if( prefs != null ) {

            // The mode is stored by its enum name.
            String modeString = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );

            // valueOf throws IllegalArgumentException for a stored name the enum no longer has.
            ret = Playlist.RepeatMode.valueOf( modeString );

        }

        return ret;

    }

    private Playlist.PlayOrder readStoredPlaylistMode() {
        
        Playlist.PlayOrder ret = null;
        
        SharedPreferences prefs = getStatePreferences();

        if( prefs != null ) {

            String modeString = prefs.getString( "PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name() );

            ret = Playlist.PlayOrder.valueOf( modeString );

        }
        
        return ret;
        
    }
    
    /**
     * Scrolls the list to the first visible row that saveListState stored; with nothing stored it
     * scrolls to row 0.
     */
    private void restoreListScroll() {

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if( prefs == null ) {
            return;
        }

        // getPreferences is private to this activity, apart from the file getStatePreferences
        // uses.
        int index = prefs.getInt( "listIndex", 0 );

        if( layoutManager != null ) {
            layoutManager.scrollToPosition( index );
        }
        
    }
    
    /**
     * Saves the first fully visible row, plus the playback state name and current index when a
     * playlist exists.
     */
    private void saveListState() {
        
        if( layoutManager != null ) {
            // Save list item position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for an empty list or no fully visible row, is saved as 0.
            if( listIndex == RecyclerView.NO_POSITION ) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {

                    editor.putInt( "listIndex", listIndex );

                    if( playlist != null ) {

                        // These two values are stored here; no code shown reads them back.
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );

                    }

                    editor.commit();

                }

            }

        }
        
    }
    
    /**
     * Builds the options menu. The share item is pinned to the toolbar when shown, and the refresh
     * item is kept only for expandable playlists, where it also holds the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // When share is hidden the item is removed from the menu.
        if( shareMenuVisible ) {
            MenuItem share = menu.findItem( R.id.share );
            if( share != null ) {
                share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( share != null ) {
                    share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    share.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        // Keeping the refresh item also makes it the target of the spinner.
        if( needRefresh ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            // A spinner asked for before the menu existed starts now.
            if( refreshSpinning ) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            
            menu.removeItem( R.id.refresh );
            
        }

        return super.onCreateOptionsMenu( inflater, menu, true );

    }

    /**
     * Checks the submenu entries that match the current order and repeat mode each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        // Check the current shuffle mode.

        MenuItem submenuItem = menu.findItem( R.id.shuffle_mode );
        if( submenuItem != null ) {

            SubMenu submenu = submenuItem.getSubMenu();
            if( submenu != null ) {

                Playlist.PlayOrder order = getPlaylistMode();

                int id;

                // Any order other than SEQUENTIAL checks the "on" entry.
                if( order == Playlist.PlayOrder.SEQUENTIAL ) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem item = submenu.findItem( id );
                if( item != null ) {
                    item.setChecked( true );
                }

            }

        }

        submenuItem = menu.findItem( R.id.repeat_mode );
        if( submenuItem != null ) {

            // Check the current repeat mode.
            SubMenu submenu = submenuItem.getSubMenu();
            if( submenu != null ) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id;

                // Unknown modes check "off", like OFF.
                switch( repeatMode ) {

                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                }

                MenuItem item = submenu.findItem( id );
                if( item != null ) {

                    item.setChecked( true );

                }

            }

        }

        return super.onPrepareOptionsMenu( menu );

    }

    /**
     * Handles the options menu and passes unhandled items to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        
        switch( item.getItemId() ) {
            case R.id.goto_current_track:
                handled = true;

                // This entry shows the no-current-track message and does nothing else.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

                break;
            case R.id.refresh:
                // The scroll position is saved first, since the expanded playlist will be shown
                // again through refreshAdapter, which restores it.
                saveListState();
                
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent( "Audio", "Refresh", "Audio579209" );
                
                handled = true;
                break;
            // handled stays false for the shuffle entries, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode( Playlist.PlayOrder.SEQUENTIAL, null );
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode( Playlist.PlayOrder.SHUFFLE, null );
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; otherwise the base class
                // gets them.
                if( playlist != null ) {

                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;

                }
                break;
            case R.id.repeat_mode_single:
                if( playlist != null ) {

                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;

                }
                break;
            case R.id.repeat_mode_all:
                if( playlist != null ) {

                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;

                }
                break;
            // Stop goes to the service as a STOP action intent.
            case R.id.stop:
                handled = true;

                if( audioService != null ) {

                    startService( new Intent( audioService.getStopAction(), null, this,
                            audioService.getClass() ) );

                }

                break;
            // Builds a share text. A prepared service gives its now-playing text (unless empty or
            // no_track) plus the remote item's uri; otherwise the playlist's current item is
            // described; empty text falls back to the app name.
            case R.id.share: {
                String status = "";

                // The service counts only once it reports prepared.
                boolean serviceExists = ( audioService != null );
                if( serviceExists ) {
                    serviceExists = audioService.isPrepared();
                }

                if( serviceExists ) {
                    // The no_track text is not shared as a title.
                    String nowPlaying = audioService.getNowPlayingText();
                    if( (nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (! nowPlaying.equals( getString( R.string.no_track ) )) ) {
                        status = getString( R.string.listening_to, nowPlaying );
                    }

                    // A remote item's uri is appended after a space, or alone if there was no
                    // title.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if( (currentItem != null) && currentItem.isRemote() ) {
                        if( status.length() > 0 ) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                }
                else {
                    // -1 means no current track, so nothing is described.
                    if( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                        AudioItem listItem = playlist.getCurrentItem();

                        status = buildListeningText( listItem );

                    }
                }

                // Empty text names the app instead, resolved with colorIndex.
                if( status.length() == 0 ) {
                    status = getString( R.string.listening_to, AppInfo.getAppName( this, colorIndex ) );
                }

                // A plain text SEND intent lets the user pick the app to share with.
                Intent sendIntent = new Intent();
                sendIntent.setAction( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, status );

                startActivity( sendIntent );

                handled = true;
            }
                break;

            default:
                break;
        }

        // Only handled items stop here.
        if( handled ) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * True only when the service is bound and holds this same playlist; it decides whether service
     * broadcasts and the prev/next buttons concern this screen.
     */
    private boolean hasActiveTrack() {
        
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist( audioService.getPlaylist() ));
        
    }
    
    /**
     * Adds the row's context entries. The group id names the action and the item id carries the
     * row position, which onContextItemSelected reads back. Invalid positions get no entries.
     */
    @Override
    public final void onCreateContextMenu( ContextMenu menu, int position ) {

        // isValidIndex keeps an out-of-range position from adding entries.
        if( (playlist != null) && (playlist.isValidIndex( position )) ) {

            AudioItem item = playlist.getItem( position );
            if( item != null ) {

                menu.setHeaderTitle( item.title );
                // Group 6 opens track info and is offered only when the row has an item.
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );

            }
            else {

                menu.setHeaderTitle( R.string.audio_context_menu_title );

            }
            
            // The ringtone entry also needs telephony; notification and alarm do not.
            if( ringtoneEnabled && hasTelephony() ) {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }
            
            if( notificationEnabled ) {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            
            if( alarmEnabled ) {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            
            if( shareEnabled ) {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
            
        }

    }

    /**
     * Runs the chosen row action. The group id picks the action and the item id is the track
     * number; any unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {

        // -1 is not a track number, so the base class handles it.
        int trackNum = item.getItemId();
        if( trackNum == -1 ) {
            return super.onContextItemSelected( item );
        }
        
        switch( item.getGroupId() ) {
            // Group 18 resets a track's stored position. For the track the service is playing from
            // this playlist it also seeks to 0; in both cases the cached size is set to 0 when the
            // cache service is bound. The rows are redrawn if anything changed.
            case 18: { // reset the stored position of this item

                boolean changed = false;

                if( (audioService != null) && (playlist != null) ) {
                    
                    // Only the service's current track of this playlist is sought in the player.
                    if( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackNum ) ) {

                        audioService.startPosition = 0;

                        audioService.setPlayWhenReady(false);

                        audioService.seekTo(0);

                        if( audioCacheService != null ) {

                            audioCacheService.setSize( playlist.getUri( trackNum ), 0 );

                        }

                        changed = true;
                    }
                    else if( audioCacheService != null ) {

                        // Other tracks only get their cached size reset.
                        audioCacheService.setSize( playlist.getUri( trackNum ), 0 );

                        changed = true;

                    }

                    // Nothing is redrawn when no cache service was there to reset.
                    if( changed ) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }

                    }

                }

                break;
            }
            // Group 17 stops the track only if it is the service's current track of this playlist.
            case 17: // stop the current track

                if( (audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackNum ) ) {

                    audioService.startPosition = 0;

                    audioService.setPlayWhenReady(false);
                            
                    startService( new Intent( audioService.getStopAction(), null, this,
                                              audioService.getClass() ) );

                }

                break;
            // Group 16 pauses under the same test as stop.
            case 16: // pause the current track

                if( (audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackNum ) ) {

                    audioService.startPosition = 0;

                    audioService.setPlayWhenReady(false);
                            
                    startService( new Intent( audioService.getPauseAction(), null, this,
                                              audioService.getClass() ) );

                }

                break;
            // Groups 15 and 14 both play the track and record a "Play" event.
            case 15:
                playTrackAt( trackNum );

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent( "Audio", "Play", "Audio579209" );

                break;
            case 14:
                playTrackAt( trackNum );

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent( "Audio", "Play", "Audio579209" );

                break;
            // Group 13 cancels a download through the bound cache service only; without it nothing
            // happens.
            case 13: // Cancel download
                if( (playlist != null) && (audioCacheService != null) ) {
                    
                    AudioItem listItem = playlist.getItem( trackNum );
                    if( listItem != null ) {
                        audioCacheService.cancelDownload( listItem.uri );
                        
                    }
                    
                }
                break;
            // Group 12 downloads a downloadable, non-stream track, through the bound cache service
            // or else with a DOWNLOAD intent whose AUTOPLAY extra is false.
            case 12: // Download
                if( playlist != null ) {

                    AudioItem listItem = playlist.getItem( trackNum );
                    // Streams are never downloaded, so they are skipped.
                    if( (listItem != null) && listItem.isDownloadable() && ! listItem.type.isStream() ) {

                        // A bound cache service is called directly.
                        if( audioCacheService != null ) {
                            audioCacheService.download( listItem.uri );
                        }
                        else {
                            // Without a binding the cache service is started with the uri in an
                            // intent.
                            Intent intent = new Intent( "com.mivorio.dev844351.app981088.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class );

                            intent.putExtra( "com.mivorio.dev844351.app981088.extra.FROM_URI", listItem.uri );

                            intent.putExtra( "com.mivorio.dev844351.app981088.extra.AUTOPLAY", false );

                            startService( intent );

                        }

                    }
                }

                break;
            // Group 11 downloads a track and then plays it. A PLAY intent for AudioService is
            // built with the index, playlist id, manager prefix, title and a pending load intent,
            // and wrapped in a PendingIntent the cache service fires when the download ends.
            case 11: // Download and play
                
                if( playlist != null ) {
                    
                    AudioItem listItem = playlist.getItem( trackNum );
                    if( (listItem != null) && listItem.isDownloadable() && ! listItem.type.isStream() ) {

                        // A fresh request code per use keeps this PendingIntent from matching an
                        // earlier one that differs only in extras.
                        int requestCode = IdGenerator.next();

                        Playlist tempPlaylist = playlist;
                        String titleExtra = listItem.title;

                        Intent playIntent = new Intent( "com.mivorio.dev844351.app981088.audio.action.PLAY",
                                null, this, AudioService.class );

                        playIntent.putExtra(
                                "com.mivorio.dev844351.app981088.extra.TRACK_INDEX", trackNum );
                        playIntent.putExtra(
                                "com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0 );

                        if( tempPlaylist != null ) {
                            
                            // The playlist id lets the service tell which playlist the index
                            // belongs to.
                            playIntent.putExtra( "com.mivorio.dev844351.app981088.extra.PLAYLIST_ID",
                                    tempPlaylist.id );
                            
                        }

                        // The manager prefix and the pending load intent give the service a way to
                        // load the saved playlist file itself.
                        playIntent.putExtra(
                                "com.mivorio.dev844351.app981088.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio579209_PlaylistManager.getActionPrefix() );
                        
                        if( (titleExtra != null) && (! titleExtra.isEmpty() ) ) {
                            
                            playIntent.putExtra( "com.mivorio.dev844351.app981088.extra.TITLE",
                                    titleExtra );
                            
                        }
                        
                        // The load intent targets the same playlist file this screen saves.
                        Intent playlistLoadIntent = Audio579209_PlaylistManager.createLoadIntent(
                                this, "Audio579209_playlist.json" );

                        playIntent.putExtra( "com.mivorio.dev844351.app981088.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, IdGenerator.next(), playlistLoadIntent, 0 ) );

                        // Flags 0 create or reuse the PendingIntent for this request code.
                        PendingIntent playIntentToLaunch =
                                PendingIntent.getService( this, requestCode, playIntent, 0 );
                        
                        // A null PendingIntent reports that the audio service could not be
                        // started.
                        if( playIntentToLaunch != null ) {
                            
                            // Download the file and send the play intent when done

                            if( audioCacheService != null ) {

                                audioCacheService.downloadFile( listItem.uri,
                                        false, true,
                                        playIntentToLaunch );

                            }
                            else {
                                Intent intent = new Intent( "com.mivorio.dev844351.app981088.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );

                                intent.putExtra( "com.mivorio.dev844351.app981088.extra.FROM_URI", listItem.uri );

                                intent.putExtra( "com.mivorio.dev844351.app981088.extra.AUTOPLAY", true );

                                intent.putExtra( "com.mivorio.dev844351.app981088.extra.AUTOPLAY_INTENT",
                                        playIntentToLaunch );

                                startService( intent );

                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent( "Audio", "Play", "Audio579209" );
                        }
                        else {

                            Toast.makeText( this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG ).show();

                        }

                    }

                }

                break;
            // Group 19 deletes the cached file, directly or through a DELETE intent to the cache
            // service.
            case 19: // Delete the cached file
                if( playlist != null ) {
                    
                    AudioItem listItem = playlist.getItem( trackNum );
                    if( listItem != null ) {
                        if( audioCacheService != null ) {
                            audioCacheService.deleteCachedFile( listItem.uri );
                        }
                        else {
                            Intent intent = new Intent( "com.mivorio.dev844351.app981088.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class );

                            intent.putExtra( "com.mivorio.dev844351.app981088.extra.FROM_URI", listItem.uri );

                            startService( intent );
                        }
                        
                    }
                    
                }
                break;
            // Groups 1 to 3 set a sound. With settings write access the flow goes to the storage
            // permission; without it the user is first sent to the system settings screen, and
            // onActivityResult resumes from there.
            case 1: // ringtone
                if( ringtoneEnabled ) {
                    // canWriteSettings is true before API 23, so older devices skip the settings
                    // step.
                    if( canWriteSettings() ) {
                        requestStoragePermission( 1, trackNum );
                    }
                    else {
                        requestWriteSettingsPermission( 1, trackNum );
                    }
                }
                break;
            case 2: // notification sound
                if( notificationEnabled ) {
                    if( canWriteSettings() ) {
                        requestStoragePermission( 2, trackNum );
                    }
                    else {
                        requestWriteSettingsPermission( 2, trackNum );
                    }
                }
                break;
            case 3: // alarm sound
                if( alarmEnabled ) {
                    if( canWriteSettings() ) {
                        requestStoragePermission( 3, trackNum );
                    }
                    else {
                        requestWriteSettingsPermission( 3, trackNum );
                    }
                }
                break;
            // Group 4 shares a row. buildListeningText makes the text, and an empty result falls
            // back to the app name.
            case 4: // share
                if( shareEnabled ) {
                    Intent sendIntent = null;

                    if( playlist != null ) {
                        AudioItem listItem = playlist.getItem( trackNum );
                        if( listItem != null ) {
                            String status = buildListeningText( listItem );

                            // Same fallback as the toolbar share.
                            if( status.length() == 0 ) {
                                status = getString( R.string.listening_to,
                                        AppInfo.getAppName( this, colorIndex ) );
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction( Intent.ACTION_SEND );

                            sendIntent.setType( "text/plain" );
                            sendIntent.putExtra( Intent.EXTRA_TEXT, status );

                        }
                        else {
                            Toast.makeText( this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }
                    else {
                        Toast.makeText( this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }

                    if( sendIntent != null ) {
                        startActivity( sendIntent );

                    }

                }
                break;
            // Group 6 keeps the item and opens dialog 3, whose onPrepareDialog starts the tag
            // fetch.
            case 6: // track info
                if( playlist != null ) {

                    AudioItem listItem = playlist.getItem( trackNum );
                    if( listItem != null ) {

                        pendingItem = listItem;

                        showDialog( 3 );

                    }

                }
                break;
            default:
                return super.onContextItemSelected( item );
        }

        return true;

    }
    
    /**
     * Makes sure the storage permission is granted, then sets the sound. requestCode is 1, 2 or 3
     * and is reused as the permission request code, so onRequestPermissionsResult can map it back.
     * A denied permission shows a rationale dialog or asks directly, and the work continues in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission( int requestCode, int trackNum ) {

        // The pending pair is kept for the asynchronous permission result.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNum;

        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        
        // With the permission granted, the switch below sets the sound at once.
        if( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            
            // True when the user refused before; an explanation is shown first.
            if( ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

                showConfirmDialog( getString( R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        // The Cancel button shares this listener, so its BUTTON_NEGATIVE takes the
                        // default branch.
                        switch( which ) {

                            case DialogInterface.BUTTON_POSITIVE:

                                // Try again...
                                ActivityCompat.requestPermissions( Audio579209.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode );

                                break;
                            default:

                                // Give up...

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;

                        }

                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Backing out of the dialog also drops the pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                    }
                    
                } );

                return;

            } else {

                // The system dialog answers in onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode );

                return;

            }

        }

        // 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
        switch( requestCode ) {
            
            case 1:
                setRingtoneFromTrack( trackNum,
                        android.media.RingtoneManager.TYPE_RINGTONE );
                break;
            case 2: // notification sound
                setRingtoneFromTrack( trackNum,
                        android.media.RingtoneManager.TYPE_NOTIFICATION );
                break;
            case 3: // alarm sound
                setRingtoneFromTrack( trackNum,
                        android.media.RingtoneManager.TYPE_ALARM );
                break;
            
        }
        
        // The request is done, so the pending pair is cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        
    }
    
    /**
     * Shows an OK/Cancel dialog. Both buttons call positiveClickHandler, which tells them apart by
     * the button id; cancelHandler runs when the dialog is dismissed by back or outside touch.
     */
    private void showConfirmDialog( String message,
            DialogInterface.OnClickListener positiveClickHandler,
            DialogInterface.OnCancelListener cancelHandler ) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage( message )
                .setPositiveButton(android.R.string.ok, positiveClickHandler)
                .setNegativeButton(android.R.string.cancel, positiveClickHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();

    }
    
    /**
     * Finishes a storage permission request. For codes 1 to 3 a grant sets the sound for
     * pendingTrackIndex; other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        
        switch( requestCode ) {
            
            case 1:
                
                // An empty result array counts as refused, as does a denied first result.
                if( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setRingtoneFromTrack( pendingTrackIndex,
                            android.media.RingtoneManager.TYPE_RINGTONE );
                    
                }
                
                break;
            case 2: // notification sound
                
                if( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setRingtoneFromTrack( pendingTrackIndex,
                            android.media.RingtoneManager.TYPE_NOTIFICATION );
                    
                }
                
                break;
            case 3: // alarm sound
                
                if( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setRingtoneFromTrack( pendingTrackIndex,
                            android.media.RingtoneManager.TYPE_ALARM );
                    
                }
                
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions,grantResults );
                break;
            
        }

        // Cleared for every code, so no stale track is used by a later request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        
    }
    
    /**
     * Asks the user to let the app write system settings. OK opens the system screen with request
     * code 50; Cancel and dismissal drop the pending request.
     */
    private void requestWriteSettingsPermission( final int requestCode, final int trackNum ) {
        
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNum;
        
        showConfirmDialog( getString( R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch( which ) {

                    case DialogInterface.BUTTON_POSITIVE:

                        // The system screen where the user grants this app write access.
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.mivorio.dev844351.app981088" ) );
                        // Request code 50 is what onActivityResult checks.
                        startActivityForResult( intent, 50 );

                        break;
                    default:

                        // Give up...

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;

                }

            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;

            }

        } );

    }
    
    /**
     * Returns whether system settings may be written; before API 23 no check is made and the
     * answer is true.
     */
    private boolean canWriteSettings() {
        
        boolean ret = true;

        if( Build.VERSION.SDK_INT >= 23 ) {

            ret = Settings.System.canWrite( this );

        }
        
        return ret;

    }
    
    /**
     * Fills the info fields from a track and its stream info and opens dialog 2. The fetch state
     * is cleared at once; the dialog work is posted to the handler so it runs on the main thread
     * when called from a task.
     */
    void prepareTrackInfo( final AudioItem item, final ShoutcastInfo shoutcast ) {

        // The lookup is over, so nothing is left to cancel or restart.
        metadataTask = null;

        pendingItem = null;

        // Post back to main thread
        if( handler != null ) {

            handler.post( new Runnable() {

                @Override
                public final void run() {

                    // Removes the progress dialog 3 before the info dialog opens.
                    removeDialog( 3 );

                    // The empty info is compared by reference; both null and that object leave the
                    // stream section blank.
                    if( (shoutcast == null) || (shoutcast == ShoutcastInfo.empty()) ) {

                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";

                    }
                    else {

                        // With a song title the heading becomes the track title, a blank line and
                        // the song title, for example "Radio", empty line, "Song".
                        String newLine = System.getProperty( "line.separator" );

                        // Without a song title only the track title is used.
                        if( shoutcast.getSongTitle().length() > 0 ) {

                            trackInfoTitle = item.title + newLine + newLine + shoutcast.getSongTitle();

                        }
                        else {

                            trackInfoTitle = item.title;

                        }

                        String status;

                        // Any nonzero status is reported as online.
                        if( shoutcast.status != 0 ) {
                            status = getString( R.string.metadata_status_online ) + newLine;
                        }
                        else {
                            status = getString( R.string.metadata_status_offline ) + newLine;
                        }

                        status += getString( R.string.metadata_current_listeners,
                                shoutcast.currentListeners, shoutcast.uniqueListeners ) + newLine;

                        status += getString( R.string.metadata_peak_listeners,
                                shoutcast.peakListeners ) + newLine;

                        status += getString( R.string.metadata_max_listeners,
                                shoutcast.maxListeners ) + newLine;

                        status += getString( R.string.metadata_bitrate,
                                shoutcast.bitrate );

                        trackInfoShoutcast = status;

                    }

                    // Only the title, stream and description fields are filled by this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills dialog 2.
                    showingTrackInfo = true;

                    showDialog( 2 );

                    isNewSource( item.uri );

                }

            } );

        }

    }
    
    /**
     * The tag lookup is over: no task to cancel and no item to fetch after a restart.
     */
    void endTrackInfoLookup() {

        metadataTask = null;

        pendingItem = null;

    }

    /**
     * New info opens at the top of the dialog.
     */
    void scrollTrackInfoToTop() {

        trackInfoScrollY = 0;

    }

    /**
     * Nothing more to hand to the dialog before it shows.
     */
    void prepareTrackInfoDialog() {

    }

    /**
     * True for a non-null source that differs from lastFailedStreamUrl.
     */
    private boolean isNewSource( String source ) {

        return (source != null) && (! source.equals( lastFailedStreamUrl ));

    }
    
    /**
     * Creates the managed dialogs: 2 is the info dialog built around trackInfoView, 3 a spinner
     * whose cancel stops the fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {

        Dialog dialog;

        switch( id ) {

            case 2:
                // Track information dialog
                LayoutInflater inflater =
                        LayoutInflater.from(this);

                // The view is kept in a field so onPrepareDialog can fill it each time the dialog
                // is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView( trackInfoView )
                                .setPositiveButton(android.R.string.ok, new DialogInterface
                                        .OnClickListener() {

                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                        // Closing the dialog either way clears showingTrackInfo,
                                        // so a recreation does not refill a dialog that was
                                        // closed.
                                        showingTrackInfo = false;

                                    }

                                })
                                .setOnCancelListener( new DialogInterface
                                        .OnCancelListener() {

                                    @Override
                                    public final void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;

                                    }

                                })
                                .create();

                break;
                
            // An indeterminate spinner, since the fetch reports no progress.
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);

                dialog = pdialog;

                pdialog.setMessage( getString( R.string.getting_track_info ) );
                pdialog.setIndeterminate( true );
                pdialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancelling only acts while a fetch runs; it drops the item so a
                        // recreation does not restart the fetch.
                        if( metadataTask != null ) {

                            metadataTask.cancel( true );

                            metadataTask = null;

                            pendingItem = null;

                            removeDialog( 3 );

                        }

                    }

                });
                
                break;

            default:

                dialog = super.onCreateDialog( id );

                break;

        }

        return dialog;

    }

    /**
     * Fills the dialogs each time they are shown. For dialog 2 each field row (heading, divider,
     * text) is hidden when its text is null or empty; dialog 3 starts the tag fetch.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {

        super.onPrepareDialog( id, dialog );

        switch( id ) {
            
            case 2:
                
                // The dialog is filled only while showingTrackInfo is set.
                if( showingTrackInfo && (trackInfoView != null) ) {

                    TextView header = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if( header != null ) {
                        // An empty or null title shows the no-title text.
                        if( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) {
                            header.setText( trackInfoTitle );
                        }
                        else {
                            header.setText( getString( R.string.track_has_no_title ) );
                        }
                    }

                    // Artist, album, year, stream and description follow the same show-or-hide
                    // pattern.
                    View artist = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistInfo = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if( (trackInfoArtist == null) || (trackInfoArtist.length() <= 0) ) {
                        if( artist != null ) {
                            artist.setVisibility( View.GONE );
                        }
                        if( artistLine != null ) {
                            artistLine.setVisibility( View.GONE );
                        }
                        if( artistInfo != null ) {
                            artistInfo.setVisibility( View.GONE );
                        }
                    }
                    else {
                        if( artist != null ) {
                            artist.setVisibility( View.VISIBLE );
                        }
                        if( artistLine != null ) {
                            artistLine.setVisibility( View.VISIBLE );
                        }
                        if( artistInfo != null ) {
                            artistInfo.setText( trackInfoArtist );
                            artistInfo.setVisibility( View.VISIBLE );
                        }
                    }


                    View album = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumInfo = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if( (trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0) ) {
                        if( album != null ) {
                            album.setVisibility( View.GONE );
                        }
                        if( albumLine != null ) {
                            albumLine.setVisibility( View.GONE );
                        }
                        if( albumInfo != null ) {
                            albumInfo.setVisibility( View.GONE );
                        }
                    }
                    else {
                        if( album != null ) {
                            album.setVisibility( View.VISIBLE );
                        }
                        if( albumLine != null ) {
                            albumLine.setVisibility( View.VISIBLE );
                        }
                        if( albumInfo != null ) {
                            albumInfo.setText( trackInfoAlbum );
                            albumInfo.setVisibility( View.VISIBLE );
                        }
                    }


                    View year = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearInfo = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if( (trackInfoYear == null) || (trackInfoYear.length() <= 0) ) {
                        if( year != null ) {
                            year.setVisibility( View.GONE );
                        }
                        if( yearLine != null ) {
                            yearLine.setVisibility( View.GONE );
                        }
                        if( yearInfo != null ) {
                            yearInfo.setVisibility( View.GONE );
                        }
                    }
                    else {
                        if( year != null ) {
                            year.setVisibility( View.VISIBLE );
                        }
                        if( yearLine != null ) {
                            yearLine.setVisibility( View.VISIBLE );
                        }
                        if( yearInfo != null ) {
                            yearInfo.setText( trackInfoYear );
                            yearInfo.setVisibility( View.VISIBLE );
                        }
                    }


                    View shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastInfo = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if( (trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0) ) {
                        if( shoutcast != null ) {
                            shoutcast.setVisibility( View.GONE );
                        }
                        if( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.GONE );
                        }
                        if( shoutcastInfo != null ) {
                            shoutcastInfo.setVisibility( View.GONE );
                        }
                    }
                    else {
                        if( shoutcast != null ) {
                            shoutcast.setVisibility( View.VISIBLE );
                        }
                        if( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.VISIBLE );
                        }
                        if( shoutcastInfo != null ) {
                            shoutcastInfo.setText( trackInfoShoutcast );
                            shoutcastInfo.setVisibility( View.VISIBLE );
                        }
                    }

                    View desc = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if( (trackInfoDescription == null) || (trackInfoDescription.length() <= 0) ) {

                        if( desc != null ) {
                            desc.setVisibility( View.GONE );
                        }
                        if( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.GONE );
                        }
                        if( descriptionText != null ) {
                            descriptionText.setVisibility( View.GONE );
                        }
                    }
                    else {
                        if( desc != null ) {
                            desc.setVisibility( View.VISIBLE );
                        }
                        if( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }
                        if( descriptionText != null ) {
                            descriptionText.setText( trackInfoDescription );
                            descriptionText.setVisibility( View.VISIBLE );

                            final ScrollView scroller = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if( scroller != null ) {

                                // The scroll is posted so it runs after layout, when the scroll
                                // view has its content height; only the description branch
                                // restores it.
                                scroller.post( new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo( 0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    }
                }
                break;
            case 3: {

                // Dialog 3 starts a fetch each time it is prepared. That includes recreation, when
                // pendingItem came back from the bundle. Exactly one of three tasks runs (stream,
                // asset or file): the stream's reports to prepareTrackInfo, the others' show tags.
                final AudioItem item = pendingItem;

                // With no pending item an error runnable is posted instead of a fetch.
                if( item != null ) {

                    // Streams use the stream metadata task; other items use the asset or the file
                    // task.
                    if( item.type.isStream() ) {

                        // A live stream is only fetched when its uri differs from
                        // lastFailedStreamUrl. Otherwise the info dialog opens with empty stream
                        // data.
                        if( isNewSource( item.uri ) ) {

                            pendingItem = item;

                            StreamMetadataTask.Listener callback = new Audio579209_StreamMetadataListener( this, item );

                            StreamMetadataTask streamTask = new StreamMetadataTask( callback );

                            metadataTask = streamTask;

                            streamTask.execute( new String[] { item.uri } );

                            return;

                        }

                        // A stream already known to have failed skips the fetch and opens the info
                        // dialog with empty stream data.
                        prepareTrackInfo( item, ShoutcastInfo.empty() );

                        return;

                    }

                    pendingItem = item;

                    // The listener gets this activity and the item, so the result can be shown for
                    // the right track.
                    TrackInfoListener callback = new Audio579209_TrackInfoListener( this, item );

                    // Assets are opened by path inside the app package; other items are read by
                    // uri.
                    if( item.isAsset() ) {

                        AssetInfoTask assetTask = new AssetInfoTask( callback );

                        metadataTask = assetTask;

                        try {

                            String source = item.uri;

                            String folder = playlist != null ? playlist.folder : null;

                            // A folder "tracks" with uri "a.mp3" gives "tracks/a.mp3"; a null or
                            // empty folder uses the uri alone.
                            String path = ( (folder != null) && (! "".equals( folder )) )
                                    ? folder + "/" + source
                                    : source;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the catch below.
                            assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );

                            return;

                        }
                        catch( IOException e ) {

                            // An asset that cannot be opened clears the fetch state and shows the
                            // info dialog with the item's own title and description.
                            e.printStackTrace();

                            // The fetch state is cleared before the fallback runnable shows the
                            // item's own data.
                            metadataTask = null;

                            pendingItem = null;

                            // Post back to main thread
                            if( handler != null ) {

                                // Posted so the dialog work happens after this prepare call
                                // returns.
                                handler.post( new Audio579209_TrackInfoFallbackRunnable( this, item ) );

                            }

                            return;

                        }

                    }

                    // Any other item is read as a file by its uri.
                    FileInfoTask fileTask = new FileInfoTask( callback );

                    metadataTask = fileTask;

                    fileTask.execute( new String[] { item.uri } );

                    return;

                }

                // An error runnable is posted for a missing item.
                if( handler != null ) {

                    handler.post( new Audio579209_TrackInfoErrorRunnable( this ) );

                }

                break;
            }
        }

    }

    /**
     * Request 50 returns from the settings screen: with write access granted the pending sound
     * request continues to the storage permission, otherwise it is dropped.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        if( requestCode == 50 ) { // MANAGE_WRITE_SETTINGS
            if( canWriteSettings() ) {
                
                // The pending pair can have been cleared by a dialog cancel, in which case nothing
                // continues.
                if( (pendingRequestCode != -1) && (pendingTrackIndex != -1) ) {
                    requestStoragePermission( pendingRequestCode, pendingTrackIndex );
                }
            }
            else {
                // Without write access the request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        
        // Every result, including 50, also goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
        
    }
    
    /**
     * Returns whether the device has a phone radio. It counts as true when no TelephonyManager is
     * returned, and false only for PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {

        boolean ret = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if( manager != null ) {

            if( manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
                ret = false;
            }

        }

        return ret;

    }
    
    /**
     * Sets a track as ringtone, notification or alarm sound. It checks, in order, mounted external
     * storage, a playlist, a valid item, not a stream, and for TYPE_RINGTONE only a phone radio;
     * then SetRingtoneService does the work and answers by broadcast. Each failure shows its own
     * toast.
     */
    private void setRingtoneFromTrack( int trackNum, int ringtoneType ) {
        
        // Mounted external storage is required before anything else is checked.
        if( isExternalStorageMounted() ) {
            
            AudioItem src = null;

            if( playlist != null ) {

                // An invalid index leaves src null, which reports the could-not-get-item error.
                if( playlist.isValidIndex( trackNum ) ) {
                    src = playlist.getItem( trackNum );
                }
                if( src != null ) {

                    // A live stream has no file to use, so it is refused.
                    if( src.type.isStream() ) {
                        
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream,
                                ringtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();

                        return;
                        
                    }

                    // A device without telephony can't use a ringtone.
                    if( ! hasTelephony() ) {
                        
                        // Notification and alarm sounds still work without a phone radio.
                        if( ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE ) {

                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG ).show();

                            return;

                        }
                        
                    }

                    // The service gets the item, its folder and the ringtone type.
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.mivorio.dev844351.app981088.SetRingtoneService.AUDIO_ITEM", src );
                    intent.putExtra( "com.mivorio.dev844351.app981088.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType );
                    startService( intent );
                    
                }
                else {
                    Toast.makeText( this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                }
            }
            else {
                Toast.makeText( this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
            
        }
        else {
            
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
            
        }
        
    }
    
    /**
     * Maps a RingtoneManager type to its display name for messages.
     */
    private String ringtoneTypeName( int ringtoneType ) {
        
        String ret = null;
        
        switch( ringtoneType ) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                ret = getString( R.string.ringtone );
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                ret = getString( R.string.notification_sound );
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                ret = getString( R.string.alarm_sound );
                break;
            default:
                // Other types are rejected; the callers shown only pass the three types above.
                throw new IllegalArgumentException( "Invalid type: " +
                        String.valueOf( ringtoneType ) );
            
        }
        
        return ret;
        
    }
    
    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
        
    }
    
    /**
     * Builds the share text for an item. A titled item gives the title with album, artist and year
     * in parentheses, joined by commas and skipping empty ones; a remote item adds its uri. An
     * untitled item uses its uri. Example: title "Song", album "A", artist "B", no year gives
     * "Song (A, B)". The result is wrapped in the listening_to string.
     */
    private String buildListeningText( AudioItem listItem ) {
        
        String nowPlaying = "";
        if( (listItem != null) ) {
            String title = listItem.title;
            
            // Empty titles fall through to the uri branch.
            if( (title != null) && (title.length() > 0) ) {

                nowPlaying = title;
                
                String album = listItem.album;
                String artist = listItem.artist;
                String year = listItem.year;
                
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);
                
                // The parentheses appear only if at least one of the three parts is present.
                if( showAlbum || showArtist || showYear ) {
                    
                    nowPlaying += " (";
                    
                    if( showAlbum ) {
                        
                        nowPlaying += album;
                        
                        if( showArtist ) {
                            nowPlaying += ", " + artist;
                        }
                        
                        if( showYear ) {
                            nowPlaying += ", " + year;
                        }
                        
                    }
                    else if( showArtist ) {
                        nowPlaying += artist;
                        
                        if( showYear ) {
                            nowPlaying += ", " + year;
                        }
                        
                    }
                    else if( showYear ) {
                        nowPlaying += year;
                    }
                    
                    nowPlaying += ")";
                    
                }
                
                // The uri of a remote item is appended after a space.
                if( listItem.isRemote() ) {
                    
                    if( nowPlaying.length() > 0 ) {
                        
                        nowPlaying += " ";
                        
                    }
                    
                    nowPlaying += listItem.uri;
                    
                }
                
            }
            else if( (listItem.uri != null) && (listItem.uri.length() > 0) ) {

                // An item with neither title nor uri gives an empty string inside listening_to.
                nowPlaying = listItem.uri;

            }
            
        }
        
        // Formatted even for null items, so the result is never null.
        String ret = getString( R.string.listening_to, nowPlaying );
        
        return ret;
        
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Handles the control buttons. Play, pause and stop go to the service as action intents. Prev
     * and next go to the service only when it plays this playlist, and otherwise move the local
     * current index. Shuffle toggles the order and repeat cycles its mode, both with a toast.
     */
    @Override
    public void onClick( View view ) {
        
        // A null view is ignored.
        if( view == null ) {
            return;
        }
        
        int id = view.getId();
        
        if( id == R.id.play ) {
            
            if( audioService != null ) {
                // The service is handed this playlist first, so the index in the intent refers to
                // it.
                audioService.setPlaylist( playlist );
                audioService.startPosition = 0;
                
                Intent intent = new Intent( audioService.getPlayAction(), null,
                    this, audioService.getClass() );
                
                int trackIndex;
                // The playlist's current index is sent as is; without a playlist track 0 is asked
                // for.
                if( playlist != null ) {
                    trackIndex = playlist.getCurrentIndex();
                    
                }
                else {
                    // Start with track 0...
                    trackIndex = 0;
                    
                }
                
                intent.putExtra( "com.mivorio.dev844351.app981088.extra.TRACK_INDEX", trackIndex );
                intent.putExtra( "com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0 );
                
                startService( intent );

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent( "Audio", "Play", "Audio579209" );
                
            }
            
        }
        else if( id == R.id.pause ) {
            
            // Pause and stop need a bound service; otherwise nothing happens.
            if( audioService != null ) {
                
                startService( new Intent( audioService.getPauseAction(), null,
                    this, audioService.getClass() ) );
                
            }
            
        }
        else if( id == R.id.stop ) {
            
            if( audioService != null ) {
            
                startService( new Intent( audioService.getStopAction(), null,
                    this, audioService.getClass() ) );
                
            }
            
        }
        else if( id == R.id.prev ) {
            
            // Only when the service plays this playlist does prev go to it; otherwise the list's
            // selection moves back.
            if( hasActiveTrack() ) {
                
                startService( new Intent( audioService.getPreviousAction(), null,
                        this, audioService.getClass() ) );

            }
            else {

                // Move back in the playlist
                if( playlist != null ) {
                    // All rows are redrawn so the highlight follows the new current index.
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        
                        adapter.notifyDataSetChanged();
                        
                    }
                    
                }
                else {

                    Toast.makeText( this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                }

            }

        }
        else if( id == R.id.next ) {

            // Next works like prev, with MANUAL as the reason to advance.
            if( hasActiveTrack() ) {
                
                startService( new Intent( audioService.getNextAction(), null,
                    this, audioService.getClass() ) );

            }
            else {

                // Move forward in the playlist
                if( playlist != null ) {
                    
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        
                        adapter.notifyDataSetChanged();
                        
                    }
                    
                }
                else {

                    Toast.makeText( this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                }

            }

        }
        else if( id == R.id.indicator_shuffle ) {
            
            // Toggles between sequential and shuffle, with a toast naming the new state.
            Playlist.PlayOrder order = getPlaylistMode();
            
            if( order == Playlist.PlayOrder.SEQUENTIAL ) {
                
                setPlaylistMode( Playlist.PlayOrder.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                
            }
            else {
                
                setPlaylistMode( Playlist.PlayOrder.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                
            }
            
        }
        else if( id == R.id.indicator_repeat ) {
            
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            
            switch( repeatMode ) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                            getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                            getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,
                            getString( R.string.repeat_is_off ) );
                    break;
                default:
                    
                    break;
                
            }
            
        }
        
    }
    
    /**
     * Shows the spinner in the refresh menu item, or marks it to start once onCreateOptionsMenu
     * creates that item.
     */
    private void startRefreshAnimation() {

        // Expanding the action view shows the spinner, so the deferred flag is cleared.
        if( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );

            refreshSpinning = false;

        }
        else {
            
            // No menu item yet; start once the menu is created
            refreshSpinning = true;
            
        }

    }

    /**
     * Hides the spinner if the item exists and always clears the deferred flag.
     */
    private void stopRefreshAnimation() {
        if( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );

        }
        
        refreshSpinning = false;
        
    }
    
    /**
     * Syncs the controls with the service. With a track of this playlist active, the seek bar is
     * enabled and, once prepared, gets the duration, position, times and title, and the progress
     * loop starts if playing. Otherwise all controls go back to the idle state. The seek bar is
     * found again each call because onStop clears it.
     */
    private void updateSeekBar() {

        // Looked up on each call, since onStop sets it to null.
        seekBar = (SeekBar)findViewById( R.id.seekbar );

        if( seekBar != null ) {
            // Seeking is offered only for this playlist's track.
            if( (audioService != null) && (hasActiveTrack()) ) {

                seekBar.setEnabled( true );

                if( audioService.isPrepared() ) {

                    // The duration becomes the maximum, so progress values are positions in the
                    // same unit.
                    seekBar.setMax( audioService.getDuration() );

                    // The title is taken from the service only when it might be stale: view not
                    // yet found, no status, or the no_track text.
                    if( (titleView == null) || (statusText == null) || statusText.equals( getString( R.string.no_track ) ) ) {
                        String nowPlaying = audioService.getNowPlayingText();

                        setTrackTitle( nowPlaying );

                    }

                    // -1 means no position yet; progress and time show 0.
                    int currentPosition = audioService.getCurrentPosition();
                    if( currentPosition != -1 ) {
                        seekBar.setProgress( currentPosition );
                        setCurrentTime( TimeFormat.format( currentPosition ) );
                    }
                    else {

                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );

                    }

                    // The duration is reused for the total time; -1 shows 0:00.
                    currentPosition = audioService.getDuration();
                    if( currentPosition != -1 ) {
                        setTotalTime( TimeFormat.format( currentPosition ) );
                    } else {
                        setTotalTime( "0:00" );
                    }

                    // The loop starts only while playing; progressUpdater keeps itself going from
                    // then on.
                    if( audioService.isPlaying() ) {

                        seekBar.postDelayed( progressUpdater, 1000 );

                    }

                } else {

                    seekBar.setProgress( 0 );

                }

                // A new listener replaces the old one each time.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch( SeekBar sbar ) {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar sbar ) {
                    }

                    @Override
                    public final void onProgressChanged( SeekBar sbar, int progress,
                            boolean fromUser ) {

                        // Only user drags seek; progress set by code is ignored, so updates from
                        // the service do not seek back into it.
                        if( fromUser ) {

                            if( audioService != null ) {

                                if( hasActiveTrack() ) {

                                    audioService.seekTo( progress );

                                }

                                setCurrentTime( TimeFormat.format( progress ) );

                            }

                        }

                    }
                });

                // The pause button shows while playing.
                setPlayPauseVisible( audioService.isPlaying() );

            }
            else {
                // With no active track the seek bar is disabled and all texts reset.
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );

                setPlayPauseVisible( false );
                
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                // The no_track title is what later checks treat as no status.
                setTrackTitle( getString( R.string.no_track ) );
                
                stopBlinking();
                
                // All rows are redrawn so no row still looks like it is playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    
                    adapter.notifyDataSetChanged();
                    
                }
                
            }
        }
        
    }
    
    /**
     * Asks the manager to load the saved playlist file, accepting it only up to the given age; 0
     * accepts any age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long maxAgeInMillis ) {

        Intent intent = new Intent( "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.action.LOAD", null,
                this, Audio579209_PlaylistManager.class );

        intent.putExtra( "com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", "Audio579209_playlist.json" );
        // The age limit is in milliseconds.
        intent.putExtra( "com.mivorio.dev844351.app981088.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis );

        startService( intent );

    }

    /**
     * Asks the manager to save the current playlist to the shared file; PLAYLIST_SAVED arrives
     * when done.
     */
    private void savePlaylist() {

        Intent intent = new Intent( "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.action.SAVE", null,
                this, Audio579209_PlaylistManager.class );

        intent.putExtra( "com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", "Audio579209_playlist.json" );

        // The manager saves whatever sits in its static slot, so the slot is set before the
        // service starts.
        Audio579209_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );

    }
    
    /**
     * Shows either play or pause. Pause shows only when playing is true and the service plays this
     * playlist; every other case shows play.
     */
    private void setPlayPauseVisible( boolean playing ) {
        
        // The pause button shows only while this playlist is playing
        boolean show = playing && hasActiveTrack();
        
        // The buttons are found here if onCreate did not find them.
        if( playButton == null ) {

            playButton = (ImageButton)findViewById( R.id.play );

        }

        if( playButton != null ) {

            if( show ) {
                
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if( pauseButton == null ) {

            pauseButton = (ImageButton)findViewById( R.id.pause );

        }

        if( pauseButton != null ) {

            if( show ) {
                
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                
                pauseButton.setVisibility( View.GONE );
                
            }
        }
        
    }
    
    /**
     * Draws the shuffle indicator for a play order: active color for SHUFFLE, inactive color with
     * the shuffle icon for the rest.
     */
    private void updateShuffleIndicator( Playlist.PlayOrder order ) {

        ImageButton shuffleIndicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);

        if( shuffleIndicator == null ) {
            return;
        }

        // The SHUFFLE case keeps the current drawable and only recolors it.
        switch( order ) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                break;
            case SHUFFLE:
                // The active color marks shuffle as on.
                shuffleIndicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                
                break;
            default:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                break;
            
        }
        
    }
    
    /**
     * Draws the repeat indicator: the repeat-one icon for ONE_TRACK, the repeat icon otherwise, in
     * the active color for ONE_TRACK and ALL_TRACKS and the inactive color for OFF.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode ) {

        ImageView repeatIndicator = (ImageView)
                findViewById(R.id.indicator_repeat);

        if( repeatIndicator == null ) {
            return;
        }

        switch( mode ) {
            case OFF:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                break;
            // ONE_TRACK gets its own icon so it looks different from ALL_TRACKS.
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter( ThemeUtils.resolveColor(this, R.attr.colorPrimary) );
                repeatIndicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                break;
            default:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                break;
            
        }
        
    }
    
    // Shows the text in a single reused toast.
    private void showToast( String text ) {

        if( (text == null) || (text.length() <= 0) ) {
            return;
        }

        // The toast is made once with empty text and then only has its text replaced.
        if( toast == null ) {

            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

        }

        if( toast != null ) {

            toast.setText( text );
            toast.show();

        }

    }
    
    /**
     * Sets the total time label, finding the view on first use; a missing view is skipped.
     */
    private void setTotalTime( String time ) {

        if( totalTimeView == null ) {
            
            totalTimeView = (TextView)findViewById( R.id.time_total );
        }

        if( totalTimeView != null ) {
            totalTimeView.setText( time );
        }
        
    }
    
    private void setCurrentTime( String time ) {

        if( currentTimeView == null ) {
            
            currentTimeView = (TextView)findViewById( R.id.time_current );
        }

        if( currentTimeView != null ) {
            currentTimeView.setText( time );
        }
        
    }
    
    /**
     * Sets the track title and stores it as statusText, even when no title view can be found.
     */
    private void setTrackTitle( String title ) {

        // Stored first, so the status is saved and compared even without a view.
        statusText = title;
        
        if( titleView == null ) {
            
            titleView = (TextView)findViewById( R.id.track_title );
        }

        if( titleView != null ) {
            titleView.setText( title );
        }
        
    }
    
    /**
     * Stops the blink and makes the time visible again, since the blinker may stop on its hidden
     * phase. Nothing happens before the time view has been found.
     */
    private void stopBlinking() {
        
        if( (blinker != null) && (currentTimeView != null) ) {
        
            blinker.stop();
        
            // Forces the time visible whichever phase the blink stopped on.
            currentTimeView.setVisibility( View.VISIBLE );
            
        }
        
    }

    /**
     * True when the cache service is bound, the name is not empty and the file exists in its cache
     * folder.
     */
    private boolean isCachedFileAvailable( String fileName ) {

        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File( audioCacheService.getCacheFolder(), fileName ).exists();

    }

    // Brings the playlist that the service holds in line with the given one and hands it to the service.
    private void syncServicePlaylist( Playlist newPlaylist ) {

        // Does nothing without a service or a new playlist.
        if( (audioService != null) && (newPlaylist != null) ) {

            Playlist oldServicePlaylist = audioService.getPlaylist();
            if( oldServicePlaylist != null ) {

                Playlist.isDebugEnabled();

                // When the service's playlist differs from the one on screen, it is checked
                // against the new one: another playlist entirely leaves the service untouched,
                // while the same playlist has its current index carried into the new list.
                if( ! oldServicePlaylist.isEqualTo( playlist ) ) {

                    // The service keeps a playlist that has nothing to do with the new one.
                    if( ! oldServicePlaylist.isSamePlaylist( newPlaylist ) ) {
                        return;
                    }

                    int trackIndex = oldServicePlaylist.getCurrentIndex();
                    // The old index is kept only if the new list's item there is the item the
                    // service is playing. Otherwise that item is searched for in the new list,
                    // first as an object and then by uri. Example: the service plays the item at
                    // old index 3, which sits at index 5 in the reloaded list; 5 is used.
                    if( (trackIndex == -1) ||
                            ! AudioItem.areSameTrack( newPlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) ) {

                        AudioItem item = audioService.getCurrentItem();
                        if( item != null ) {
                            trackIndex = newPlaylist.indexOf( item );
                            if( trackIndex == -1 ) {
                                trackIndex = newPlaylist.indexOfUri( item.uri );
                            }
                        }
                        else {
                            trackIndex = -1;
                        }

                    }

                    if( newPlaylist.isValidIndex( trackIndex ) ) {
                        newPlaylist.setCurrentIndex( trackIndex );
                    }

                }

                // The new playlist takes on the service's playback state whenever the service had
                // a playlist.
                newPlaylist.playbackState = audioService.getState();

            }

            // The service gets the new playlist with start position 0, which matches the adopted
            // index.
            audioService.setPlaylist( newPlaylist );

            audioService.startPosition = 0;

        }

    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive( Context context, Intent intent ) {
            
            String action = intent.getAction();
            
            if( "com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                
            }
            else if( "com.mivorio.dev844351.app981088.SetRingtoneService.ERROR".equals( action ) ) {
                
            }
            
        }
        
    }
    
    /**
     * Updates the controls from the service's broadcasts. Nothing is done unless the service plays
     * this playlist. STATE_CHANGED redraws controls and rows by state; POSITION_CHANGED moves the
     * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();

            // Ignore broadcasts while the service plays another playlist
            if( ! hasActiveTrack() ) {
                
                // Broadcasts about another playlist would overwrite this screen's controls, so
                // they are dropped.
                return;
                
            }

            if( "com.mivorio.dev844351.app981088.broadcast.STATE_CHANGED".equals( action ) ) {
                
                String stateString = intent.getStringExtra( "com.mivorio.dev844351.app981088.extra.STATE" );
                
                intent.getIntExtra( "com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0 );
                
                // valueOf throws if the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );
                
                switch (state) {
                    // While preparing, the title comes from the service, pause shows and the
                    // progress resets to 0:00.
                    case Preparing:
                        if( audioService != null ) {
                            String nowPlaying = audioService.getNowPlayingText();

                            setTrackTitle( nowPlaying );

                        }
                        
                        setPlayPauseVisible( true );
                        stopBlinking();
                        
                        if( seekBar != null ) {
                            
                            seekBar.setProgress( 0 );
                            
                        }
                        setCurrentTime( "0:00" );

                        break;
                    // On Playing, updateSeekBar takes the duration and starts the progress loop.
                    case Playing:
                        // Update the SeekBar from service, and start the timer
                        updateSeekBar();
                        setPlayPauseVisible( true );
                        
                        stopBlinking();
                        
                        break;
                    // Stopped resets progress and time and shows play; the title is cleared unless
                    // it is already the no_track text.
                    case Stopped:
                        if( seekBar == null ) {
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                            
                        }
                        
                        if( seekBar != null ) {
                            
                            seekBar.setProgress( 0 );
                            
                        }
                        
                        setCurrentTime( "0:00" );
                        
                        setPlayPauseVisible( false );
                        stopBlinking();
                        
                        // The no_track title is left alone; any other title is cleared.
                        if( (statusText != null) &&
                                (! statusText.equals( getString(R.string.no_track) )) ) {
                            
                            setTrackTitle( "" );
                        
                        }
                        
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        setPlayPauseVisible( false );
                        
                        if( blinker != null ) {
                            
                            blinker.start();
                            
                        }
                        
                        break;
                    default:
                        break;
                    
                }
                
                // Every state change redraws the rows, which show each track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    
                    adapter.notifyDataSetChanged();
                    
                }
                
            }
            else if( "com.mivorio.dev844351.app981088.broadcast.POSITION_CHANGED".equals( action ) ) {
                
                // The position arrives in the extra; 0 if missing.
                if( seekBar != null ) {
                    int position = intent.getIntExtra( "com.mivorio.dev844351.app981088.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( position );

                    setCurrentTime( TimeFormat.format( position ) );
                    
                }
                
            }
            else if( "com.mivorio.dev844351.app981088.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                
                String nowPlaying = intent.getStringExtra( "com.mivorio.dev844351.app981088.extra.NOW_PLAYING_TEXT" );
                // An empty text shows no_track. A stopped service does not overwrite an existing
                // status; its text is replaced by an empty string.
                if( (nowPlaying == null) || (nowPlaying.length() == 0) ) {
                    
                    nowPlaying = getString( R.string.no_track );
                    
                }
                else {
                    
                    // A stopped player doesn't overwrite an existing status text
                    if( audioService != null ) {
                        
                        // Only a Stopped state blanks the text.
                        if( audioService.getState() == AudioService.PlaybackState.Stopped ) {
                            
                            if( (statusText != null) &&
                                    (! statusText.equals( getString(R.string.no_track) )) ) {
                                
                                nowPlaying = "";
                            
                            }
                            
                        }

                    }
                    
                }
                
                setTrackTitle( nowPlaying );
                
            }
            else if( ! "com.mivorio.dev844351.app981088.broadcast.TRACK_CHANGED".equals( action )
                    && "com.mivorio.dev844351.app981088.broadcast.ERROR".equals( action ) ) {
                
                // Only ERROR reaches here, since TRACK_CHANGED is excluded; a null message leaves
                // the title as is.
                String errorMessage = intent.getStringExtra( "com.mivorio.dev844351.app981088.extra.ERROR_MESSAGE" );
                if( errorMessage != null ) {
                    
                    setTrackTitle( errorMessage );
                    
                }
                
            }
            
        }
        
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            
        }
        
    }

    // Brings the cache states of the playlist's items up to date.
    final class CacheSyncTask extends AsyncTask {
        
        /**
         * The activity whose playlist and services are read; the background pass reads its fields
         * directly.
         */
        Audio579209 activity;

        /**
         * Walks the playlist off the main thread and returns a Boolean that tells whether any
         * cache entry changed. With a player service, playing states are matched to the current
         * track too; without one, only the cached files are checked. Cancellation is checked
         * before each item.
         */
        @Override
        protected final Object doInBackground( Object[] parameters ) {

            // Becomes true as soon as any entry changes, telling onPostExecute to redraw the list.
            boolean ret = false;

            Playlist playlist = activity.playlist;

            if( (playlist != null) && (activity.audioCacheService != null) ) {

                // Both preferences are read once for the whole pass.
                boolean mayCache = CachePrefs.isCachingEnabled();
                boolean mayDownload = CachePrefs.isQueuedDownloadEnabled();

                if( activity.audioService != null ) {

                    // correctTrack only matters when samePlaylist is true; when it is false the
                    // stop rule below applies to every item and the current-track block is
                    // skipped.
                    boolean samePlaylist =
                            activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    
                    // For another playlist the empty item is compared instead of the service's
                    // current one.
                    AudioItem activePlayerItem =
                                    (samePlaylist)
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();

                    int max = activity.playlist.size();
                    for( int i = 0; (i < max) && (! isCancelled()); i++ ) {

                        AudioItem item = activity.playlist.getItem( i );
                        if( item != null ) {

                            String key = item.uri;
                            // Whether this row is the service's current item.
                            boolean correctTrack = item.isSameTrack( activePlayerItem );

                            if( activity.audioCacheService.contains( key ) ) {

                                CacheItem cache = activity.audioCacheService.getItem( key );

                                // A flagged entry is unflagged when caching is off or its file is
                                // gone.
                                if( cache.flagged ) {

                                    if( ! (mayCache && activity.isCachedFileAvailable( cache.fileName )) ) {

                                        activity.audioCacheService.setFlagged( key, false );
                                        ret = true;
                                        
                                    }

                                }
                                else if( cache.state == CacheItem.CacheState.DOWNLOADED ) {

                                    // A downloaded entry is flagged when caching is allowed and
                                    // the file exists; otherwise it goes back to NONE.
                                    if( mayCache && activity.isCachedFileAvailable( cache.fileName ) ) {

                                        activity.audioCacheService.setFlagged( key, true );

                                    } else {

                                        activity.audioCacheService.setStatus( key, CacheItem.CacheState.NONE );
                                        
                                    }

                                    ret = true;
                                    
                                }

                                CacheItem.CacheState state = cache.state;

                                // A queued download starts only when queued downloads are allowed
                                // and the item is a downloadable non-stream.
                                if( mayDownload && (state == CacheItem.CacheState.QUEUED) ) {
                                    if( item.isDownloadable() && ! item.type.isStream() ) {
                                        activity.audioCacheService.download( item.uri );
                                    }
                                }
                                else if( ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (! samePlaylist || ! correctTrack) ) {

                                    // A row still marked playing or streaming that is no longer
                                    // the current track is marked STOPPED.
                                    activity.audioCacheService.setStatus( key, CacheItem.CacheState.STOPPED );
                                    ret = true;

                                }
                                
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is skipped in any other state.
                            if( samePlaylist && correctTrack ) {

                                if( activity.audioService.isPlaying() ) {

                                    if( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setStatus( key, CacheItem.CacheState.STREAMING );
                                    }
                                    else {
                                        activity.audioCacheService.setStatus( key, CacheItem.CacheState.PLAYING );
                                    }

                                }
                                else {

                                    // Neither playing nor paused, so the row is left unchanged.
                                    if( ! activity.audioService.isPaused() ) {
                                        continue;
                                    }

                                    activity.audioCacheService.setStatus( key, CacheItem.CacheState.PAUSED );

                                }

                                ret = true;

                            }
                            
                        }
                        
                    }
                    
                }
                else {
                    // No player service: only check the cached files.
                    int max = activity.playlist.size();
                    // Without a player service the pass only checks that flagged and downloaded
                    // entries still match files on disk.
                    for( int i = 0; (i < max) && (! isCancelled()); i++ ) {

                        AudioItem item = activity.playlist.getItem( i );
                        if( item != null ) {
                            String key = item.uri;

                            if( activity.audioCacheService.contains( key ) ) {

                                CacheItem cache = activity.audioCacheService.getItem( key );

                                // A flagged entry whose file still exists and may be cached is
                                // left as is.
                                if( cache.flagged ) {

                                    if( mayCache && activity.isCachedFileAvailable( cache.fileName ) ) {
                                        continue;
                                    }

                                    activity.audioCacheService.setFlagged( key, false );

                                } else {

                                    // Only DOWNLOADED entries are checked among the unflagged
                                    // ones.
                                    if( cache.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }

                                    if( mayCache && activity.isCachedFileAvailable( cache.fileName ) ) {

                                        activity.audioCacheService.setFlagged( key, true );

                                    } else {

                                        activity.audioCacheService.setStatus( key, CacheItem.CacheState.NONE );
                                        
                                    }

                                }

                                // Every entry reaching this line was changed.
                                ret = true;

                            }

                        }

                    }

                }

            } else if( activity.playlist != null ) {

                AudioCacheService service = activity.audioCacheService;

            }
            
            return ret;

        }

        @Override
        protected final void onPostExecute( Object result ) {

            // doInBackground returns a Boolean, so the cast holds.
            boolean adapterDataChanged = ((Boolean)result).booleanValue();
            
            // A cancelled pass or one with no changes leaves the list alone.
            if( (! isCancelled()) && adapterDataChanged && (activity.recyclerView != null) ) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            }
            
        }

        @Override
        protected final void onCancelled() {
        }
        
    }
    
    /**
     * Applies the manager's answers. LOADED and EXPANDED install the new playlist with the stored
     * modes, sync the service and redraw; NOT_LOADED starts an expansion; ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive( Context context, Intent intent ) {
            
            String action = intent.getAction();

            if( "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                
                // Decided before the playlist is replaced: the service gets the new list only when
                // it is bound and either has no playlist or holds this same one.
                boolean needServicePlaylistUpdate = true;
                
                // A service playing another playlist keeps it.
                if( (audioService == null) || ((audioService.getPlaylist() != null)
                        && ! audioService.getPlaylist().isSamePlaylist( playlist )) ) {

                    needServicePlaylistUpdate = false;
                    
                }
                
                // The stored modes are read before the swap, so the new playlist does not bring
                // its own modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlaylistMode();

                // The manager hands back the result through its static slot.
                Playlist newPlaylist = Audio579209_PlaylistManager.getCurrentPlaylist();
                if( newPlaylist != null ) {
                    
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    
                    // Carries the service's current track and state into the new list before the
                    // adapter shows it.
                    syncServicePlaylist( playlist );
                    
                    refreshAdapter();
                    
                    updateShuffleIndicator( getPlaylistMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    
                    // A loaded playlist is saved back, which sends another request to the manager.
                    savePlaylist();

                    // Sets the playlist again when the check above allowed it, which also covers a
                    // service that had no playlist.
                    if( needServicePlaylistUpdate ) {

                        audioService.setPlaylist( playlist );

                        audioService.startPosition = 0;
                        
                    }
                
                    updateSeekBar();
                
                    if( (audioService != null) && hasActiveTrack()
                            && (audioService.getState() == AudioService.PlaybackState.Paused) ) {

                        if( blinker != null ) {

                            blinker.start();

                        }

                    }

                }
                
            }
            else if( "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                    
                // No usable saved file, so the playlist is built again by expansion.
                expandPlaylist();
                
            }
            else if( "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {

                // Same handling as LOADED, except there is no save, since the manager saves after
                // expanding.
                boolean needServicePlaylistUpdate = true;
                
                if( (audioService == null) || ((audioService.getPlaylist() != null)
                        && ! audioService.getPlaylist().isSamePlaylist( playlist )) ) {

                    needServicePlaylistUpdate = false;
                    
                }
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlaylistMode();

                Playlist newPlaylist = Audio579209_PlaylistManager.getCurrentPlaylist();
                if( newPlaylist != null ) {
                    
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    
                    syncServicePlaylist( playlist );
                    
                    refreshAdapter();
                    
                    updateShuffleIndicator( getPlaylistMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    
                    // Same service handover as in the loaded case.
                    if( needServicePlaylistUpdate ) {

                        audioService.setPlaylist( playlist );

                        audioService.startPosition = 0;
                        
                    }

                    updateSeekBar();

                    if( (audioService != null) && hasActiveTrack()
                            && (audioService.getState() == AudioService.PlaybackState.Paused) ) {

                        if( blinker != null ) {

                            blinker.start();

                        }

                    }

                }
                
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
                
            }
            else if( ! "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "com.mivorio.dev844351.app981088.Audio579209.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                
                // The error names its status in an extra; without it nothing is done.
                String playlistStatusName =
                        intent.getStringExtra( "com.mivorio.dev844351.app981088.PlaylistManager.extra.STATUS" );
                
                if( playlistStatusName != null ) {
                    
                    // valueOf throws for a status name the enum does not have.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf( playlistStatusName );
                    
                    // Only ERROR_EXPANDING needs action here, to stop the spinner that
                    // expandPlaylist started.
                    switch( status ) {
                        
                        case ERROR_SAVING:
                            
                            break;
                        case ERROR_LOADING:
                            
                            break;
                        case ERROR_EXPANDING:
                            
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                        
                    }
                    
                }
                
            }
            
        }
        
    }

}
