/*
 * Checks AnimatedPanel through a small Panel subclass whose hooks each test sets. show() must add
 * the bound view as the parent's last child. With a slide direction and animations on, the view
 * must slide out by its own height and end up GONE once about twenty seconds have passed. With
 * direction 0 or a zero animator scale the view must stay visible, and a false shouldShow or
 * bindView must add nothing. Time moves only through the main looper's clock (idleFor,
 * runOneTask), so the test never waits in real time.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimatedPanelTest {

    /**
     * The two flags choose what shouldShow and bindView answer; bound keeps the view bindView was
     * handed, so a test can match it to the child that was added.
     */
    static class Panel extends AnimatedPanel {
        boolean show = true;
        boolean binds = true;
        View bound;

        @Override
        protected int getLayoutId() {
            // A framework layout, so the panel inflates without any app resource.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected boolean bindView(Activity activity, View view) {
            bound = view;
            return binds;
        }

        @Override
        protected boolean shouldShow() {
            return show;
        }
    }

    private Activity activity;
    private FrameLayout parent;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
    }

    /**
     * Fails unless show() returns true and the newest child of parent is the very view bindView
     * received; then moves the looper clock on by the given seconds.
     */
    private View showAndWait(Panel panel, int slideDirection, long seconds) {
        assertTrue(panel.show(activity, parent, slideDirection));
        View view = parent.getChildAt(parent.getChildCount() - 1);
        assertSame(panel.bound, view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return view;
    }

    @Test
    public void slidesOutAfterTwentySeconds() {
        // Both directions run in one test, so the parent is emptied each round to keep the last
        // child pointing at this round's panel.
        for (int direction : new int[] { PanelSupport.SlideDirection.BOTTOM, PanelSupport.SlideDirection.TOP }) {
            parent.removeAllViews();
            View view = showAndWait(new Panel(), direction, 19);
            assertEquals(View.VISIBLE, view.getVisibility());
            assertNull(view.getAnimation());
            // Runs queued tasks one at a time until the slide starts, rather than idling past it,
            // so the animation is caught before it finishes.
            while (view.getAnimation() == null) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Animation slide = view.getAnimation();
            // View and parent both 100 high, so one view height is exactly 100; sampling at 500 ms
            // after a start of 0 expects the slide to be complete by then.
            slide.initialize(100, 100, 100, 100);
            slide.setStartTime(0);
            Transformation end = new Transformation();
            slide.getTransformation(500, end);
            float[] matrix = new float[9];
            end.getMatrix().getValues(matrix);
            // Out by its own height: down for BOTTOM, up for TOP.
            assertEquals(direction == PanelSupport.SlideDirection.BOTTOM ? 100 : -100, matrix[Matrix.MTRANS_Y], 0.01);
            // Idling to the end lets the animation finish, after which the view must be GONE.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, view.getVisibility());
        }
    }

    @Test
    public void staysWithAnimationsOffOrNoDirection() {
        // Direction 0 means no slide, so after 30 s the first view must still be shown.
        View still = showAndWait(new Panel(), 0, 30);
        // A global animator duration scale of 0 turns animations off; the second panel, though
        // given BOTTOM, must then stay and never get an animation.
        Settings.Global.putFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        View off = showAndWait(new Panel(), PanelSupport.SlideDirection.BOTTOM, 30);
        assertEquals(2, parent.getChildCount());
        assertEquals(View.VISIBLE, still.getVisibility());
        assertEquals(View.VISIBLE, off.getVisibility());
        assertNull(off.getAnimation());
    }

    @Test
    public void addsNothingWhenNotShownOrNotBound() {
        Panel panel = new Panel();
        // With shouldShow false, show() must return false before binding, so bound stays null and
        // nothing is added.
        panel.show = false;
        assertFalse(panel.show(activity, parent, PanelSupport.SlideDirection.BOTTOM));
        assertEquals(0, parent.getChildCount());
        assertNull(panel.bound);

        Panel unbound = new Panel();
        // With bindView false, show() returns false and the inflated view must not be left in the
        // parent.
        unbound.binds = false;
        assertFalse(unbound.show(activity, parent, PanelSupport.SlideDirection.BOTTOM));
        assertEquals(0, parent.getChildCount());
    }
}
