// Part of the Play Store billing stand-in: a Robolectric shadow of the billing library's
// BillingClient.Builder, so that the client it builds is PlayStoreBillingClient.
package com.android.vending.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.android.billingclient.api.BillingClient$Builder", isInAndroidSdk = false)
public class ShadowBillingClientBuilder {
    @RealObject
    private BillingClient.Builder builder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return builder;
    }

    @Implementation
    protected BillingClient build() {
        // Builds without the library's checks on listener and pending purchases.
        return new PlayStoreBillingClient(listener);
    }
}
