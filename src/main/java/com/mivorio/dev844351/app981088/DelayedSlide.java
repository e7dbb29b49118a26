package com.mivorio.dev844351.app981088;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the view's slide animation when it runs (posted with a delay).
 */
public class DelayedSlide implements Runnable {
    private final View view;
    private final Animation animation;

    public DelayedSlide(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
