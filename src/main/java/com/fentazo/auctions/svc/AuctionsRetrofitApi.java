/*
 * Declares the auction server's REST endpoints, from whose annotations Retrofit builds the
 * implementation. Every call takes the Authorization value, and every call but login also takes
 * the version path segment, so callers supply both each time. Calls are synchronous and return the
 * parsed body. Request bodies are either model objects serialized by the converter or raw
 * TypedInput, whose bytes and MIME type pass through as given.
 */
package com.fentazo.auctions.svc;

import com.fentazo.auctions.svc.err.ServerException;
import com.fentazo.auctions.svc.node.AddressEntry;
import com.fentazo.auctions.svc.node.AuctionDetailResponse;
import com.fentazo.auctions.svc.node.AuthObject;
import com.fentazo.auctions.svc.node.BidEntry;
import com.fentazo.auctions.svc.node.BidResponse;
import com.fentazo.auctions.svc.node.CreditCardResponse;
import com.fentazo.auctions.svc.node.CurrencyResponse;
import com.fentazo.auctions.svc.node.CustomerDetailResponse;
import com.fentazo.auctions.svc.node.DeviceEntry;
import com.fentazo.auctions.svc.node.EditCreditCardRequest;
import com.fentazo.auctions.svc.node.EitherOrEntry;
import com.fentazo.auctions.svc.node.GcmDeviceRegistrationResponse;
import com.fentazo.auctions.svc.node.GenericServerResponse;
import com.fentazo.auctions.svc.node.RegisterToBidRequest;
import com.fentazo.auctions.svc.node.TenantResponse;
import com.fentazo.auctions.svc.node.TokenizedCreditCard;
import com.fentazo.auctions.svc.node.UpcomingAuctionsResponse;
import com.fentazo.auctions.svc.node.UpdateCustomerRequest;
import com.fentazo.auctions.svc.node.UserRegistrationRequest;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.QueryMap;
import retrofit.mime.TypedInput;

/**
 * The auction server's REST API, as Retrofit calls it. The version is the first path part.
 */
public interface AuctionsRetrofitApi {
    /**
     * Header name shared by all methods; Retrofit leaves out a header whose argument is null
     * instead of sending it empty.
     */
    String AUTH = "Authorization";

    /**
     * Has the same URL shape as getAuctions: the last segment is an auction id here and a status
     * there, so the server must tell them apart by value.
     */
    @GET("/{version}/auction/{id}")
    AuctionDetailResponse getAuction(@Header(AUTH) String auth, @Path("version") String version,
                                     @Path("id") String auctionId) throws ServerException;

    /**
     * Each map entry is appended as a query parameter, encoded by Retrofit by default.
     */
    @GET("/{version}/auction/{status}")
    UpcomingAuctionsResponse getAuctions(@Header(AUTH) String auth, @Path("version") String version,
                                         @Path("status") String status,
                                         @QueryMap Map<String, String> params) throws ServerException;

    /**
     * Profile of the user that the Authorization value belongs to.
     */
    @GET("/{version}/me")
    CustomerDetailResponse getCurrentUserInfo(@Header(AUTH) String auth,
                                              @Path("version") String version) throws ServerException;

    /**
     * The answer is the generic server response rather than the updated profile.
     */
    @PUT("/{version}/me")
    GenericServerResponse updateCustomerData(@Header(AUTH) String auth, @Path("version") String version,
                                             @Body UpdateCustomerRequest data) throws ServerException;

    /**
     * The three creation routes differ only in their last segment: the general addresses
     * collection or its shipping or billing sub-route, and each answers with the stored address.
     */
    @POST("/{version}/me/addresses")
    AddressEntry createUserAddress(@Header(AUTH) String auth, @Path("version") String version,
                                   @Body AddressEntry address) throws ServerException;

    @POST("/{version}/me/addresses/shipping")
    AddressEntry createShippingAddress(@Header(AUTH) String auth, @Path("version") String version,
                                       @Body AddressEntry address) throws ServerException;

    @POST("/{version}/me/addresses/billing")
    AddressEntry createBillingAddress(@Header(AUTH) String auth, @Path("version") String version,
                                      @Body AddressEntry address) throws ServerException;

    @PUT("/{version}/me/addresses/{id}")
    AddressEntry updateUserAddress(@Header(AUTH) String auth, @Path("version") String version,
                                   @Path("id") String addressId,
                                   @Body AddressEntry address) throws ServerException;

    @DELETE("/{version}/me/addresses/{id}")
    GenericServerResponse deleteUserAddress(@Header(AUTH) String auth, @Path("version") String version,
                                            @Path("id") String addressId);

    @POST("/{version}/me/payment-methods")
    CreditCardResponse createCreditCard(@Header(AUTH) String auth, @Path("version") String version,
                                        @Body TokenizedCreditCard card) throws ServerException;

    /**
     * Edits with its own request type instead of the tokenized card that creation sends.
     */
    @PUT("/{version}/me/payment-methods/{id}")
    CreditCardResponse editCreditCard(@Header(AUTH) String auth, @Path("version") String version,
                                      @Path("id") String id,
                                      @Body EditCreditCardRequest card) throws ServerException;

