/*
 * Checks ColorFilterImageTarget on ImageViews that have been laid out. A Glide image that is
 * nearly square, shown in a nearly square view, is wrapped in a SquaringDrawable. The target's
 * color matrix is applied to whatever drawable it shows, including drawables set later and images
 * already on screen when the matrix changes. Greyness is judged by rendering a drawable into a
 * bitmap and comparing one pixel's channels.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.target.SquaringDrawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorFilterImageTargetTest {

    /**
     * Saturation 0 makes the matrix map every color to a grey, so a filtered red comes out with
     * equal red, green and blue.
     */
    private static final ColorMatrix GREY = new ColorMatrix();

    static {
        GREY.setSaturation(0);
    }

    private static ImageView laidOut(int width, int height) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // Calling layout directly gives the view a size without a parent or window, and the target
        // compares that size with the image's shape.
        view.layout(0, 0, width, height);
        return view;
    }

    private static GlideBitmapDrawable red(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return new GlideBitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }

    /**
     * Draws the drawable at 10 by 10 and looks only at the center pixel. Solid red has unequal
     * channels there and fails; a desaturated drawable passes.
     */
    private static boolean isGrey(Drawable drawable) {
        Bitmap out = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 10, 10);
        drawable.draw(new Canvas(out));
        int pixel = out.getPixel(5, 5);
        return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
    }

    @Test
    public void squaresAndFiltersANearlySquareImage() {
        ImageView view = laidOut(100, 104);
        ColorFilterImageTarget target = new ColorFilterImageTarget(view, GREY);
        // A 50 by 51 image in a 100 by 104 view gives ratios of about 0.98 and 0.96, both near 1,
        // so the image is squared to the view's width of 100.
        target.onResourceReady(red(50, 51), null);
        assertTrue(view.getDrawable() instanceof SquaringDrawable);
        assertEquals(100, view.getDrawable().getIntrinsicWidth());
        assertTrue(isGrey(view.getDrawable()));

        // A drawable set directly, not through onResourceReady, is filtered too.
        target.setDrawable(new ColorDrawable(Color.RED));
        assertTrue(isGrey(view.getDrawable()));
    }

    @Test
    public void refiltersTheShownImageAndLeavesOtherShapesUnsquared() {
        ImageView view = laidOut(100, 200);
        ColorFilterImageTarget target = new ColorFilterImageTarget(view, null);
        GlideBitmapDrawable image = red(50, 51);
        // A 100 by 200 view is twice as tall as it is wide, so the same nearly square image is
        // shown as it is, not wrapped in a SquaringDrawable.
        target.onResourceReady(image, null);
        assertSame(image, view.getDrawable());
        // With a null matrix the image is drawn unfiltered and stays red.
        assertFalse(isGrey(image));
        // Changing the matrix refilters the drawable already on screen without a new load.
        target.setColorMatrix(GREY);
        assertTrue(isGrey(view.getDrawable()));
    }
}
