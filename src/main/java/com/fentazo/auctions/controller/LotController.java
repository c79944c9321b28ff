package com.fentazo.auctions.controller;

import com.android.volley.NoConnectionError;
import com.fentazo.auctions.event.LotQueryErrorEvent;
import com.fentazo.auctions.event.LotQueryResponseEvent;
import com.fentazo.auctions.svc.AuctionsApiServiceAdapter;
import com.fentazo.auctions.svc.node.AuctionLotsResponse;
import com.fentazo.auctions.util.LogUtil;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads lots off the main thread and posts the results on the EventBus.
 */
public class LotController {
    private static final String TAG = LotController.class.getSimpleName();

    private final AuctionsApiServiceAdapter mAdapter;
    /** One request at a time, so that the answers come in the order of the requests. */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public LotController(AuctionsApiServiceAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Posts a {@link LotQueryResponseEvent} or a {@link LotQueryErrorEvent} that carries the
     * same url String, so that the caller can match it.
     */
    public void getLots(final String url, final boolean useSession) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Object event;
                try {
                    AuctionLotsResponse response = mAdapter.getAuctionLots(url, useSession);
                    event = new LotQueryResponseEvent(url, response.query_info, response.results);
                } catch (IOException e) {
                    event = new LotQueryErrorEvent(url, new NoConnectionError(e));
                } catch (Exception e) {
                    event = new LotQueryErrorEvent(url, e);
                }
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Posts the lot's {@link com.fentazo.auctions.svc.node.AuctionLotDetailResponse}.
     */
    public void loadLotDetails(final String detailUrl) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBus.getDefault().post(mAdapter.getAuctionLotDetails(detailUrl));
                } catch (Exception e) {
                    LogUtil.LOGE(TAG, e, "Error loading lot details");
                }
            }
        });
    }
}
