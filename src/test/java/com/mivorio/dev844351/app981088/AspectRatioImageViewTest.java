/*
 * Measures AspectRatioImageView instances built from attribute sets (fit, widthRatio, and a
 * parentId naming android's widget_frame id) and compares the results as "WxH" strings. The tests
 * cover scaling from a 600x400 image for each fit mode, and a limit taken from the named
 * ancestor's layout size times the ratio. They also cover the fallback to plain ImageView
 * measuring when the image has no intrinsic size or no ancestor carries the id.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A drawable that has nothing but an intrinsic size, so measuring depends only on these two
     * numbers.
     */
    private static Drawable image(int width, int height) {
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(width);
        image.setIntrinsicHeight(height);
        return image;
    }

    /**
     * parentId names widget_frame in every view built here; only a test that adds an ancestor with
     * that id gets a limit from it.
     */
    private AspectRatioImageView view(String fit, String widthRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentId, "@android:id/widget_frame")
                .build();
        return new AspectRatioImageView(activity, attrs);
    }

    private static String measure(ImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesItselfFromTheImageForEachFitMode() {
        // A 600x400 image in a 300x300 at-most box: width limits, 300/600 = 0.5, so the height is
        // 400 * 0.5 = 200.
        AspectRatioImageView both = view("width|height", "1");
        both.setImageDrawable(image(600, 400));
        assertEquals("300x200", measure(both, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST));

        AspectRatioImageView width = view("width", "1");
        width.setImageDrawable(image(600, 400));
        // Width fit with an exact width of 300 and no height constraint: the height follows the
        // image ratio, 300 * 400/600 = 200.
        assertEquals("300x200", measure(width, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED));

        AspectRatioImageView height = view("height", "1");
        height.setImageDrawable(image(600, 400));
        // Height fit with an exact height of 200: the width follows, 200 * 600/400 = 300.
        assertEquals("300x200", measure(height, 0, MeasureSpec.UNSPECIFIED, 200, MeasureSpec.EXACTLY));
    }

    @Test
    public void isLimitedByTheNamedAncestorTimesItsRatio() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.widget_frame);
        // The ancestor's size comes from its LayoutParams, not from a measure pass; the frame in
        // between checks that the lookup climbs past the direct parent.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 400));
        FrameLayout between = new FrameLayout(activity);
        ancestor.addView(between);
        AspectRatioImageView view = view("width|height", "0.5");
        view.setPadding(10, 10, 10, 10);
        view.setImageDrawable(image(600, 400));
        // Padding added back: 280 + 20 = 300 wide, and 400 * 280/600 ≈ 186.7 high, which with 20
        // of padding gives 207.
        between.addView(view);
        // Limits: 600 * 0.5 - 20 = 280 wide, 400 - 20 = 380 high; the image scales by 280/600.
        assertEquals("300x207", measure(view, 1000, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST));
    }

    @Test
    public void measuresPlainlyWithoutIntrinsicSizeOrMatchingAncestor() {
        // A plain ImageView with the same kind of drawable gives the reference size.
        ImageView plain = new ImageView(activity);
        // A ColorDrawable reports no intrinsic size (-1), which is the case without an intrinsic
        // size.
        plain.setImageDrawable(new ColorDrawable());
        AspectRatioImageView view = view("width|height", "0.5");
        view.setImageDrawable(new ColorDrawable());
        // Placed as the activity's content so the view has ancestors to search; the result must
        // still equal what the plain ImageView measures.
        activity.setContentView(view);
        assertEquals(measure(plain, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST),
                measure(view, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST));
    }
}
