/*
 * Wraps the auction server's HTTP API for the app, turning calls into requests and replies into
 * model objects or a ServerException. There are two request paths. Most methods call the Retrofit
 * interface with an Authorization header and an API version segment. URI-based methods instead
 * build a RawHttpRequest through the get, post and delete helpers, parse its stream with
 * JsonParser, and throw when the parsed body reports an error. getAuthHeader sends a Bearer header
 * while AuthController holds a token, and Basic client credentials otherwise. Adding a card first
 * tokenizes it with Stripe or CardConnect, chosen per call through UserController, and then posts
 * only the token to the server.
 */
package com.fentazo.auctions.svc;

import android.util.Base64;

import com.fentazo.auctions.controller.UserController;
import com.fentazo.auctions.svc.err.ServerException;
import com.fentazo.auctions.svc.node.AddressEntry;
import com.fentazo.auctions.svc.node.AuctionDetailResponse;
import com.fentazo.auctions.svc.node.AuctionLotDetailResponse;
import com.fentazo.auctions.svc.node.AuctionLotsResponse;
import com.fentazo.auctions.svc.node.AuthObject;
import com.fentazo.auctions.svc.node.BidEntry;
import com.fentazo.auctions.svc.node.BidResponse;
import com.fentazo.auctions.svc.node.CardConnectToken;
import com.fentazo.auctions.svc.node.CreditCardEntry;
import com.fentazo.auctions.svc.node.CurrencyResponse;
import com.fentazo.auctions.svc.node.CustomerDetailResponse;
import com.fentazo.auctions.svc.node.DeviceEntry;
import com.fentazo.auctions.svc.node.DocumentUrlEntry;
import com.fentazo.auctions.svc.node.DocumentUrlResponse;
import com.fentazo.auctions.svc.node.EditCreditCardRequest;
import com.fentazo.auctions.svc.node.EitherOrEntry;
import com.fentazo.auctions.svc.node.GcmDeviceRegistrationResponse;
import com.fentazo.auctions.svc.node.GenericServerResponse;
import com.fentazo.auctions.svc.node.MaxSpendableEntry;
import com.fentazo.auctions.svc.node.RegisterToBidRequest;
import com.fentazo.auctions.svc.node.RegistrationEntry;
import com.fentazo.auctions.svc.node.TenantResponse;
import com.fentazo.auctions.svc.node.TokenizedCreditCard;
import com.fentazo.auctions.svc.node.UpcomingAuctionsResponse;
import com.fentazo.auctions.svc.node.UpdateCustomerRequest;
import com.fentazo.auctions.svc.node.UserRegistrationRequest;
import com.fentazo.auctions.util.AuthController;
import com.fentazo.auctions.util.BaseApplication;
import com.fentazo.auctions.util.DefaultBuildRules;
import com.fentazo.auctions.util.JsonParser;
import com.fentazo.auctions.util.TenantBuildRules;
import com.fentazo.auctions.util.Utils;
import com.google.gson.JsonObject;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;

public class AuctionsApiServiceAdapter {
   private static final String TAG = AuctionsApiServiceAdapter.class
            .getSimpleName();

   /**
    * Card-service names sent to the server in TokenizedCreditCard and
    * RegisterToBidRequest.card_service; UserController.isUsingCardConnect decides which one
    * applies on each call.
    */
   private static final String CARD_PROCESSOR_CARDCONNECT = "cardconnect";
   private static final String CARD_PROCESSOR_STRIPE = "stripe";
   /**
    * Passed as the Accept value to the Retrofit calls that take one: registration, login and the
    * payment processor lookup.
    */
   private static final String ACCEPT_JSON = "application/json";

   /**
    * Version path segments handed to each Retrofit call; each method fixes its own, for example v2
    * for cards and the current user, v1 for auctions and bids.
    */
   private static final String API_VERSION_V1 = "v1";
   private static final String API_VERSION_V2 = "v2";

