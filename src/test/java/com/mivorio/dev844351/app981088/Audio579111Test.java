/*
 * End-to-end tests of Audio579111, each started from a launcher intent with AppHarness providing
 * the bound AudioService, the delivery of started services and the local HTTP server on port 8765.
 * Playlist loading, feed expansion, tag reading and saving run in the background and report
 * through the main looper. For that reason the helpers wait close to real time: waitFor alternates
 * service delivery, a short looper step and a short real sleep until a condition holds. launch
 * waits for the six rows of the sample playlist. The tests then work the rows, the control bar,
 * the toolbar and row menus, shuffle and repeat, refresh, the saved playlist file, the auto-play
 * extra, a foreign playlist in the service, and recreation.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Audio579111's jobs, each from its launcher start with the app's services (AppHarness). */
@RunWith(RobolectricTestRunner.class)
public class Audio579111Test {
    /**
     * Prefix of the intent actions and extras sent straight to the service.
     */
    private static final String APP = "com.mivorio.dev844351.app981088.";
    private AppHarness harness;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    /**
     * A negative autoPlayTrack leaves the AutoPlayTrack extra off the intent.
     */
    private ActivityController<Audio579111> launch(int autoPlayTrack) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(harness.app, Audio579111.class.getName());
        if (autoPlayTrack >= 0) {
            launch.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        ActivityController<Audio579111> controller = Robolectric.buildActivity(Audio579111.class, launch).setup();
        // the sample playlist has a feed: LOAD finds no file, EXPAND fetches the feed's two episodes
        waitFor(() -> rows(controller.get()).getAdapter() != null && rows(controller.get()).getAdapter().getItemCount() == 6);
        return controller;
    }

