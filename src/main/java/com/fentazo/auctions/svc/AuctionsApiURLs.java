package com.fentazo.auctions.svc;

import com.fentazo.auctions.util.RESTServerPrefs;

@SuppressWarnings("unused")
public class AuctionsApiURLs {

    private static final String API_V2 = "/v2";
    private static final String API_LATEST = "/v1";
    private static final String API_V1 = "/v1";

    private static final String ENDPOINT_AUTH_FACEBOOK = "/facebook";
    private static final String ENDPOINT_AUTH_LOGINS = "/logins";
    private static final String ENDPOINT_AUTH_LOGIN = "/login/";
    private static final String ENDPOINT_AUTH_REGISTER = "/customer/";
    private static final String ENDPOINT_CHANGE_PASSWORD = "/update-secret";
    private static final String ENDPOINT_RESET_PASSWORD = "/reset";
    private static final String ENDPOINT_ADDRESSES = "/addresses";
    private static final String ENDPOINT_PAYMENT_METHODS = "/payment-methods";
    private static final String ENDPOINT_CONSIGNMENT = "/consignment/";
    private static final String ENDPOINT_IMAGES = "/image/";
    private static final String ENDPOINT_AUCTIONS = "/auction";
    private static final String ENDPOINT_AUCTIONS_UPCOMING = "/upcoming";
    private static final String ENDPOINT_AUCTIONS_PAST = "/past";
    private static final String ENDPOINT_AUCTION_LOT = "/auction-lot";
    private static final String ENDPOINT_AUCTION_LOTS = "/lots";
    private static final String ENDPOINT_AUCTION_LOT_UPCOMING = "/upcoming";
    private static final String ENDPOINT_AUCTION_LOT_PAST = "/past";
    private static final String ENDPOINT_ME = "/me";
    private static final String ENDPOINT_ARTIST = "/artist/";
    private static final String ENDPOINT_CATEGORY = "/categories";

    /**
     * @return The server URL as provided by RESTServerPrefs.
     */
    public static String getServerUrl() {
        return RESTServerPrefs.getInstance().getServerURL();
    }

    /**
     * @return The URL for upcoming auctions.
     */
    public static String getUpcomingAuctionsURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_AUCTIONS + ENDPOINT_AUCTIONS_UPCOMING;
    }

    /**
     * @return The URL for past auctions.
     */
    public static String getPastAuctionsURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_AUCTIONS + ENDPOINT_AUCTIONS_PAST;
    }

    /**
     * @return The URL for Facebook SSO login.
     */
    public static String getFacebookSSOLoginURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_AUTH_FACEBOOK;
    }

    /**
     * @return The URL for submitting a user's authentication credentials.
     */
    public static String getLoginURL() {
        return getServerUrl() + ENDPOINT_AUTH_LOGIN;
    }


    /**
     * @return The URL for user registration.
     */
    public static String getRegisterURL() {
        return getServerUrl() + API_V2 + ENDPOINT_AUTH_REGISTER;
    }

    /**
     * @return The URL for requesting to change a user's password.
     */
    public static String getChangePasswordURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_AUTH_LOGINS + ENDPOINT_CHANGE_PASSWORD;
    }

    /**
     * @return The URL for requesting to reset a user's password.
     */
    public static String getResetPasswordURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_AUTH_LOGINS + ENDPOINT_RESET_PASSWORD;
    }

    /**
     * @return The URL to create a user's address.
     */
    public static String getCreateAddressURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_ME + ENDPOINT_ADDRESSES;
    }

    public static String getEditAddressURL(String id) {
        return getServerUrl() + API_LATEST + ENDPOINT_ME + ENDPOINT_ADDRESSES + "/" + id;
    }

    /**
     * @return The URL to create or edit a user's payment method (Credit/Debit card).
     */
    public static String getCreateEditCardURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_ME + ENDPOINT_PAYMENT_METHODS;
    }

    /**
     * @return The URL for images.
     */
    public static String getImageURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_IMAGES;
    }

    /**
     * @return The URL for consignment.
     */
    public static String getConsignmentURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_CONSIGNMENT;
    }

    /**
     * @return The URL for Auction Lots.
     */
    public static String getLotsURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_AUCTION_LOT + "/";
    }

    /**
     * @return The URL for Hybrid Auction Lots.
     */
    public static String getHybridLotsUrl() {
        return getServerUrl() + API_LATEST + ENDPOINT_AUCTION_LOT + ENDPOINT_AUCTION_LOT_UPCOMING;
    }

    /**
     * @return The URL for Hybrid Past Auction Lots.
     */
    public static String getHybridPastLotsUrl(){
        return getServerUrl() + API_LATEST + ENDPOINT_AUCTION_LOT + ENDPOINT_AUCTION_LOT_PAST;
    }

    /**
     * Returns the URL to get an individual lot of an auction.
     *
     * @param lotID A string that represents the lot's ID.
     * @return The URL for an individual lot of an auction.
     */
    public static String getLotURL(String lotID) {
        return getServerUrl() + API_LATEST + ENDPOINT_AUCTION_LOT + "/" + lotID + "/";
    }

    /**
     * Returns the URL to get the upcoming lots for all Auctions.
     *
     * @return The URL for upcoming lots for all auctions.
     */
    public static String getUpcomingLotsURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_AUCTION_LOT + ENDPOINT_AUCTION_LOT_UPCOMING;
    }

    /**
     * Returns the URL to get the past lots for all Auctions.
     *
     * @return The URL for past lots for all auctions.
     */
    public static String getPastLotsURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_AUCTION_LOT + ENDPOINT_AUCTION_LOT_PAST;
    }

    /**
     * @return The URL for the Auctions' Calendar.
     */
    public static String getCalendarURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_AUCTIONS + ENDPOINT_AUCTIONS_UPCOMING
                + "?publication_status=calendar_only+"
                + "header_only" + "+" + "full";
    }

    /**
     * @return The URL for Past Auction Results.
     */
    public static String getPastAuctionResults() {
        return getServerUrl() + API_LATEST + ENDPOINT_AUCTION_LOT + ENDPOINT_AUCTION_LOT_PAST;
    }

    /**
     * Returns the current signed-in user.
     *
     * @return The URL for an individual signed-in user.
     */
    public static String getCurrentUserURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_ME;
    }

    public static String getArtistsURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_ARTIST;
    }

    public static String getCategoriesURL() {
        return getServerUrl() + API_LATEST + ENDPOINT_AUCTIONS + ENDPOINT_AUCTIONS_UPCOMING + ENDPOINT_CATEGORY;
    }

    public static String getCategoriesURL(String auctionID) {
        String getCategoriesURL = getCategoriesURL();
        if (auctionID != null && !auctionID.trim().isEmpty()) {
            getCategoriesURL = getServerUrl() + API_LATEST + ENDPOINT_AUCTIONS + "/" + auctionID + ENDPOINT_CATEGORY;
        }
        return getCategoriesURL;
    }

    public static String getAuctionLotsUrl(String auctionId) {
        return getServerUrl() + API_LATEST + ENDPOINT_AUCTIONS + "/" + auctionId + ENDPOINT_AUCTION_LOTS;
    }
}
