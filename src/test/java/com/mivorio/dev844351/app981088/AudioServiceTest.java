/*
 * Drives AudioService through start intents and checks the local broadcasts and state that result.
 * setUp registers a receiver that turns each broadcast into an "ACTION extra" string in sent,
 * creates the service, reaches the instance through its binder, and builds a four-track playlist
 * of file, remote and asset items. Each command starts the service with an action intent, then
 * idles the main looper so queued player callbacks and broadcasts run before the asserts; drain
 * returns what was sent and clears it. The shadow gives every data source a length of DURATION ms,
 * so idling that long ends a track.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcast actions.
     */
    private static final String APP = "com.mivorio.dev844351.app981088.";
    /**
     * Track length in ms that the shadow reports for every data source; endTrack idles for exactly
     * this long.
     */
    private static final int DURATION = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sent = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The second MediaInfo value is the prepare delay; 0 lets preparation finish on the next
        // looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so "…broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
                String action = intent.getAction().substring((APP + "broadcast.").length());
                // Each broadcast carries one extra; any action not matched earlier falls through
                // to ERROR_MESSAGE, and a missing int extra shows as -1.
                String extra = action.equals("STATE_CHANGED") ? intent.getStringExtra(APP + "extra.STATE")
                        : action.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT")
                        : action.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(APP + "extra.SEEK_POSITION", -1)
                        : action.equals("TRACK_CHANGED") ? "" + intent.getIntExtra(APP + "extra.TRACK_INDEX", -1)
                        : intent.getStringExtra(APP + "extra.ERROR_MESSAGE");
                sent.add(action + " " + extra);
            }
        }, filter);

        Intent start = new Intent(APP + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder holds a reference to the service, so tests call its methods and read its
        // player directly.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        playlist = playlist("Audio579111/playlist_0");
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Test");
        // The asset track "intro.wav" has no folder in its path; it is resolved from this folder.
        builder.folder = "Audio579136/playlist_1";
        // Paths, titles and types are parallel arrays, so index 2 is the remote track and index 3
        // the asset.
        return builder.addTracks(new String[] {"/music/a.mp3", "/music/b.mp3", "http://127.0.0.1/c.mp3", "intro.wav"},
                new String[] {"A", "B", "C", "Intro"}, new String[0], new String[] {"file", "file", "remote", "asset"}).build();
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -1 leaves the extra out, so the service acts on the current track.
        if (trackIndex != -1) {
            intent.putExtra(APP + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Without this idle, preparation and the broadcasts it triggers would not have happened
        // when the caller asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String drain() {
        String s = sent.toString();
        sent.clear();
        return s;
    }

    @Test
    public void aPauseWhileTheTrackPreparesHoldsItOncePreparedAndPlayGoesOn() {
        // A 500 ms prepare delay leaves a window in which pause and play arrive before the track
        // is prepared.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 500));
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 1);
        command(service.getPauseAction(), -1);
        // One second passes the delay: the track becomes prepared but must stay paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isPaused() && service.isPrepared());
        assertFalse(service.player.isPlaying());

        // paused and played again before it is prepared: it plays once prepared
        command(service.getNextAction(), -1);
        command(service.getPauseAction(), -1);
        command(service.getPlayAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 1);
        // Preparing and Playing both appear because the zero-delay prepare completes during the
        // idle in command.
        assertEquals("[TRACK_CHANGED 1, NOW_PLAYING_TEXT_CHANGED B, STATE_CHANGED Preparing, STATE_CHANGED Playing]", drain());
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(DURATION, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(DataSource.toDataSource("/music/b.mp3"), shadowOf(service.player).getDataSource());

        service.seekTo(5000);
        // The seek completes on the looper; idling delivers the POSITION_CHANGED 5000 broadcast.
        idle();
        command(service.getPauseAction(), -1);
        assertEquals("[POSITION_CHANGED 5000, STATE_CHANGED Paused]", drain());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);

        // PLAY of the paused track resumes where it was; after STOP it starts over
        command(service.getPlayAction(), 1);
        // Only a state broadcast, with no Preparing, shows the paused player was resumed rather
        // than prepared again.
        assertEquals("[STATE_CHANGED Playing]", drain());
        assertEquals(5000, service.getCurrentPosition());
        command(service.getStopAction(), -1);
        assertEquals("[STATE_CHANGED Stopped]", drain());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The service reports -1 as the position once stopped.
        assertEquals(-1, service.getCurrentPosition());
        command(service.getPlayAction(), 1);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(drain().contains("STATE_CHANGED Preparing"));

        // a remote track streams
        command(service.getNextAction(), -1);
        assertEquals("[TRACK_CHANGED 2, NOW_PLAYING_TEXT_CHANGED C, STATE_CHANGED Preparing, STATE_CHANGED Playing]", drain());
        assertTrue(service.isStreaming());
        command(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        // an asset plays from the playlist's folder
        command(service.getPlayAction(), 3);
        assertTrue(service.isPlaying());
    }

    @Test
    public void advancesAtTheEndOfATrackByRepeatModeAndPlayOrder() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 1);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Idling DURATION ms lets the playing track reach its end, and the service picks the next
        // track by repeat mode.
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        endTrack();
        endTrack();
        endTrack();
        // From index 1 under ALL_TRACKS, three track ends go to 2, to 3, then wrap to 0.
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        // With repeat OFF and a shuffled order, four track ends must visit all four tracks once
        // and then stop.
        playlist.shuffle();
        HashSet<Integer> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            played.add(playlist.getCurrentIndex());
            endTrack();
        }
        assertEquals(4, played.size());
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    private static void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    @Test
    public void reportsErrorsOfTheDataSourceAndThePlayer() {
        // Makes setting a.mp3 as data source throw, so preparing track 0 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/a.mp3"), new IOException("no such file"));
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        // The failure ends in Stopped and an error naming the track title, not its path.
        assertEquals("[TRACK_CHANGED 0, NOW_PLAYING_TEXT_CHANGED A, STATE_CHANGED Preparing, STATE_CHANGED Stopped, ERROR Unable to play A]", drain());
        assertFalse(service.isPrepared());

        command(service.getPlayAction(), 1);
        drain();
        // Fires the player's error listener during playback of track 1 to test the second error
        // path.
        shadowOf(service.player).invokeErrorListener(1, 0);
        idle();
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play B]", drain());
    }

    @Test
    public void pausesOnFocusLossDucksAndResumesOnGain() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        // The service's focus listener is taken from the last request the shadow AudioManager
        // recorded.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        // Ducking keeps playing and lowers the volume to 0.2.
        assertEquals(0.2f, shadowOf(service.player).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(1.0f, shadowOf(service.player).getLeftVolume(), 0.001f);

        // a pause the user asked for stays paused when focus comes back
        command(service.getPauseAction(), -1);
        // Focus gain resumes only a pause caused by focus loss, not one the user asked for.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void playsByPlaylistIdWhatTheManagerLoads() throws IOException {
        Playlist saved = playlist("Audio579111/playlist_1");
        // Writes the playlist to app storage as the file the manager will read.
        new Playlist.PlaylistLoader(saved).save(app, "Audio579111_playlist.json");
        Intent play = playById("Audio579111_playlist.json", "Downloaded");
        // With a playlist id, the service stops and shows the given title until the manager has
        // loaded the playlist.
        assertEquals("[STATE_CHANGED Stopped, NOW_PLAYING_TEXT_CHANGED Downloaded]", drain());

        // Sending the PendingIntent queued the manager's load intent as the next started service;
        // the test runs it by hand.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio579111_PlaylistManager.class, load).create().handleIntent();
        idle();
        assertEquals("Audio579111/playlist_1", service.getPlaylist().id);
        // The loaded playlist starts at index 2, taken from the TRACK_INDEX extra of the play
        // intent.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // a load that finds no file ends in Stopped and an error
        app.deleteFile("Audio579111_playlist.json");
        service.setPlaylist(playlist);
        controller.withIntent(play).startCommand(0, 2);
        drain();
        Robolectric.buildIntentService(Audio579111_PlaylistManager.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        idle();
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to load the playlist]", drain());
        assertTrue(service.isStopped());
    }

    /**
     * Builds a PLAY intent that names a playlist by id and carries a PendingIntent telling the
     * manager to load it from filename; the service's current playlist is first reset to the test
     * one.
     */
    private Intent playById(String filename, String title) {
        service.setPlaylist(playlist);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(APP + "extra.TRACK_INDEX", 2);
        play.putExtra(APP + "extra.PLAYER_TYPE", 0);
        play.putExtra(APP + "extra.PLAYLIST_ID", "Audio579111/playlist_1");
        play.putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audio579111_PlaylistManager.getActionPrefix());
        play.putExtra(APP + "extra.TITLE", title);
        play.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, IdGenerator.next(), Audio579111_PlaylistManager.createLoadIntent(app, filename), 0));
        controller.withIntent(play).startCommand(0, 1);
        idle();
        return play;
    }
}
