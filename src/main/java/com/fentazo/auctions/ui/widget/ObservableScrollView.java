/*
 * Passes each scroll change of a ScrollView, after ScrollView has handled it, on to one optional
 * listener.
 */
package com.fentazo.auctions.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener when it scrolls.
 */
public class ObservableScrollView extends ScrollView {
    /**
     * Null until it is set; setting a new listener replaces the old one.
     */
    private OnScrollChangedListener mOnScrollChangedListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mOnScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null) {
            // The listener receives no offsets, so it must read the scroll position itself if it
            // needs it.
            mOnScrollChangedListener.onScrollChanged();
        }
    }

    public interface OnScrollChangedListener {
        void onScrollChanged();
    }
}
