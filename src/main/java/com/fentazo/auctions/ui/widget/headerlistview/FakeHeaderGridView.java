package com.fentazo.auctions.ui.widget.headerlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView that leaves room above its first row for a header that its host floats over it,
 * and tells a listener of touches on that room and of its scrolling.
 */
public class FakeHeaderGridView extends GridView {
    private int mHeaderHeight;
    private HeaderedListViewListener mListener;

    public FakeHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    public void setHeaderHeight(int height) {
        mHeaderHeight = height;
        setPadding(getPaddingLeft(), height, getPaddingRight(), getPaddingBottom());
    }

    public void setHeaderedListViewListener(HeaderedListViewListener listener) {
        mListener = listener;
    }

    /**
     * @return How far the content has scrolled, in pixels.
     */
    private int getScrolledHeight() {
        View first = getChildAt(0);
        if (first == null) {
            return 0;
        }
        int rows = getFirstVisiblePosition() / Math.max(1, getNumColumns());
        return rows * first.getHeight() + getPaddingTop() - first.getTop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mListener != null && ev.getY() < mHeaderHeight - getScrolledHeight()) {
            mListener.onHeaderTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onListScroll(-getScrolledHeight());
        }
    }

    public interface HeaderedListViewListener {
        void onHeaderTouch(MotionEvent event);

        void onListScroll(int scrollY);
    }
}
