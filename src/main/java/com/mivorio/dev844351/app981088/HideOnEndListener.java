package com.mivorio.dev844351.app981088;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view when its slide-out animation ends, so it does not snap back into place.
 */
public class HideOnEndListener implements Animation.AnimationListener {
    private final View view;

    public HideOnEndListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
