/*
 * Shows a paged list or grid of auction lots and fetches the pages on demand. A createInstance
 * factory packs base URL, mode, session flag, category and all-lost flag into arguments, and
 * onCreate reads them back. initGridView picks a lot adapter by mode and wraps it in an
 * EndlessLoaderAdapter. loadPage adds the tenant fieldsets to the URL and asks the LotController
 * for lots; replies come back through EventBus and are matched against mRequestUrl, which also
 * blocks a second request while one is in flight. Scrolling near the end loads mNextUrl, empty
 * results and failures go to showError, and jumpToLot sends a one-item query whose offset the grid
 * then scrolls to.
 */
package com.fentazo.auctions;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.fentazo.auctions.adapter.BaseLotAdapter;
import com.fentazo.auctions.adapter.EndlessLoaderAdapter;
import com.fentazo.auctions.adapter.LotImagesAdapter;
import com.fentazo.auctions.adapter.LotItemsAdapter;
import com.fentazo.auctions.controller.LotController;
import com.fentazo.auctions.event.LotQueryErrorEvent;
import com.fentazo.auctions.event.LotQueryResponseEvent;
import com.fentazo.auctions.svc.AuctionsApiUrlParamBuilder;
import com.fentazo.auctions.svc.err.ClientEmptyResultsException;
import com.fentazo.auctions.svc.node.AuctionLotSummaryEntry;
import com.fentazo.auctions.svc.node.AuctionSummaryEntry;
import com.fentazo.auctions.svc.node.Fieldset;
import com.fentazo.auctions.svc.node.QueryInfo;
import com.fentazo.auctions.ui.widget.EmptyResultsInfo;
import com.fentazo.auctions.ui.widget.EmptyViewLayout;
import com.fentazo.auctions.ui.widget.ObservableScrollView;
import com.fentazo.auctions.ui.widget.headerlistview.FakeHeaderGridView;
import com.fentazo.auctions.ui.widget.headerlistview.HeaderListFragment;
import com.fentazo.auctions.util.BaseApplication;
import com.fentazo.auctions.util.BaseFragment;
import com.fentazo.auctions.util.CroutonWrapper;
import com.fentazo.auctions.util.LogUtil;
import com.fentazo.auctions.util.TenantBuildRules;
import com.fentazo.auctions.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class LotQueryFragment
    extends BaseFragment
    implements AdapterView.OnItemClickListener,
    View.OnClickListener,
    AbsListView.OnScrollListener,
    BaseLotAdapter.PlaceBidItemListener,
    BaseLotAdapter.WatchLotItemListener, HeaderListFragment {
    /**
     * Length in milliseconds of the fade-in that onEventMainThread runs when the first page of a
     * load arrives.
     */
    private static final int FADE_DURATION = 400;
    /**
     * The mode picks the adapter and column layout in initGridView, and the header and empty-view
     * texts shown after a response.
     */
    public static final int MODE_AUCTION_LOTS = 0;
    public static final int MODE_AUCTION_RESULTS = 1;
    public static final int MODE_AUCTION_SEARCH_LOTS = 2;
    public static final int MODE_AUCTION_SEARCH_PAST_LOTS = 3;
    public static final int MODE_AUCTION_LOT_IMAGE_GRID = 4;
    public static final int MODE_AUCTION_SEARCH_LOTS_IMAGE_GRID = 5;
    public static final int MODE_AUCTION_LIVESALES_TABLET_LOTS_LIST = 6;
    public static final int MODE_AUCTION_LIVESALES_TABLET_LOTS_IMAGE_GRID = 7;
    public static final int MODE_AUCTION_RESULTS_PAST = 8;
    public static final int MODE_BIDDING_ROOM = 10;
    public static final int MODE_AUCTION_LOTS_WITH_HEADER = 100;
    public static final int MODE_AUCTION_RESULTS_WITH_HEADER = 200;

    public static final String TAG = LotQueryFragment.class.getSimpleName();
    /**
     * Argument keys are prefixed with the class's simple name, so other fragments' bundle entries
     * cannot collide with them.
     */
    public static final String ARG_MODE = TAG + ".mode";
    public static final String ARG_CATEGORY = TAG + ".category";
    public static final String ARG_ALL_LOST = TAG + ".allLost";
    public static final String ARG_BASE_URL = TAG + ".baseUrl";
    public static final String ARG_USE_SESSION = TAG + ".useSession";

    /**
     * Stays -1 only if the fragment has no arguments; otherwise onCreate reads it with
     * MODE_AUCTION_LOTS as the default.
     */
    private int mMode = -1;

    private FakeHeaderGridView mGridView;
    private EmptyViewLayout mEmptyView;
    private ProgressBar mProgressBar;
    /**
     * Wraps mWrappedAdapter and drives the loading row; the grid itself is given mWrappedAdapter
     * in setupSmartAdapter.
     */
    private EndlessLoaderAdapter mAdapter;
    private BaseLotAdapter mWrappedAdapter;
    private Callbacks mCallbacks;

    private String mCategory;

    private boolean mIsTablet;
    /**
     * Total result count from the latest QueryInfo, passed to the adapter as its total item count.
     */
    private int mTotalItemsCount;
    private int mItemsPerPage;
    private final int MAX_ITEMS_FOR_ENDLESS_ADAPTER = 10;
    /**
     * Every lot received since the last refresh, across all pages; because the instance is
     * retained, initGridView can refill a newly built adapter from it.
     */
    private Collection<AuctionLotSummaryEntry> mLotItems;
    /**
     * URL of the next page to fetch; it starts equal to mBaseUrl and is replaced after each
     * successful response.
     */
    private String mNextUrl;
    /**
     * Non-null only while a request is pending; it holds the final URL with fieldsets, so
     * responses can be matched against the URL that was actually sent.
     */
    private String mRequestUrl;
    /**
     * Last load failure; while it is set, onResume does not auto-load, and onActivityCreated shows
     * it again after a view is recreated.
     */
    private Exception mLastError;
    private boolean mUseSession;
    private PlaceBidCallbacks mPlacebidCallbacks;
    private WatchLotItemCallback mWatchLotItemCallback;

    private EmptyViewCallback mEmptyViewCallback;

    /**
     * Page sizes for phone and tablet; ITEMS_PER_PAGE also decides, in the jump-to-lot reply,
     * whether the grid scrolls or reloads the first page.
     */
    private final int ITEMS_PER_PAGE = 40;
    private final int ITEMS_PER_PAGE_TABLET = 70;

    private String mSearchTerms;
    /**
     * One-item query built by jumpToLot; replies to this URL take the scroll branch of the
     * response handler.
     */
    private String mJumpToLotRequestUrl;

    private EmptyResultsInfo mEmptyResultsInfo;

    private boolean mIsFiltered = false;
    private boolean mIsAllLost = false;

    //Related to header
    private ObservableScrollView mEmptyViewScroll;
    private View mEmptyViewFakeHeader;

    private TextView mHeader;

    private String mBaseUrl;

    /**
     * Kept so showError can give the empty view's fake header the same height after an error.
     */
    private int mHeaderViewHeight;
    private AuctionSummaryEntry mAuction;

    private String mActiveLot = null;

    /**
     * Set when jumpToLot is called while the fragment is not resumed, so that onResume sends the
     * jump request.
     */
    private boolean mIsNeededToScrollToActiveOnResume = false;
    private boolean mIsResumed;

    /**
     * Gives the grid's header and the empty view's fake header the same height, so the content
     * starts at one offset whichever view is showing. The float is truncated, so 48.7 becomes 48.
     */
    @Override
    public void setHeaderViewHeight(float height) {
        mGridView.setHeaderHeight((int) height);
        mGridView.invalidate();
        mGridView.refreshDrawableState();
        mHeaderViewHeight = (int) height;
        mEmptyViewFakeHeader.getLayoutParams().height = mHeaderViewHeight;
        mEmptyViewFakeHeader.requestLayout();
    }

    /**
     * Sends touches on the empty view's fake header and scrolling of the empty view's scroll
     * container to the same listener the grid uses. onTouch returns false so the touch is not
     * consumed. The scroll offset is negated, so a scroll of 120px is reported as -120.
     */
    @Override
    public void setHeaderTouchCallbacks(final FakeHeaderGridView.HeaderedListViewListener listener) {
        mGridView.setHeaderedListViewListener(listener);
        mEmptyViewFakeHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listener.onHeaderTouch(event);
                return false;
            }
        });

        mEmptyViewScroll.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override public void onScrollChanged() {
                listener.onListScroll(-mEmptyViewScroll.getScrollY());
            }
        });
    }

    /**
     * Defaults to MODE_AUCTION_LOTS with no category or session flag.
     */
    public static LotQueryFragment createInstance(String baseUrl) {
        return createInstance(baseUrl, MODE_AUCTION_LOTS);
    }

    /**
     * A non-empty category makes the response handler use the category header text, even outside
     * the search modes.
     */
    public static LotQueryFragment createInstance(String baseUrl, String category) {
        LotQueryFragment fragment = new LotQueryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BASE_URL, baseUrl);
        args.putString(ARG_CATEGORY, category);
        args.putInt(ARG_MODE, MODE_AUCTION_LOTS);
        fragment.setArguments(args);

        return fragment;
    }

    public static LotQueryFragment createInstance(String baseUrl, int mode) {
        LotQueryFragment fragment = new LotQueryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BASE_URL, baseUrl);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * useSession is passed through to LotController.getLots for every page request.
     */
    public static LotQueryFragment createInstance(String baseUrl, int mode, boolean useSession) {
        LotQueryFragment fragment = new LotQueryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BASE_URL, baseUrl);
        args.putInt(ARG_MODE, mode);
        args.putBoolean(ARG_USE_SESSION, useSession);
        fragment.setArguments(args);

        return fragment;
    }

    public static LotQueryFragment createInstance(String baseUrl, int mode, boolean useSession, boolean isAllLost) {
        LotQueryFragment fragment = new LotQueryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BASE_URL, baseUrl);
        args.putInt(ARG_MODE, mode);
        args.putBoolean(ARG_USE_SESSION, useSession);
        args.putBoolean(ARG_ALL_LOST, isAllLost);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns the fragment's name for analytics reporting.
     */
    @Override
    protected String getAnalyticsScreenName() {
        return null;
    }

    /**
     * Retaining the instance keeps the loaded lots, next URL and last error across configuration
     * changes. mNextUrl starts at the base URL, so the first loadPage from onResume fetches the
     * first page. A phone requests 40 lots per page and a tablet 70.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Bundle args = getArguments();
        if (args != null) {
            mNextUrl = mBaseUrl = args.getString(ARG_BASE_URL);
            mMode = args.getInt(ARG_MODE, MODE_AUCTION_LOTS);
            mUseSession = args.getBoolean(ARG_USE_SESSION, false);
            mCategory = args.getString(ARG_CATEGORY);
            mIsAllLost = args.getBoolean(ARG_ALL_LOST, false);
        }
        mIsTablet = getResources().getBoolean(R.bool.isTablet);
        mItemsPerPage = mIsTablet ? ITEMS_PER_PAGE_TABLET : ITEMS_PER_PAGE;
        mLotItems = new ArrayList<AuctionLotSummaryEntry>();
    }

    /**
     * Only finds the views; the adapters are wired up later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_lot_list, container, false);
        assert root != null;
        mGridView = (FakeHeaderGridView) root.findViewById(R.id.list);
        mEmptyView = (EmptyViewLayout) root.findViewById(R.id.emptyViewLayout);
        mProgressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        mEmptyViewFakeHeader = root.findViewById(R.id.emptyViewFakeHeader);
        mEmptyViewScroll = (ObservableScrollView) root.findViewById(R.id.emptyViewScroll);

        mHeader = (TextView) root.findViewById(R.id.lots_header);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGridView.setSelector(R.drawable.list_selector_holo_light);
        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(this);
    }

    /**
     * Each callback is optional; if the activity does not implement one, that kind of click is
     * dropped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        }
        if (activity instanceof PlaceBidCallbacks) {
            mPlacebidCallbacks = (PlaceBidCallbacks) activity;
        }
        if (activity instanceof WatchLotItemCallback) {
            mWatchLotItemCallback = (WatchLotItemCallback) activity;
        }

        if (activity instanceof EmptyViewCallback) {
            mEmptyViewCallback = (EmptyViewCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Builds the adapter before onResume uses it. Passing false keeps an adapter the grid already
     * has, and a retained error is shown again on the new view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initGridView(false);
        if (mLastError != null) {
            showError(mLastError);
        }
    }

    /**
     * Lot responses and errors arrive only between onStart and onStop, while the fragment is
     * registered.
     */
    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
    }

    /**
     * Stops the adapter's timer while the fragment is not visible, before it unregisters from the
     * bus.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(mWrappedAdapter != null) {
            mWrappedAdapter.cancelTimer();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * This is where the first page is requested: with no error and an empty adapter, hasMoreData
     * is true and mNextUrl is still the base URL. A jump to a lot requested while paused is sent
     * here as well.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mLastError == null && hasMoreData()) {
            loadPage(mNextUrl);
        }
        mIsResumed = true;
        if (mIsNeededToScrollToActiveOnResume) {
            callJumpToLotRequest();
        }
        mWrappedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    /**
     * Sets up columns, picks the adapter for the mode, and fills it from mLotItems so that data
     * kept from earlier is shown at once. The endless wrapper starts with appending stopped, and
     * only loadPage turns the loading row back on.
     */
    private void initGridView(boolean isSwitchingMode) {
        boolean isMultiColumn = getResources().getBoolean(R.bool.lot_multi_column);
        int gridColumnWidth = getResources().getDimensionPixelOffset(R.dimen.lot_min_width);

        mGridView.setVerticalSpacing(0);
        mGridView.setHorizontalSpacing(0);

        // The live-sales tablet list always uses one column, even where the resources allow
        // several.
        if (isMultiColumn && gridColumnWidth>0 && mMode!=MODE_AUCTION_LIVESALES_TABLET_LOTS_LIST) {
            mGridView.setColumnWidth(gridColumnWidth);
            mGridView.setNumColumns(GridView.AUTO_FIT);
            mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        } else {
            mGridView.setNumColumns(1);
            mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        }

        if (mMode == LotQueryFragment.MODE_AUCTION_LOT_IMAGE_GRID ||
                mMode == LotQueryFragment.MODE_AUCTION_SEARCH_LOTS_IMAGE_GRID ||
                mMode == LotQueryFragment.MODE_AUCTION_LIVESALES_TABLET_LOTS_IMAGE_GRID) {
            // The image-grid modes work out their own column count and width in setupImageGrid,
            // which replaces the AUTO_FIT setup made above.
            mWrappedAdapter = new LotImagesAdapter(getActivity());
            setupImageGrid();
        } else if (mMode == MODE_AUCTION_LOTS_WITH_HEADER || mMode == MODE_AUCTION_RESULTS_WITH_HEADER ) {
            mWrappedAdapter = LotItemsAdapter.createInstance(getActivity(), true, mMode);
        } else if (mMode == MODE_AUCTION_LIVESALES_TABLET_LOTS_LIST) {
            mWrappedAdapter = LotItemsAdapter.createInstance(getActivity(), mMode);
        } else {
            mWrappedAdapter = LotItemsAdapter.createInstance(getActivity(), mMode, mIsAllLost);
        }

        mWrappedAdapter.setPlaceBidItemListener(this);
        mWrappedAdapter.setWatchLotItemListener(this);
        mWrappedAdapter.addItems(mLotItems);
        mWrappedAdapter.notifyDataSetChanged();
        mAdapter = new EndlessLoaderAdapter(getActivity(), mWrappedAdapter);
        mAdapter.stopAppending();

        setProperAdapter(isSwitchingMode);
    }

    private void setProperAdapter(boolean isSwitchingMode) {
        setupSmartAdapter(isSwitchingMode);
    }

    /**
     * Page requests from the adapter are turned into offset URLs: on a phone, page 3 gives offset
     * 40*3 = 120, with the page size the adapter asks for. applyQueryInfo calls this on every
     * response, so the grid adapter is set only when there is none yet or the mode is being
     * switched.
     */
    private void setupSmartAdapter(boolean isSwitchingMode) {
        mWrappedAdapter.enableFastScroll(mGridView);
        mWrappedAdapter.setSmartAdapterPaginationListener(new BaseLotAdapter.SmartAdapterPaginationListener() {
            @Override
            public void onPageLoad(int page, int pageSize) {
                loadPage(
                    new AuctionsApiUrlParamBuilder(mBaseUrl).setOffset(mItemsPerPage * page).setPageSize(pageSize).build());
            }
        });
        mWrappedAdapter.setAttachedListView(mGridView);
        mWrappedAdapter.setItemsPerPage(mItemsPerPage);
        mWrappedAdapter.setTotalItems(mTotalItemsCount);
        if (mGridView.getAdapter() == null || isSwitchingMode) {
            mGridView.setAdapter(mWrappedAdapter);
        }
    }

    /**
     * Before the first layout the view width is 0, so a pre-draw listener runs this again once the
     * width is known and then removes itself. Columns are added while each would still be at least
     * the minimum width, up to 10. For example, a 1085px view with 10px spacing and a 300px
     * minimum gives a parentWidth of 1075: 1075/4 = 268 is under 300, so there are 3 columns, each
     * 1075/3 - 10 = 348px.
     */
    private void setupImageGrid() {

        if (getView() != null) {

            int width = getView().getWidth();
            /**
             * When the parent is first starting up we need to wait until it's
             * been laid out before we can determine the expected image size.
             * That is why this listener is added, then the logic is called again.
             */
            if (width == 0) {
                ViewTreeObserver vto = mGridView.getViewTreeObserver();
                assert vto != null;
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        Log.i(TAG, "GridView:ViewTreeObserver:onPreDraw()");

                        if (getView() != null && getView().getWidth() > 0) {
                            mGridView.getViewTreeObserver().removeOnPreDrawListener(this);
                            setupImageGrid();
                        }

                        return true;
                    }
                });
            }

            int gridItemSpacing = Utils.convertDpToPx(5);
            int minWidth = getResources().getDimensionPixelOffset(R.dimen.lot_min_width);

            // parentWidth accounts for the width of the space between each image
            final int parentWidth = getView().getWidth() - gridItemSpacing;
            int colCount = 1;
            int newWidth = Integer.MAX_VALUE;
            int maxColCount = 10;

            // look for a good number of columns that observes the minimum width requirements
            for (; colCount < maxColCount; colCount++) {
                if (parentWidth / (colCount + 1) < minWidth) {
                    break;
                }
            }
            newWidth = parentWidth / colCount;

            // subtract spacing on right side of image for margin
            newWidth -= gridItemSpacing;

            ((LotImagesAdapter)mWrappedAdapter).setImageSize(newWidth);
            mWrappedAdapter.notifyDataSetChanged();

            mGridView.setColumnWidth(newWidth);
            mGridView.setNumColumns(colCount);
            mGridView.setVerticalSpacing(gridItemSpacing);
            mGridView.setHorizontalSpacing(gridItemSpacing);
        }
    }

    /**
     * True when there is no error and the adapter is still empty, or when the next URL is non-null
     * and differs from the base URL. The first clause is combined with AND before the OR, so a
     * next-page URL can still trigger a load after a failed page.
     */
    protected boolean hasMoreData() {
        return mLastError == null && mWrappedAdapter.getCount() == 0 || (mNextUrl != null && !mNextUrl.equals(mBaseUrl));
    }

    /**
     * When the adapter is empty, the full progress bar is shown; otherwise the endless wrapper's
     * loading row is restarted. A null URL is stored and then reported as empty results, so the
     * guard stays clear. When there is no LotController, no request is sent.
     */
    protected void loadPage(String url) {
        // only start a new request when none is in flight
        if (mRequestUrl == null) {
            if (mWrappedAdapter.getCount() == 0) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mAdapter.restartAppending();
            }
            mGridView.setVisibility(View.VISIBLE);
            EmptyViewLayout.Helper.hide(mEmptyView);
            mEmptyViewScroll.setVisibility(View.GONE);

            mRequestUrl = url;
            if (mRequestUrl == null) {
                mLastError = new ClientEmptyResultsException();
                showError(mLastError);
            } else {
                AuctionsApiUrlParamBuilder auctionsApiUrlParamBuilder = new AuctionsApiUrlParamBuilder(mRequestUrl);
                final Fieldset[] fieldsets = TenantBuildRules.getInstance().getLotQueryFieldsets();
                if (fieldsets != null) {
                    auctionsApiUrlParamBuilder.setFieldset(Arrays.asList(fieldsets));
                }
                mRequestUrl = auctionsApiUrlParamBuilder.build();
                LogUtil.LOGD(TAG,"loadPage reqUrl=%s",mRequestUrl);

                LotController lotController = getLotController();
                if (lotController != null ) {
                    lotController.getLots(mRequestUrl, mUseSession);
                }
            }
        }
    }

    /**
     * With fast scroll, results are placed at the page's start offset within the full total, so
     * pages can be filled out of order; without it they are appended. mLotItems always receives
     * the results, so a rebuilt adapter can be refilled.
     */
    public void applyQueryInfo(QueryInfo queryInfo, Collection<AuctionLotSummaryEntry> results) {
        mTotalItemsCount = queryInfo.total_num_results;
        setProperAdapter(false);
        if (mWrappedAdapter.isFastScrollEnabled()) {
            mWrappedAdapter.setTotalItems(mTotalItemsCount);
            mWrappedAdapter.addItems((List) results, queryInfo.page_start_offset);
        } else {
            mWrappedAdapter.addItems(results);
        }
        mLotItems.addAll(results);
        mWrappedAdapter.notifyDataSetChanged();
        mAdapter.stopAppending();
    }

    /**
     * Only the reply to the pending request changes the list and clears the guard. The header
     * shows the result count, with the search terms or the category in search or category views,
     * or the count alone when a plain lot list is filtered.
     */
    public void onEventMainThread(final LotQueryResponseEvent event) {
        String reqUrl = event.getRequestUrl();
        LogUtil.LOGD(TAG, "onResponse reqUrl=%s", reqUrl);
        if (reqUrl.equals(mRequestUrl)) {
            mLastError = null;
            QueryInfo queryInfo = event.getQueryInfo();
            // This count is read before applyQueryInfo adds the new page, so it is zero only
            // for the first page.
            int priorItemCount = mWrappedAdapter.getCount();
            applyQueryInfo(queryInfo, event.getLots());
            mProgressBar.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);

            if (priorItemCount == 0 && Utils.isICS()) {
                mGridView.setAlpha(0);
                mGridView.animate()
                    .setDuration(FADE_DURATION)
                    .alpha(1)
                    .start();
            }

            if (mLotItems.isEmpty()) {
                mLastError = new ClientEmptyResultsException();
                showError(mLastError);
            }
            if (isAdded()) {
                if (mMode == MODE_AUCTION_SEARCH_LOTS || mMode == MODE_AUCTION_SEARCH_PAST_LOTS ||
                        mMode == MODE_AUCTION_SEARCH_LOTS_IMAGE_GRID ||
                        (mCategory != null && !mCategory.isEmpty())) {
                    if (mIsFiltered) {
                        mHeader.setText(String.format(getResources().getString(R.string.header_lots_search_filter), queryInfo.total_num_results, mSearchTerms));
                    } else if (mCategory != null && !mCategory.isEmpty()) {
                        mHeader.setText(String.format(getResources().getString(R.string.header_lots_search_category), queryInfo.total_num_results, mCategory));
                    } else {
                        mHeader.setText(String.format(getResources().getString(R.string.header_lots_search), queryInfo.total_num_results, mSearchTerms));
                    }
                    mHeader.setVisibility(View.VISIBLE);
                } else if (mIsFiltered) {
                    mHeader.setText(String.format(getResources().getString(R.string.header_lots_filter), queryInfo.total_num_results));
                    mHeader.setVisibility(View.VISIBLE);
                } else {
                    mHeader.setVisibility(View.GONE);
                }
            }

            // Storing the next URL before clearing the guard lets onScroll continue paging from
            // here.
            mNextUrl = queryInfo.getNextPageURL();
            mRequestUrl = null;

        } else if (reqUrl.equals(mJumpToLotRequestUrl)) {
            if (event.getQueryInfo().total_num_results > ITEMS_PER_PAGE) {
                smoothScrollToActiveLot(event.getQueryInfo().page_start_offset);
            } else {
                loadPage(new AuctionsApiUrlParamBuilder(mBaseUrl).setPageSize(ITEMS_PER_PAGE).build());
            }
        }
    }

    /**
     * Errors for any other request are ignored. If nothing is loaded yet, the error replaces the
     * grid; otherwise the lots stay visible and an alert is shown. Clearing mRequestUrl allows a
     * retry, either from scrolling or from the empty view's click.
     */
    public void onEventMainThread(final LotQueryErrorEvent event) {
        String reqUrl = event.getUrl();
        LogUtil.LOGD(TAG,"onError reqUrl=%s",reqUrl);
        if (reqUrl == mRequestUrl) {
            mLastError = (Exception) event.getError();

            LogUtil.LOGE(TAG, mLastError, "Error loading page");
            mAdapter.stopAppending();
            mProgressBar.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            if (mAdapter.getCount() == 0) {
                showError(mLastError);
                mGridView.setVisibility(View.GONE);
            } else {
                CroutonWrapper.showAlert(getActivity(), "Oops, unable to load next page...");
            }
            mRequestUrl = null;
        }
    }

    /**
     * Clears both the retained lots and the adapter, then reloads from the base URL. mLastError is
     * not reset here, only by a later successful response.
     */
    public void refresh() {
        if (mRequestUrl != null) {
            // drop the pending request so the reload below is not blocked by it
            mRequestUrl = null;
        }
        mLotItems.clear();
        mWrappedAdapter.clear();
        mWrappedAdapter.notifyDataSetChanged();
        loadPage(mBaseUrl);
    }

    // BaseLotAdapter.PlaceBidItemListener implementation
    @Override
    public void onPlaceBidItemClick(int position, AuctionLotSummaryEntry entry) {
        if (mPlacebidCallbacks != null) {
            mPlacebidCallbacks.onPlaceBidItemClick(position, entry);
        }
    }

    // BaseLotAdapter.WatchLotItemListener implementation
    @Override
    public void onWatchLotItemClick(int position, AuctionLotSummaryEntry entry) {
        if (mWatchLotItemCallback != null) {
            mWatchLotItemCallback.onWatchLotItemClick(position, entry);
        }
    }

    /**
     * Disabled positions and entries whose isFake() is true are ignored. A header position reports
     * the entry's auction, and any other position reports the lot.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        if (!mWrappedAdapter.isEnabled(position)) {
            return;
        }

        AuctionLotSummaryEntry entry = mWrappedAdapter.getItem(position);
        if (mCallbacks != null && !entry.isFake()) {
            if (mWrappedAdapter.isHeader(position)) {
                mCallbacks.onAuctionItemClick(position, entry.getAuction());
            } else {
                mCallbacks.onLotItemClick(position, entry);
            }
        }
    }

    /**
     * A click on the empty view goes first to EmptyViewCallback if the activity has one. Otherwise
     * it closes the activity for the no-watched-lots message, or reloads, which acts as the retry
     * after an error.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.emptyViewLayout:
                if ( mEmptyViewCallback != null ) {
                    mEmptyViewCallback.onBrowseLotsClicked();
                } else if (mEmptyResultsInfo != null && mEmptyResultsInfo.getMessageTextResId() == R.string.empty_zero_watched_lots) {
                    getActivity().finish();
                }else {
                    refresh();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Interface definition for a callback to be invoked when an item in this
     * object has been clicked.
     */
    public interface Callbacks {
        void onLotItemClick(int parentPos, AuctionLotSummaryEntry entry);

        void onAuctionItemClick(int parentPos, AuctionSummaryEntry entry);
    }

    /**
     * Interface definition for a callback to be invoked when an Place Bid button is clicked on a lot item
     */
    public interface PlaceBidCallbacks {
        void onPlaceBidItemClick(int parentPos, AuctionLotSummaryEntry entry);
    }

    /**
     * Interface definition for a callback to be invoked when a Watch button is clicked on a lot item
     */
    public interface WatchLotItemCallback {
        void onWatchLotItemClick(int parentPos, AuctionLotSummaryEntry entry);
    }


    /**
     * Interface definition for an empty view click
     */
    public interface EmptyViewCallback {
        public void onBrowseLotsClicked();
    }

    // AbsListView.OnScrollListener implementation
    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {}

    /**
     * Loads the next page when the last visible item is within 3 of the end: with first 30, 8
     * visible and a total of 40, 38 + 3 = 41 > 40. Requiring visible items skips calls made before
     * anything is laid out, and loadPage ignores repeats while a request is pending.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if (visibleItemCount > 0 && (lastInScreen + 3 > totalItemCount) && hasMoreData()) {
            loadPage(mNextUrl);
        }
    }

    /**
     * An empty result in the search modes shows the search message with no click action. Elsewhere
     * an EmptyResultsInfo set by the host takes priority. After that, the base URL decides between
     * the won, lost or plain empty text; the won and lost variants get a button that goes through
     * onClick.
     */
    private void showError(Exception e) {
        if (e instanceof ClientEmptyResultsException) {
            mHeader.setVisibility(View.GONE);
            if (mMode == MODE_AUCTION_SEARCH_LOTS || mMode == MODE_AUCTION_SEARCH_PAST_LOTS) {
                mEmptyView.setOnClickListener(null);
                EmptyViewLayout.Helper.displayEmptySearchResults(mEmptyView);
            } else {
                if (mEmptyResultsInfo != null) {
                    mEmptyView.setInfo(mEmptyResultsInfo);
                    mEmptyView.setVisibility(View.VISIBLE);
                    if (mEmptyResultsInfo.getMessageTextResId() == R.string.empty_zero_watched_lots) {
                        mEmptyView.setButtonText(R.string.empty_zero_watched_lots_button);
                        mEmptyView.setOnClickListener(this);
                    }
                } else {
                    mEmptyView.setOnClickListener(null);
                    if (mBaseUrl == null) {
                        EmptyViewLayout.Helper.displayZeroLotItems(mEmptyView);
                    } else {
                        if (mBaseUrl.contains("won_only")) {
                            mEmptyView.setOnClickListener(this);
                            EmptyViewLayout.Helper.displayZeroWonLotItems(mEmptyView);
                            mEmptyView.setButtonText(R.string.empty_zero_watched_lots_button);
                        } else if(mBaseUrl.contains("not_won")) {
                            mEmptyView.setOnClickListener(this);
                            EmptyViewLayout.Helper.displayZeroLostLotItems(mEmptyView);
                            mEmptyView.setButtonText(R.string.empty_zero_watched_lots_button);
                        } else {
                            EmptyViewLayout.Helper.displayZeroLotItems(mEmptyView);
                        }
                    }
                }
            }
        } else if (e instanceof NoConnectionError) {
            mEmptyView.setOnClickListener(this);
            EmptyViewLayout.Helper.displayConnectivityError(mEmptyView);
        } else {
            mEmptyView.setOnClickListener(this);
            EmptyViewLayout.Helper.displayUnknownError(mEmptyView);
        }

        // Shows the empty view's scroll container and sizes its fake header to the current header
        // height, so the message sits below the header.
        if ( mEmptyViewScroll != null ) {
            mEmptyViewScroll.setVisibility(View.VISIBLE);
            mEmptyViewFakeHeader.getLayoutParams().height = mHeaderViewHeight;
            mEmptyViewFakeHeader.requestLayout();
        }
    }


    /**
     * Points both the base URL and the next URL at the new query, stores the terms and filter flag
     * for the header text, and reloads.
     */
    public void setBaseUrl(String baseUrl, String searchTerms, boolean isFiltered) {
        mNextUrl = mBaseUrl = baseUrl;
        mSearchTerms = searchTerms;
        mIsFiltered = isFiltered;
        refresh();
    }

    /**
     * Changes only the header text used on the next response; no request is made.
     */
    public void setSearchTerms(String searchTerms, boolean isFiltered) {
        mSearchTerms = searchTerms;
        mIsFiltered = isFiltered;
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Before the adapter exists, this only stores the mode, which initGridView then uses. After
     * that, the adapter is rebuilt with isSwitchingMode true, so the grid takes the new adapter,
     * and then the data is reloaded.
     */
    public void setMode(int mode) {
        mMode = mode;
        if( mWrappedAdapter!=null ) {
            mLotItems.clear();
            initGridView(true);
            refresh();
        }
    }

    /**
     * Has an effect only with the list adapter. The scroll is posted 300ms later, after the views
     * have been refreshed.
     */
    public void setSelectedItem(final int position) {
        if (mWrappedAdapter instanceof LotItemsAdapter) {
            ((LotItemsAdapter) mWrappedAdapter).setSelectedItem(position);
            mGridView.invalidateViews();
            mWrappedAdapter.notifyDataSetChanged();
            mGridView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mGridView.smoothScrollToPosition(position);
                }
            },300l);
        }
    }

    public void clearSelectedItem() {
        if (mWrappedAdapter instanceof LotItemsAdapter) {
            ((LotItemsAdapter) mWrappedAdapter).clearSelectedItem();
        }
    }

    public void setEmptyResultsInfo(EmptyResultsInfo emptyResultsInfo) {
        this.mEmptyResultsInfo = emptyResultsInfo;
    }

    /**
     * Both methods do nothing until initGridView has created the adapter.
     */
    public void updateItem(int position, AuctionLotSummaryEntry lotSummaryEntry) {
        if( mWrappedAdapter!= null ) {
            mWrappedAdapter.setItem(position, lotSummaryEntry);
            mWrappedAdapter.notifyDataSetChanged();
        }
    }

    public void removeItem(int position, AuctionLotSummaryEntry lotSummaryEntry) {
        if( mWrappedAdapter!= null ) {
            mWrappedAdapter.removeItem(position, lotSummaryEntry);
            mWrappedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Negative positions are clamped to 0. setSelection jumps to the item first, and the smooth
     * scroll then aligns it with the top.
     */
    public void smoothScrollToPosition(int position) {
        position = Math.max(0, position);
        mGridView.setSelection(position);
        mGridView.smoothScrollToPositionFromTop(position, 0);
    }

    public void smoothScrollToActiveLot(final int activeLot) {
        smoothScrollToPosition(activeLot);
    }

    /**
     * Checks only the rows on screen; each one whose id matches has its details reloaded through
     * the LotController from the entry's detail URL.
     */
    public void reloadItemIfVisible(String lotItemID) {
        int firstVisibleRow = mGridView.getFirstVisiblePosition();
        int lastVisibleRow = mGridView.getLastVisiblePosition();
        AuctionLotSummaryEntry auctionLotSummaryEntry;
        for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
            auctionLotSummaryEntry = (AuctionLotSummaryEntry) mGridView.getItemAtPosition(i);
            if (auctionLotSummaryEntry != null && auctionLotSummaryEntry.getId().equals(lotItemID)) {
                LotController lotController = getLotController();
                lotController.loadLotDetails(auctionLotSummaryEntry.getDetailUrl());
            }
        }
    }

    /**
     * Builds a one-item query positioned at the lot, which the response handler turns into a
     * scroll. When the fragment is not resumed, the request waits for onResume.
     */
    public void jumpToLot(String activeLot, AuctionSummaryEntry auction) {
        mAuction = auction;
        mActiveLot = activeLot;

        mJumpToLotRequestUrl = new AuctionsApiUrlParamBuilder(auction.getLotUrl()).goToLot(activeLot).setPageSize(1).build();
        if (mIsResumed) {
            callJumpToLotRequest();
        } else {
            mIsNeededToScrollToActiveOnResume = true;
        }
    }

    public int getPositionOffset(int position) {
        return mWrappedAdapter.getPositionOffset(position);
    }

    /**
     * Sends the request through the application's LotController with the session flag always true,
     * then clears the pending flag so onResume does not send it again.
     */
    private void callJumpToLotRequest() {
        BaseApplication.getAppInstance().getLotController().getLots(mJumpToLotRequestUrl,true);
        mIsNeededToScrollToActiveOnResume = false;
    }

}
