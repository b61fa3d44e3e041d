// Stand-in for the Google Play Billing library (v4 API), which is not served here.
// A purchase read from its JSON: purchaseState (1 is purchased), orderId, purchaseToken, quantity, skus.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    private final JSONObject json;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
        this.signature = signature;
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", 1);
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getQuantity() {
        return json.optInt("quantity", 1);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray array = json.optJSONArray("skus");
        for (int i = 0; array != null && i < array.length(); i++) {
            skus.add(array.optString(i));
        }
        return skus;
    }
}