    /**
     * Preferred status has its own sub-route, and the body is a raw JsonObject built by the
     * caller.
     */
    @POST("/{version}/me/payment-methods/{id}/preferred")
    CreditCardResponse setPreferredCreditCard(@Header(AUTH) String auth, @Path("version") String version,
                                              @Path("id") String id,
                                              @Body JsonObject body) throws ServerException;

    @DELETE("/{version}/me/payment-methods/{id}")
    GenericServerResponse deleteCreditCard(@Header(AUTH) String auth, @Path("version") String version,
                                           @Path("id") String id) throws ServerException;

    /**
     * Registers a device for push messages; the answer is the GCM registration response.
     */
    @POST("/{version}/me/devices")
    GcmDeviceRegistrationResponse registerDevice(@Header(AUTH) String auth, @Path("version") String version,
                                                 @Body DeviceEntry device) throws ServerException;

    /**
     * POST creates the registration for an auction, and the PUT on the same path changes it with a
     * raw TypedInput body whose content type the caller picks.
     */
    @POST("/{version}/auction/{id}/registration")
    GenericServerResponse registerForAuction(@Header(AUTH) String auth, @Path("version") String version,
                                             @Path("id") String auctionId,
                                             @Body RegisterToBidRequest request) throws ServerException;

    @PUT("/{version}/auction/{id}/registration")
    GenericServerResponse updateRegistrationEntry(@Header(AUTH) String auth, @Path("version") String version,
                                                  @Path("id") String auctionId,
                                                  @Body TypedInput entry) throws ServerException;

    /**
     * Takes a raw body as well; the spending cap has its own path under the auction.
     */
    @PUT("/{version}/auction/{id}/max-spendable")
    GenericServerResponse updateMaxSpendable(@Header(AUTH) String auth, @Path("version") String version,
                                             @Path("id") String auctionId, @Body TypedInput entry);

    /**
     * POST and DELETE on one lot's bid path place or withdraw a bid, and both answer with an
     * untyped JsonObject that the caller parses.
     */
    @POST("/{version}/auction/{id}/lots/{lot}/bid")
    JsonObject submitBidForLot(@Header(AUTH) String auth, @Path("version") String version,
                               @Path("id") String auctionId, @Path("lot") String lotId,
                               @Body TypedInput bid) throws ServerException;

    @DELETE("/{version}/auction/{id}/lots/{lot}/bid")
    JsonObject deleteBidForLot(@Header(AUTH) String auth, @Path("version") String version,
                               @Path("id") String auctionId, @Path("lot") String lotId) throws ServerException;

    /**
     * Sends several bids for an auction in one array body, answered with a typed BidResponse.
     */
    @POST("/{version}/auction/{id}/bids")
    BidResponse submitBidForGroup(@Header(AUTH) String auth, @Path("version") String version,
                                  @Path("id") String auctionId, @Body BidEntry[] bids) throws ServerException;

    /**
     * PUT on the groups collection sends an EitherOrEntry, and the DELETE below removes a single
     * group by its id.
     */
    @PUT("/{version}/auction/{id}/groups")
    GenericServerResponse setQuantity(@Header(AUTH) String auth, @Path("version") String version,
                                      @Path("id") String auctionId,
                                      @Body EitherOrEntry entry) throws ServerException;

    @DELETE("/{version}/auction/{id}/groups/{group}")
    GenericServerResponse deleteGroup(@Header(AUTH) String auth, @Path("version") String version,
                                      @Path("id") String auctionId,
                                      @Path("group") String groupId) throws ServerException;

    /**
     * POST with no body, under auction-lot rather than auction.
     */
    @POST("/{version}/auction-lot/{id}/nda")
    GenericServerResponse confirmNda(@Header(AUTH) String auth, @Path("version") String version,
                                     @Path("id") String lotId) throws ServerException;

    /**
     * Passes the Accept header itself, ends the path with a slash and, like login, answers with an
     * AuthObject.
     */
    @POST("/{version}/customer/")
    AuthObject unifiedRegistration(@Header("Accept") String accept, @Header(AUTH) String auth,
                                   @Path("version") String version,
                                   @Body UserRegistrationRequest request) throws ServerException;

    /**
     * Form-encoded POST in which each map entry becomes one name=value field; its path has no
     * version segment, unlike every other call here.
     */
    @FormUrlEncoded
    @POST("/login/")
    AuthObject login(@Header("Accept") String accept, @Header(AUTH) String auth,
                     @FieldMap Map<String, String> params) throws ServerException;

    @GET("/{version}/currency")
    CurrencyResponse getCurrency(@Header(AUTH) String auth, @Path("version") String version) throws ServerException;

    /**
     * Reads the tenant resource and passes Accept explicitly, as registration and login do.
     */
    @GET("/{version}/tenant")
    TenantResponse getPaymentProcessorType(@Header("Accept") String accept, @Header(AUTH) String auth,
                                           @Path("version") String version) throws ServerException;
}
