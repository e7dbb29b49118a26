/*
 * Launches Audio579111 from its launcher intent and waits until the list shows six rows. Each test
 * then picks the track-info context item on one row and reads the AlertDialog that appears. Asset
 * and remote rows get their tags from ShadowMediaMetadataRetriever. The stream row gets its status
 * from the harness's local server at AppHarness.PORT. Some tests catch AsyncTask work in a list
 * through overrideExecutor, so a rotation or a cancel happens before the lookup runs; shown()
 * closes and removes the dialog after each read, so the next lookup builds a new one.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Track info from the rows' context menu of Audio579111, started from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class Audio579111TrackInfoTest {
    /**
     * TRACK_INFO is the context menu item id handed to AppHarness.menuItem; INTRO, REMOTE and
     * STREAM are row positions in the expanded playlist.
     */
    private static final int TRACK_INFO = 6;
    private static final int INTRO = 0;
    private static final int REMOTE = 2;
    private static final int STREAM = 3;
    /**
     * Expected multi-line dialog text is assembled with the host's line separator rather than a
     * literal newline.
     */
    private static final String NL = System.lineSeparator();

    private AppHarness harness;
    private ActivityController<Audio579111> controller;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        // Every test begins from a screen whose playlist is already loaded; the harness is closed
        // again in tearDown.
        controller = start(harness);
    }

    @After
    public void tearDown() {
        harness.close();
    }

    /** The launcher start, run until the playlist is loaded and its feed expanded into six rows. */
    static ActivityController<Audio579111> start(AppHarness harness) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(harness.app, Audio579111.class);
        ActivityController<Audio579111> controller = Robolectric.buildActivity(Audio579111.class, launch).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Polls at most 100 times, advancing 100 ms of harness time each round (about 10 s), until
        // the adapter exists and holds six rows; if that never happens it returns anyway and later
        // assertions fail.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 6); i++) {
            harness.run(Duration.ofMillis(100));
        }
        return controller;
    }

    private Dialog trackInfo(int row) {
        // The item goes straight to onContextItemSelected, so no context menu is ever opened.
        controller.get().onContextItemSelected(AppHarness.menuItem(controller.get(), row, TRACK_INFO));
        return awaitInfoDialog();
    }

    private Dialog awaitInfoDialog() {
        // The info dialog may appear only after a background lookup, so the latest dialog is
        // polled 100 times at 50 ms steps; a dialog of another type, or one not showing, is passed
        // over.
        for (int i = 0; i < 100; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            harness.run(Duration.ofMillis(50));
        }
        throw new AssertionError("no track info dialog");
    }

    /**
     * The dialog's visible sections, "|" between them; then closed with OK. ShadowActivity prepares
     * a managed dialog only when it creates it (the device at every show), so it is removed too.
     */
    private String shown(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        // The order of these ids fixes the order of the sections joined in the result.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // Hidden sections are left out, so a track with no tags reads as just title and
            // description, for example "Intro|A bundled tone of 440 Hz".
            if (view.getVisibility() == View.VISIBLE) {
                text.append(text.length() > 0 ? "|" : "").append(view.getText());
            }
        }
        // button1 is the dialog's positive button; idling the main looper lets the dismissal
        // posted by the click run before the dialog is removed.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().removeDialog(2);
        return text.toString();
    }

    @Test
    public void streamDialogShowsTheHostsStatusAndSurvivesRotation() throws Exception {
        // The connection stays open, and has been read from, while the lookup runs, which is why
        // the expected status reports one listener.
        URLConnection listener = new URL("http://localhost:" + AppHarness.PORT + "/live").openConnection();
        Dialog before;
        try (InputStream in = listener.getInputStream()) {
            in.read(new byte[100]);
            before = trackInfo(STREAM);
        }
        // recreate plays a rotation: the old activity is destroyed and a new one built from its
        // saved state.
        controller.recreate();
        harness.run(Duration.ofMillis(200));
        // the device dismisses the old screen's managed dialog and shows it again on the new one
        before.dismiss();
        // The showingTrackInfo flag must survive recreation; showDialog(2) then plays the device's
        // re-show on the new screen.
        assertTrue(controller.get().showingTrackInfo);
        controller.get().showDialog(2);
        assertEquals("Live stream" + NL + NL + "live|The stream is online" + NL + "Listeners: 1 (1 unique)" + NL
                + "Peak listeners: 1" + NL + "Maximum listeners: 32" + NL + "Bitrate: 128 kbit/s"
                + "|A live stream of a looped tone", shown(awaitInfoDialog()));
    }

    @Test
    public void assetAndRemoteDialogsShowTheTagsTheRetrieverReports() throws Exception {
        // Keying file-descriptor sources by offset makes the source built here from the asset
        // equal the one the activity builds from the same asset, so the tags registered below
        // reach it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = harness.app.getAssets().openFd("Audio579111/intro.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The remote url gets an artist but no title, so its dialog falls back to "This track has
        // no title".
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/remote.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Server");
        assertEquals("Intro|Tone maker|Samples|2024|A bundled tone of 440 Hz", shown(trackInfo(INTRO)));
        assertEquals("This track has no title|Server|A track on the server, for download", shown(trackInfo(REMOTE)));
    }

    @Test
    public void aFailedStreamLookupShowsTheTitleAndIsNotRetried() throws Exception {
        // Stopping the server read out of the harness makes the stream lookup fail, leaving only
        // title and description.
        LocalMediaServer server = ReflectionHelpers.getField(harness, "server");
        server.stop();
        assertEquals("Live stream|A live stream of a looped tone", shown(trackInfo(STREAM)));
        // the host is back, but the stream's status is not asked again
        server.start(AppHarness.PORT);
        assertEquals("Live stream|A live stream of a looped tone", shown(trackInfo(STREAM)));
    }

    @Test
    public void rotationWhileAnAssetIsLookedUpShowsItsInfoOnTheNewScreen() throws Exception {
        // AsyncTask runnables are collected here instead of running, so the lookup is still
        // pending when the screen is recreated.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        controller.get().onContextItemSelected(AppHarness.menuItem(controller.get(), INTRO, TRACK_INFO));
        controller.recreate();
        // the device shows the waiting dialog again on the new screen, before its playlist is back
        controller.get().showDialog(3);
        // Running the held lookup after recreation checks that its result is delivered to the new
        // activity.
        held.forEach(Runnable::run);
        assertEquals("Intro|A bundled tone of 440 Hz", shown(awaitInfoDialog()));
    }

    @Test
    public void anUnopenableAssetNoItemAndCancelWhileWaiting() throws Exception {
        Audio579111 activity = controller.get();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // The folder is swapped for one that doesn't exist so the asset cannot be opened, then
        // restored; the dialog still shows title and description.
        String folder = playlist.folder;
        playlist.folder = "gone";
        assertEquals("Intro|A bundled tone of 440 Hz", shown(trackInfo(INTRO)));
        playlist.folder = folder;

        // Showing the waiting dialog with no pending item makes it close itself with a toast once
        // the harness runs.
        activity.showDialog(3);
        harness.run(Duration.ofMillis(100));
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity.onContextItemSelected(AppHarness.menuItem(activity, REMOTE, TRACK_INFO));
        // Because the lookup is held, the latest dialog is the waiting one.
        Dialog waiting = ShadowDialog.getLatestDialog();
        // Cancelling before the held lookup runs must leave no info dialog afterwards (the latest
        // is still the waiting one) and must clear both the pending item and the task.
        waiting.cancel();
        harness.run(Duration.ofMillis(100));
        held.forEach(Runnable::run);
        harness.run(Duration.ofMillis(100));
        assertFalse(waiting.isShowing());
        assertEquals(waiting, ShadowDialog.getLatestDialog());
        assertNull(activity.pendingTrackItem);
        assertNull(activity.metadataTask);
    }
}