   // Client credentials used for basic authentication
   private static final String CLIENT_USER_NAME = "YOUR_CLIENT_ID";
   /**
    * Used both by basicAuth on raw requests and, joined with a colon and Base64-encoded, by
    * buildBasicAuthHeader.
    */
   private static final String CLIENT_USER_SECRET = "YOUR_CLIENT_SECRET";

   /**
    * Shared by every RawHttpRequest built here, including the CardConnect tokenization call, so
    * the client's configuration applies to all of them.
    */
   private OkHttpClient mHttpClient;

   private AuctionsRetrofitApi mApiRetrofitService;
   private AuthController mAuthController;

   /**
    * Takes the process-wide AuthController singleton; the three-argument form accepts any other
    * AuthController instead.
    */
   public AuctionsApiServiceAdapter(OkHttpClient httpClient,
                                    AuctionsRetrofitApi auctionsRetrofitApi) {
      this(httpClient, auctionsRetrofitApi, AuthController.getInstance());
   }

   public AuctionsApiServiceAdapter(OkHttpClient httpClient,
                                    AuctionsRetrofitApi auctionsRetrofitApi,
                                    AuthController authController) {
      mHttpClient = httpClient;
      mApiRetrofitService = auctionsRetrofitApi;
      mAuthController = authController;
   }

   /**
    * Reads the token at call time, so a login or logout takes effect on the next request without
    * rebuilding the adapter. It never returns null: the result is either "Bearer <token>" or the
    * Basic client header.
    */
   private String getAuthHeader() {

      // If the user has an active session
      String userAuthToken = mAuthController.getAuthToken();

      String response = null;
      if (userAuthToken != null) {
         response = "Bearer " + userAuthToken;
      } else {
         response = buildBasicAuthHeader();
      }
      return response;
   }

   private RawHttpRequest get(String uri) throws IOException {

      return get(uri, true);
   }

   /**
    * Because getAuthHeader never returns null, the authHeader != null test always passes. The
    * basicAuth branch therefore runs exactly when addAuthHeader is false. With true and no
    * session, authorization still receives the Basic header from getAuthHeader.
    */
   private RawHttpRequest get(String uri, boolean addAuthHeader) throws IOException {

      RawHttpRequest request = new RawHttpRequest(this.mHttpClient, uri);
      request.get().acceptsJson();
      String authHeader = getAuthHeader();
      if (authHeader != null && addAuthHeader) {
         request.authorization(authHeader);
      } else {
         request.basicAuth(CLIENT_USER_NAME,
                              CLIENT_USER_SECRET);
      }
      // Locale.toString joins parts with underscores, so a default locale printed as en_US is sent
      // as en-US.
      request.header("Accept-Language",
                        Locale.getDefault().toString().replace('_', '-'));
      return request;
   }

   private RawHttpRequest post(String uri) throws IOException {
      return post(uri, true);
   }

   /**
    * Same header rules as get(String, boolean); only the HTTP method differs.
    */
   private RawHttpRequest post(String uri, boolean addAuthHeader) throws IOException {

      RawHttpRequest request = new RawHttpRequest(this.mHttpClient, uri);
      request.post().acceptsJson();

      String authHeader = getAuthHeader();
      if (authHeader != null && addAuthHeader) {
         request.authorization(authHeader);
      } else {
         request.basicAuth(CLIENT_USER_NAME,
                              CLIENT_USER_SECRET);
      }

      request.header("Accept-Language",
                        Locale.getDefault().toString().replace('_', '-'));
      return request;
   }

   private RawHttpRequest delete(String uri) throws IOException {
      return delete(uri, true);
   }

   /**
    * Sets Accept-Language before choosing the auth header, unlike get and post, but the resulting
    * headers are the same as theirs.
    */
   private RawHttpRequest delete(String uri, boolean addAuthHeader) throws IOException {
      RawHttpRequest request = new RawHttpRequest(this.mHttpClient, uri);
      request.delete()
                .acceptsJson()
                .header("Accept-Language",
                           Locale.getDefault().toString().replace('_', '-'));
      String authHeader = getAuthHeader();
      if (authHeader != null && addAuthHeader) {
         request.authorization(authHeader);
      } else {
         request.basicAuth(CLIENT_USER_NAME,
                              CLIENT_USER_SECRET);
      }
      return request;
   }