    /** Runs the app (about as fast as real time, so tracks of 30 s do not end) until condition holds. */
    private void waitFor(BooleanSupplier condition) {
        // Each round delivers started services, moves the looper clock 10 ms and sleeps 5 ms of
        // real time, so background threads progress; the test fails after 15 s of wall time.
        long end = System.currentTimeMillis() + 15000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            harness.deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            LockSupport.parkNanos(5_000_000);
        } while (!condition.getAsBoolean());
    }

    private void settle() {
        // uptimeMillis is the looper's clock, which waitFor moves 10 ms per round, so this runs
        // about ten rounds.
        long until = SystemClock.uptimeMillis() + 100;
        waitFor(() -> SystemClock.uptimeMillis() >= until);
    }

    private static RecyclerView rows(Audio579111 a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private View row(Audio579111 a, int position) {
        // Only laid-out rows have view holders, so a row off screen is scrolled to and settled
        // before its view is taken.
        if (rows(a).findViewHolderForAdapterPosition(position) == null) {
            rows(a).scrollToPosition(position);
            settle();
        }
        return rows(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int drawableOf(View parent, int id) {
        // getCreatedFromResId tells which drawable resource the icon was made from, so icons can
        // be compared by resource id.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Menu menu(Audio579111 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private void click(Audio579111 a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    private String shareText(Audio579111 a) {
        // Takes the next started activity, so each share must be read once, in the order it was
        // made.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsTracksAndPlaysATappedRowWithSeekBarAndTimes() {
        Audio579111 a = launch(-1).get();
        assertEquals("Audio 579111", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = {"Intro", "Chime", "Track 3", "Live stream", "Episode 1", "Episode 2"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(a, i), R.id.title));
            assertEquals(View.INVISIBLE, row(a, i).findViewById(R.id.play_marker).getVisibility());
        }
        // Before anything plays, the bar's title reads "No track".
        assertEquals("No track", text(a.getWindow().getDecorView(), R.id.track_title));

        // Tapping row 1 must play Chime, mark only that row with the play-circle icon, hide play
        // and show pause.
        row(a, 1).performClick();
        waitFor(() -> harness.audioService.isPlaying());
        assertEquals("Chime", harness.audioService.getCurrentItem().title);
        assertEquals("Chime", text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.play_marker).getVisibility());
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, drawableOf(row(a, 1), R.id.play_marker));
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        // the bar follows the service once a second; a drag seeks and the time label follows
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // AppHarness gives every data source a length of 30000 ms, hence the bar's maximum of
        // 30000 and a total of "0:30".
        assertEquals(30000, bar.getMax());
        assertEquals("0:30", text(a.getWindow().getDecorView(), R.id.time_total));
        // Two seconds of looper time with an update once a second puts progress at 2000 or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(bar.getProgress() >= 2000);
        assertEquals(TimeFormat.format(bar.getProgress()), text(a.getWindow().getDecorView(), R.id.time_current));
        // fromUser true makes this a drag, which must seek the service; 15000 ms formats as 15 s
        // with 0 minutes, "0:15".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 15000, true);
        settle();
        assertTrue(harness.audioService.getCurrentPosition() >= 15000);
        assertEquals("0:15", text(a.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void controlButtonsCommandTheServiceAndFollowIt() {
        Audio579111 a = launch(-1).get();
        // Play with no current track starts the first row, Intro.
        click(a, R.id.play);
        waitFor(() -> harness.audioService.isPlaying());
        assertEquals("Intro", harness.audioService.getCurrentItem().title);

        click(a, R.id.pause);
        assertTrue(harness.audioService.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // A paused row shows the pause-circle icon.
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, drawableOf(row(a, 0), R.id.play_marker));
        // the elapsed time blinks while paused
        View time = a.findViewById(R.id.time_current);
        // The label's visibility is sampled twice, 500 ms apart, and the two samples must differ.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());

        click(a, R.id.next);
        waitFor(() -> harness.audioService.isPlaying());
        assertEquals("Chime", harness.audioService.getCurrentItem().title);
        assertEquals("Chime", text(a.getWindow().getDecorView(), R.id.track_title));
        // Once next starts playing, the elapsed-time label is shown again.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(a, R.id.prev);
        waitFor(() -> harness.audioService.isPlaying() && "Intro".equals(harness.audioService.getCurrentItem().title));
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.play_marker).getVisibility());

        // Stop resets the bar and the elapsed label to zero, puts the stop icon on the row and
        // shows play again.
        click(a, R.id.stop);
        assertTrue(harness.audioService.isStopped());
        assertEquals(R.drawable.ic_stop_black_24dp, drawableOf(row(a, 0), R.id.play_marker));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsIconsAndMenuChecks() {
        Audio579111 a = launch(-1).get();
        ImageView play = (ImageView) a.findViewById(R.id.play);
        ImageView shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        // The shuffle icon's tint differs from the play button's while shuffle is off and equals
        // it once shuffle is on.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.PlayOrder.SHUFFLE, harness.audioService.getPlayOrder());
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        // Repeat cycles ONE_TRACK, ALL_TRACKS, OFF; the first uses the repeat-one icon, and both
        // repeating modes take the play button's tint.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(a, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], drawableOf(a.getWindow().getDecorView(), R.id.indicator_repeat));
            // i < 2 holds for the two modes that repeat.
            assertEquals(i < 2, play.getColorFilter().equals(repeat.getColorFilter()));
            assertEquals(modes[i], harness.audioService.getRepeatMode());
        }

        // the sub-menus select the modes and show them checked
        menu(a).performIdentifierAction(R.id.repeat_mode_all, 0);
        menu(a).performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audioService.getRepeatMode());
        // Invalidating rebuilds the options menu, so its checks show the current modes.
        a.supportInvalidateOptionsMenu();
        settle();
        assertTrue(menu(a).findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu(a).findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        // the modes are kept for the next start
        a.finish();
        Audio579111 next = launch(-1).get();
        next.supportInvalidateOptionsMenu();
        settle();
        assertTrue(menu(next).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu(next).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void withoutAPlaylistTheButtonsToggleAndTheRepeatItemsPassOn() {
        // the manager has not answered yet: no playlist
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(harness.app, Audio579111.class.getName());
        // Not waiting for the rows leaves the activity without a playlist: next is refused, while
        // shuffle and repeat still toggle and the menu shows them.
        Audio579111 a = Robolectric.buildActivity(Audio579111.class, launch).setup().get();
        a.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // Without a playlist the repeat item returns false, leaving the selection to other
        // handlers.
        assertFalse(a.onOptionsItemSelected(menu(a).findItem(R.id.repeat_mode_all)));
        a.supportInvalidateOptionsMenu();
        // A plain idle is enough here, as nothing waits on background work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(a).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void optionsMenuSharesRefreshesStopsAndGoesToTheCurrentTrack() {
        Audio579111 a = launch(-1).get();
        // nothing plays and no track is current: the app's name
        menu(a).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to " + a.getString(R.string.app_name), shareText(a));
        menu(a).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // the service's now-playing text, with the address of a remote track
        row(a, 2).performClick();
        waitFor(() -> harness.audioService.isPlaying());
        menu(a).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Track 3 http://localhost:8765/remote.wav", shareText(a));

        // refresh expands the playlist again while its item spins; the playing track stays current
        MenuItem refresh = menu(a).findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the playlist is expanded again and
        // collapses when it is done.
        menu(a).performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        waitFor(() -> !refresh.isActionViewExpanded());
        assertEquals(6, rows(a).getAdapter().getItemCount());
        // After the refresh, index 2 stays current in the service and its row keeps the marker.
        assertEquals(2, harness.audioService.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(a, 2).findViewById(R.id.play_marker).getVisibility());

        menu(a).performIdentifierAction(R.id.stop, 0);
        settle();
        assertTrue(harness.audioService.isStopped());
    }

    /**
     * Starts a refresh from the toolbar and waits until its action view collapses.
     */
    private void refresh(Audio579111 a) {
        MenuItem refresh = menu(a).findItem(R.id.refresh);
        menu(a).performIdentifierAction(R.id.refresh, 0);
        waitFor(() -> !refresh.isActionViewExpanded());
    }

    @Test
    public void refreshWithAChangedFeedKeepsTheServiceOnThePlayingEpisode() throws Exception {
        // the stand-in server on a copy of the sample folder, so that its feed can change
        harness.close();
        File www = folder.newFolder();
        for (File file : new File("stubs/www").listFiles()) {
            Files.copy(file.toPath(), new File(www, file.getName()).toPath());
        }
        harness = new AppHarness(www);
        Audio579111 a = launch(-1).get();
        // Row 5 is Episode 2, the last of the feed's episodes.
        row(a, 5).performClick();
        waitFor(() -> harness.audioService.isPlaying());

        File feed = new File(www, "feed.xml");
        String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // Inserts an "Episode 0" item before the feed's first item, so the refreshed list has 7
        // rows and Episode 2 moves from 5 to 6; the service's current index must follow to 6.
        Files.write(feed.toPath(), xml.replaceFirst("<item>", "<item><title>Episode 0</title>"
                + "<enclosure url=\"episode0.wav\" type=\"audio/wav\"/></item><item>").getBytes(StandardCharsets.UTF_8));
        refresh(a);
        assertEquals(7, rows(a).getAdapter().getItemCount());
        assertEquals(6, harness.audioService.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(a, 6).findViewById(R.id.play_marker).getVisibility());
    }

    @Test
    public void shuffleOnPlaysARefreshedPlaylistInADrawnOrder() {
        Audio579111 a = launch(-1).get();
        ((Random) ReflectionHelpers.getStaticField(Playlist.class, "random")).setSeed(7);
        // Shuffle is switched on before the refresh, so the refreshed playlist is played in a
        // drawn order.
        click(a, R.id.indicator_shuffle);
        refresh(a);

        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            click(a, R.id.next);
            played.add(harness.audioService.getPlaylist().getCurrentIndex());
        }
        // Six nexts must visit six distinct positions, and not in list order.
        assertEquals(6, new HashSet<>(played).size());
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5), played);
    }

    @Test
    public void reopenedWithAStalePlaylistTheControlsShowThePlayingTrack() throws Exception {
        ActivityController<Audio579111> first = launch(-1);
        row(first.get(), 1).performClick();
        waitFor(() -> harness.audioService.isPlaying());
        File saved = new File(harness.app.getFilesDir(), "Audio579111_playlist.json");
        // Waits for the first save, then deletes the file, so that its reappearance shows a second
        // save on stop.
        waitFor(() -> Audio579111_PlaylistManager.readStatus(first.get()) == PlaylistStatus.SAVED);
        assertTrue(saved.delete());
        first.pause().stop().destroy();
        waitFor(() -> saved.exists() && Audio579111_PlaylistManager.readStatus(first.get()) == PlaylistStatus.SAVED);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Backdates the file by two days (2 * 86400000 ms), so the next start finds it stale; the
        // bar must still show Chime, which the service is still playing.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        Audio579111 a = launch(-1).get();
        assertEquals("Chime", text(a.getWindow().getDecorView(), R.id.track_title));
        assertTrue(a.findViewById(R.id.seekbar).isEnabled());
        assertTrue(harness.audioService.isPlaying());
    }

    @Test
    public void rowContextMenuSharesTheRowsTrack() {
        Audio579111 a = launch(-1).get();
        // From the row menu, asset rows share only their title, row 2 shares only its URL, and the
        // stream shares title and URL.
        assertEquals("Listening to Intro", shareFromRow(a, 0));
        assertEquals("Listening to http://localhost:8765/remote.wav", shareFromRow(a, 2));
        assertEquals("Listening to Live stream http://localhost:8765/live", shareFromRow(a, 3));
    }

    private String shareFromRow(Audio579111 a, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Group 4 is the share item; onContextItemSelected must report it handled.
            if (menu.getItem(i).getGroupId() == 4) {
                assertTrue(a.onContextItemSelected(menu.getItem(i)));
                return shareText(a);
            }
        }
        throw new AssertionError("no share item");
    }

    @Test
    public void playlistIsSavedAndTheSavedFileLoadsOnTheNextStart() throws Exception {
        // The playlist is saved after expanding and again on stop; the file is deleted in between,
        // so its reappearance proves the save on stop.
        ActivityController<Audio579111> first = launch(-1);
        // saved after expanding, and again on stop
        waitFor(() -> Audio579111_PlaylistManager.readStatus(first.get()) == PlaylistStatus.SAVED);
        File saved = new File(harness.app.getFilesDir(), "Audio579111_playlist.json");
        assertTrue(saved.delete());
        first.pause().stop().destroy();
        waitFor(() -> saved.exists() && Audio579111_PlaylistManager.readStatus(first.get()) == PlaylistStatus.SAVED);

        // the next start shows what the file holds
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        JSONObject intro = json.getJSONArray("tracks").getJSONObject(0);
        // The first saved track gets a new title and tags; the next launch must show them, so the
        // rows come from the file, and the share text adds artist, album and year in parentheses.
        intro.put("title", "Saved intro").put("artist", "Band").put("album", "Live").put("year", "2020");
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Audio579111 a = launch(-1).get();
        assertEquals("Saved intro", text(row(a, 0), R.id.title));
        assertEquals("Listening to Saved intro (Band, Live, 2020)", shareFromRow(a, 0));
        // and saves it again
        waitFor(() -> Audio579111_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The extra value 1 must play Chime without any tap.
        Audio579111 a = launch(1).get();
        waitFor(() -> harness.audioService.isPlaying());
        assertEquals("Chime", harness.audioService.getCurrentItem().title);
        assertEquals("Chime", text(a.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void anotherPlaylistInTheServiceLeavesTheControlsAlone() {
        Audio579111 a = launch(-1).get();
        // A second playlist built from Audio579136 resources, with its own id and folder, is set
        // in the service and played at index 0 through a PLAY intent sent straight to
        // onStartCommand.
        Playlist other = new Playlist.PlaylistBuilder(harness.app)
                .addTracks(harness.app, R.array.Audio579136_track_files, R.array.Audio579136_track_titles,
                        R.array.Audio579136_track_descriptions, R.array.Audio579136_track_types).build();
        other.id = "other";
        other.folder = "Audio579136/playlist_1";
        harness.audioService.setPlaylist(other);
        harness.audioService.onStartCommand(new Intent(APP + "audio.action.PLAY")
                .putExtra(APP + "extra.TRACK_INDEX", 0), 0, 1);
        waitFor(() -> harness.audioService.isPlaying());

        // its broadcasts are ignored; next and previous move this list's own current track
        assertEquals("No track", text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // Two nexts move this list's marker to row 1 and prev moves it back to row 0, while the
        // other list stays at index 0, keeps playing and remains the service's playlist.
        click(a, R.id.next);
        click(a, R.id.next);
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.play_marker).getVisibility());
        click(a, R.id.prev);
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.play_marker).getVisibility());
        assertEquals(0, other.getCurrentIndex());
        assertTrue(harness.audioService.isPlaying());
        assertTrue(other == harness.audioService.getPlaylist());
    }

    @Test
    public void rotationWhilePlayingKeepsStateAndPauseKeepsTheListPosition() {
        ActivityController<Audio579111> controller = launch(-1);
        Audio579111 a = controller.get();
        row(a, 4).performClick();
        waitFor(() -> harness.audioService.isPlaying());
        LinearLayoutManager layout = (LinearLayoutManager) rows(a).getLayoutManager();
        // Scrolls so that the first fully visible row lies below the top, giving a list position
        // worth restoring.
        layout.scrollToPositionWithOffset(3, 0);
        settle();
        int top = layout.findFirstCompletelyVisibleItemPosition();
        assertTrue(top > 0);

        // recreate destroys the activity and builds a new one with its saved state, as a rotation
        // does.
        controller.recreate();
        Audio579111 b = controller.get();
        // Waits for the six rows and for row 4's view, whose marker is checked below.
        waitFor(() -> rows(b).getAdapter() != null && rows(b).getAdapter().getItemCount() == 6
                && rows(b).findViewHolderForAdapterPosition(4) != null);
        assertEquals("Episode 1", text(b.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, b.findViewById(R.id.pause).getVisibility());
        assertTrue(b.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, row(b, 4).findViewById(R.id.play_marker).getVisibility());
        assertTrue(harness.audioService.isPlaying());
        // The first fully visible position must be stored in the activity's preferences under
        // listIndex.
        assertEquals(top, b.getPreferences(0).getInt("listIndex", -1));
        // The restored list must show that row and must not be back at the top.
        assertTrue(((LinearLayoutManager) rows(b).getLayoutManager()).findLastCompletelyVisibleItemPosition() >= top);
        assertTrue(((LinearLayoutManager) rows(b).getLayoutManager()).findFirstVisibleItemPosition() > 0);
        // The rebuilt menu must still offer refresh.
        assertTrue(menu(b).findItem(R.id.refresh) != null);
    }
}
