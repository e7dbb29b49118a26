package com.mivorio.dev844351.app981088;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ColorFilterImageTarget extends com.bumptech.glide.f.b.c {
    private ColorMatrix colorMatrix;
    private com.bumptech.glide.load.resource.a.b animatedDrawable;
    /**
     * -1 is passed to a(int) on every drawable this target starts.
     */
    private int loopCount = -1;

    public ColorFilterImageTarget(ImageView imageView, ColorMatrix colorMatrix) {
        super(imageView);

        this.colorMatrix = colorMatrix;
    }

    @Override
    public final void a(Object resource) {
        // Shows the drawable as is, without filter, squaring or start.
        showDrawable((com.bumptech.glide.load.resource.a.b) resource);
    }

    @Override
    public void a(Object resource, com.bumptech.glide.f.a.c glideAnimation) {
        a((com.bumptech.glide.load.resource.a.b) resource, glideAnimation);
    }

    public final void setColorMatrix(ColorMatrix colorMatrix) {
        this.colorMatrix = colorMatrix;

        // Refilters only an already-shown drawable. A null matrix leaves the current filter in
        // place.
        if(this.animatedDrawable != null && colorMatrix != null) {
            ColorMatrixColorFilter cm = new ColorMatrixColorFilter(colorMatrix);

            // mutate() first, so the filter does not reach other drawables that share the same
            // state.
            this.animatedDrawable.mutate();
            this.animatedDrawable.setColorFilter(cm);
            this.animatedDrawable.a(this.loopCount);
            showDrawable(this.animatedDrawable);
        }
    }

    @Override
    public final void b(Drawable placeholder) {
        super.b(placeholder);
    }

    @Override
    public void a(Exception exception, Drawable errorDrawable) {
        super.a(exception, errorDrawable);
    }

    @Override
    public void a(Drawable errorDrawable) {
        super.a(errorDrawable);
    }

    public void a(com.bumptech.glide.load.resource.a.b resource,
            com.bumptech.glide.f.a.c<? super com.bumptech.glide.load.resource.a.b> glideAnimation) {
        com.bumptech.glide.load.resource.a.b bSrc = resource;

        // Non-animated, nearly square drawables in a nearly square view are squared to the view width
        if(!resource.a()) {
            float viewWidth = (float)((ImageView)this.h).getWidth();
            float viewHeight = (float)((ImageView)this.h).getHeight();
            float viewAspect = viewWidth / viewHeight;

            float bCurrent = (float)resource.getIntrinsicWidth();
            float bHeight = (float)resource.getIntrinsicHeight();
            float bAspect = bCurrent / bHeight;

            // Both aspects must be within 0.05 of 1. For example a 100×104 view (0.96) passes and
            // 100×110 (0.91) fails, and a zero height fails.
            if((Math.abs(viewAspect - 1.0f) <= 0.05f) && (Math.abs(bAspect - 1.0f) <= 0.05f)) {
                bSrc = new com.bumptech.glide.f.b.h(resource, ((ImageView)this.h).getWidth());
            }
        }

        if(bSrc != null && this.colorMatrix != null) {
            ColorMatrixColorFilter cm = new ColorMatrixColorFilter(this.colorMatrix);

            // Mutated before filtering for the same sharing reason as in setColorMatrix.
            bSrc.mutate();
            bSrc.setColorFilter(cm);
        }

        super.a(bSrc, glideAnimation);

        // Kept so setColorMatrix, b() and c() act on the drawable now shown.
        this.animatedDrawable = bSrc;
        bSrc.a(this.loopCount);
        bSrc.start();
    }

    private void showDrawable(com.bumptech.glide.load.resource.a.b drawable) {
        ((ImageView) h).setImageDrawable(drawable);
    }

    @Override
    public final void c(Drawable placeholder) {
        // Placeholders get the same filter, mutated first.
        if(placeholder != null && this.colorMatrix != null) {
            ColorMatrixColorFilter cm = new ColorMatrixColorFilter(this.colorMatrix);
            placeholder.mutate();
            placeholder.setColorFilter(cm);
        }

        ((ImageView)this.h).setImageDrawable(placeholder);
    }

    @Override
    public final void b() {
        if(this.animatedDrawable != null) {
            this.animatedDrawable.start();
        }
    }

    @Override
    public final void c() {
        if(this.animatedDrawable != null) {
            this.animatedDrawable.stop();
        }
    }
}
