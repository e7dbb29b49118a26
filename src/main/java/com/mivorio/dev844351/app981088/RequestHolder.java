package com.mivorio.dev844351.app981088;

import com.bumptech.glide.request.Request;

/**
 * Keeps the one Glide request a ClearingTarget received, so the caller can clear it later.
 */
public final class RequestHolder {
    private Request request;

    public void setRequest(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return this.request;
    }
}