   /**
    * Deserializes the whole stream into the requested class; each caller casts the Object result
    * back to that class.
    */
   private Object parseResponse(InputStream stream, Class<?> classOfT) {
      return JsonParser.getInstance().fromJson(stream, classOfT);
   }

   /**
    * Returns full details of the Auction Lot.
    *
    * @param uri The request URI.
    * @return An <code>AuctionLotDetailResponse</code>
    * @throws IOException
    * @throws ServerException
    */
   public AuctionLotDetailResponse getAuctionLotDetails(String uri) throws IOException,
            ServerException {

      // The one-argument get always tries the user's Bearer header, and falls back to the client's
      // Basic header when there is no session.
      RawHttpRequest request = get(uri);

      AuctionLotDetailResponse response = (AuctionLotDetailResponse) parseResponse(request.stream(),
                                                                                      AuctionLotDetailResponse.class);
      // An error reported inside a parsed body becomes a ServerException here, so a returned
      // response always has hasError false.
      if (response.hasError()) {
         throw ServerException.createInstance(response.getError());
      }

      return response;
   }

   /**
    * Unlike getAuctionLotDetails, the caller chooses whether user credentials are sent; with false
    * the request carries the Basic client credentials.
    */
   public AuctionLotsResponse getAuctionLots(String uri, boolean addAuthHeader) throws IOException,
            ServerException {

      RawHttpRequest request = get(uri, addAuthHeader);

      AuctionLotsResponse response = (AuctionLotsResponse) parseResponse(request.stream(),
                                                                             AuctionLotsResponse.class);
      if (response.hasError()) {
         throw ServerException.createInstance(response.getError());
      }

      return response;
   }

   public UpcomingAuctionsResponse getAuctions(String uri, boolean addAuthHeader) throws IOException,
            ServerException {

      RawHttpRequest request = get(uri, addAuthHeader);

      UpcomingAuctionsResponse response = (UpcomingAuctionsResponse) parseResponse(request.stream(),
                                                                                      UpcomingAuctionsResponse.class);
      if (response.hasError()) {
         throw ServerException.createInstance(response.getError());
      }

      return response;
   }

   /**
    * Returns URL to retrieve a file (e.g. PDF) that is hosted on the Auction Server.
    *
    * @param uri The request URI.
    * @return A <code>DocumentUrlEntry</code>
    * @throws IOException
    * @throws ServerException
    */
   public DocumentUrlEntry getDocumentUrl(String uri) throws IOException,
            ServerException {

      RawHttpRequest request = get(uri, true);

      DocumentUrlResponse response = (DocumentUrlResponse) parseResponse(request.stream(),
                                                                             DocumentUrlResponse.class);
      if (response.hasError()) {
         throw ServerException.createInstance(response.getError());
      }
      // Unwraps the envelope and returns only the inner entry, so callers never see the
      // DocumentUrlResponse.
      return response.getResponse();
   }

   public AuctionDetailResponse getAuction(String auctionId)
            throws ServerException {
      // Retrofit-backed methods pass the header from getAuthHeader plus a version segment; unlike
      // the URI-based methods, no hasError check is made here.
      return mApiRetrofitService.getAuction(getAuthHeader(), API_VERSION_V1,
                                               auctionId);
   }

   public UpcomingAuctionsResponse getUpcomingAuctions(Map<String, String> params) throws ServerException {
      // Upcoming and past listings share one Retrofit method; the literal "upcoming" or "past"
      // selects the list, and params are forwarded unchanged.
      return mApiRetrofitService.getAuctions(getAuthHeader(), API_VERSION_V1,
                                                "upcoming",
                                                params);
   }

   public UpcomingAuctionsResponse getPastAuctions(Map<String, String> params) throws ServerException {
      return mApiRetrofitService.getAuctions(getAuthHeader(), API_VERSION_V1,
                                                "past",
                                                params);
   }

