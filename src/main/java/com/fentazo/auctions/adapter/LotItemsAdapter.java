/*
 * Renders lots as list rows with title, lot number and price, time left, and bid and watch
 * buttons, on top of the base adapter's offset-indexed storage. When headers are on,
 * notifyDataSetChanged rebuilds the header positions, and every position lookup subtracts the
 * headers that come before it, so getCount, getItem and the view type agree on the mixed list. The
 * mode decides whether the bid button is offered, and rows with time left keep the base-class
 * refresh timer running.
 */
package com.fentazo.auctions.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentazo.auctions.LotQueryFragment;
import com.fentazo.auctions.R;
import com.fentazo.auctions.svc.node.AuctionLotSummaryEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of lots. With a header, an auction's first lot is preceded by a header row of its auction.
 */
public class LotItemsAdapter extends BaseLotAdapter {
    private static final int VIEW_TYPE_LOT = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    private final int mMode;
    private final boolean mIsAllLost;
    private final boolean mWithHeader;
    /** The list positions of the header rows, in order. */
    private final List<Integer> mHeaderPositions = new ArrayList<Integer>();
    /**
     * -1 means no row is highlighted; otherwise it is a list position, headers included.
     */
    private int mSelectedItem = -1;

    private LotItemsAdapter(Context context, int mode, boolean isAllLost, boolean withHeader) {
        super(context);
        mMode = mode;
        mIsAllLost = isAllLost;
        mWithHeader = withHeader;
    }

    public static LotItemsAdapter createInstance(Context context, int mode) {
        return new LotItemsAdapter(context, mode, false, false);
    }

    public static LotItemsAdapter createInstance(Context context, int mode, boolean isAllLost) {
        return new LotItemsAdapter(context, mode, isAllLost, false);
    }

    public static LotItemsAdapter createInstance(Context context, boolean withHeader, int mode) {
        return new LotItemsAdapter(context, mode, false, withHeader);
    }

    /**
     * In these result modes getView hides the bid button.
     */
    private boolean isResults() {
        return mMode == LotQueryFragment.MODE_AUCTION_RESULTS || mMode == LotQueryFragment.MODE_AUCTION_RESULTS_PAST
                || mMode == LotQueryFragment.MODE_AUCTION_RESULTS_WITH_HEADER
                || mMode == LotQueryFragment.MODE_AUCTION_SEARCH_PAST_LOTS;
    }

    public void setSelectedItem(int position) {
        mSelectedItem = position;
    }

    public void clearSelectedItem() {
        mSelectedItem = -1;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        mHeaderPositions.clear();
        if (mWithHeader) {
            String auctionId = null;
            for (int i = 0; i < mItems.size(); i++) {
                AuctionLotSummaryEntry entry = mItems.get(i);
                // Null slots of unloaded pages and lots without an auction are skipped and leave
                // the current auction unchanged, so a later lot of that same auction gets no
                // second header.
                if (entry != null && entry.getAuction() != null && !entry.getAuction().getId().equals(auctionId)) {
                    auctionId = entry.getAuction().getId();
                    // The index is shifted by the headers added so far: with auctions A,A,A,B,B
                    // the headers land at 0 and 4, giving rows H,0,1,2,H,3,4.
                    mHeaderPositions.add(i + mHeaderPositions.size());
                }
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Lots and headers are only consistent after notifyDataSetChanged has rebuilt the header
        // positions for the current items.
        return getItemCount() + mHeaderPositions.size();
    }

    @Override
    public boolean isHeader(int position) {
        return mHeaderPositions.contains(position);
    }

    @Override
    public int getPositionOffset(int position) {
        int headersBefore = 0;
        // Counts headers strictly before the position, relying on the list being ascending; a
        // header and the lot below it share an offset, so with headers at 0 and 4 both positions 4
        // and 5 map to offset 3.
        while (headersBefore < mHeaderPositions.size() && mHeaderPositions.get(headersBefore) < position) {
            headersBefore++;
        }
        return position - headersBefore;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_LOT;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Fetched before the header check because a header row shows the auction title of the lot
        // that shares its offset.
        final AuctionLotSummaryEntry entry = getItem(position);
        if (isHeader(position)) {
            TextView header = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(mContext).inflate(R.layout.item_lot_header, parent, false));
            header.setText(entry.getAuction().title);
            return header;
        }
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_lot, parent, false);
        TextView title = (TextView) view.findViewById(R.id.lot_title);
        TextView info = (TextView) view.findViewById(R.id.lot_info);
        TextView timeLeft = (TextView) view.findViewById(R.id.lot_time_left);
        View placeBid = view.findViewById(R.id.place_bid);
        View watch = view.findViewById(R.id.watch_lot);
        // Reset on every bind so that a recycled row drops a previous selection highlight.
        view.setBackgroundResource(position == mSelectedItem ? R.color.list_selected : 0);
        boolean isLoaded = !entry.isFake();
        placeBid.setVisibility(isLoaded && !isResults() ? View.VISIBLE : View.GONE);
        watch.setVisibility(isLoaded ? View.VISIBLE : View.GONE);
        // Placeholder rows return before any click listeners are set; their buttons are hidden
        // above.
        if (!isLoaded) {
            title.setText(R.string.lot_loading);
            info.setText(null);
            timeLeft.setText(null);
            return view;
        }
        title.setText(entry.title);
        info.setText(mContext.getString(R.string.lot_info, entry.lot_number, entry.current_price));
        long millisLeft = entry.end_time - System.currentTimeMillis();
        if (mIsAllLost) {
            timeLeft.setText(R.string.lot_lost);
        } else if (millisLeft <= 0) {
            timeLeft.setText(R.string.lot_closed);
        } else {
            // Integer division drops the seconds: 90061000 ms gives 1501 minutes, which shows as 1
            // day, 1 hour and 1 minute.
            long minutes = millisLeft / 60000;
            timeLeft.setText(mContext.getString(R.string.lot_time_left, minutes / 1440, minutes / 60 % 24, minutes % 60));
            // Only rows with time left reschedule, so the periodic redraw stops once no shown lot
            // is still open.
            scheduleTimer();
        }
        // Listeners are set again on each bind so that a recycled row reports its current position
        // and entry.
        placeBid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlaceBidClick(position, entry);
            }
        });
        watch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWatchLotClick(position, entry);
            }
        });
        return view;
    }
}
