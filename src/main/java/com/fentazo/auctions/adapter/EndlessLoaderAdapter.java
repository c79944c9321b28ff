/*
 * Wraps a lot adapter and, while appending is on, reports one extra position past its lots that is
 * drawn as a spinner. Positions below the wrapped count go straight to the wrapped adapter for
 * both item and view, and the extra position has no item. stopAppending and restartAppending
 * toggle that row and refresh the list.
 */
package com.fentazo.auctions.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

/**
 * Wraps a lot adapter and, while more items are on their way, adds a loading row after them.
 */
public class EndlessLoaderAdapter extends BaseAdapter {
    private final Context mContext;
    private final BaseLotAdapter mWrapped;
    /**
     * Starts true, so the spinner row shows until stopAppending is called.
     */
    private boolean mAppending = true;

    public EndlessLoaderAdapter(Context context, BaseLotAdapter wrapped) {
        mContext = context;
        mWrapped = wrapped;
    }

    public void stopAppending() {
        mAppending = false;
        notifyDataSetChanged();
    }

    public void restartAppending() {
        mAppending = true;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: 20 wrapped lots while appending gives 21, with position 20 as the spinner row.
        return mWrapped.getCount() + (mAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < mWrapped.getCount()) {
            return mWrapped.getView(position, convertView, parent);
        }
        return convertView != null ? convertView : new ProgressBar(mContext);
    }
}
