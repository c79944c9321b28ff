/*
 * A bid's answer from the server. createFromJsonObject turns a Gson JsonObject back into text and
 * parses that text into this class.
 */
package com.fentazo.auctions.svc.node;

import com.fentazo.auctions.util.JsonParser;
import com.google.gson.JsonObject;

public class BidResponse extends GenericServerResponse {
    public String lot_id;
    public String group_id;
    public double amount;
    public double current_price;

    public static BidResponse createFromJsonObject(JsonObject jsonObject) {
        return (BidResponse) JsonParser.getInstance().fromJson(jsonObject.toString(), BidResponse.class);
    }
}
