/*
 * Glide ImageView target that filters every drawable it shows by an optional ColorMatrix,
 * placeholders included. It keeps the last loaded drawable so the filter can be swapped later and
 * playback follows the target's start and stop. A static image within 0.05 of square, shown in a
 * view within 0.05 of square, is first wrapped in a SquaringDrawable of the view's width. Each
 * loaded drawable gets the loop count and is started once shown.
 */
package com.mivorio.dev844351.app981088;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SquaringDrawable;

public class ColorFilterImageTarget extends ImageViewTarget {
    private ColorMatrix colorMatrix;
    private GlideDrawable animatedDrawable;
    /**
     * -1 is passed to setLoopCount(int) on every drawable this target starts.
     */
    private int loopCount = -1;

    public ColorFilterImageTarget(ImageView imageView, ColorMatrix colorMatrix) {
        super(imageView);

        this.colorMatrix = colorMatrix;
    }

    @Override
    public final void setResource(Object resource) {
        showDrawable((GlideDrawable) resource);
    }

    @Override
    public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
        // Forwards to the GlideDrawable overload; any other resource type throws
        // ClassCastException.
        onResourceReady((GlideDrawable) resource, glideAnimation);
    }

    public final void setColorMatrix(ColorMatrix colorMatrix) {
        this.colorMatrix = colorMatrix;

        // Only an already loaded drawable is re-filtered and re-shown. A null matrix leaves its
        // old filter, and without a drawable the matrix waits for the next load or placeholder.
        if(this.animatedDrawable != null && colorMatrix != null) {
            ColorMatrixColorFilter cm = new ColorMatrixColorFilter(colorMatrix);

            // mutate gives the drawable its own state, so the filter does not reach other
            // drawables sharing it.
            this.animatedDrawable.mutate();
            this.animatedDrawable.setColorFilter(cm);
            this.animatedDrawable.setLoopCount(this.loopCount);
            showDrawable(this.animatedDrawable);
        }
    }

    @Override
    public final void onLoadCleared(Drawable placeholder) {
        super.onLoadCleared(placeholder);
    }

    @Override
    public void onLoadFailed(Exception exception, Drawable errorDrawable) {
        super.onLoadFailed(exception, errorDrawable);
    }

    @Override
    public void onLoadStarted(Drawable errorDrawable) {
        super.onLoadStarted(errorDrawable);
    }

    public void onResourceReady(GlideDrawable resource,
            GlideAnimation<? super GlideDrawable> glideAnimation) {
        GlideDrawable bSrc = resource;

        // Non-animated, nearly square drawables in a nearly square view are squared to the view width
        if(!resource.isAnimated()) {
            float viewWidth = (float)((ImageView)this.view).getWidth();
            float viewHeight = (float)((ImageView)this.view).getHeight();
            // Before layout both sizes are 0 and 0/0 is NaN, which fails the test; a 100x103 image
            // gives about 0.971, within 0.05 of 1.
            float viewAspect = viewWidth / viewHeight;

            float bWidth = (float)resource.getIntrinsicWidth();
            float bHeight = (float)resource.getIntrinsicHeight();
            float bAspect = bWidth / bHeight;

            if((Math.abs(viewAspect - 1.0f) <= 0.05f) && (Math.abs(bAspect - 1.0f) <= 0.05f)) {
                bSrc = new SquaringDrawable(resource, ((ImageView)this.view).getWidth());
            }
        }

        if(bSrc != null && this.colorMatrix != null) {
            ColorMatrixColorFilter cm = new ColorMatrixColorFilter(this.colorMatrix);

            bSrc.mutate();
            bSrc.setColorFilter(cm);
        }

        // super runs the Glide animation or calls setResource, which puts the drawable in the
        // view.
        super.onResourceReady(bSrc, glideAnimation);

        // Kept so setColorMatrix, onStart() and onStop() act on the drawable now shown.
        this.animatedDrawable = bSrc;
        // -1 is GlideDrawable.LOOP_FOREVER, so animated drawables repeat until stopped.
        bSrc.setLoopCount(this.loopCount);
        bSrc.start();
    }

    private void showDrawable(GlideDrawable drawable) {
        ((ImageView) view).setImageDrawable(drawable);
    }

    @Override
    public final void setDrawable(Drawable placeholder) {
        // Placeholders get the same filter as loaded images.
        if(placeholder != null && this.colorMatrix != null) {
            ColorMatrixColorFilter cm = new ColorMatrixColorFilter(this.colorMatrix);
            placeholder.mutate();
            placeholder.setColorFilter(cm);
        }

        ((ImageView)this.view).setImageDrawable(placeholder);
    }

    @Override
    public final void onStart() {
        if(this.animatedDrawable != null) {
            this.animatedDrawable.start();
        }
    }

    @Override
    public final void onStop() {
        if(this.animatedDrawable != null) {
            this.animatedDrawable.stop();
        }
    }
}
