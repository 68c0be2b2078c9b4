/*
 * Tests the billing bridge. GooglePay's static entry points take JSON from the game,
 * BillingClientLifecycle talks to a billing client, and results go back to the engine as log lines
 * read through engineMessages. Most tests call init() to create the lifecycle singleton, then
 * connect() to swap in ConnectedClient and report a successful setup. Store answers are fed
 * straight into the listener methods, and the engine messages and the client's asked list are both
 * checked. The order matters: connect needs the store that init fetched, and product queries made
 * earlier wait until setup finishes.
 */
package com.renbetor.vframework.vpay.googleBilling;

import static com.obsatix.notifylib.TestSupport.engineMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obsatix.notifylib.TestSupport;
import com.obsatix.sdk.SdkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The real billing client finds no Google Play billing service here. The store's side is played by
 * the tests: its answers go to BillingClientLifecycle's listener methods, and where a connected
 * client is needed, ConnectedClient stands in for it.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Product details as the store sends them: a one-time product and a monthly subscription with
     * a one-week introductory price. price_amount_micros is the price times 1,000,000, so 990000
     * is 0.99.
     */
    private static final String GEM = "{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"$0.99\","
            + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}";
    private static final String VIP = "{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$4.99\","
            + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\","
            + "\"introductoryPrice\":\"$0.99\",\"introductoryPricePeriod\":\"P1W\",\"introductoryPriceCycles\":1}";
    /**
     * The SkuId is padded with spaces. Failures still report it as "gem" and the launch asks for
     * "gem", so the bridge trims it.
     */
    private static final String BUY_GEM = "{\"SkuId\":\" gem \",\"ObfuscatedAccountId\":\"acc\",\"ObfuscatedProfileId\":\"prof\"}";
    private Activity activity;
    private BillingClientLifecycle store;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void init() {
        // idle lets whatever initSDK queues on the main looper run before the singleton is
        // fetched.
        GooglePay.initSDK(activity, false);
        TestSupport.idle();
        store = BillingClientLifecycle.getInstance(activity);
    }

    private ConnectedClient connect() {
        ConnectedClient client = new ConnectedClient();
        // ConnectedClient goes into the private mBillingClient before setup is reported OK.
        // Whatever onBillingSetupFinished starts, such as queued queries or OnInitialized, then
        // goes to the recorder.
        ReflectionHelpers.setField(store, "mBillingClient", client);
        store.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK, ""));
        return client;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static SkuDetails sku(String json) throws Exception {
        return new SkuDetails(json);
    }

    /**
     * purchaseState is 0 for a purchase the bridge reports as bought and 4 for one it holds back.
     * The signature becomes OriginalJson.Signature in the engine message.
     */
    private static Purchase purchase(String token, int state) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"gem\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\","
                + "\"obfuscatedAccountId\":\"acc\",\"obfuscatedProfileId\":\"prof\"}", "sig");
    }

    @Test
    public void initFailsWithoutTheServiceQueriesTheQueuedProductsOnceSetUpAndEndsWithTheGame() {
        // Both calls queue before init. The second adds "gem" again and an empty Subs, yet the
        // queries later sent are "inapp[gem, coin]" and "subs[vip]". A repeated id is therefore
        // dropped, the first order is kept, and an empty list sends no query.
        GooglePay.RetrieveProducts("{\"Normals\":[\"gem\",\"coin\"],\"Subs\":[\"vip\"]}");
        GooglePay.RetrieveProducts("{\"Normals\":[\"gem\"],\"Subs\":[]}");
        SdkManager sdk = new SdkManager(activity);
        sdk.initSDKs();
        TestSupport.idle();
        store = BillingClientLifecycle.getInstance(activity);
        // Without a Play billing service here, the real client's setup fails with response code 3.
        // The bridge passes that code and message to OnInitializeFailed.
        assertEquals(Arrays.asList("{\"ErrorCode\":3,\"ErrorMessage\":\"Billing service unavailable on device.\"}"),
                engineMessages("OnInitializeFailed"));

        ConnectedClient client = connect();
        assertEquals(Arrays.asList(""), engineMessages("OnInitialized"));
        assertEquals(Arrays.asList("inapp[gem, coin]", "subs[vip]"), client.asked);
        // Destroying the SDK ends the billing connection, which shows up as "end" after the two
        // queries.
        sdk.onDestroy();
        assertEquals("end", client.asked.get(2));
    }

    @Test
    public void productDetailsBecomeOnProductsRetrieved() throws Exception {
        init();
        ConnectedClient client = connect();
        GooglePay.RetrieveProducts("{\"Normals\":[\"gem\"],\"Subs\":[\"vip\"]}");
        assertEquals(Arrays.asList("inapp[gem]", "subs[vip]"), client.asked);

        // Each OK response becomes one OnProductsRetrieved array. PriceMicros keeps the micros
        // value, and only the subscription gets a Subs object, with SubsPeriod taken from
        // subscriptionPeriod.
        store.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK, ""), Arrays.asList(sku(GEM), sku(VIP)));
        JSONArray products = new JSONArray(engineMessages("OnProductsRetrieved").get(0));
        JSONObject gem = products.getJSONObject(0);
        assertEquals("gem", gem.getString("SkuId"));
        assertEquals("$0.99", gem.getString("DisplayPrice"));
        assertEquals("USD", gem.getString("CurrencyCode"));
        assertEquals(990000, gem.getLong("PriceMicros"));
        assertFalse(gem.has("Subs"));
        assertEquals("P1M", products.getJSONObject(1).getJSONObject("Subs").getString("SubsPeriod"));
        store.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK, ""), Arrays.asList(sku(GEM)));
        assertEquals("gem", new JSONArray(engineMessages("OnProductsRetrieved").get(1)).getJSONObject(0).getString("SkuId"));

        // An error response reports its own code, where ERROR is 6, and the debug message becomes
        // ErrorMessage.
        store.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.ERROR, "down"), null);
        assertEquals(Arrays.asList("{\"ErrorCode\":6,\"ErrorMessage\":\"down\"}"), engineMessages("OnProductsRetrievedFailed"));

        // Input that is not JSON queries nothing, so asked stays at the two entries from before.
        GooglePay.RetrieveProducts("not json");
        assertEquals(2, client.asked.size());
    }

    @Test
    public void purchaseNeedsInitAReadyClientAndTheProductsDetails() throws Exception {
        // Before init nothing is reported at all, since the failure list ends up with only two
        // entries. After init but before connect the client is not ready, giving -1005 with the
        // SkuId. Once connected, a product with no details gives -1002. Only after details arrive
        // does the flow launch.
        GooglePay.Purchase(BUY_GEM);
        init();
        GooglePay.Purchase(BUY_GEM);
        ConnectedClient client = connect();
        GooglePay.Purchase(BUY_GEM);
        store.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK, ""), Arrays.asList(sku(GEM)));
        GooglePay.Purchase(BUY_GEM);

        List<String> failed = engineMessages("OnPurchaseFailed");
        assertEquals(2, failed.size());
        assertEquals(-1005, new JSONObject(failed.get(0)).getInt("ErrorCode"));
        assertEquals("gem", new JSONObject(failed.get(0)).getString("SkuId"));
        assertEquals(-1002, new JSONObject(failed.get(1)).getInt("ErrorCode"));
        assertEquals(Arrays.asList("launch gem"), client.asked);
    }

    @Test
    public void theStoresPurchaseUpdatesReachTheEngine() throws Exception {
        init();
        // An OK update holding a state-0 purchase becomes OnPurchaseSucceeded. The VPayOrder
        // copies the order fields, with purchaseTime given as a string.
        store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK, ""), Arrays.asList(purchase("tok", 0)));
        JSONObject bought = new JSONObject(engineMessages("OnPurchaseSucceeded").get(0));
        assertEquals("sig", bought.getJSONObject("OriginalJson").getString("Signature"));
        JSONObject order = bought.getJSONObject("VPayOrder");
        assertEquals("GPA.1", order.getString("OrderId"));
        assertEquals("gem", order.getString("SkuId"));
        assertEquals("1700000000000", order.getString("PurchaseTime"));
        assertEquals("acc", order.getString("ObfuscatedAccountId"));

        // USER_CANCELED, which is 1, becomes OnPurchaseFailed with that code, even though no
        // purchase list is given.
        store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED, "no"), null);
        assertEquals(1, new JSONObject(engineMessages("OnPurchaseFailed").get(0)).getInt("ErrorCode"));

        // A state-4 purchase is reported neither as success nor as failure, so both counts stay at
        // one.
        store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK, ""), Arrays.asList(purchase("wait", 4)));
        assertEquals(1, engineMessages("OnPurchaseSucceeded").size());
        assertEquals(1, engineMessages("OnPurchaseFailed").size());
    }

    @Test
    public void lostOrdersAreQueriedAndReportedAndFinishingConsumesTheToken() throws Exception {
        init();
        ConnectedClient client = connect();
        // The lost-order query asks for in-app purchases. Of the two returned, only the state-0
        // one reaches the engine.
        GooglePay.QueryLosterOrder();
        store.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK, ""),
                Arrays.asList(purchase("tok", 0), purchase("wait", 4)));
        assertEquals(1, engineMessages("OnPurchaseSucceeded").size());

        // Finishing a transaction consumes its token through the client.
        GooglePay.FinishTransaction("tok");
        assertEquals(Arrays.asList("purchases inapp", "consume tok"), client.asked);
    }

    @Test
    public void openUrlInMarketOpensANonEmptyUrl() {
        init();
        // An empty URL starts nothing, while a market URL is opened as given.
        GooglePay.OpenUrlInMarket("");
        assertNull(shadowOf(activity).getNextStartedActivity());
        GooglePay.OpenUrlInMarket("market://details?id=com.example.game");
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** A connected billing client: ready, and noting what it is asked. */
    static class ConnectedClient extends BillingClient {
        /**
         * Entries read "inapp[gem]" for a product query, "purchases <type>", "consume <token>",
         * "launch <sku>" and "end". The query calls never call their listener back, so each test
         * delivers the store's answer itself.
         */
        final List<String> asked = new ArrayList<String>();

        @Override public boolean isReady() { return true; }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public void startConnection(BillingClientStateListener listener) { }
        @Override public void endConnection() { asked.add("end"); }
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            asked.add(params.getSkuType() + params.getSkusList());
        }
        @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            asked.add("purchases " + params.zza());
        }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            asked.add("consume " + params.getPurchaseToken());
        }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Records the SKU of the first SkuDetails carried by the flow params and reports the
            // launch as OK.
            asked.add("launch " + ((SkuDetails) params.zze().get(0)).getSku());
            return result(BillingResponseCode.OK, "");
        }
        @Override public BillingResult isFeatureSupported(String feature) { return result(BillingResponseCode.OK, ""); }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return null; }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { }
        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener l) { }
    }
}
