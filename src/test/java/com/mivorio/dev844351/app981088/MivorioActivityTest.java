/*
 * Builds a minimal subclass of the shared base activity under Robolectric and checks what the base
 * does for it. The cases cover the setContentView hook, the toolbar as action bar, toolbar colors
 * posted after onCreate, a delayed ad load that a pause cancels, Up enabled only for a reachable
 * parent, and the layouts and options menu. The subclass records each hook call in plain fields
 * for the tests to read. Its static parents array is set before each build because Robolectric
 * creates the activity itself.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A screen on the base, built the way the Audio screens build theirs. */
    public static class TestScreen extends MivorioActivity {
        /**
         * Static because Robolectric constructs the activity by reflection; start() sets it before
         * each build, and an instance reads whatever value was set last.
         */
        static String[] parents = {};
        boolean contentViewSet;
        boolean swatchDuringCreate;
        boolean swatchCalled;
        int swatchBg;
        int swatchText;
        int adLoads;
        int clickedId;

        public void onClick(View v) {
            clickedId = v.getId();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio579111_activity_title);
            // The stub is replaced by the music controls layout. With NO_ID as the inflated id,
            // the layout's root keeps its own id, and the first test finds a LinearLayout under
            // the stub's id afterwards.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
            // Copies the flag at the end of onCreate, so false here together with a later true in
            // swatchCalled shows the swatch callback ran after onCreate.
            swatchDuringCreate = swatchCalled;
        }

        @Override
        protected void setContentView() {
            contentViewSet = true;
            setContentView(R.layout.audio_main);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
            // The options items are inflated first, and the base's three-argument overload then
            // gives the return value.
            return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
        }

        @Override
        protected void onToolbarSwatchReady(int bg, int text) {
            swatchCalled = true;
            swatchBg = bg;
            swatchText = text;
        }

        @Override
        public void onDelayedAdLoad() {
            // Calls the base first and counts afterwards, so adLoads counts each time the base's
            // delayed load reaches this override.
            super.onDelayedAdLoad();
            adLoads++;
        }

        @Override
        protected boolean isParentReachable() {
            // The result depends on the class names returned by getParentClassNamesArray, as the
            // Up test shows by changing only that list.
            return new MivorioActivity.ParentChecker().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Test";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }
    }

    private static TestScreen start(String... parents) {
        TestScreen.parents = parents;
        // setup() runs the activity from create to resume and, with the paused looper, runs the
        // main-looper tasks already due at each step.
        return Robolectric.buildActivity(TestScreen.class).setup().get();
    }

    @Test
    public void createSetsContentToolbarTitleAndPostsTheToolbarColours() {
        TestScreen screen = start();

        assertTrue(screen.contentViewSet);
        // the toolbar is the action bar and shows the title
        assertEquals("Audio 579111", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
        // posted: not during onCreate, after it with the toolbar theme's colours
        assertFalse(screen.swatchDuringCreate);
        assertTrue(screen.swatchCalled);
        assertEquals(0xFF37474F, screen.swatchBg);
        assertEquals(0xDFFFFFFF, screen.swatchText);
    }

    @Test
    public void adLoadRunsAfterTheDelayUnlessPausedFirst() {
        ActivityController<TestScreen> controller = Robolectric.buildActivity(TestScreen.class).setup();
        assertEquals(0, controller.get().adLoads);
        // After 4 s of fake time exactly one load has run, so its delay is at most 4 s and it does
        // not repeat within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, controller.get().adLoads);

        // Ten more seconds pass without a second load, so the final pause must remove any load the
        // resume scheduled.
        controller.pause().resume().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, controller.get().adLoads);
    }

    @Test
    public void upLeadsToAReachableParentOnly() {
        // The only listed parent names a class that does not exist, so no parent is reachable and
        // the home button gets no Up flag.
        TestScreen orphan = start("com.mivorio.dev844351.app981088.NoSuchActivity");
        assertFalse(new MivorioActivity.ParentChecker().isReachable(orphan, "material"));
        assertEquals(0, orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // a screen of the manifest is a reachable parent
        TestScreen child = start("com.mivorio.dev844351.app981088.NoSuchActivity",
                "com.mivorio.dev844351.app981088.Audio579136");
        // The missing class is listed first and an app activity second, and a reachable parent
        // later in the list still counts.
        assertTrue(new MivorioActivity.ParentChecker().isReachable(child, "material"));
        assertTrue((child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Pressing home starts an explicit intent to the reachable parent and finishes this
        // screen.
        assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals("com.mivorio.dev844351.app981088.Audio579136", up.getComponent().getClassName());
        assertTrue(child.isFinishing());
    }

    @Test
    public void screenLayoutsAndMenuInflate() {
        TestScreen screen = start();
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.stop, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.track_title, R.id.time_current, R.id.time_total, R.id.recycler,
                R.id.contentAdLayout}) {
            assertNotNull(screen.findViewById(id));
        }
        assertTrue(screen.findViewById(R.id.seekbar) instanceof SeekBar);
        // no code wires stop: the layout sends its clicks to the screen's onClick(View)
        screen.findViewById(R.id.stop).performClick();
        assertEquals(R.id.stop, screen.clickedId);

        // Inflated with no parent because this layout is not part of the screen's content view.
        View info = LayoutInflater.from(screen).inflate(R.layout.audio_track_info, null);
        assertTrue(info.findViewById(R.id.scrollview) instanceof ScrollView);
        assertNotNull(info.findViewById(R.id.description_text));

        // The toolbar is the action bar, so the menu inflated in onCreateOptionsMenu is the
        // toolbar's menu.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single));
        // the refresh item spins while its action view is expanded
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(MenuItemCompat.expandActionView(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(MenuItemCompat.collapseActionView(refresh));
        assertFalse(refresh.isActionViewExpanded());
    }
}
