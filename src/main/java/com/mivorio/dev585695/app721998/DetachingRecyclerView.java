/*
 * A RecyclerView that, once removed from its window, swaps its adapter for null and recycles the
 * current item views, so a detached view no longer holds the adapter.
 */
package com.mivorio.dev585695.app721998;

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

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        swapAdapter(null, true);
    }
}
