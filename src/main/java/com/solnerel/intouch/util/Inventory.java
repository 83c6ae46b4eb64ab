/*
 * Holds one inventory query's results in two maps keyed by SKU, product details and owned
 * purchases; looking up an absent SKU gives false or null.
 */
package com.solnerel.intouch.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Package-private, so only the billing helper fills it; a repeated SKU overwrites the earlier
     * entry.
     */
    void addSkuDetails(SkuDetails d) {
        details.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
