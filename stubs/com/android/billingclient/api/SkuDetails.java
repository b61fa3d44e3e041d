// Stand-in for the Google Play Billing library (v4 API), which is not served here.
// A product as the store lists it, read from its JSON: sku, price, priceCurrencyCode, description.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("sku");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("priceCurrencyCode");
    }

    public String getDescription() {
        return json.optString("description");
    }
}
