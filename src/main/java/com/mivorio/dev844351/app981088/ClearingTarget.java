/*
 * Glide Target that keeps its Request in a shared RequestHolder and ignores every load and
 * lifecycle callback, so a load into it displays nothing.
 */
package com.mivorio.dev844351.app981088;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

public final class ClearingTarget<Z> implements Target<Z> {
    private RequestHolder requestHolder;

    public ClearingTarget(RequestHolder requestHolder) {
        this.requestHolder = requestHolder;
    }

    @Override
    public final void setRequest(Request request) {
        // Reads and writes go through requestHolder, so any other holder of it sees this target's
        // request.
        this.requestHolder.setRequest(request);
    }

    @Override
    public final Request getRequest() {
        return this.requestHolder.getRequest();
    }

    @Override
    public final void onResourceReady(Z resource, GlideAnimation<? super Z> animation) { }
    @Override
    public final void onLoadStarted(Drawable errorDrawable) { }
    @Override
    public final void onLoadCleared(Drawable placeholder) { }

    @Override
    public final void getSize(SizeReadyCallback sizeReadyCallback) {
        // Reports Integer.MIN_VALUE for both sides and then throws IllegalArgumentException, so
        // this target only suits requests that never ask it for a size.
        sizeReadyCallback.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public final void onLoadFailed(Exception exception, Drawable errorDrawable) { }

    @Override
    public final void onDestroy() {}
    @Override
    public final void onStart() {}
    @Override
    public final void onStop() {}
}
