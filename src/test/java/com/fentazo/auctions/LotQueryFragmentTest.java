/*
 * Robolectric tests that drive LotQueryFragment against the test server of ServerTestBase, hosted
 * either by the recording Host activity or by LotQueryActivity. They check its rows, header text,
 * empty and error views, paging, jumps, in-place edits, floating header and retention. data()
 * enlarges the served data to 130 upcoming lots and registers a Recorder on the default EventBus,
 * so tests can wait on the request URLs and lot details that the fragment posts. Each helper that
 * shows a fragment waits, through load, until loading ends in rows or an empty view. add replaces
 * mHost, so mHost always names the Host of the latest add.
 */
package com.fentazo.auctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.fentazo.auctions.adapter.BaseLotAdapter;
import com.fentazo.auctions.event.LotQueryResponseEvent;
import com.fentazo.auctions.svc.AuctionsApiURLs;
import com.fentazo.auctions.svc.node.AuctionLotDetailResponse;
import com.fentazo.auctions.svc.node.AuctionLotSummaryEntry;
import com.fentazo.auctions.svc.node.AuctionSummaryEntry;
import com.fentazo.auctions.ui.widget.EmptyResultsInfo;
import com.fentazo.auctions.ui.widget.headerlistview.FakeHeaderGridView;
import com.fentazo.auctions.util.AuthController;
import com.fentazo.auctions.util.BaseApplication;
import com.fentazo.auctions.util.RESTServerPrefs;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

public class LotQueryFragmentTest extends ServerTestBase {
    /**
     * Title prefix of the copied lots; the tests expect the copy at upcoming position p to be
     * titled MORE + p, such as "Print 80" at position 80.
     */
    private static final String MORE = "Print ";

    /** A host that records its callbacks. */
    public static class Host extends Activity implements LotQueryFragment.Callbacks, LotQueryFragment.PlaceBidCallbacks,
            LotQueryFragment.WatchLotItemCallback, LotQueryFragment.EmptyViewCallback {
        /**
         * Each callback appends "kind id" in call order, such as "lot 102", so a test can compare
         * the whole list with List.of.
         */
        final List<String> mCalls = new ArrayList<>();

        public void onLotItemClick(int pos, AuctionLotSummaryEntry entry) { mCalls.add("lot " + entry.getId()); }
        public void onAuctionItemClick(int pos, AuctionSummaryEntry entry) { mCalls.add("auction " + entry.getId()); }
        public void onPlaceBidItemClick(int pos, AuctionLotSummaryEntry entry) { mCalls.add("bid " + entry.getId()); }
        public void onWatchLotItemClick(int pos, AuctionLotSummaryEntry entry) { mCalls.add("watch " + entry.getId()); }
        public void onBrowseLotsClicked() { mCalls.add("browse"); }
    }

    /** Records what the bus carries. */
    public static class Recorder {
        final List<Object> mEvents = new ArrayList<>();

        /**
         * Keeps the request URL of each lot query answer posted on the bus.
         */
        public void onEvent(LotQueryResponseEvent event) { mEvents.add(event.getRequestUrl()); }
        /**
         * Keeps the lot id of each single-lot detail posted on the bus, such as "103" after
         * reloadItemIfVisible.
         */
        public void onEvent(AuctionLotDetailResponse event) { mEvents.add(event.response.getId()); }
    }

    /**
     * JUnit makes a new test instance for each test, so each test has its own recorder.
     */
    private final Recorder mRecorder = new Recorder();
    /**
     * Set by add; recreate, pause and stop act on it, and each add replaces it with a fresh Host.
     */
    private ActivityController<Host> mHost;

    /** Auction 2 gets 125 more lots: 130 upcoming lots in all. */
    @Override
    protected JsonObject data() throws Exception {
        JsonObject data = super.data();
        // Index 1 is the second auction; the copies are appended after that auction's own lots.
        JsonArray lots = data.getAsJsonArray("auctions").get(1).getAsJsonObject().getAsJsonArray("lots");
        for (int i = 0; i < 125; i++) {
            // A deep copy, so that changing id, title and category leaves the original first lot
            // untouched. Ids run from 1000 to 1124, and titles from Print 5 to Print 129.
            JsonObject lot = lots.get(0).deepCopy().getAsJsonObject();
            lot.addProperty("id", String.valueOf(1000 + i));
            lot.addProperty("title", MORE + (i + 5));
            lot.addProperty("category", "Prints");
            lots.add(lot);
        }
        // Registered here and undone in unregister, because the default bus outlives each test and
        // would otherwise keep sending to old recorders.
        EventBus.getDefault().register(mRecorder);
        return data;
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(mRecorder);
    }

