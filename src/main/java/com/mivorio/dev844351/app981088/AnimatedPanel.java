/*
 * Base for a panel that a subclass describes by a layout id, a bind step and a show condition.
 * show checks shouldShow, inflates the layout, lets bindView fill it and adds it to the parent.
 * For a bottom or top slide direction with animations enabled, it also schedules the panel to
 * slide out of view after 20 seconds. onShow, onHide and onDestroy are empty hooks, and the notify
 * methods forward dismissal and binding to promoListener when one is set.
 */
package com.mivorio.dev844351.app981088;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class AnimatedPanel {
    PromoListener promoListener;
    boolean dismissed = false;
    boolean animating = false;

    /**
     * show inflates this layout with no root, so the layout's root element gets its LayoutParams
     * only when addView supplies defaults.
     */
    protected abstract int getLayoutId();
    /**
     * Returning false makes show drop the inflated view and return false.
     */
    protected abstract boolean bindView(Activity activity, View view);
    /**
     * Checked before inflating; false makes show return false without inflating anything.
     */
    protected abstract boolean shouldShow();

    /**
     * Returns true only if a view was inflated, bound and added. When shouldShow is false, or
     * inflation or bindView fails, nothing is added.
     */
    public boolean show(Activity activity, ViewGroup parent, int slideDirection) {
        if((activity != null) && (parent != null)) {
            final LayoutInflater layoutInflater = activity.getLayoutInflater();
            final int layoutId = this.getLayoutId();
            View promoView = null;

            if(this.shouldShow()) {
                if (layoutInflater != null) {
                    promoView = layoutInflater.inflate(layoutId, null);

                    if (promoView != null) {
                        // A view that bindView could not fill is not added.
                        if (!this.bindView(activity, promoView)) {
                            promoView = null;
                        }
                    }
                }
            }

            if(promoView != null) {
                parent.addView(promoView);

                // Slide the panel out of view after 20 seconds
                if(slideDirection == PanelSupport.SlideDirection.BOTTOM) {
                    if(PanelSupport.DeviceUtils.isAnimationEnabled(activity)) {
                        // new Handler() binds to the calling thread's Looper, so show must run on
                        // a thread that has one, such as the main thread.
                        Handler handler = new Handler();
                        // Y moves from 0 to 1.0 times the panel's own height, so over 500 ms it
                        // slides down by its full height, accelerating as it goes.
                        TranslateAnimation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                        slideOut.setDuration(500);
                        slideOut.setInterpolator(new AccelerateInterpolator(1.0f));
                        slideOut.setAnimationListener(new HideOnEndListener(promoView));
                        handler.postDelayed(new DelayedSlide(promoView, slideOut), 20000);
                    }
                } else if(slideDirection == PanelSupport.SlideDirection.TOP) {
                    if(PanelSupport.DeviceUtils.isAnimationEnabled(activity)) {
                        Handler handler = new Handler();
                        // Same as the bottom case but ending at -1.0, so the panel moves up by its
                        // own height.
                        TranslateAnimation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                        slideOut.setDuration(500);
                        slideOut.setInterpolator(new AccelerateInterpolator(1.0f));
                        slideOut.setAnimationListener(new HideOnEndListener(promoView));
                        handler.postDelayed(new DelayedSlide(promoView, slideOut), 20000);
                    }
                }

                // True even when no slide is scheduled, as for other directions or with animations
                // off.
                return true;
            }
        }

        return false;
    }

    protected void onHide(Activity activity) {
    }

    protected void onDestroy(Activity activity) {
    }

    protected void onShow(Activity activity) {
    }

    /**
     * Does nothing without a promoListener; notifyPromoBound follows the same rule.
     */
    protected final void notifyPromoDismissed() {
        if(this.promoListener != null) {
            this.promoListener.onDismiss();
        }
    }

    protected final void notifyPromoBound(Activity activity, View layoutView) {
        if(this.promoListener != null) {
            this.promoListener.onBind(activity, layoutView);
        }
    }
}
