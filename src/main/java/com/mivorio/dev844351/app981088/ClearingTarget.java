package com.mivorio.dev844351.app981088;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

/**
 * Target whose callbacks do nothing except store the request in RequestHolder and report a size.
 */
public final class ClearingTarget<Z> implements com.bumptech.glide.f.b.i<Z> {
    private RequestHolder request;

    public ClearingTarget(RequestHolder request) {
        this.request = request;
    }

    @Override
    public final void a(b_2 request) {
        this.request.a(request);
    }

    @Override
    public final b_2 a() {
        return this.request.a();
    }

    @Override
    public final void a(Z resource, com.bumptech.glide.f.a.c<? super Z> animation) { }
    @Override
    public final void a(Drawable errorDrawable) { }
    @Override
    public final void b(Drawable placeholder) { }

    @Override
    public final void a(com.bumptech.glide.f.b.g sizeReadyCallback) {
        // Reports Integer.MIN_VALUE for both dimensions and then always throws, so any caller of
        // this method fails.
        sizeReadyCallback.a(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public final void a(Exception exception, Drawable errorDrawable) { }

    @Override
    public final void f_() {}
    @Override
    public final void b() {}
    @Override
    public final void c() {}
}
