/*
 * Parses one purchase record from the store's JSON into its order id, its SKU and the token used
 * to consume it.
 */
package com.solnerel.intouch.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String orderId;
    private final String sku;
    private final String token;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        // productId is required and its absence throws JSONException, which IabHelper reports as
        // ERROR_CLIENT; the optional fields fall back to empty strings.
        sku = o.getString("productId");
        token = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String toString() {
        return "Purchase(order " + orderId + ", sku " + sku + ")";
    }
}
