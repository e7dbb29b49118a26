/*
 * Tests the Audio579192 screen through ScreenDriver, with a fresh AppHarness for each test that is
 * closed afterwards. The tests cover the manager's events on first start, playing a tapped row,
 * and track info for a stream, an asset and a remote file. They also cover cancelling the progress
 * dialog, rotating during an asset lookup, and the context menu's share and notification-sound
 * entries. Retriever metadata is registered before the screen starts, so the lookups it triggers
 * find it.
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
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio579192Test {
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void expandsSavesAndPlaysATappedRow() throws Exception {
        ScreenDriver screen = new ScreenDriver(harness, Audio579192.class, new Intent());
        // On first start there is no saved playlist, so the manager reports NOT_LOADED, then
        // EXPANDED, then SAVED, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), screen.managerSaid);
        assertEquals(6, screen.list().getAdapter().getItemCount());

        screen.tap(1);
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Chime", harness.audioService.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfAStreamAnAssetAndARemoteFile() throws Exception {
        // Asset metadata is keyed by "asset@" and the start offset. The descriptor is only needed
        // until that key is built.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = harness.app.getAssets().openFd("Audio579192/intro.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        afd.close();
        // The remote file's metadata is keyed by its URL, so only row 2 gets the year "2001".
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/remote.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ScreenDriver screen = new ScreenDriver(harness, Audio579192.class, new Intent());

        Dialog stream = screen.trackInfo(3);
        assertTrue(ScreenDriver.field(stream, R.id.title_text).startsWith("Live stream"));
        assertTrue(ScreenDriver.field(stream, R.id.shoutcast_text).startsWith(harness.app.getString(R.string.metadata_status_online)));

        Dialog asset = screen.trackInfo(0);
        assertEquals("Intro", ScreenDriver.field(asset, R.id.title_text));
        assertEquals("Tone maker", ScreenDriver.field(asset, R.id.artist_text));
        // An asset has no stream status, so field returns null for shoutcast_text.
        assertNull(ScreenDriver.field(asset, R.id.shoutcast_text));

        Dialog file = screen.trackInfo(2);
        assertEquals("2001", ScreenDriver.field(file, R.id.year_text));
    }

    /** The lookup is held as a Cancellable: cancelling dialog 3 stops it, so no info dialog opens. */
    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        ScreenDriver screen = new ScreenDriver(harness, Audio579192.class, new Intent());
        // Row 0's lookup is left running under progress dialog 3.
        screen.select(0, 6);
        Dialog progress = shadowOf(screen.activity).getDialogById(3);
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        // Cancelling runs a listener, so the 300 ms sleep gives any background lookup time to end
        // before the main looper runs. Afterwards neither the progress dialog nor info dialog 2
        // exists.
        Thread.sleep(300);
        screen.harness.run(Duration.ZERO);
        assertNull(shadowOf(screen.activity).getDialogById(3));
        assertNull(shadowOf(screen.activity).getDialogById(2));
    }

    @Test
    public void rotationWhileAnAssetIsLookedUpShowsItsInfoOnTheNewScreen() throws Exception {
        ScreenDriver screen = new ScreenDriver(harness, Audio579192.class, new Intent());
        assertEquals("Intro", ScreenDriver.field(screen.trackInfoAcrossRotation(0), R.id.title_text));
    }

    /** Share text: title (artist, album, year) and the url of a remote track. */
    @Test
    public void contextMenuSharesARowAndSetsItAsNotificationSound() throws Exception {
        // The first start writes the playlist file and is closed. Row 3 is then edited on disk, so
        // the second start loads the edited file.
        new ScreenDriver(harness, Audio579192.class, new Intent()).close();
        ScreenDriver.editSavedTrack(harness.app.getFileStreamPath("Audio579192_playlist.json"), 3,
                "artist", "Band", "album", "Live", "year", "1999");
        ScreenDriver screen = new ScreenDriver(harness, Audio579192.class, new Intent());
        // A playlist file now exists, so the manager's first event is PLAYLIST_LOADED instead of
        // NOT_LOADED.
        assertEquals("PLAYLIST_LOADED", screen.managerSaid.get(0));

        screen.select(3, 4);
        // This screen orders the share details as artist, album, year, followed by the remote URL.
        assertEquals(harness.app.getString(R.string.listening_to, "Live stream (Band, Live, 1999) http://localhost:8765/live"),
                screen.shared());

        screen.select(1, 2);
        // The permission request is answered before setting the sound can finish.
        screen.grantRequestedPermission();
        assertEquals("Chime", screen.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
    }
}
