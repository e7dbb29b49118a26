package com.mivorio.dev844351.app981088;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev844351.app981088.Playlist.PlaylistSource;

import java.io.IOException;

/**
 * Audio playlist screen. Its playlist is loaded, expanded and saved through
 * Audio579140_PlaylistManager, a tapped row is played through AudioService, the music controls
 * command the service and follow it, and the row context menu shows track info through
 * TrackResolvedListenerAlt, TrackInfoCallbackAlt, TrackInfoRunnableAlt and
 * TrackInfoFailedRunnableAlt.
 */
public class Audio579140 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private TextView titleView;
    private ImageView playButton;
    private ImageView pauseButton;
    private SeekBar seekBar;
    private Toast toast;
    // Shuffle and repeat: on in the primary colour, off in the secondary one
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private boolean serviceBound = false;
    private boolean bindPending = false;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private final Handler handler = new Handler();

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackItem;
    Cancellable trackInfoTask;
    volatile String lastFailedStreamUrl;
    boolean showingTrackInfo;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio579140_activity_title);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio579140_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of overriding it.
            stub.setInflatedId(View.NO_ID);

            // if the layout could not be inflated
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Stop reaches onClick through android:onClick in music_controls.xml, the others from here.
        int[] buttons = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : buttons) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        SeekBar bar = (SeekBar) findViewById(R.id.seekbar);
        if (bar != null) {
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // Only a drag seeks, and only while the service plays this playlist.
                    if (fromUser && isPlayingThisPlaylist()) {
                        audioService.seekTo(position);
                        setTime(R.id.time_current, position);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = gettingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // While the manager is already loading or expanding, no new request is sent. Its broadcast
        // delivers the playlist once receivers register in onStart.
        if (!Audio579140_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load the saved playlist from disk; while track info is restored any age will do
            loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the theme has no toolbar colours: the controls keep their own.
        if (textColor == -1) {
            return;
        }

        int[] icons = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : icons) {
            ImageView iv = (ImageView) findViewById(id);
            if (iv != null) {
                iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }

        int[] texts = {R.id.track_title, R.id.time_current, R.id.time_total};
        for (int id : texts) {
            TextView tv = (TextView) findViewById(id);
            if (tv != null) {
                tv.setTextColor(textColor);
            }
        }

        // The shuffle and repeat icons then show their modes: off halfway toward the background.
        primaryColor = textColor;
        secondaryColor = ThemeUtils.getInactiveColor(backgroundColor, textColor);
        updateModeIcons();
    }

    @Override
    public void onStart() {
        super.onStart();

        // bindPending stops a second bind request while the first has not yet connected.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.mivorio.dev844351.app981088.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev844351.app981088.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app981088.Audio579140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev844351.app981088.Audio579140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev844351.app981088.Audio579140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the service connects, so the controls first show the "no track" state. They
        // update again from onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Broadcasts sent while stopped were missed. An EXPANDED status rebuilds the playlist; a
        // SAVED one reloads it with the one-day age.
        PlaylistStatus status = Audio579140_PlaylistManager.readStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is saving or expanding, so two writes of the
        // same file are never queued together.
        if (playlist != null && !Audio579140_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
        }

        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start. A null seek
        // bar also ends the progress updates.
        titleView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Clean up callbacks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing.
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
    }

    /**
     * Passes the resource array ids and the playlist file name to the manager service. The result
     * arrives as PLAYLIST_EXPANDED, and the manager saves the file afterwards because
     * SAVE_AFTER_EXPANDING is set.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev844351.app981088.Audio579140.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio579140_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio579140/playlist_2";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.activityClassName = getClass().getName();

        Audio579140_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILES_RES_ID", R.array.Audio579140_track_files);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio579140_track_titles);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio579140_track_descriptions);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio579140_track_types);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", "Audio579140_playlist.json");
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
    }

    /**
     * maxAge is passed as is to the manager: one day normally, 0 while track info is restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev844351.app981088.Audio579140.PlaylistManager.action.LOAD", null, this, Audio579140_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", "Audio579140_playlist.json");
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The manager reads the playlist from its static slot. It is set here before the save request
     * is sent.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent("com.mivorio.dev844351.app981088.Audio579140.PlaylistManager.action.SAVE", null, this, Audio579140_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev844351.app981088.PlaylistManager.extra.FILENAME", "Audio579140_playlist.json");

        Audio579140_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds the adapter once and later swaps in the new playlist, so the RecyclerView keeps its
     * scroll state.
     */
    private void refreshPlaylistView() {
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio579140);
            recyclerView.setAdapter(adapter);
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        Analytics.trackEvent("Audio", "Play", "Audio579140");
    }

    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // An index with no row in the adapter plays nothing and leaves the service untouched.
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
            play.putExtra("com.mivorio.dev844351.app981088.extra.TRACK_INDEX", index);
            startService(play);

            // If the service was unbound, the same play intent is used to bind. The UI then
            // refreshes from onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The music controls: stop comes through android:onClick in music_controls.xml, the others
     * through the listeners set in onCreate.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, the play action starts track 0.
                play.putExtra("com.mivorio.dev844351.app981088.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.mivorio.dev844351.app981088.extra.PLAYER_TYPE", 0);
                startService(play);

                Analytics.trackEvent("Audio", "Play", "Audio579140");
            }
        } else if (id == R.id.pause || id == R.id.stop) {
            if (audioService != null) {
                String action = id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // When this playlist is not the one playing, only the local index moves and nothing
            // starts playing.
            if (isPlayingThisPlaylist()) {
                String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                refreshPlaybackUi();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL counts as on, so a press turns it off.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, R.string.audio_shuffle_is_on);
            } else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
                    break;
            }
        }
    }

    /** The modes live in the preferences file the other screens use, so they are shared. */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev844351.app981088.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getModePreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.PlayOrder getShuffleMode() {
        return Playlist.PlayOrder.valueOf(getModePreferences().getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, int messageId) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        getModePreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        updateModeIcons();
        showToast(messageId);
    }

    private void setShuffleMode(Playlist.PlayOrder playOrder, int messageId) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
            // The service's list is reshuffled unless it already has this list's order, as when
            // it is the same object.
            if (playOrder == Playlist.PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTrackOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        getModePreferences().edit().putString("PLAYLIST_MODE", playOrder.name()).commit();
        updateModeIcons();
        showToast(messageId);
    }

    /** One toast is reused, so quick presses replace its text instead of queuing toasts. */
    private void showToast(int messageId) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(messageId);
        toast.show();
    }

    private void updateModeIcons() {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(getShuffleMode() == Playlist.PlayOrder.SHUFFLE ? primaryColor : secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            repeat.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? secondaryColor : primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Group 6 is the track info action and the item id carries the playlist position, as in the
     * other screens.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null) {
            // Track info
            AudioItem audioItem = playlist.getItem(item.getItemId());
            if (audioItem != null) {
                gettingTrackItem = audioItem;

                showDialog(3);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called from TrackResolvedListenerAlt on a stream lookup's result. Everything that touches
     * dialogs or fields shown in them is posted to the handler so it runs on the main thread.
     */
    void buildAndShowInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        gettingTrackItem = null;

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                // ShoutcastInfo.empty() is compared by identity as a "no data" marker.
                if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    // With a stream title the track info title becomes two paragraphs.
                    if (shoutcast.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + shoutcast.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = getString(shoutcast.status !=
                            0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newline +
                            getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate, shoutcast.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /** The lookup is over: no task to cancel and no item to fetch after a restart. */
    void endTrackInfoLookup() {
        gettingTrackItem = null;
        trackInfoTask = null;
    }

    /** New info opens at the top of the dialog. */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /** Nothing more to hand to the dialog before it shows. */
    void prepareTrackInfoDialog() {
    }

    /**
     * True for any non-null url that differs from lastFailedStreamUrl, the url of the stream whose
     * lookup failed last.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastFailedStreamUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2/*TRACK_INFO_DIALOG*/:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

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
            case 3/*TRACK_INFO_PROGRESS_DIALOG*/:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and forgets the item, so no info dialog opens later.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2/*TRACK_INFO_DIALOG*/) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                tv.setText(getString(R.string.track_has_no_title));
            } else {
                tv.setText(trackInfoTitle);
            }

            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                // The scroll is posted so it applies after the text has been laid out.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3/*TRACK_INFO_PROGRESS_DIALOG*/) {
            // Dialog 3 starts its fetch here, so the fetch runs again when the managed dialog is
            // shown after recreation.
            final AudioItem item = gettingTrackItem;
            if (item == null) {
                // No item to fetch: the progress dialog goes on the next loop pass, with a toast.
                handler.post(new TrackInfoFailedRunnableAlt(this));
            } else if (item.type.isStream()) {
                // A stream whose url equals lastFailedStreamUrl skips the query and shows the basic
                // info.
                if (!isNewTrackInfo(item.uri)) {
                    buildAndShowInfo(item, ShoutcastInfo.empty());
                } else {
                    StreamMetadataTask task = new StreamMetadataTask(new TrackResolvedListenerAlt(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            } else {
                TrackInfoCallbackAlt callback = new TrackInfoCallbackAlt(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        // Asset uris are relative to the playlist folder when one is set. After
                        // recreation the dialog is prepared before the playlist is loaded again.
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();

                        // ignore track info if unable to read asset
                        trackInfoTask = null;
                        gettingTrackItem = null;

                        handler.post(new TrackInfoRunnableAlt(this, item));
                    }
                } else {
                    FileInfoTask task = new FileInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * Hides the heading, divider and text of a track info section when the text is null or empty.
     *
     * @return true when the section shows
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView tv = (TextView) trackInfoView.findViewById(textId);
        tv.setText(shown ? text : "");
        tv.setVisibility(visibility);
        return shown;
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's playback never updates these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev844351.app981088.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Pause shows while a track prepares or plays, play otherwise.
                setPlayPauseVisible(state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Playing);

                // The seek bar and the time labels follow the new state.
                updateSeekBar();

                // The rows show the play marker from the playlist's state.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.mivorio.dev844351.app981088.broadcast.POSITION_CHANGED".equals(action)) {
                setSeekPosition(intent.getIntExtra("com.mivorio.dev844351.app981088.extra.SEEK_POSITION", 0));
            } else if ("com.mivorio.dev844351.app981088.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev844351.app981088.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev844351.app981088.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev844351.app981088.Audio579140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing fresh saved to load, so build the playlist instead
                expandPlaylist();
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager hands over the playlist
                // through a static.
                Playlist managerPlaylist = Audio579140_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // The saved shuffle and repeat modes win over those of the file.
                    playlist.repeatMode = getRepeatMode();
                    playlist.playOrder = getShuffleMode();

                    syncServicePlaylist();

                    refreshPlaylistView();
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Hands this screen's playlist to the audio service unless the service holds another screen's
     * playlist. The service's current track stays selected and its state is copied, so the rows
     * show what plays.
     */
    private void syncServicePlaylist() {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            if (!servicePlaylist.isSamePlaylist(playlist)) {
                return;
            }
            AudioItem current = audioService.getCurrentItem();
            int index = current != null ? playlist.indexOfUri(current.uri) : -1;
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            }
            playlist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            syncServicePlaylist();

            refreshPlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * When the service is missing or on another playlist, the controls show "no track".
     */
    private void refreshPlaybackUi() {
        if (!isPlayingThisPlaylist()) {
            setPlayPauseVisible(false);
            setTrackTitle(getString(R.string.no_track));
        } else {
            if (audioService.isPrepared()) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisible(audioService.isPlaying());
        }

        updateSeekBar();
        updateModeIcons();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The seek bar and the time labels follow the service while it holds a prepared track of this
     * playlist, once a second while it plays. Otherwise they show the start and the bar is off.
     */
    private void updateSeekBar() {
        // Looked up on every call, since onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean prepared = isPlayingThisPlaylist() && audioService.isPrepared();
        seekBar.setEnabled(prepared);
        if (prepared) {
            seekBar.setMax(audioService.getDuration());
            setTime(R.id.time_total, audioService.getDuration());
            setSeekPosition(audioService.getCurrentPosition());
            if (audioService.isPlaying()) {
                seekBar.removeCallbacks(progressUpdater);
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setSeekPosition(0);
            setTime(R.id.time_total, 0);
        }
    }

    /** Reposts itself every second while the service plays; a null seek bar ends the chain. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && isPlayingThisPlaylist()) {
                setSeekPosition(audioService.getCurrentPosition());
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    private void setSeekPosition(int position) {
        if (seekBar != null) {
            seekBar.setProgress(position);
        }
        setTime(R.id.time_current, position);
    }

    /** -1, an unknown time (no track or a live stream), shows as 0:00 too. */
    private void setTime(int id, int millis) {
        TextView tv = (TextView) findViewById(id);
        if (tv != null) {
            tv.setText(TimeFormat.format(millis));
        }
    }

    /**
     * Pause shows only while playback is wanted and the service is on this playlist. Otherwise the
     * play button shows.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean flag = visible && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageView) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(flag ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageView) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
