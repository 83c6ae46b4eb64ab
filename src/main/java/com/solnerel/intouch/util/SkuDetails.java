/*
 * Parses one product-details record from the store's JSON; productId is required (JSONException
 * otherwise), while price, the display string such as $0.99, defaults to empty.
 */
package com.solnerel.intouch.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String sku;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
