/*
 * A RecyclerView that drops its adapter whenever it leaves a window, using swapAdapter(null, true)
 * so existing item views are removed and recycled after the normal detach work runs.
 */
package com.mivorio.dev844351.app981088;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs the RecyclerView detach first, then clears the adapter, so reattaching shows no items
     * until an adapter is set again.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // remove all items
        swapAdapter(null, true);
    }

}
