/*
 * A RecyclerView that drops its adapter once it is removed from the window, keeping the three
 * standard view constructors.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views the list still holds.
        swapAdapter(null, true);
    }

    public DetachingRecyclerView (Context context) {
        super(context);
    }

    public DetachingRecyclerView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