    /**
     * Builds a fresh Host and attaches the fragment with commitNow, so the fragment's view exists
     * when this returns, though its lots may not have loaded yet.
     */
    private LotQueryFragment add(LotQueryFragment fragment) {
        mHost = Robolectric.buildActivity(Host.class).setup();
        mHost.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private LotQueryFragment show(LotQueryFragment fragment) throws Exception {
        return load(add(fragment));
    }

    /**
     * Waits until the progress bar is gone and either rows or the empty view show, that is, until
     * a load has ended in results, no results or an error; tests call it again after setBaseUrl or
     * refresh.
     */
    private static LotQueryFragment load(LotQueryFragment fragment) throws Exception {
        waitFor(() -> fragment.getView().findViewById(R.id.progressBar).getVisibility() != View.VISIBLE
                && (grid(fragment).getChildCount() > 0 || empty(fragment).getVisibility() == View.VISIBLE));
        return fragment;
    }

    private LotQueryFragment upcoming() throws Exception {
        return show(LotQueryFragment.createInstance(AuctionsApiURLs.getUpcomingLotsURL()));
    }

    /**
     * Uses the app's LotQueryActivity instead of Host, so callbacks there are not recorded; tests
     * check their effects instead, such as the activity finishing.
     */
    private static LotQueryFragment launch() {
        LotQueryActivity activity = Robolectric.setupActivity(LotQueryActivity.class);
        return (LotQueryFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static BaseLotAdapter adapter(LotQueryFragment fragment) {
        return (BaseLotAdapter) grid(fragment).getAdapter();
    }

    private static FakeHeaderGridView grid(LotQueryFragment fragment) {
        return fragment.getView().findViewById(R.id.list);
    }

    private static View empty(LotQueryFragment fragment) {
        return fragment.getView().findViewById(R.id.emptyViewLayout);
    }

    private static String header(LotQueryFragment fragment) {
        return text(fragment.getView().findViewById(R.id.lots_header));
    }

    /**
     * Keeps the part of a row's text before its first '|', which for lot rows is the lot title.
     */
    private static String row(LotQueryFragment fragment, int child) {
        return text(grid(fragment).getChildAt(child)).split("\\|")[0];
    }

    private static String url(String path) {
        return AuctionsApiURLs.getServerUrl() + path;
    }

    @Test
    public void launcherShowsUpcomingLots() throws Exception {
        LotQueryActivity activity = Robolectric.setupActivity(LotQueryActivity.class);
        GridView grid = activity.findViewById(R.id.list);
        waitFor(() -> grid.getChildCount() > 0);
        // 130 = the 5 lots of the base data plus 125 copies; a phone-size screen gets one column.
        assertEquals(130, grid.getCount());
        assertEquals(1, grid.getNumColumns());
        // The first 32 characters cover the title and the "Lot 1 · 1200.00" line, each ending in
        // '|'.
        assertEquals("Harbour at Dawn|Lot 1 · 1200.00|", text(grid.getChildAt(0)).substring(0, 32));
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1000dp")
    public void tabletShowsLotsInColumns() throws Exception {
        LotQueryFragment fragment = upcoming();
        // The sw600dp qualifier gives two columns, so child 1, the second lot, sits beside the
        // first in the top row.
        assertEquals(2, grid(fragment).getNumColumns());
        assertEquals("Red Poppies", row(fragment, 1));
    }

    @Test
    public void pagesLandAtTheirOffsets() throws Exception {
        LotQueryFragment fragment = upcoming();
        BaseLotAdapter adapter = adapter(fragment);
        // Selecting 100 should load only the page that holds it; with the page_size=40 seen in
        // jumpToLotScrollsToItsOffset, that page covers offsets 80 to 119, so item 79 stays a
        // placeholder while item 80 gets real data.
        grid(fragment).setSelection(100);
        waitFor(() -> !adapter.getItem(100).isFake());
        assertTrue(adapter.getItem(79).isFake());
        assertEquals(MORE + 80, adapter.getItem(80).title);
        // 127 lies in the last page, offsets 120 to 129, which holds only 10 lots; item 129 then
        // carries Print 129.
        grid(fragment).setSelection(127);
        waitFor(() -> !adapter.getItem(129).isFake());
        assertEquals(MORE + 129, adapter.getItem(129).title);
    }

    @Test
    public void headerRowReportsItsAuction() throws Exception {
        // In this mode, each auction gets a header row before its lots.
        LotQueryFragment fragment = show(LotQueryFragment.createInstance(AuctionsApiURLs.getUpcomingLotsURL(),
                LotQueryFragment.MODE_AUCTION_LOTS_WITH_HEADER));
        BaseLotAdapter adapter = adapter(fragment);
        assertEquals("Modern Paintings", row(fragment, 0));
        assertEquals("Harbour at Dawn", row(fragment, 1));
        // Position 0 is the first auction's header, 1 to 3 are its three lots, and 4 is the header
        // of the second auction.
        assertTrue(adapter.isHeader(4));
        assertEquals("Silver and Clocks", adapter.getItem(4).getAuction().title);
        // Position 5, minus the two header rows above it, gives lot offset 3.
        assertEquals(3, fragment.getPositionOffset(5));
        // A click on a header row reports its auction, and a click on a lot row reports its lot;
        // position 5 is lot 201.
        grid(fragment).performItemClick(grid(fragment).getChildAt(0), 0, 0);
        grid(fragment).performItemClick(null, 5, 5);
        assertEquals(List.of("auction 1", "lot 201"), mHost.get().mCalls);
    }

    @Test
    public void headerTellsSearchFilterAndCategory() throws Exception {
        String upcoming = AuctionsApiURLs.getUpcomingLotsURL();
        LotQueryFragment fragment = show(LotQueryFragment.createInstance(upcoming, LotQueryFragment.MODE_AUCTION_SEARCH_LOTS));
        // The header names the term given here; the false flag leaves out ", filtered".
        fragment.setBaseUrl(upcoming + "?search=clock", "clock", false);
        assertEquals("1 results for \"clock\"|", header(load(fragment)));
        // New terms alone leave the header as it was, and only the refresh shows "time" and the
        // filter flag. The URL still searches for clock, so the count stays 1.
        fragment.setSearchTerms("time", true);
        assertEquals("1 results for \"clock\"|", header(fragment));
        fragment.refresh();
        assertEquals("1 results for \"time\", filtered|", header(load(fragment)));

        // A category given at creation makes the header read "N lots in <category>", while plain
        // upcoming lots get no header text.
        fragment = show(LotQueryFragment.createInstance(upcoming + "?category=Paintings", "Paintings"));
        assertEquals("3 lots in Paintings|", header(fragment));
        fragment = upcoming();
        assertEquals("", header(fragment));
        // With no term but the filtered flag set, the header reads "1 lots, filtered".
        fragment.setBaseUrl(upcoming + "?category=silver", null, true);
        assertEquals("1 lots, filtered|", header(load(fragment)));
    }

    @Test
    public void emptyResultsTellWhy() throws Exception {
        // An empty search gets the search message, and the empty lot list of auction 3 gets the
        // general no-lots message, both without a button.
        LotQueryFragment fragment = show(LotQueryFragment.createInstance(url("/v1/auction-lot/upcoming?search=zzz"),
                LotQueryFragment.MODE_AUCTION_SEARCH_LOTS));
        assertEquals("No lots match your search.|", text(empty(fragment)));
        fragment = show(LotQueryFragment.createInstance(url("/v1/auction/3/lots")));
        assertEquals("There are no lots here.|", text(empty(fragment)));

        // A session token from login is stored in AuthController before the past-lot queries.
        String token = BaseApplication.getAppInstance().getApiServiceAdapter().login("alice", "secret").access_token;
        AuthController.getInstance().setAuthToken(token);
        // Won-only results in MODE_AUCTION_RESULTS show the won message with a Browse lots button,
        // and a tap on the view reaches the host's onBrowseLotsClicked.
        fragment = show(LotQueryFragment.createInstance(url("/v1/auction-lot/past?won_only=true&search=lamp"),
                LotQueryFragment.MODE_AUCTION_RESULTS, true));
        assertEquals("You have not won any lots yet.|Browse lots|", text(empty(fragment)));
        empty(fragment).performClick();
        assertEquals(List.of("browse"), mHost.get().mCalls);
        // The extra true selects the lost-lot message instead of the won-lot one.
        fragment = show(LotQueryFragment.createInstance(url("/v1/auction-lot/past?not_won=true&search=chest"),
                LotQueryFragment.MODE_AUCTION_RESULTS, true, true));
        assertEquals("You have no lost lots.|Browse lots|", text(empty(fragment)));

        // Under LotQueryActivity, an EmptyResultsInfo set here is shown for the next empty load,
        // and the tap finishes that activity instead of calling a host.
        fragment = load(launch());
        fragment.setEmptyResultsInfo(new EmptyResultsInfo(R.string.empty_zero_watched_lots));
        fragment.setBaseUrl(url("/v1/auction/3/lots"), null, false);
        assertEquals("You are not watching any lots.|Browse lots|", text(empty(load(fragment))));
        empty(fragment).performClick();
        assertTrue(fragment.getActivity().isFinishing());
    }

    @Test
    public void errorsShowAndRetry() throws Exception {
        String server = RESTServerPrefs.getInstance().getServerURL();
        // Binding port 0 gets a free port, and closing the socket before use leaves nothing
        // listening there, so the fragment's request is refused and the connection error shows.
        try (ServerSocket socket = new ServerSocket(0)) {
            RESTServerPrefs.getInstance().setServerURL("http://127.0.0.1:" + socket.getLocalPort());
        }
        LotQueryFragment fragment = launch();
        assertEquals("No connection. Tap to retry.|", text(empty(load(fragment))));
        // The server URL is read at each call, so restoring it takes effect for the next load; no
        // auction has id 9 yet, which gives the unknown error.
        RESTServerPrefs.getInstance().setServerURL(server);
        fragment.setBaseUrl(url("/v1/auction/9/lots"), null, false);
        assertEquals("Something went wrong. Tap to retry.|", text(empty(load(fragment))));
        // Giving the first auction id 9 on the server makes the retry succeed; tapping the error
        // view reloads the same URL.
        mServer.getData().getAsJsonArray("auctions").get(0).getAsJsonObject().addProperty("id", "9");
        empty(fragment).performClick();
        assertEquals("Harbour at Dawn", row(load(fragment), 0));

        LotQueryFragment paged = upcoming();
        // With the server stopped after the first page, scrolling to 100 makes the page load fail;
        // the test expects a notice in the window while the grid and its loaded lots stay.
        mServer.stop();
        grid(paged).setSelection(100);
        Activity host = mHost.get();
        waitFor(() -> text(host.getWindow().getDecorView()).contains("Oops, unable to load next page..."));
        assertEquals(View.VISIBLE, grid(paged).getVisibility());
        assertEquals("Harbour at Dawn", adapter(paged).getItem(0).title);
    }

    @Test
    public void clicksReachTheHost() throws Exception {
        LotQueryFragment fragment = upcoming();
        View row = grid(fragment).getChildAt(1);
        // Child 1 is lot 102. Its row click, its bid and watch buttons, and a click on the empty
        // view each reach the host once, in this order.
        grid(fragment).performItemClick(row, 1, 1);
        row.findViewById(R.id.place_bid).performClick();
        row.findViewById(R.id.watch_lot).performClick();
        fragment.onClick(empty(fragment));
        assertEquals(List.of("lot 102", "bid 102", "watch 102", "browse"), mHost.get().mCalls);
    }

    @Test
    public void setModeSwitchesToImagesAndReloads() throws Exception {
        LotQueryFragment fragment = show(LotQueryFragment.createInstance(url("/v1/auction/1/lots")));
        // Switching to the image grid reloads into two columns. Child 2 is the third lot: its
        // image URL is the server's image base plus the file name, and its title is the content
        // description.
        fragment.setMode(LotQueryFragment.MODE_AUCTION_LOT_IMAGE_GRID);
        load(fragment);
        assertEquals(2, grid(fragment).getNumColumns());
        NetworkImageView image = (NetworkImageView) grid(fragment).getChildAt(2);
        assertEquals(AuctionsApiURLs.getImageURL() + "green.png", image.getImageURL());
        assertEquals("Olive Grove", image.getContentDescription());
    }

    @Test
    public void jumpToLotScrollsToItsOffset() throws Exception {
        AuctionSummaryEntry auction = new AuctionSummaryEntry();
        auction.id = "2";
        LotQueryFragment fragment = show(LotQueryFragment.createInstance(auction.getLotUrl()));
        // Lot ids 1098 and 1048 lie 50 copies apart, as do the expected first positions 100 and
        // 50, so the grid scrolls to the lot's own offset.
        fragment.jumpToLot("1098", auction);
        waitFor(() -> grid(fragment).getFirstVisiblePosition() == 100);

        LotQueryFragment later = LotQueryFragment.createInstance(auction.getLotUrl());
        // A jump asked for before the fragment is shown is kept and carried out once the lots
        // load.
        later.jumpToLot("1048", auction);
        show(later);
        waitFor(() -> grid(later).getFirstVisiblePosition() == 50);

        // getLotUrl reads id at each call, so the same object now names auction 1. The expected
        // request URL carries page_size=40 and the tenant's three fieldsets, joined by an encoded
        // comma.
        auction.id = "1";
        LotQueryFragment small = show(LotQueryFragment.createInstance(auction.getLotUrl()));
        small.jumpToLot("103", auction);
        waitFor(() -> mRecorder.mEvents.contains(auction.getLotUrl() + "?page_size=40&fieldset=summary%2Cimages%2Cauction"));
    }

    @Test
    public void itemsChangeInPlace() throws Exception {
        LotQueryFragment fragment = upcoming();
        // A selected row gets a ColorDrawable of the asserted colour, and clearing the selection
        // removes the background.
        fragment.setSelectedItem(1);
        waitFor(() -> grid(fragment).getChildAt(1).getBackground() instanceof ColorDrawable);
        assertEquals(0xFFFFE9A8, ((ColorDrawable) grid(fragment).getChildAt(1).getBackground()).getColor());
        fragment.clearSelectedItem();
        waitFor(() -> grid(fragment).getChildAt(1).getBackground() == null);

        // The adapter's own entry is edited, and updateItem redraws row 0 with the new title.
        AuctionLotSummaryEntry entry = (adapter(fragment)).getItem(0);
        entry.title = "Harbour at Noon";
        fragment.updateItem(0, entry);
        waitFor(() -> row(fragment, 0).equals("Harbour at Noon"));
        // Removing it shifts every row up by one: Red Poppies becomes row 0, and the count drops
        // from 130 to 129.
        fragment.removeItem(0, entry);
        waitFor(() -> row(fragment, 0).equals("Red Poppies"));
        assertEquals(129, grid(fragment).getCount());
        // The recorder sees "103" once that lot's detail has been fetched and posted on the bus.
        fragment.reloadItemIfVisible("103");
        waitFor(() -> mRecorder.mEvents.contains("103"));
    }

    @Test
    public void floatingHeaderGetsRoomTouchesAndScrolls() throws Exception {
        LotQueryFragment fragment = add(LotQueryFragment.createInstance(AuctionsApiURLs.getUpcomingLotsURL()));
        // The header height is set before loading, so the emptyViewFakeHeader view and the grid's
        // top padding are both 100 pixels.
        fragment.setHeaderViewHeight(100f);
        load(fragment);
        assertEquals(100, fragment.getView().findViewById(R.id.emptyViewFakeHeader).getLayoutParams().height);
        List<Integer> seen = new ArrayList<>();
        fragment.setHeaderTouchCallbacks(new FakeHeaderGridView.HeaderedListViewListener() {
            public void onHeaderTouch(MotionEvent event) { seen.add((int) event.getY()); }
            public void onListScroll(int scrollY) { seen.add(scrollY); }
        });
        assertEquals(100, grid(fragment).getChildAt(0).getTop());
        // A down event at y 40 lies above 100 minus 0 scrolled pixels, so it counts as a header
        // touch, and its y is the first value recorded.
        grid(fragment).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 40, 0));
        // Scrolling to position 2 then reports the negated scrolled height, which the test expects
        // below -100.
        grid(fragment).setSelection(2);
        waitFor(() -> seen.size() > 1);
        assertEquals(40, (int) seen.get(0));
        assertTrue(seen.get(1) < -100);
    }

    @Test
    public void retainedFragmentKeepsLotsAndErrorAndStopsItsTimer() throws Exception {
        LotQueryFragment fragment = upcoming();
        // The fragment is retained: after the activity is recreated, the same instance sits in the
        // container with its lots still in the adapter.
        mHost.recreate();
        assertEquals(fragment, mHost.get().getFragmentManager().findFragmentById(android.R.id.content));
        assertEquals("Harbour at Dawn", (adapter(fragment)).getItem(0).title);
        waitFor(() -> grid(fragment).getChildCount() > 0);

        // A timer redraws rows while the activity runs: a title changed by hand comes back within
        // two seconds, but not after pause and stop.
        TextView title = grid(fragment).getChildAt(0).findViewById(R.id.lot_title);
        title.setText("x");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Harbour at Dawn", title.getText().toString());
        mHost.pause().stop();
        title.setText("x");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("x", title.getText().toString());

        // show builds a new Host, so the recreate below acts on that Host; the failed load's error
        // text survives it.
        LotQueryFragment failed = show(LotQueryFragment.createInstance(url("/v1/auction-lot/past?not_won=1"),
                LotQueryFragment.MODE_AUCTION_RESULTS, true));
        mHost.recreate();
        assertEquals("Something went wrong. Tap to retry.|", text(empty(failed)));
    }
}