   /**
    * @return A <code>CustomerDetailResponse</code>
    * @throws ServerException
    */
   public CustomerDetailResponse getCurrentUserInfo()
            throws ServerException {
      // Uses v2, while the address calls below use v1 except deleteUserAddress.
      return mApiRetrofitService.getCurrentUserInfo(getAuthHeader(),
                                                       API_VERSION_V2);
   }

   public AddressEntry createUserAddress(AddressEntry address)
            throws ServerException {
      return mApiRetrofitService.createUserAddress(getAuthHeader(),
                                                      API_VERSION_V1, address);
   }

   public AddressEntry createShippingAddress(AddressEntry address)
            throws ServerException {
      return mApiRetrofitService.createShippingAddress(getAuthHeader(),
                                                          API_VERSION_V1,
                                                          address);
   }

   public AddressEntry createBillingAddress(AddressEntry address)
            throws ServerException {
      return mApiRetrofitService.createBillingAddress(getAuthHeader(),
                                                         API_VERSION_V1,
                                                         address);
   }

   public AddressEntry updateUserAddress(String addressId,
                                         AddressEntry address)
            throws ServerException {
      return mApiRetrofitService.updateUserAddress(getAuthHeader(),
                                                      API_VERSION_V1,
                                                      addressId, address);
   }

   public GenericServerResponse updateCustomerData(UpdateCustomerRequest data)
            throws ServerException {
      return mApiRetrofitService.updateCustomerData(getAuthHeader(),
                                                       API_VERSION_V1, data);
   }

   public void deleteUserAddress(String addressId) {
      // Uses v2, unlike the create and update address calls; any result of the call is discarded
      // because the method returns nothing.
      mApiRetrofitService.deleteUserAddress(getAuthHeader(), API_VERSION_V2,
                                               addressId);
   }

   /**
    * The card details go to the payment processor, and the auction server receives a
    * TokenizedCreditCard holding the processor's token plus whatever setCustomerData copies from
    * the card.
    */
   public CreditCardEntry createCreditCard(Card card) throws Exception {
      UserController userController = BaseApplication.getAppInstance().getUserController();
      boolean usingCardConnect = userController.isUsingCardConnect(
              BaseApplication.getAppInstance().getApplicationContext());

      Stripe stripe = null;
      if(!usingCardConnect) {
         // With Stripe, the key comes from TenantBuildRules.getStripeToken, and createToken
         // returns a Token whose id is sent to the server.
         stripe = new Stripe(TenantBuildRules.getInstance().getStripeToken());
      }

      Token token = null;
      if(!usingCardConnect) {
         token = stripe.createToken(card);
      }

      CardConnectToken cardConnectToken = null;
      if (usingCardConnect) {
         // With CardConnect, the card number is exchanged for a token by createCardConnectToken.
         // Exactly one of token and cardConnectToken is set, which matches the branch taken below
         // when choosing cardService and cardToken.
         cardConnectToken = createCardConnectToken(card.getNumber());
      }

      String cardService;
      String cardToken;
      if (usingCardConnect) {
         cardService = CARD_PROCESSOR_CARDCONNECT;
         cardToken =  cardConnectToken.getToken();
      } else {
         cardService = CARD_PROCESSOR_STRIPE;
         cardToken =  token.getId();
      }

      TokenizedCreditCard creditCard = new TokenizedCreditCard(cardService, cardToken);
      creditCard.setCustomerData(card, cardService);

      // Returns only the response field of the server reply, which is the created CreditCardEntry.
      return mApiRetrofitService.createCreditCard(getAuthHeader(), API_VERSION_V2, creditCard).response;
   }

   public CreditCardEntry updateCreditCard(EditCreditCardRequest creditCard, String id) throws ServerException {
      UserController userController = BaseApplication.getAppInstance().getUserController();
      boolean usingCardConnect = userController.isUsingCardConnect(
              BaseApplication.getAppInstance().getApplicationContext());

      // Edits the card selected by id on v2 and returns the inner response entry, like
      // createCreditCard.
      return mApiRetrofitService.editCreditCard(getAuthHeader(), API_VERSION_V2, id, creditCard).response;
   }

