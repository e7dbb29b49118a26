/*
 * Tests the Audio579209 screen through ScreenDriver, with a fresh AppHarness for each test. The
 * tests check the first-start manager events and playback with the total duration label. They
 * check that the paused time blinks only while the screen lives. They check track info for a
 * stream, an asset and a remote file, and the fallback dialog for an asset that cannot be opened.
 * They also check rotation during a lookup and the order of the share text. Saved playlists are
 * edited between two screen starts when a test needs a changed row.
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
import android.view.View;
import android.widget.TextView;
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
public class Audio579209Test {
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    /** The total time label shows the track's duration (30 s from the harness's media info). */
    @Test
    public void expandsSavesAndPlaysATappedRowShowingItsDuration() throws Exception {
        ScreenDriver screen = new ScreenDriver(harness, Audio579209.class, new Intent());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), screen.managerSaid);
        assertEquals(6, screen.list().getAdapter().getItemCount());

        screen.tap(1);
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Chime", harness.audioService.getCurrentItem().title);
        // The total label formats 30 s as "0:30".
        assertEquals("0:30", ((TextView) screen.activity.findViewById(R.id.time_total)).getText().toString());
    }

    /** The time blinks while a track is paused, and the blink ends with the screen. */
    @Test
    public void thePausedTracksBlinkEndsWhenTheScreenIsDestroyed() throws Exception {
        ScreenDriver screen = new ScreenDriver(harness, Audio579209.class, new Intent());
        screen.tap(1);
        screen.activity.findViewById(R.id.pause).performClick();
        // The pause click is handled before the blink is sampled.
        harness.run(Duration.ZERO);
        View time = screen.activity.findViewById(R.id.time_current);
        // The visibility takes two distinct values over 2 s, so it is blinking.
        assertEquals(2, visibilities(time).size());

        // After the screen is closed, the label holds a single visibility for the same 2 s.
        screen.close();
        assertEquals(1, visibilities(time).size());
    }

    /**
     * Samples a view's visibility four times, 500 ms of looper time apart, 2 s in all. It returns
     * the distinct values it saw: a set of size 2 means the visibility toggled, and a set of size
     * 1 means it stayed steady.
     */
    private static Set<Integer> visibilities(View view) {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(view.getVisibility());
        }
        return seen;
    }

    /** Asset and file tags reach the dialog through the tag listener, not the stream path. */
    @Test
    public void trackInfoOfAStreamAnAssetAndARemoteFileWithTheirTags() throws Exception {
        // Descriptors are keyed as "asset@" plus the offset, so the artist and year registered
        // under this key reach row 0's lookup.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = harness.app.getAssets().openFd("Audio579209/intro.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The album is keyed by the remote URL and belongs to row 2 only.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/remote.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Server album");
        ScreenDriver screen = new ScreenDriver(harness, Audio579209.class, new Intent());

        Dialog stream = screen.trackInfo(3);
        assertTrue(ScreenDriver.field(stream, R.id.title_text).startsWith("Live stream"));
        assertTrue(ScreenDriver.field(stream, R.id.shoutcast_text).startsWith(harness.app.getString(R.string.metadata_status_online)));

        Dialog tags = screen.trackInfo(0);
        assertEquals("Tone maker", ScreenDriver.field(tags, R.id.artist_text));
        assertEquals("1999", ScreenDriver.field(tags, R.id.year_text));
        // The asset dialog hides the stream status, so field returns null.
        assertNull(ScreenDriver.field(tags, R.id.shoutcast_text));

        Dialog file = screen.trackInfo(2);
        assertEquals("Server album", ScreenDriver.field(file, R.id.album_text));
    }

    /** An asset that cannot be opened shows the item's own title and description, no toast. */
    @Test
    public void anAssetThatCannotBeOpenedShowsTheFallbackDialog() throws Exception {
        new ScreenDriver(harness, Audio579209.class, new Intent()).close();
        // Points row 0's saved URI at an asset that does not exist, so the next start's lookup for
        // row 0 cannot open it.
        ScreenDriver.editSavedTrack(harness.app.getFileStreamPath("Audio579209_playlist.json"), 0, "uri", "Audio579209/gone.wav");
        ScreenDriver screen = new ScreenDriver(harness, Audio579209.class, new Intent());

        Dialog fallback = screen.trackInfo(0);
        assertEquals("Intro", ScreenDriver.field(fallback, R.id.title_text));
        assertEquals("A bundled tone of 440 Hz", ScreenDriver.field(fallback, R.id.description_text));
        // The fallback shows only the item's own title and description. The artist stays empty,
        // and no toast appears.
        assertNull(ScreenDriver.field(fallback, R.id.artist_text));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationWhileAnAssetIsLookedUpShowsItsInfoOnTheNewScreen() throws Exception {
        ScreenDriver screen = new ScreenDriver(harness, Audio579209.class, new Intent());
        assertEquals("Intro", ScreenDriver.field(screen.trackInfoAcrossRotation(0), R.id.title_text));
    }

    /** Share text: title (album, artist, year) and the url of a remote track. */
    @Test
    public void contextMenuSharesARowAndSetsItAsNotificationSound() throws Exception {
        // Runs once to create the saved playlist, then edits row 3's tags before the second start.
        new ScreenDriver(harness, Audio579209.class, new Intent()).close();
        ScreenDriver.editSavedTrack(harness.app.getFileStreamPath("Audio579209_playlist.json"), 3,
                "artist", "Band", "album", "Live", "year", "1999");
        ScreenDriver screen = new ScreenDriver(harness, Audio579209.class, new Intent());
        assertEquals("PLAYLIST_LOADED", screen.managerSaid.get(0));

        screen.select(3, 4);
        // This screen puts the album before the artist, unlike the order used in Audio579192Test.
        assertEquals(harness.app.getString(R.string.listening_to, "Live stream (Live, Band, 1999) http://localhost:8765/live"),
                screen.shared());

        screen.select(1, 2);
        // The requested permission is granted before the sound is checked.
        screen.grantRequestedPermission();
        assertEquals("Chime", screen.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
    }
}
