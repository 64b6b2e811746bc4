/*
 * A RecyclerView that drops its adapter each time it is detached from its window, so the adapter
 * and its item views are released rather than held by the detached view.
 */
package com.mivorio.dev842139.app975206;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views; after reattachment the
        // list stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