   public CreditCardEntry setPreferredCreditCard(String id) throws ServerException {
      // Sends an empty JSON object as the body; the card id in the path alone selects the
      // preferred card.
      return mApiRetrofitService.setPreferredCreditCard(getAuthHeader(), API_VERSION_V2, id, new JsonObject()).response;
   }

   public GenericServerResponse deleteCreditCard(String id) throws ServerException {
      return mApiRetrofitService.deleteCreditCard(getAuthHeader(), API_VERSION_V2, id);
   }

   public GenericServerResponse registerForAuction(String auctionId, RegisterToBidRequest request)
           throws ServerException {
      UserController userController = BaseApplication.getAppInstance().getUserController();
      boolean usingCardConnect = userController.isUsingCardConnect(
              BaseApplication.getAppInstance().getApplicationContext());
      String cardService = usingCardConnect ? CARD_PROCESSOR_CARDCONNECT : CARD_PROCESSOR_STRIPE;

      // Overwrites any card_service the caller set on request, so the registration always names
      // the processor currently in use.
      request.card_service = cardService;

      return mApiRetrofitService.registerForAuction(getAuthHeader(),
                                                       API_VERSION_V1,
                                                       auctionId, request);
   }

   public GenericServerResponse updateRegistrationEntry(String auctionId,
                                                        RegistrationEntry entry) throws ServerException {
      // The entry is sent in its getAsTypedInput form rather than as the object itself;
      // updateMaxSpendable does the same.
      return mApiRetrofitService.updateRegistrationEntry(getAuthHeader(),
                                                            API_VERSION_V1,
                                                            auctionId,
                                                            entry.getAsTypedInput());
   }

   public BidResponse submitBid(String auctionId, String lotId, BidEntry entry) throws ServerException {
      // Single-lot bids and bid deletion return raw JSON that BidResponse.createFromJsonObject
      // converts, while submitBids receives a BidResponse directly from Retrofit.
      JsonObject jsonObject = mApiRetrofitService.submitBidForLot(getAuthHeader(), API_VERSION_V1,
                                                                     auctionId, lotId, entry.getAsTypedInput());
      return BidResponse.createFromJsonObject(jsonObject);
   }

   public BidResponse deleteBid(String auctionId, String lotId) throws ServerException {
      JsonObject jsonObject = mApiRetrofitService.deleteBidForLot(getAuthHeader(), API_VERSION_V1,
                                                                    auctionId, lotId);
      return BidResponse.createFromJsonObject(jsonObject);
   }

   public BidResponse submitBids(String auctionId, BidEntry[] bidEntries) throws ServerException{
      // Sends all entries in one group request for the auction.
      return mApiRetrofitService.submitBidForGroup(getAuthHeader(), API_VERSION_V1,
                                                      auctionId,
                                                      bidEntries);
   }

   public GenericServerResponse setQuantity(String auctionId, EitherOrEntry entry) throws ServerException {
      return mApiRetrofitService.setQuantity(getAuthHeader(), API_VERSION_V1,
                                                auctionId, entry);
   }

   public GenericServerResponse deleteGroup(String auctionId, String groupId) throws ServerException {
      return mApiRetrofitService.deleteGroup(getAuthHeader(), API_VERSION_V1,
                                                auctionId, groupId);
   }

   public GenericServerResponse updateMaxSpendable(String auctionId, MaxSpendableEntry entry) {
      return mApiRetrofitService.updateMaxSpendable(getAuthHeader(),
                                                       API_VERSION_V1,
                                                       auctionId, entry.getAsTypedInput());
   }

   /*
    * Registers a new user account on the Auction server
    */
   public AuthObject registerNewUser(UserRegistrationRequest request)
            throws ServerException {
      // Registration always sends the Basic client header from buildBasicAuthHeader, even while a
      // user token is held; login and getCurrency do the same.
      return mApiRetrofitService.unifiedRegistration(ACCEPT_JSON,
                                                        buildBasicAuthHeader(),
                                                        API_VERSION_V2, request);
   }

