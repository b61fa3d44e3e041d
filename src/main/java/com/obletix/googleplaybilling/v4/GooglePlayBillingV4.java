/*
 * Implements the billing hooks with the Play Billing library's SKU-based API. This object is the
 * listener for connection, SKU details, purchase updates, purchase queries and consumption, so
 * each async request returns at once and its callback builds a JSON reply for Unity. A caller must
 * run init and wait for OnInitResponse, register IDs with addProductId, and then call
 * queryProductDetails. Only after that does launchBilling work, because it needs the SkuDetails
 * cached from the last successful query. Each public method catches its own exceptions and
 * forwards them to Unity through reportLibException.
 */
package com.obletix.googleplaybilling.v4;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obletix.googleplaybilling.GooglePlayBilling;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 谷歌支付 V4
 */
public class GooglePlayBillingV4 extends GooglePlayBilling implements PurchasesUpdatedListener,
        BillingClientStateListener, SkuDetailsResponseListener,PurchasesResponseListener,
        ConsumeResponseListener {

    /**
     * Null until init finds an Activity, and set back to null on disconnect so that the next init
     * builds a new client.
     */
    private BillingClient billingClient;
    /**
     * Created on the first addProductId and kept free of duplicates; it is sent whole as the SKU
     * list of each details query.
     */
    private List<String> productIds;
    /**
     * Replaced only by an OK details response; launchBilling looks up the SkuDetails it needs
     * here.
     */
    private List<SkuDetails> skuDetailsList;

    /**
     * Linear search by SKU that skips null entries. It returns null when nothing has been cached
     * or nothing matches, for example "gem" against [null, "coin"]. A null sku throws at equals,
     * and the caller's catch reports it.
     */
    private SkuDetails getSkuDetails(String sku){
        if(skuDetailsList != null) {
            int length = skuDetailsList.size();
            for(int i=0;i<length;++i){
                SkuDetails detail = skuDetailsList.get(i);
                if(detail != null && sku.equals(detail.getSku())){
                    return detail;
                }
            }
        }
        return null;
    }

    @Override
    public void init(){
        super.init();
        try {
            unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.init");
            // The client is built only once. If no Activity can be found it stays null, so nothing
            // connects and Unity gets no OnInitResponse.
            if(billingClient == null){
                Activity activity = getActivity();
                if(activity != null) {
                    BillingClient.Builder builder = BillingClient.newBuilder(activity);
                    builder.setListener(this);
                    // Lets purchases arrive in the pending state as well as purchased, so
                    // purchaseState in the replies can show either.
                    builder.enablePendingPurchases();
                    billingClient = builder.build();
                }
            }
            // Connects only when not already ready. The result comes later in
            // onBillingSetupFinished, so the isReady logged next is read before setup has reported
            // back.
            if(billingClient != null && !billingClient.isReady()){
                billingClient.startConnection(this);
                unityDebugLogIfDebugMode("billingClient.isReady=" + billingClient.isReady());
            }

        }catch(Exception e){
            e.printStackTrace();
            reportLibException(e);
        }
    }

    /**
     * Dropping the client makes isReady false, so launch, purchase query and consume return early
     * until init runs again. Unity receives only a debug log here.
     */
    @Override
    public void onBillingServiceDisconnected() {
        unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.onBillingServiceDisconnected");
        billingClient = null;
    }

    /**
     * Sends {"responseCode","message"} as OnInitResponse; Unity should treat the library's OK code
     * (0) as ready.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        try {
            unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.onBillingSetupFinished");
            int responseCode = billingResult.getResponseCode();
            String message = billingResult.getDebugMessage();
            unityDebugLogIfDebugMode("responseCode=" + responseCode);
            unityDebugLogIfDebugMode("message=" + message);
            unityDebugLogIfDebugMode("billingClient.isReady=" + billingClient.isReady());
            JSONObject jObject = new JSONObject();
            jObject.put("responseCode", responseCode);
            jObject.put("message", message);
            callUnity("OnInitResponse", jObject.toString());
        }
        catch(Exception e){
            e.printStackTrace();
            reportLibException(e);
        }
    }

    /**
     * False when there is no client or the check throws.
     */
    @Override
    public boolean isReady() {
        try {
            if(billingClient != null) {
                return billingClient.isReady();
            }
        }catch(Exception e){
            e.printStackTrace();
            reportLibException(e);
        }
        return false;
    }

    /**
     * Repeated IDs are ignored: adding "gem" twice leaves a single "gem" in the list.
     */
    @Override
    public void addProductId(String _productId) {
        super.addProductId(_productId);
        try {
            unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.addProductId");
            if(productIds == null){
                productIds = new ArrayList<String>();
            }
            if(!productIds.contains(_productId)) {
                productIds.add(_productId);
            }
        }catch(Exception e){
            e.printStackTrace();
            reportLibException(e);
        }
    }

    @Override
    public void queryProductDetails() {
        super.queryProductDetails();
        try {
            unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.queryProductDetails");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            // Only in-app products are queried, so subscription SKUs would not return details.
            params.setType(BillingClient.SkuType.INAPP);
            params.setSkusList(productIds);
            // With no client, only a debug log is sent and Unity gets no
            // OnQueryProductDetailsResponse.
            if(billingClient != null) {
                billingClient.querySkuDetailsAsync(params.build(), this);
            }else{
                unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.queryProductDetails billingClient is null");
            }
        }catch(Exception e){
            e.printStackTrace();
            reportLibException(e);
        }
    }

    /**
     * The reply always holds responseCode, message and a productDetails array, and the array stays
     * empty unless the code is OK. For example:
     * {"responseCode":0,"message":"","productDetails":[{"sku":"gem","price":"$0.99","priceCurrencyCode":"USD"}]}.
     */
    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
        try {
            unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.onSkuDetailsResponse");
            int responseCode = billingResult.getResponseCode();
            String message = billingResult.getDebugMessage();
            unityDebugLogIfDebugMode("responseCode=" + responseCode);
            unityDebugLogIfDebugMode("message=" + message);

            JSONObject jObject = new JSONObject();
            JSONArray proArray = new JSONArray();
            jObject.put("responseCode", responseCode);
            jObject.put("message", message);
            jObject.put("productDetails", proArray);

            if(responseCode == BillingClient.BillingResponseCode.OK){
                // The parameter shadows the field, so this. is needed. An OK response with a null
                // list also clears the cache, and later launches then return false.
                this.skuDetailsList = skuDetailsList;
                if(skuDetailsList != null){
                    int length = skuDetailsList.size();
                    for(int i=0;i<length;++i){
                        SkuDetails skuDetail = skuDetailsList.get(i);

                        unityDebugLogIfDebugMode("sku=" + skuDetail.getSku());
                        unityDebugLogIfDebugMode("desc=" + skuDetail.getDescription());
                        unityDebugLogIfDebugMode("currency code=" + skuDetail.getPriceCurrencyCode());
                        unityDebugLogIfDebugMode("price=" + skuDetail.getPrice());

                        JSONObject pObject = new JSONObject();
                        pObject.put("sku", skuDetail.getSku());
                        pObject.put("price", skuDetail.getPrice());
                        pObject.put("priceCurrencyCode", skuDetail.getPriceCurrencyCode());

                        proArray.put(pObject);
                    }
                }
            }
            callUnity("OnQueryProductDetailsResponse", jObject.toString());
        }catch(Exception e){
            e.printStackTrace();
            reportLibException(e);
        }
    }

    /**
     * True means a flow was requested for a cached SKU, not that a purchase finished; the outcome
     * arrives in onPurchasesUpdated. It returns false when the client is not ready, the SKU was
     * not in the last details response, or a step throws.
     */
    @Override
    public boolean launchBilling(String productId) {
        try {
            unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.launchBilling");
            if (!isReady()) {
                return false;
            }

            SkuDetails skuDetail = getSkuDetails(productId);

            if (skuDetail != null) {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(skuDetail);
                BillingFlowParams params = builder.build();

                // The Activity comes from the base class cache and is the one the purchase sheet
                // is shown over.
                billingClient.launchBillingFlow(getActivity(), params);

                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
            reportLibException(e);
        }

        return false;
    }

    /**
     * Receives launch outcomes and purchases made outside the app. A purchases array is added only
     * on OK, so a cancelled or failed purchase sends just the code and message.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        try{
            unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.onPurchasesUpdated");
            int responseCode = billingResult.getResponseCode();
            String message = billingResult.getDebugMessage();
            unityDebugLogIfDebugMode("responseCode=" + responseCode);
            unityDebugLogIfDebugMode("message=" + message);
            JSONObject jObject = new JSONObject();
            jObject.put("responseCode", responseCode);
            jObject.put("message", message);

            if(responseCode == BillingClient.BillingResponseCode.OK) {
                JSONArray purchasesJSONArray = parsePurchasesToJSONArray(purchases);
                jObject.put("purchases", purchasesJSONArray);
            }
            callUnity("OnPurchasesUpdated", jObject.toString());
        }catch(Exception e){
            e.printStackTrace();
            // If building the reply throws, Unity still gets an OnPurchasesUpdated with
            // DEVELOPER_ERROR, so a waiting purchase call always gets an answer.
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("responseCode", BillingClient.BillingResponseCode.DEVELOPER_ERROR);
                jObject.put("message", "onPurchasesUpdated occurs exception");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            callUnity("OnPurchasesUpdated", jObject.toString());
            reportLibException(e);
        }
    }

    /**
     * A null list gives an empty array and null entries are skipped. Each object goes into the
     * array before it is filled, which still works because the array holds the reference. An entry
     * looks like
     * {"purchaseState":1,"signature":"…","orderId":"…","purchaseToken":"…","quantity":1,"skus":["gem"]}.
     */
    JSONArray parsePurchasesToJSONArray(List<Purchase> purchases) throws JSONException {
        JSONArray purchasesJSONArray = new JSONArray();
        if(purchases != null) {
            int size = purchases.size();
            for (int i = 0; i < size; ++i) {
                Purchase purchase = purchases.get(i);
                if(purchase != null) {
                    int purchaseState = purchase.getPurchaseState();
                    String signature = purchase.getSignature();
                    String orderId = purchase.getOrderId();
                    String purchaseToken = purchase.getPurchaseToken();
                    int quantity = purchase.getQuantity();
                    ArrayList<String> skus = purchase.getSkus();

                    JSONObject purchaseJSONObject = new JSONObject();
                    purchasesJSONArray.put(purchaseJSONObject);
                    purchaseJSONObject.put("purchaseState", purchaseState);
                    purchaseJSONObject.put("signature", signature);
                    purchaseJSONObject.put("orderId", orderId);
                    purchaseJSONObject.put("purchaseToken", purchaseToken);
                    purchaseJSONObject.put("quantity", quantity);

                    unityDebugLogIfDebugMode("purchaseState=" + purchaseState);
                    unityDebugLogIfDebugMode("signature=" + signature);
                    unityDebugLogIfDebugMode("orderId=" + orderId);
                    unityDebugLogIfDebugMode("purchaseToken=" + purchaseToken);
                    unityDebugLogIfDebugMode("quantity=" + quantity);

                    JSONArray skuJSONArray = new JSONArray();
                    purchaseJSONObject.put("skus", skuJSONArray);

                    // A null SKU list still leaves an empty "skus" array, so Unity can always read
                    // the key.
                    if (skus != null) {
                        for (String sku : skus) {
                            skuJSONArray.put(sku);
                            unityDebugLogIfDebugMode("sku=" + sku);
                        }
                    }
                }
            }
        }
        return purchasesJSONArray;
    }

    /**
     * Asks for owned in-app purchases, for example ones not yet consumed. When not ready it
     * returns with no message to Unity.
     */
    @Override
    public void queryPurchases() {
        super.queryPurchases();
        try {
            unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.queryPurchases");
            if (!isReady()) {
                return;
            }

            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
        }catch(Exception e){
            e.printStackTrace();
            reportLibException(e);
        }
    }

    /**
     * Builds the same reply shape and the same exception fallback as onPurchasesUpdated, but sends
     * it to OnQueryPurchasesResponse.
     */
    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
        try{
            unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.onQueryPurchasesResponse");
            int responseCode = billingResult.getResponseCode();
            String message = billingResult.getDebugMessage();
            unityDebugLogIfDebugMode("responseCode=" + responseCode);
            unityDebugLogIfDebugMode("message=" + message);
            JSONObject jObject = new JSONObject();
            jObject.put("responseCode", responseCode);
            jObject.put("message", message);

            if(responseCode == BillingClient.BillingResponseCode.OK){
                JSONArray purchasesJSONArray = parsePurchasesToJSONArray(purchases);
                jObject.put("purchases", purchasesJSONArray);
            }
            callUnity("OnQueryPurchasesResponse", jObject.toString());
        }catch(Exception e){
            e.printStackTrace();
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("responseCode", BillingClient.BillingResponseCode.DEVELOPER_ERROR);
                jObject.put("message", "onQueryPurchasesResponse occurs exception");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            callUnity("OnQueryPurchasesResponse", jObject.toString());
            reportLibException(e);
        }
    }

    /**
     * The token is a purchaseToken taken from a purchase reply; consuming it lets the same in-app
     * product be bought again. When not ready it returns with no message to Unity.
     */
    @Override
    public void consume(String purchaseToken) {
        super.consume(purchaseToken);
        try {
            unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.consume");
            if (!isReady()) {
                return;
            }

            ConsumeParams.Builder builder = ConsumeParams.newBuilder();
            builder.setPurchaseToken(purchaseToken);
            ConsumeParams consumeParams = builder.build();
            billingClient.consumeAsync(consumeParams, this);
        }catch(Exception e){
            e.printStackTrace();
            reportLibException(e);
        }
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
        try{
            unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.onConsumeResponse");
            int responseCode = billingResult.getResponseCode();
            String message = billingResult.getDebugMessage();
            unityDebugLogIfDebugMode("responseCode=" + responseCode);
            unityDebugLogIfDebugMode("message=" + message);
            JSONObject jObject = new JSONObject();
            jObject.put("responseCode", responseCode);
            jObject.put("message", message);
            // The token is echoed back so that Unity can match each reply to its consume request.
            jObject.put("purchaseToken", purchaseToken);
            callUnity("OnConsumeResponse", jObject.toString());
        }catch(Exception e){
            e.printStackTrace();
            reportLibException(e);
        }
    }

    /**
     * Null is ignored. The exception text goes to OnAndroidLibCatchException; org.json drops a key
     * given a null value, so an exception with no message sends only "exception".
     */
    public void reportLibException(Exception e){
        if(e == null) return;
        unityDebugLogIfDebugMode("here is Android, GooglePlayBillingV4.reportLibException");
        unityDebugLogIfDebugMode(e.getMessage());
        unityDebugLogIfDebugMode(e.toString());
        try{
            JSONObject jObject = new JSONObject();
            jObject.put("exception", e.toString());
            jObject.put("message", e.getMessage());
            callUnity("OnAndroidLibCatchException", jObject.toString());
        }catch (Exception e2){
            e2.printStackTrace();
        }
    }
}
