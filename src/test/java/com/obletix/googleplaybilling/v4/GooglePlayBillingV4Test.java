/*
 * Drives GooglePlayBillingV4 under Robolectric against PlayStoreBillingClient, which answers at
 * once from static product and owned-purchase lists. Each test checks what Unity receives by
 * reading standard output, where UnityPlayer.UnitySendMessage prints "UnitySendMessage <receiver>
 * <method> <message>". setUp resets the store, gives UnityPlayer an activity, redirects System.out
 * and names the receiver "R", so reply() can pick out the last JSON sent for one method. Most
 * tests call init() first, because the tests expect queries, consume and launchBilling to send
 * nothing or return false until the client is ready.
 */
package com.obletix.googleplaybilling.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.PlayStoreBillingClient;
import com.obletix.googleplaybilling.GooglePlayBilling;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/** Each job as Unity runs it; what Unity receives is read from the Unity stand-in's output. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingV4Test {
    /**
     * Kept so tearDown can put the console back; without it, later tests in the same JVM would
     * print into this test's buffer.
     */
    private final PrintStream stdout = System.out;
    /**
     * Collects every line printed after setUp, one line per UnitySendMessage call.
     */
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private GooglePlayBillingV4 billing;

    @Before
    public void setUp() throws Exception {
        // The listing is static in PlayStoreBillingClient, so each test resets it to gem_100
        // alone; otherwise a listing set by another test, such as UnityExample's two products,
        // would carry over.
        PlayStoreBillingClient.setProducts(new SkuDetails("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\"}"));
        // Empties the static owned list, which the ownedPurchases and consume tests fill and
        // consumeAsync shrinks.
        PlayStoreBillingClient.setOwnedPurchases();
        // connectNeedsAnActivity shows that init does nothing while this is null.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // From here until tearDown, every UnitySendMessage line lands in captured instead of the
        // console.
        System.setOut(new PrintStream(captured, true));
        billing = new GooglePlayBillingV4();
        // "R" is the game object that reply() matches in its "UnitySendMessage R <method> "
        // prefix.
        billing.setUnityReceiver("R");
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    /**
     * Everything since setUp or the last captured.reset(); an empty string means Unity got
     * nothing.
     */
    private String received() {
        return captured.toString();
    }

    /** The last message Unity received for this method, or null. */
    private JSONObject reply(String method) throws Exception {
        // Later matching lines overwrite earlier ones, so after two consume calls this holds the
        // second answer.
        JSONObject last = null;
        for (String line : received().split("\n")) {
            // The trailing space stops "OnPurchasesUpdated" from matching a longer method name
            // that starts the same way.
            String prefix = "UnitySendMessage R " + method + " ";
            if (line.startsWith(prefix)) {
                // The rest of the line must be one line of JSON, or JSONObject throws and the test
                // fails.
                last = new JSONObject(line.substring(prefix.length()));
            }
        }
        return last;
    }

    private static Purchase purchase(String json) throws Exception {
        // "sig" is what comes back to Unity as each purchase's signature field.
        return new Purchase(json, "sig");
    }

    @Test
    public void connectNeedsAnActivity() throws Exception {
        // Saved so the second half can give the activity back after init has been tried without
        // it.
        Activity activity = UnityPlayer.currentActivity;
        UnityPlayer.currentActivity = null;
        billing.init();
        assertFalse(billing.isReady());
        // With no activity, init is expected to send nothing at all, not even an exception report.
        assertEquals("", received());

        UnityPlayer.currentActivity = activity;
        billing.init();
        // startConnection calls back before init returns, so the answer is already in the buffer.
        assertEquals(BillingClient.BillingResponseCode.OK, reply("OnInitResponse").getInt("responseCode"));
        assertTrue(billing.isReady());
    }

    @Test
    public void reconnect() throws Exception {
        billing.init();
        // Calling the listener directly simulates a dropped connection, after which the plugin
        // must report not ready.
        billing.onBillingServiceDisconnected();
        assertFalse(billing.isReady());
        // Cleared so the OnInitResponse read below can only come from the second init.
        captured.reset();
        billing.init();
        assertEquals(BillingClient.BillingResponseCode.OK, reply("OnInitResponse").getInt("responseCode"));
        assertTrue(billing.isReady());
    }

    @Test
    public void productDetailsAsksOnceForADuplicateAndLeavesUnlistedOut() throws Exception {
        billing.init();
        // gem_100 is added twice and unlisted once; the store's nested loop would list gem_100
        // twice if the duplicate were passed on, so one entry shows it was asked for once.
        billing.addProductId("gem_100");
        billing.addProductId("gem_100");
        billing.addProductId("unlisted");
        billing.queryProductDetails();
        JSONObject response = reply("OnQueryProductDetailsResponse");
        assertEquals(BillingClient.BillingResponseCode.OK, response.getInt("responseCode"));
        // Unity gets only sku, price and priceCurrencyCode for each product; unlisted is absent
        // because the store had nothing for it.
        assertEquals("[{\"sku\":\"gem_100\",\"price\":\"$0.99\",\"priceCurrencyCode\":\"USD\"}]",
                response.getJSONArray("productDetails").toString());
    }

    @Test
    public void productDetailsWithNoIdsOrWithoutAClient() throws Exception {
        billing.init();
        // With no ids added, the expected outcome is no product answer but a reported
        // NullPointerException.
        billing.queryProductDetails();
        assertNull(reply("OnQueryProductDetailsResponse"));
        assertTrue(reply("OnAndroidLibCatchException").getString("exception").contains("NullPointerException"));

        // After the disconnect, even a query with an id sends nothing.
        billing.onBillingServiceDisconnected();
        billing.addProductId("gem_100");
        captured.reset();
        billing.queryProductDetails();
        assertEquals("", received());
    }

    @Test
    public void buyAnswersUnpaid() throws Exception {
        billing.init();
        billing.addProductId("gem_100");
        billing.queryProductDetails();
        // True means the flow was launched; the store answers USER_CANCELED through the listener
        // before launchBilling returns.
        assertTrue(billing.launchBilling("gem_100"));
        JSONObject response = reply("OnPurchasesUpdated");
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, response.getInt("responseCode"));
        // The store passes a null purchase list with the cancel, so the answer carries no
        // purchases key.
        assertFalse(response.has("purchases"));
    }

    @Test
    public void buyIsRefusedBeforeReadyOrForAnIdNoQueryReturned() {
        // Refused before init, and below refused for an id the last product query did not return;
        // neither reaches the store.
        assertFalse(billing.launchBilling("gem_100"));
        billing.init();
        billing.addProductId("gem_100");
        billing.queryProductDetails();
        assertFalse(billing.launchBilling("unlisted"));
        assertFalse(received().contains("OnPurchasesUpdated"));
    }

    @Test
    public void purchasesUpdateSkipsNullEntriesAndAlwaysSendsSkus() throws Exception {
        // The listener is called directly, without init, with a null entry between two purchases.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Arrays.asList(
                purchase("{\"purchaseState\":1,\"orderId\":\"o1\",\"purchaseToken\":\"t1\",\"quantity\":2,\"productIds\":[\"gem_100\"]}"),
                null,
                purchase("{\"purchaseToken\":\"t2\"}")));
        // The null entry is skipped; the second purchase's JSON holds only a token, yet Unity gets
        // purchaseState 1, orderId "", quantity 1 and an empty skus array, and productIds arrives
        // as skus.
        assertEquals("[{\"purchaseState\":1,\"signature\":\"sig\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\",\"quantity\":2,\"skus\":[\"gem_100\"]},"
                + "{\"purchaseState\":1,\"signature\":\"sig\",\"orderId\":\"\",\"purchaseToken\":\"t2\",\"quantity\":1,\"skus\":[]}]",
                reply("OnPurchasesUpdated").getJSONArray("purchases").toString());
    }

    @Test
    public void purchasesUpdateFailureAnswersDeveloperError() throws Exception {
        // A null result and list make the plugin report a NullPointerException and still answer,
        // with DEVELOPER_ERROR.
        billing.onPurchasesUpdated(null, null);
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, reply("OnPurchasesUpdated").getInt("responseCode"));
        assertTrue(reply("OnAndroidLibCatchException").getString("exception").contains("NullPointerException"));
    }

    @Test
    public void ownedPurchases() throws Exception {
        // Set before init so the owned list already holds t1 when queryPurchases asks.
        PlayStoreBillingClient.setOwnedPurchases(purchase("{\"purchaseToken\":\"t1\"}"));
        billing.init();
        billing.queryPurchases();
        JSONObject response = reply("OnQueryPurchasesResponse");
        assertEquals(BillingClient.BillingResponseCode.OK, response.getInt("responseCode"));
        assertEquals("t1", response.getJSONArray("purchases").getJSONObject(0).getString("purchaseToken"));
    }

    @Test
    public void queryPurchasesAndConsumeBeforeReadyAnswerNothing() {
        // Neither call reaches the store before init, and neither sends anything.
        billing.queryPurchases();
        billing.consume("t1");
        assertEquals("", received());
    }

    @Test
    public void consumeOnceThenNotOwned() throws Exception {
        PlayStoreBillingClient.setOwnedPurchases(purchase("{\"purchaseToken\":\"t1\"}"));
        billing.init();
        // The first consume removes t1 from the store's owned list and answers OK; the second
        // finds nothing and answers ITEM_NOT_OWNED, both echoing the token.
        billing.consume("t1");
        JSONObject response = reply("OnConsumeResponse");
        assertEquals(BillingClient.BillingResponseCode.OK, response.getInt("responseCode"));
        assertEquals("t1", response.getString("purchaseToken"));
        billing.consume("t1");
        response = reply("OnConsumeResponse");
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, response.getInt("responseCode"));
        assertEquals("t1", response.getString("purchaseToken"));
    }

    @Test
    public void debugLogOnlyInDebugMode() throws Exception {
        // Debug mode is off by default, so a plain init sends no UnityDebugLog line.
        billing.init();
        assertFalse(received().contains("UnityDebugLog"));
        billing.onBillingServiceDisconnected();
        billing.setDebugMode(true);
        // After the disconnect, init runs again with debug on, and its log line is plain text, not
        // JSON.
        billing.init();
        assertTrue(received().contains("UnitySendMessage R UnityDebugLog here is Android, GooglePlayBillingV4.init"));
        billing.unityDebugLog("hello");
        assertTrue(received().contains("UnitySendMessage R UnityDebugLog hello"));
    }

    @Test
    public void errorReport() throws Exception {
        // The report carries the exception's toString as exception and its getMessage as message.
        billing.reportLibException(new IllegalStateException("boom"));
        JSONObject report = reply("OnAndroidLibCatchException");
        assertEquals("java.lang.IllegalStateException: boom", report.getString("exception"));
        assertEquals("boom", report.getString("message"));
    }

    @Test
    public void baseClassDoesNothing() {
        // The base class is expected to ignore every call, send nothing and answer false to
        // isReady and launchBilling.
        GooglePlayBilling base = new GooglePlayBilling();
        base.setUnityReceiver("R");
        base.init();
        base.addProductId("gem_100");
        base.queryProductDetails();
        base.queryPurchases();
        base.consume("t1");
        assertFalse(base.isReady());
        assertFalse(base.launchBilling("gem_100"));
        assertEquals("", received());
    }
}
