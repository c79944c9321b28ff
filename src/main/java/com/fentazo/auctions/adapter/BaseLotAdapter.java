package com.fentazo.auctions.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.fentazo.auctions.svc.node.AuctionLotSummaryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The lots of a list. With fast scroll the list counts every lot the server has; a position whose
 * page is not loaded yet holds a fake entry and asks the pagination listener for that page.
 */
public abstract class BaseLotAdapter extends BaseAdapter {
    private static final long TIMER_PERIOD_MS = 1000;

    protected final Context mContext;
    /** The lots by their offset on the server; null where a page is not loaded yet. */
    protected final ArrayList<AuctionLotSummaryEntry> mItems = new ArrayList<AuctionLotSummaryEntry>();

    private PlaceBidItemListener mPlaceBidItemListener;
    private WatchLotItemListener mWatchLotItemListener;
    private SmartAdapterPaginationListener mPaginationListener;
    private boolean mFastScrollEnabled;
    private int mItemsPerPage = 1;
    private int mTotalItems;
    private GridView mAttachedListView;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mTimerRunning;
    private boolean mTimerCancelled;
    private final Runnable mTimerTick = new Runnable() {
        @Override
        public void run() {
            mTimerRunning = false;
            if (mAttachedListView != null) {
                mAttachedListView.invalidateViews();
            }
        }
    };

    protected BaseLotAdapter(Context context) {
        mContext = context;
    }

    public void setPlaceBidItemListener(PlaceBidItemListener listener) {
        mPlaceBidItemListener = listener;
    }

    public void setWatchLotItemListener(WatchLotItemListener listener) {
        mWatchLotItemListener = listener;
    }

    public void setSmartAdapterPaginationListener(SmartAdapterPaginationListener listener) {
        mPaginationListener = listener;
    }

    public void enableFastScroll(GridView gridView) {
        mFastScrollEnabled = true;
        gridView.setFastScrollEnabled(true);
    }

    public boolean isFastScrollEnabled() {
        return mFastScrollEnabled;
    }

    public void setAttachedListView(GridView listView) {
        mAttachedListView = listView;
    }

    public void setItemsPerPage(int itemsPerPage) {
        mItemsPerPage = itemsPerPage;
    }

    public void setTotalItems(int totalItems) {
        mTotalItems = totalItems;
    }

    public void addItems(Collection<AuctionLotSummaryEntry> items) {
        mItems.addAll(items);
    }

    /**
     * Places the items at the server's offset of their page.
     */
    public void addItems(List<AuctionLotSummaryEntry> items, int offset) {
        while (mItems.size() < offset + items.size()) {
            mItems.add(null);
        }
        for (int i = 0; i < items.size(); i++) {
            mItems.set(offset + i, items.get(i));
        }
    }

    public void setItem(int position, AuctionLotSummaryEntry entry) {
        mItems.set(getPositionOffset(position), entry);
    }

    public void removeItem(int position, AuctionLotSummaryEntry entry) {
        mItems.remove(getPositionOffset(position));
        if (mTotalItems > 0) {
            mTotalItems--;
        }
    }

    public void clear() {
        mItems.clear();
        mTotalItems = 0;
    }

    /**
     * @return The number of lots, with fast scroll those not loaded yet too.
     */
    protected int getItemCount() {
        return mFastScrollEnabled ? Math.max(mTotalItems, mItems.size()) : mItems.size();
    }

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public AuctionLotSummaryEntry getItem(int position) {
        int offset = getPositionOffset(position);
        AuctionLotSummaryEntry entry = offset < mItems.size() ? mItems.get(offset) : null;
        if (entry == null) {
            entry = AuctionLotSummaryEntry.createFake();
            if (mPaginationListener != null) {
                mPaginationListener.onPageLoad(offset / mItemsPerPage, mItemsPerPage);
            }
        }
        return entry;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @return Whether the position holds a loaded lot.
     */
    @Override
    public boolean isEnabled(int position) {
        int offset = getPositionOffset(position);
        return offset < mItems.size() && mItems.get(offset) != null;
    }

    public boolean isHeader(int position) {
        return false;
    }

    /**
     * @return The lot's offset on the server for a list position.
     */
    public int getPositionOffset(int position) {
        return position;
    }

    /**
     * Refreshes the items' time left in a while; called as items are shown.
     */
    protected void scheduleTimer() {
        if (!mTimerRunning && !mTimerCancelled) {
            mTimerRunning = true;
            mHandler.postDelayed(mTimerTick, TIMER_PERIOD_MS);
        }
    }

    /**
     * Stops the timer until the data set changes again.
     */
    public void cancelTimer() {
        mHandler.removeCallbacks(mTimerTick);
        mTimerRunning = false;
        mTimerCancelled = true;
    }

    @Override
    public void notifyDataSetChanged() {
        mTimerCancelled = false;
        super.notifyDataSetChanged();
    }

    protected void onPlaceBidClick(int position, AuctionLotSummaryEntry entry) {
        if (mPlaceBidItemListener != null) {
            mPlaceBidItemListener.onPlaceBidItemClick(position, entry);
        }
    }

    protected void onWatchLotClick(int position, AuctionLotSummaryEntry entry) {
        if (mWatchLotItemListener != null) {
            mWatchLotItemListener.onWatchLotItemClick(position, entry);
        }
    }

    public interface PlaceBidItemListener {
        void onPlaceBidItemClick(int position, AuctionLotSummaryEntry entry);
    }

    public interface WatchLotItemListener {
        void onWatchLotItemClick(int position, AuctionLotSummaryEntry entry);
    }

    public interface SmartAdapterPaginationListener {
        void onPageLoad(int page, int pageSize);
    }
}
