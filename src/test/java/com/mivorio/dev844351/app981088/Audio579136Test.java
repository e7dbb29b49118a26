/*
 * Drives Audio579136 through ScreenDriver on top of a fresh AppHarness per test. The tests cover
 * loading and saving the playlist (as logged in managerSaid), playback with the blinking elapsed
 * time, the AutoPlayTrack extra, and track-info dialogs including across a rotation. They also
 * cover sharing and setting the notification sound. Tags come from ShadowMediaMetadataRetriever.
 * Some tests launch once to write the saved playlist file, edit a track in it, and launch again so
 * the change is loaded.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio579136Test {
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    /**
     * Samples the elapsed-time view six times 300 ms apart (1.8 s in all) and returns the distinct
     * visibilities: a blinking view yields both VISIBLE and INVISIBLE, a steady one yields a
     * single value.
     */
    private Set<Integer> timeVisibility(ScreenDriver screen) {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            seen.add(screen.activity.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    /** As its comments say (no slip, kept): the time blinks while a track plays, holds still while paused. */
    @Test
    public void expandsSavesAndPlaysATappedRowWithTheTimeBlinkingWhilePlaying() throws Exception {
        ScreenDriver screen = new ScreenDriver(harness, Audio579136.class, new Intent());
        // On a first launch there is no saved playlist, so the manager reports not loaded, then
        // expanded, then saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), screen.managerSaid);
        assertEquals(6, screen.list().getAdapter().getItemCount());

        // Row 1 is the track titled "Chime".
        screen.tap(1);
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Chime", harness.audioService.getCurrentItem().title);
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), timeVisibility(screen));

        screen.activity.findViewById(R.id.pause).performClick();
        // Duration.ZERO runs only what is already due, without advancing the clock.
        harness.run(Duration.ZERO);
        assertTrue(harness.audioService.isPaused());
        // One distinct value means the time no longer blinks once paused.
        assertEquals(1, timeVisibility(screen).size());
    }

    @Test
    public void aPauseInTheHiddenBlinkPhaseShowsTheElapsedTime() throws Exception {
        ScreenDriver screen = new ScreenDriver(harness, Audio579136.class, new Intent());
        screen.tap(1);
        View time = screen.activity.findViewById(R.id.time_current);
        // Waits at most 20 × 100 ms for the hidden phase of the blink, so the pause lands while
        // the time is invisible.
        for (int i = 0; i < 20 && time.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(View.INVISIBLE, time.getVisibility());
        screen.activity.findViewById(R.id.pause).performClick();
        harness.run(Duration.ZERO);
        // Pausing must make the time visible even when it falls in the hidden phase.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /** The guard's comment: autoplay only when the service is stopped (or paused elsewhere). */
    @Test
    public void autoplaysTheLaunchTrackOnlyWhenTheServiceIsStopped() throws Exception {
        // The service is stopped on this first launch, so AutoPlayTrack 1 starts "Chime".
        new ScreenDriver(harness, Audio579136.class, new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Chime", harness.audioService.getCurrentItem().title);

        // With "Chime" already playing, AutoPlayTrack 0 must not switch tracks.
        new ScreenDriver(harness, Audio579136.class, new Intent().putExtra("AutoPlayTrack", 0));
        assertEquals("Chime", harness.audioService.getCurrentItem().title);
    }

    @Test
    public void stopSavesAndRestartReloadsThroughTheManagersOwnStatus() throws Exception {
        ScreenDriver screen = new ScreenDriver(harness, Audio579136.class, new Intent());
        screen.managerSaid.clear();
        // Pausing then stopping saves the playlist; restarting loads the saved file and saves
        // again, and the list is back to six rows.
        screen.controller.pause().stop();
        harness.run(Duration.ofSeconds(1));
        screen.controller.restart();
        harness.run(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), screen.managerSaid);
        assertEquals(6, screen.list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAStreamAnAssetAndARemoteFile() throws Exception {
        // Same offset-keyed transform as for the asset tags in Audio579111TrackInfoTest, so the
        // seeded artist matches the asset the activity opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = harness.app.getAssets().openFd("Audio579136/playlist_1/intro.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/remote.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Server album");
        ScreenDriver screen = new ScreenDriver(harness, Audio579136.class, new Intent());

        Dialog stream = screen.trackInfo(3);
        // The stream row's status section starts with the metadata_status_online text.
        assertTrue(ScreenDriver.field(stream, R.id.title_text).startsWith("Live stream"));
        assertTrue(ScreenDriver.field(stream, R.id.shoutcast_text).startsWith(harness.app.getString(R.string.metadata_status_online)));

        Dialog asset = screen.trackInfo(0);
        assertEquals("Intro", ScreenDriver.field(asset, R.id.title_text));
        assertEquals("Tone maker", ScreenDriver.field(asset, R.id.artist_text));
        assertNull(ScreenDriver.field(asset, R.id.shoutcast_text));

        Dialog file = screen.trackInfo(2);
        assertEquals("Server album", ScreenDriver.field(file, R.id.album_text));
        assertEquals("A track on the server, for download", ScreenDriver.field(file, R.id.description_text));
    }

    /** The top-level stream listener keeps a failed stream's url, so it is not looked up again. */
    @Test
    public void aStreamWhoseHostDoesNotAnswerShowsItsTitleAndIsNotLookedUpAgain() throws Exception {
        new ScreenDriver(harness, Audio579136.class, new Intent()).close();
        int port;
        // Port 0 binds any free port; closing the socket again leaves nothing listening there, so
        // the stream host does not answer.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/live";
        ScreenDriver.editSavedTrack(harness.app.getFileStreamPath("Audio579136_playlist.json"), 3, "uri", url);
        ScreenDriver screen = new ScreenDriver(harness, Audio579136.class, new Intent());
        Audio579136 activity = (Audio579136) screen.activity;

        Dialog first = screen.trackInfo(3);
        assertEquals("Live stream", ScreenDriver.field(first, R.id.title_text));
        assertNull(ScreenDriver.field(first, R.id.shoutcast_text));
        // The failed url is remembered on the activity.
        assertEquals(url, activity.lastFailedStreamUrl);

        first.dismiss();
        activity.removeDialog(2);
        // Asking for track info on the same row again must start no lookup task, because the url
        // is recorded as failed.
        screen.select(3, 6);
        assertNull(activity.trackInfoTask);
    }

    /** The top-level error runnable (not the removed nested one) closes dialog 3 with its toast. */
    @Test
    public void progressDialogWithoutAnItemClosesWithAToast() throws Exception {
        ScreenDriver screen = new ScreenDriver(harness, Audio579136.class, new Intent());
        // With no pending item, the waiting dialog closes itself and shows the
        // unable_to_get_track_info toast.
        screen.activity.showDialog(3);
        harness.run(Duration.ZERO);
        assertNull(shadowOf(screen.activity).getDialogById(3));
        assertEquals(harness.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationWhileAnAssetIsLookedUpShowsItsInfoOnTheNewScreen() throws Exception {
        ScreenDriver screen = new ScreenDriver(harness, Audio579136.class, new Intent());
        assertEquals("Intro", ScreenDriver.field(screen.trackInfoAcrossRotation(0), R.id.title_text));
        // the rotated screen asks its idle manager for the playlist again
        RecyclerView list = screen.controller.get().findViewById(R.id.recycler);
        screen.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        assertEquals(6, list.getAdapter().getItemCount());
    }

    /** Share text: title (album, artist, year) and the url of a remote track. */
    @Test
    public void contextMenuSharesARowAndSetsItAsNotificationSound() throws Exception {
        new ScreenDriver(harness, Audio579136.class, new Intent()).close();
        // Track 3 gets an artist, album and year in the saved file, so the next launch reports
        // PLAYLIST_LOADED instead of expanding.
        ScreenDriver.editSavedTrack(harness.app.getFileStreamPath("Audio579136_playlist.json"), 3,
                "artist", "Band", "album", "Live", "year", "1999");
        ScreenDriver screen = new ScreenDriver(harness, Audio579136.class, new Intent());
        assertEquals("PLAYLIST_LOADED", screen.managerSaid.get(0));

        screen.select(3, 4);
        // The share text is the title, then album, artist and year in parentheses, then the url of
        // the stream.
        assertEquals(harness.app.getString(R.string.listening_to, "Live stream (Live, Band, 1999) http://localhost:8765/live"),
                screen.shared());

        screen.select(1, 2);
        // The notification sound is set only after the requested permission is granted; row 1 is
        // "Chime".
        screen.grantRequestedPermission();
        assertEquals("Chime", screen.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
    }
}