   /*
    * Confirm non-disclosure agreement (NDA) for the given lot.
    */
   public GenericServerResponse confirmNda(String lotId) throws ServerException {
      return mApiRetrofitService.confirmNda(getAuthHeader(),
                                               API_VERSION_V2, lotId);
   }

   public CurrencyResponse getCurrency() throws ServerException {
      return mApiRetrofitService.getCurrency(buildBasicAuthHeader(),
                                                API_VERSION_V1);
   }

   public AuthObject login(String username, String password)
            throws ServerException {
      // Builds a password-grant form of username, password and grant_type=password, which is sent
      // with the client's Basic header and the JSON Accept value.
      Map<String, String> postParams = new HashMap<String, String>();
      postParams.put("username", username);
      postParams.put("password", password);
      postParams.put("grant_type", "password");
      return mApiRetrofitService.login(ACCEPT_JSON, buildBasicAuthHeader(),
                                          postParams);
   }

   public GcmDeviceRegistrationResponse registerDevice(DeviceEntry deviceEntry)
            throws ServerException {
      return mApiRetrofitService.registerDevice(getAuthHeader(),
                                                   API_VERSION_V1, deviceEntry);
   }

   public TenantResponse getPaymentProcessorType() throws ServerException {
      // Reports the tenant's payment processor, using whichever header getAuthHeader yields at the
      // time.
      return mApiRetrofitService.getPaymentProcessorType(ACCEPT_JSON,
                                                            getAuthHeader(),
                                                            API_VERSION_V1);
   }

   public GenericServerResponse watchItem(String uri) throws IOException,
            ServerException {
      // Watching posts to the given URI and unwatching deletes it; both parse a
      // GenericServerResponse and throw on a reported error.
      RawHttpRequest request = post(uri);

      GenericServerResponse response = (GenericServerResponse) parseResponse(request.stream(),
                                                                                 GenericServerResponse.class);
      if (response.hasError()) {
         throw ServerException.createInstance(response.getError());
      }

      return response;
   }

   public GenericServerResponse unwatchItem(String uri) throws IOException,
            ServerException {
      RawHttpRequest request = delete(uri);
      GenericServerResponse response = (GenericServerResponse) parseResponse(request.stream(),
                                                                                 GenericServerResponse.class);
      if (response.hasError()) {
         throw ServerException.createInstance(response.getError());
      }

      return response;
   }

   private String buildBasicAuthHeader() {

      String authHeader = "Basic ";
      // NO_WRAP keeps Base64 from appending a line break inside the header value; getBytes uses
      // the default charset.
      authHeader += Base64.encodeToString((CLIENT_USER_NAME + ":" + CLIENT_USER_SECRET).getBytes(), Base64.NO_WRAP);
      return authHeader;
   }

   /**
    * Bypasses the auction server and its Authorization header, and asks the CardConnect CardSecure
    * host directly to turn a card number into a token.
    */
   public CardConnectToken createCardConnectToken(String number) throws IOException, ServerException {
      final String cardConnectHost = "https://fts.cardconnect.com";
      String cardConnectPort = DefaultBuildRules.getInstance().getCardConnectPort();
      String getFormat = "?action=CE&data=%2$s&type=json";

      String uri = String.format(cardConnectHost + ":%1$s/cardsecure/cs" + getFormat, cardConnectPort, number);
      RawHttpRequest request = new RawHttpRequest(this.mHttpClient, uri);
      request.get().acceptsJson().contentType("application/json", "");
      InputStream stream = request.stream();
      // The body is read fully into a string because it must be unwrapped before it can be parsed.
      String result = Utils.convertStreamToString(stream);
      // The response is JSONP; strip the callback wrapper to get the JSON body
      String json = result.substring(result.indexOf("(") + 1, result.lastIndexOf(")"));
      CardConnectToken cardConnectToken = (CardConnectToken) JsonParser.getInstance().fromJson(json, CardConnectToken.class);

      return cardConnectToken;
   }
}
