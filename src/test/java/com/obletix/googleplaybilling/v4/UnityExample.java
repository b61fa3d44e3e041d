/*
 * Plays one Unity session against a store listing two products, printing the results of isReady
 * and launchBilling between the UnitySendMessage lines so the whole exchange can be read in order.
 * The order matters: init comes before the queries, and queryProductDetails before launchBilling,
 * because launchBilling refuses any id that the last query did not return.
 */
package com.obletix.googleplaybilling.v4;

import android.app.Activity;

import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.PlayStoreBillingClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part, and no more: run with mvn -q test -Dtest=UnityExample. It asserts nothing;
 * the Unity stand-in prints each message that Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        // The store's side: two listed products.
        PlayStoreBillingClient.setProducts(
                new SkuDetails("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\",\"description\":\"100 gems\"}"),
                new SkuDetails("{\"productId\":\"gem_500\",\"type\":\"inapp\",\"price\":\"$3.99\",\"price_currency_code\":\"USD\",\"description\":\"500 gems\"}"));
        // Unity's activity sets this.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        GooglePlayBillingV4 billing = new GooglePlayBillingV4();
        billing.setUnityReceiver("BillingReceiver");
        // Off, so no UnityDebugLog lines appear in the output.
        billing.setDebugMode(false);
        billing.init();
        System.out.println("isReady() = " + billing.isReady());
        billing.addProductId("gem_100");
        billing.addProductId("gem_500");
        // The store does not list this id, so it is left out of the product answer.
        billing.addProductId("gem_unlisted");
        billing.queryProductDetails();
        // Prints true, preceded by an OnPurchasesUpdated line with USER_CANCELED, since the store
        // answers before launchBilling returns.
        System.out.println("launchBilling(gem_100) = " + billing.launchBilling("gem_100"));
        // Prints false and sends nothing, because the product query did not return this id.
        System.out.println("launchBilling(gem_unlisted) = " + billing.launchBilling("gem_unlisted"));
        billing.queryPurchases();
        // No owned purchase has this token, so Unity gets ITEM_NOT_OWNED with the token echoed.
        billing.consume("token_nobody_owns");
    }
}
