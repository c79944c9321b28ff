/*
 * Checks the API service adapter against the server replacement that ServerTestBase starts for
 * each test, so every test begins from the loaded data. Before each test the user alice signs in
 * and her token is stored in AuthController, which the adapter's calls then carry. The tests cover
 * lot and auction queries, account, addresses, cards, registration, bidding, the watch list,
 * currency and URL building. Failures are checked by the message of the ServerException that a
 * call throws.
 */
package com.fentazo.auctions.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fentazo.auctions.ServerTestBase;
import com.fentazo.auctions.svc.err.ServerException;
import com.fentazo.auctions.svc.node.AddressEntry;
import com.fentazo.auctions.svc.node.AuctionLotsResponse;
import com.fentazo.auctions.svc.node.BidEntry;
import com.fentazo.auctions.svc.node.BidResponse;
import com.fentazo.auctions.svc.node.CreditCardEntry;
import com.fentazo.auctions.svc.node.DeviceEntry;
import com.fentazo.auctions.svc.node.EditCreditCardRequest;
import com.fentazo.auctions.svc.node.EitherOrEntry;
import com.fentazo.auctions.svc.node.MaxSpendableEntry;
import com.fentazo.auctions.svc.node.RegisterToBidRequest;
import com.fentazo.auctions.svc.node.RegistrationEntry;
import com.fentazo.auctions.svc.node.UpcomingAuctionsResponse;
import com.fentazo.auctions.svc.node.UpdateCustomerRequest;
import com.fentazo.auctions.svc.node.UserRegistrationRequest;
import com.fentazo.auctions.util.AuthController;
import com.fentazo.auctions.util.BaseApplication;
import com.stripe.android.model.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class AuctionsApiServiceAdapterTest extends ServerTestBase {
    private AuctionsApiServiceAdapter mApi;

    @Before
    public void signIn() throws Exception {
        mApi = BaseApplication.getAppInstance().getApiServiceAdapter();
        AuthController.getInstance().setAuthToken(mApi.login("alice", "secret").access_token);
    }

    /**
     * Fails the test unless the call throws a ServerException; returns its message so that a test
     * can compare the server's error text.
     */
    private static String error(ThrowingRunnable call) {
        return assertThrows(ServerException.class, call).getMessage();
    }

    /**
     * The bid has no group_id; the bidding test passes null for the lot id when it hands the lot
     * id to submitBid as an argument of its own.
     */
    private static BidEntry bid(String lotId, double amount) {
        BidEntry bid = new BidEntry();
        bid.lot_id = lotId;
        bid.amount = amount;
        return bid;
    }

    @Test
    public void rawHttpCalls() throws Exception {
        // The won_only query is added to the past lots URL and sent with the session, so only the
        // signed-in user's won lots come back.
        AuctionLotsResponse won = mApi.getAuctionLots(AuctionsApiURLs.getPastLotsURL() + "?won_only=true", true);
        assertEquals(1, won.query_info.total_num_results);
        assertEquals("Oak Chest", won.results.get(0).title);
        assertEquals("Red Poppies", mApi.getAuctionLotDetails(AuctionsApiURLs.getLotURL("102")).response.title);
        assertEquals(3, mApi.getAuctions(AuctionsApiURLs.getCalendarURL(), false).results.size());
        assertEquals(2, mApi.getAuctions(AuctionsApiURLs.getUpcomingAuctionsURL(), false).results.size());
        assertEquals(AuctionsApiURLs.getServerUrl() + "/v1/documents/modern-paintings.pdf",
                mApi.getDocumentUrl(AuctionsApiURLs.getServerUrl() + "/v1/auction/1/catalog").url);
        // An unknown lot comes back as a ServerException carrying the server's message, not as an
        // empty response.
        assertEquals("No such lot", error(() -> mApi.getAuctionLotDetails(AuctionsApiURLs.getLotURL("999"))));
    }

    @Test
    public void auctionsThroughRetrofit() throws Exception {
        assertEquals("Silver and Clocks", mApi.getAuction("2").response.title);
        // A page_size of 1 limits the page, but total_num_results still counts both upcoming
        // auctions.
        UpcomingAuctionsResponse upcoming = mApi.getUpcomingAuctions(Map.of("page_size", "1"));
        assertEquals(2, upcoming.query_info.total_num_results);
        assertEquals("Modern Paintings", upcoming.results.get(0).title);
        assertEquals("Winter Sale", mApi.getPastAuctions(new HashMap<>()).results.get(0).title);
        assertEquals("No such auction", error(() -> mApi.getAuction("9")));
    }

    @Test
    public void account() throws Exception {
        assertEquals("alice", mApi.getCurrentUserInfo().username);
        UserRegistrationRequest request = new UserRegistrationRequest();
        request.username = "carol";
        request.password = "pass";
        // Storing the new user's token makes the later calls act as carol, so the update and the
        // user info both apply to her.
        AuthController.getInstance().setAuthToken(mApi.registerNewUser(request).access_token);
        UpdateCustomerRequest update = new UpdateCustomerRequest();
        update.phone = "555 0100";
        mApi.updateCustomerData(update);
        assertEquals("carol 555 0100", mApi.getCurrentUserInfo().username + " " + mApi.getCurrentUserInfo().phone);
        DeviceEntry device = new DeviceEntry();
        device.registration_id = "gcm-1";
        assertEquals("gcm-1", mApi.registerDevice(device).registration_id);
        assertEquals("Wrong username or password", error(() -> mApi.login("alice", "wrong")));
        // Once the token is cleared, the same call fails with the server's sign-in message.
        AuthController.getInstance().setAuthToken(null);
        assertEquals("Sign in first", error(() -> mApi.getCurrentUserInfo()));
    }

    @Test
    public void addresses() throws Exception {
        AddressEntry address = new AddressEntry();
        address.city = "Springfield";
        String id = mApi.createUserAddress(address).id;
        String shipping = mApi.createShippingAddress(address).id;
        // The three calls create one address of each type; the asserted list shows the type the
        // server gave each one.
        mApi.createBillingAddress(address);
        address.city = "Shelbyville";
        // The user address changes to Shelbyville and the shipping address is removed, so only the
        // user and billing addresses remain, in that order.
        mApi.updateUserAddress(id, address);
        mApi.deleteUserAddress(shipping);
        assertEquals(List.of("user Shelbyville", "billing Springfield"), mApi.getCurrentUserInfo().addresses.stream()
                .map(a -> a.type + " " + a.city).collect(Collectors.toList()));
    }

    @Test
    public void cardsGoToTheTenantsProcessor() throws Exception {
        CreditCardEntry stripe = mApi.createCreditCard(new Card("4242424242424242", 12, 2030, "Alice Moss"));
        assertEquals("stripe 4242 true", stripe.card_service + " " + stripe.last4 + " " + stripe.preferred);

        // The server now names cardconnect as its processor; mApi's next card is refused with a
        // message that mentions the tenant.
        mServer.getData().addProperty("payment_processor", "cardconnect");
        assertTrue(error(() -> mApi.createCreditCard(new Card("4111111111111111", 1, 2031, "A"))).contains("tenant"));
        // The app's preferences are cleared before a second adapter is built for the cardconnect
        // card.
        BaseApplication.getAppInstance().getSharedPreferences("app", 0).edit().clear().commit();
        int port = HttpUrl.get(AuctionsApiURLs.getServerUrl()).port();
        OkHttpClient local = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build())).build();
        AuctionsApiServiceAdapter api = new AuctionsApiServiceAdapter(local, BaseApplication.getAppInstance().getAuctionsRetrofitApi());
        CreditCardEntry cardConnect = api.createCreditCard(new Card("4111111111111111", 1, 2031, "Alice Moss"));
        assertEquals("cardconnect 1111 false", cardConnect.card_service + " " + cardConnect.last4 + " " + cardConnect.preferred);

        EditCreditCardRequest edit = new EditCreditCardRequest();
        edit.exp_year = 2033;
        assertEquals(2033, mApi.updateCreditCard(edit, cardConnect.id).exp_year);
        // Setting the cardconnect card preferred and then deleting the stripe card leaves exactly
        // that one card preferred.
        assertTrue(mApi.setPreferredCreditCard(cardConnect.id).preferred);
        mApi.deleteCreditCard(stripe.id);
        assertEquals(List.of(cardConnect.id), mApi.getCurrentUserInfo().payment_methods.stream()
                .filter(c -> c.preferred).map(c -> c.id).collect(Collectors.toList()));
    }

    @Test
    public void registration() throws Exception {
        RegistrationEntry entry = new RegistrationEntry();
        // Updating a registration before registering for the auction fails.
        assertEquals("Register to bid in this auction first", error(() -> mApi.updateRegistrationEntry("1", entry)));
        RegisterToBidRequest request = new RegisterToBidRequest();
        mApi.registerForAuction("1", request);
        // registerForAuction sets card_service on the request it was given, here to stripe.
        assertEquals("stripe", request.card_service);
        mApi.updateRegistrationEntry("1", entry);
        MaxSpendableEntry max = new MaxSpendableEntry();
        max.max_spendable = 2000;
        mApi.updateMaxSpendable("1", max);
        mApi.confirmNda("101");
    }

    @Test
    public void bidding() throws Exception {
        assertEquals("Register to bid in this auction first", error(() -> mApi.submitBid("1", "101", bid(null, 1300))));
        mApi.registerForAuction("1", new RegisterToBidRequest());
        mApi.registerForAuction("2", new RegisterToBidRequest());
        // A bid of 1300 on lot 101 becomes its current price, so 1250 is then below it and
        // refused. Deleting the bid returns the price to 1200.
        assertEquals(1300, mApi.submitBid("1", "101", bid(null, 1300)).current_price, 0);
        assertEquals("The bid is below the current price", error(() -> mApi.submitBid("1", "101", bid(null, 1250))));
        assertEquals(1200, mApi.deleteBid("1", "101").current_price, 0);

        // The two bids are sent as one group, and the answer's amount is their sum, 400 + 500 =
        // 900.
        BidResponse group = mApi.submitBids("2", new BidEntry[]{bid("201", 400), bid("202", 500)});
        assertEquals(900, group.amount, 0);
        EitherOrEntry either = new EitherOrEntry();
        either.group_id = group.group_id;
        either.quantity = 1;
        mApi.setQuantity("2", either);
        // After the group is deleted, lot 201 is back at its price of 300.
        mApi.deleteGroup("2", group.group_id);
        assertEquals(300, mApi.getAuctionLotDetails(AuctionsApiURLs.getLotURL("201")).response.current_price, 0);
    }

    @Test
    public void watchList() throws Exception {
        // The watch URL is the lot URL with watch appended; watchItem and unwatchItem both take it
        // whole.
        String watch = AuctionsApiURLs.getLotURL("102") + "watch";
        mApi.watchItem(watch);
        assertTrue(mApi.getAuctionLotDetails(AuctionsApiURLs.getLotURL("102")).response.is_watched);
        mApi.unwatchItem(watch);
        assertEquals(false, mApi.getAuctionLotDetails(AuctionsApiURLs.getLotURL("102")).response.is_watched);
    }

    @Test
    public void currencyAndPaymentProcessor() throws Exception {
        assertEquals("USD $", mApi.getCurrency().code + " " + mApi.getCurrency().symbol);
        assertEquals("stripe", mApi.getPaymentProcessorType().payment_processor);
    }

    @Test
    public void urlsFollowTheServerSetting() {
        String server = AuctionsApiURLs.getServerUrl();
        // A blank auction id gives the upcoming auctions' categories, not a URL with the blank in
        // it.
        assertEquals(server + "/v1/auction/upcoming/categories", AuctionsApiURLs.getCategoriesURL(" "));
        assertEquals(server + "/v1/auction/7/categories", AuctionsApiURLs.getCategoriesURL("7"));
        assertEquals(server + "/v1/auction/upcoming?publication_status=calendar_only+header_only+full",
                AuctionsApiURLs.getCalendarURL());
        // The builder replaces page_size 5 with 40, keeps q=a, and appends page_start_offset at
        // the end.
        assertEquals(server + "?page_size=40&q=a&page_start_offset=80",
                new AuctionsApiUrlParamBuilder(server + "?page_size=5&q=a").setPageSize(40).setOffset(80).build());
    }
}
