package com.mivorio.dev844351.app981088;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service every screen binds to and commands. It plays one track at a time from the
 * playlist a screen handed it, and shares that Playlist object with the screen: the playlist's
 * current index and playbackState always follow the player.
 * <p/>
 * Commands arrive as intents (the action getters); state changes go out as local broadcasts with
 * CATEGORY_DEFAULT. The getters that screens call from worker threads read volatile fields only.
 */
public class AudioService extends Service implements AudioFocusCallback, MediaControl,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev844351.app981088.audio.action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev844351.app981088.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev844351.app981088.broadcast.";
    private static final String MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app981088.PlaylistManager.extra.PLAYLIST_ID";
    private static final String CHANNEL_ID = "audio_playback";
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * The running service, for the static hooks the playlist managers call on their worker
     * threads. Set in onCreate, cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Written by the screens, always 0 so far: the position in ms the next prepared track starts
     * at. It is used once and then reset.
     */
    public int startPosition;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";

    /**
     * True while a PLAY by playlist id waits for its playlist: play it once it is loaded.
     */
    private boolean playWhenReady;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver managerReceiver;

    private int playerType;
    private boolean pausedByFocusLoss;

    MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioFocusHelper focusHelper;
    private AudioFocusRequest focusRequest;
    private AudioAttributes audioAttributes;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this, this);
        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        unregisterManagerReceiver();
        releasePlayer();
        abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            Playlist p = playlist;
            if (playlistId != null && (p == null || !playlistId.equals(p.id))) {
                loadAndPlay(intent, playlistId, trackIndex);
            }
            else if (trackIndex != -1) {
                playTrack(trackIndex);
            }
            else {
                play();
            }
        }
        else if (getPauseAction().equals(action)) {
            pausedByFocusLoss = false;
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action)) {
            Playlist p = playlist;
            if (p != null && p.next(Playlist.AdvanceReason.MANUAL)) {
                prepare(p.getCurrentIndex());
            }
        }
        else if (getPreviousAction().equals(action)) {
            Playlist p = playlist;
            if (p != null && p.previous()) {
                prepare(p.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /////////////////////////////////////////////////
    // Actions (instance methods, so that the component of the intent is getClass())

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /////////////////////////////////////////////////
    // Members the screens use

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only swaps the playlist: the track playing goes on. The screen shares the object with the
     * service from now on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * False clears a pending start: a PLAY by playlist id that waits for its playlist will not
     * play it. It never pauses what plays.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    @Override
    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * @return true while the player holds a prepared track, so position and duration are known
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * @return true when the current track comes over the network
     */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * @return the item the player holds, null before the first track
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the position in ms, -1 when no track is prepared
     */
    public int getCurrentPosition() {
        MediaPlayer mp = player;
        return prepared && mp != null ? mp.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in ms, -1 when no track is prepared or the track is a live stream
     */
    public int getDuration() {
        MediaPlayer mp = player;
        AudioItem item = currentItem;
        return prepared && mp != null && item != null && !item.type.isStream() ? mp.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared && player != null) {
            player.seekTo(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        Playlist p = playlist;
        return p != null ? p.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    /////////////////////////////////////////////////
    // Hooks of the playlist managers (called on their worker threads)

    /**
     * A manager loaded a fresh playlist. A PLAY by playlist id that waits for it plays it now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(loaded);
                }
            });
        }
    }

    /**
     * A manager expanded the playlist original; the expanded one reaches the service through the
     * screens' setPlaylist. A stopped service forgets the original so that no stale items play.
     */
    static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = instance;
        if (service != null && original != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.isStopped() && original.isSamePlaylist(service.playlist)) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    private void playlistLoaded(Playlist loaded) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        pendingPlaylistId = null;
        unregisterManagerReceiver();
        if (playWhenReady) {
            playWhenReady = false;
            playlist = loaded;
            playTrack(pendingTrackIndex != -1 ? pendingTrackIndex : Math.max(loaded.getCurrentIndex(), 0));
        }
    }

    /**
     * PLAY for a playlist the service does not hold: stop, show the title, fire the manager's load
     * intent and wait for onPlaylistLoaded, or for the manager's failure broadcast.
     */
    private void loadAndPlay(Intent intent, String playlistId, int trackIndex) {
        releasePlayer();
        abandonFocus();
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        nowPlayingText = title != null ? title : "";
        setState(PlaybackState.Stopped);
        sendNowPlayingText();

        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        playWhenReady = true;

        unregisterManagerReceiver();
        String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String id = intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID);
                    if (pendingPlaylistId != null && (id == null || id.equals(pendingPlaylistId))) {
                        loadFailed();
                    }
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        try {
            if (loadIntent == null) {
                loadFailed();
            }
            else {
                loadIntent.send();
            }
        }
        catch (PendingIntent.CanceledException e) {
            loadFailed();
        }
    }

    private void loadFailed() {
        pendingPlaylistId = null;
        playWhenReady = false;
        unregisterManagerReceiver();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.audio_error_playlist_not_loaded));
        stopSelf();
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /////////////////////////////////////////////////
    // Playback

    /**
     * Resumes a paused track, or plays the playlist's current track (the first when none is).
     */
    @Override
    public void play() {
        Playlist p = playlist;
        if (p != null) {
            playTrack(p.getCurrentIndex() != -1 ? p.getCurrentIndex() : 0);
        }
    }

    /**
     * Plays the track at index: a paused track resumes, a track that plays or prepares goes on,
     * any other is prepared from the start.
     */
    private void playTrack(int index) {
        Playlist p = playlist;
        AudioItem item = p != null ? p.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (AudioItem.areSameTrack(item, currentItem) && state != PlaybackState.Stopped) {
            p.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                pausedByFocusLoss = false;
                resume();
            }
            return;
        }
        prepare(index);
    }

    private void prepare(int index) {
        Playlist p = playlist;
        AudioItem item = p != null ? p.getItem(index) : null;
        if (item == null) {
            return;
        }
        releasePlayer();
        p.setCurrentIndex(index);
        currentItem = item;
        streaming = item.isRemote();
        // an untitled track is named as the list shows it
        nowPlayingText = item.title.length() > 0 ? item.title
                : p.size() > 1 ? getString(R.string.track_n, index + 1)
                : getString(R.string.single_track_default_title);

        player = new MediaPlayer();
        player.setAudioAttributes(audioAttributes);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        Intent bi = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        bi.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        bi.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", p.id);
        send(bi);
        sendNowPlayingText();
        setState(PlaybackState.Preparing);

        try {
            if (item.isAsset()) {
                String folder = p.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            failed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        // a track paused while it prepared stays paused
        if (state != PlaybackState.Paused && requestFocus()) {
            mp.start();
            setState(PlaybackState.Playing);
        }
        else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * At the end of a track the playlist moves on by its play order and repeat mode; at the end
     * of the list without repeat, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        if (p != null && p.next(Playlist.AdvanceReason.COMPLETED)) {
            prepare(p.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent bi = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        bi.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition());
        send(bi);
    }

    /**
     * Stopped goes out before the error, so a screen blanking its title on Stopped still shows
     * the message.
     */
    private void failed() {
        stop();
        sendError(getString(R.string.audio_error_playing, nowPlayingText));
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused && prepared && requestFocus()) {
            player.start();
            setState(PlaybackState.Playing);
        }
        // paused while it prepared: onPrepared starts it
        else if (state == PlaybackState.Paused && !prepared && player != null) {
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        releasePlayer();
        abandonFocus();
        pausedByFocusLoss = false;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /////////////////////////////////////////////////
    // Audio focus

    private boolean requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(focusHelper)
                        .build();
            }
            return focusHelper.requestFocus(focusRequest);
        }
        return focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusHelper.abandonFocus(focusRequest);
        }
        else {
            focusHelper.abandonFocus();
        }
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            player.setVolume(1.0f, 1.0f);
        }
        if (pausedByFocusLoss) {
            pausedByFocusLoss = false;
            resume();
        }
    }

    @Override
    public void onFocusLost(boolean isDucking) {
        if (isDucking) {
            if (player != null) {
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        }
        else if (state == PlaybackState.Playing) {
            pause();
            pausedByFocusLoss = true;
        }
    }

    /////////////////////////////////////////////////
    // Broadcasts and notification

    /**
     * The playlist's state follows before the broadcast, since receivers redraw their rows from it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            p.playbackState = newState;
        }
        Intent bi = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        bi.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        bi.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        send(bi);
        updateNotification();
    }

    private void sendNowPlayingText() {
        Intent bi = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        bi.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        send(bi);
    }

    private void sendError(String message) {
        Intent bi = new Intent(BROADCAST_PREFIX + "ERROR");
        bi.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(bi);
    }

    private void send(Intent bi) {
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * In the foreground while a track prepares or plays; a paused track keeps its notification,
     * a stopped one removes it.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
        }
        else if (state == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.id.audio_playback_notification, buildNotification());
        }
        else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Playlist p = playlist;
        if (p != null) {
            builder.setContentText(p.title);
            if (p.activityClassName != null) {
                Intent intent = new Intent().setClassName(this, p.activityClassName);
                intent.putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return builder.build();
    }
}
