// Stand-in for the Google Play Billing library (v4 API), which is not served here.
// The store's state is static: setProducts and setOwnedPurchases replace it; callbacks run on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static List<SkuDetails> products = new ArrayList<>();
    private static List<Purchase> ownedPurchases = new ArrayList<>();

    /** The store's product listing. */
    public static void setProducts(SkuDetails... listed) {
        products = new ArrayList<>(Arrays.asList(listed));
    }

    /** The user's owned purchases; only tests set them. */
    public static void setOwnedPurchases(Purchase... owned) {
        ownedPurchases = new ArrayList<>(Arrays.asList(owned));
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            for (SkuDetails product : products) {
                if (product.getSku().equals(sku)) {
                    found.add(product);
                }
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(ownedPurchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(token)) {
                ownedPurchases.remove(purchase);
                responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), token);
                return;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned"), token);
    }
}
