// Stand-in for the Play Store's billing service, which only a device with the Play Store has: the
// billing library's client, answering as the store would. ShadowBillingClientBuilder hands it out.
// The store's state is static: setProducts and setOwnedPurchases replace it; callbacks run on the calling thread.
package com.android.vending.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayStoreBillingClient extends BillingClient {
    private static List<SkuDetails> products = List.of();
    private static List<Purchase> ownedPurchases = new ArrayList<>();

    /** The store's product listing. */
    public static void setProducts(SkuDetails... listed) {
        products = Arrays.asList(listed);
    }

    /** The user's owned purchases; only tests set them. */
    public static void setOwnedPurchases(Purchase... owned) {
        ownedPurchases = new ArrayList<>(Arrays.asList(owned));
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    PlayStoreBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Setup always succeeds here; the library's client reports failed setups through this same
        // callback.
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            for (SkuDetails product : products) {
                if (product.getSku().equals(sku)) {
                    found.add(product);
                }
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult unpaid = result(BillingResponseCode.USER_CANCELED, "not paid");
        // Every buy ends unpaid at once, with null purchases and no purchase screen; the library's
        // client shows the Play Store's screen first.
        listener.onPurchasesUpdated(unpaid, null);
        return unpaid;
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), ownedPurchases);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(token)) {
                ownedPurchases.remove(purchase);
                responseListener.onConsumeResponse(result(BillingResponseCode.OK, ""), token);
                return;
            }
        }
        responseListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "not owned"), token);
    }

    // The rest of the client's surface: the plugin calls none of it.

    @Override
    public int getConnectionState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void endConnection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
            PriceChangeConfirmationListener confirmationListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        throw new UnsupportedOperationException();
    }
}
