/*
 * Launches the Audio579140 screen with the same intent and component the launcher would use, then
 * drives it as a user would: it taps rows, presses the transport controls, moves the seek bar and
 * long-presses rows to open track info. Each test shares the harness, the activity and the
 * recycler list that startFromTheLauncher sets up, and after each action it checks the harness's
 * audio service as well as the views. Time moves either through harness.run or by idling the main
 * looper. Idling the looper advances looper time, not wall-clock time, so the 30-second tracks do
 * not end while a check is running.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.nio.file.Files;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screen height is set to 800dp. The tests fetch view holders for positions up to 4, and
 * findViewHolderForAdapterPosition finds a holder only for a row that has been laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio579140Test {

    private AppHarness harness;
    private Audio579140 activity;
    private RecyclerView list;

    @Before
    public void startFromTheLauncher() throws Exception {
        harness = new AppHarness();
        // The query returns the launcher-category activities in the app's own package. The stream
        // keeps the one whose class name ends in .Audio579140. Optional.get throws
        // NoSuchElementException if no launcher activity matches.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(harness.app.getPackageName());
        launch = new Intent(launch).setComponent(harness.app.getPackageManager()
                .queryIntentActivities(launch, 0).stream()
                .filter(info -> info.activityInfo.name.endsWith(".Audio579140")).findFirst().get()
                .activityInfo.getComponentName());
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // recycler is laid out before any test reads it.
        activity = Robolectric.buildActivity(Audio579140.class, launch).setup().get();
        // Two seconds of harness time pass before the list is read, because the tests expect all
        // six rows to be present at once.
        harness.run(Duration.ofSeconds(2));
        list = activity.findViewById(R.id.recycler);
    }

    @After
    public void close() {
        // Clears the file descriptor transform that the track info test installs, so later tests
        // see the default DataSource keys.
        DataSource.reset();
        harness.close();
    }

    /**
     * Casts without checking, so a view that is not a TextView fails with ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Long-presses the row and picks "Track info" from its context menu. */
    private Dialog trackInfo(int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        harness.run(Duration.ZERO);
        // The context menu appears as an AlertDialog and is the latest dialog at this point. Its
        // ListView holds the menu entries.
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) menu).getListView();
        // Clicks the first entry, child 0 at position 0.
        items.performItemClick(items.getChildAt(0), 0, 0);
        // The two seconds let the lookup finish. After that the latest dialog is the info dialog,
        // not the menu.
        harness.run(Duration.ofSeconds(2));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsItsExpandedPlaylistSavedByItsManagerAndPlaysATappedRow() throws Exception {
        // The expanded playlist has six rows, and row 4 is "Episode 1".
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Episode 1", text(list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.title)));
        // The manager writes the playlist into the app's files directory. new JSONObject throws if
        // the file is not valid JSON, and the raw text is passed as the failure message.
        String saved = new String(Files.readAllBytes(activity.getFileStreamPath("Audio579140_playlist.json").toPath()), "UTF-8");
        assertTrue(saved, new JSONObject(saved).toString().contains("episode2.wav"));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // a second of the track, not of the wall clock: the track must not end yet
        harness.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AudioService.PlaybackState.Playing, harness.audioService.getState());
        assertEquals("Audio579140/chime.wav", harness.audioService.getCurrentItem().uri);
        assertEquals("Chime", text(activity.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The play marker appears only in the row of the current track, here row 1.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.play_marker).getVisibility());
    }

    /** Taps a view and lets the service and the screen answer, in looper time (tracks are 30 s). */
    private void press(View view) {
        view.performClick();
        harness.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void controlsCommandTheServiceAndTheSeekBarFollowsIt() {
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Row 0 is "Intro". The tracks are 30 s long, which is why the bar's maximum is 30000.
        press(list.findViewHolderForAdapterPosition(0).itemView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(30000, bar.getMax());
        // The bar counts milliseconds. After 2.5 s of looper time the progress is at least 2000.
        assertTrue(bar.getProgress() >= 2000);
        assertEquals(TimeFormat.format(bar.getProgress()), text(activity.findViewById(R.id.time_current)));
        assertEquals("0:30", text(activity.findViewById(R.id.time_total)));
        // Calls the listener with fromUser true, the way a drag by the user would, to seek to
        // 15000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 15000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(harness.audioService.getCurrentPosition() >= 15000);
        // TimeFormat shows m:ss, so 15000 ms reads as "0:15".
        assertEquals("0:15", text(activity.findViewById(R.id.time_current)));

        press(activity.findViewById(R.id.pause));
        assertTrue(harness.audioService.isPaused());
        press(activity.findViewById(R.id.play));
        assertTrue(harness.audioService.isPlaying());
        // next moves from Intro to Chime, and prev returns to Intro. Playback stays on throughout.
        press(activity.findViewById(R.id.next));
        assertEquals("Chime", harness.audioService.getCurrentItem().title);
        press(activity.findViewById(R.id.prev));
        assertEquals("Intro", harness.audioService.getCurrentItem().title);
        assertTrue(harness.audioService.isPlaying());
        // stop reaches the screen through android:onClick
        press(activity.findViewById(R.id.stop));
        assertTrue(harness.audioService.isStopped());
        // Stopping resets both the bar and the current time label to zero.
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(activity.findViewById(R.id.time_current)));

        // Each indicator tap changes the service's mode and shows a toast. The repeat indicator
        // also switches to the repeat-one drawable.
        press(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.PlayOrder.SHUFFLE, harness.audioService.getPlayOrder());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        press(activity.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audioService.getRepeatMode());
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void showsTrackInfoOfAStreamAndAnAssetAndAToastWithoutAnItem() throws Exception {
        // Row 3 is a stream. Its title text is the item title, a blank line, and then "live".
        Dialog stream = trackInfo(3);
        assertEquals("Live stream\n\nlive", text(stream.findViewById(R.id.title_text)));
        // The status text begins with the online string, contains the max-listeners string for 32
        // and ends with the bitrate string for 128. The artist field stays hidden.
        String status = text(stream.findViewById(R.id.shoutcast_text));
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(status, status.endsWith(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals(View.GONE, stream.findViewById(R.id.artist_text).getVisibility());
        stream.cancel();
        // Robolectric's showDialog prepares a managed dialog only when it creates it
        activity.removeDialog(2);

        // The transform turns a file descriptor into the key "asset@" plus its offset. The key
        // built here for intro.wav therefore matches the one the retriever sees when the app opens
        // the same asset. The descriptor can be closed once the key is built.
        DataSource.setFileDescriptorTransform((fd, off) -> "asset@" + off);
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio579140/intro.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog tags = trackInfo(0);
        assertEquals("Intro", text(tags.findViewById(R.id.title_text)));
        assertEquals("Tone maker", text(tags.findViewById(R.id.artist_text)));
        assertEquals("2024", text(tags.findViewById(R.id.year_text)));
        // Fields without a value are hidden, and the stream status field is hidden for an asset.
        // The description comes from the playlist item.
        assertEquals(View.GONE, tags.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, tags.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A bundled tone of 440 Hz", text(tags.findViewById(R.id.description_text)));
        tags.cancel();
        // Running the harness lets the cancel callback clear showingTrackInfo.
        harness.run(Duration.ZERO);
        assertFalse(activity.showingTrackInfo);

        // Dialog 3 is shown with no track selected, so the screen shows the
        // unable-to-get-track-info toast instead.
        activity.showDialog(3);
        harness.run(Duration.ZERO);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
