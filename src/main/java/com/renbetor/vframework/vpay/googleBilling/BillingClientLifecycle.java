/*
 * Wraps one Play Billing client for the process and reports every result to GooglePay's static
 * callbacks. Create builds the client and starts connecting; onBillingSetupFinished and
 * onBillingServiceDisconnected report setup results and retry. Once connected, price queries fill
 * the static sIapProductIdSkuMap. launchBillingFlow only buys product ids found in that map, so a
 * product query has to succeed before a purchase can start. Purchases from updates and from
 * queries both pass through processPurchases, which turns them into JSON with DataConvertHelper.
 * Create must run before querySkuDetailsAsync, because that method uses mBillingClient without a
 * null check.
 */
package com.renbetor.vframework.vpay.googleBilling;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.renbetor.vframework.vpay.PurchasePriceInfo;
import com.renbetor.vframework.vpay.VPayLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BillingClientLifecycle implements PurchasesUpdatedListener, PurchasesResponseListener,
        BillingClientStateListener, SkuDetailsResponseListener {
    /**
     * Volatile so the double-checked read in getInstance never sees a half-built instance from
     * another thread.
     */
    private static volatile BillingClientLifecycle INSTANCE;
    /**
     * Activity used to build the client, to run the purchase flow on its UI thread, and as the
     * host of the Play purchase screen.
     */
    private Activity mApp;
    private BillingClient mBillingClient;
    //是否成功初始化
    private boolean mIsInitSuccess = false;

    //尝试链接重试次数
    private int mTryConnectCount = 0;
    /**
     * Product details from the latest price queries, keyed by trimmed sku. The map is static, so
     * INAPP and SUBS queries fill the same map. Each Hashtable method is synchronized on its own.
     */
    private static final Hashtable<String, SkuDetails> sIapProductIdSkuMap = new Hashtable<>(64);

    private BillingClientLifecycle(Activity app) {
        this.mApp = app;
    }

    /**
     * Only the first call's activity is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static BillingClientLifecycle getInstance(Activity app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Each call builds a new client, with this object as the purchase listener and pending
     * purchases enabled, and replaces mBillingClient. The connection result arrives later in
     * onBillingSetupFinished. Any exception is reported as an init failure with
     * Billing_Unavailable (3).
     */
    void Create() {
        try {
            VPayLog.d("ON_CREATE");
            mBillingClient = BillingClient.newBuilder(mApp).setListener(this).enablePendingPurchases().build();
            // If the new client already reports ready, no connection is started, so no setup
            // callback follows from this call.
            if (mBillingClient.isReady()) return;
            VPayLog.d("BillingClient: Start connection...");
            mBillingClient.startConnection(this);
        } catch (Throwable t) {
            VPayLog.e("BillingClient.CreateException", t);
            GooglePay.OnInitializeFailed(EnumGoogleIapErrCode.Google_Billing_Unavailable.Value(), "InitBillingException:" + t.toString());
        }
    }


    /**
     * Ends the connection. Exceptions are only logged, and GooglePay is not told.
     */
    public void Destroy() {
        try {
            VPayLog.d("ON_DESTROY");
            if (mBillingClient == null) {
                return;
            }
            // endConnection also runs while still connecting. The field is not cleared, so later
            // calls still find a non-null client.
            VPayLog.d("BillingClient can only be used once -- closing connection");
            mBillingClient.endConnection();
        } catch (Throwable t) {
            VPayLog.e("BillingClient.DestroyException", t);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        try {
            final int responseCode = billingResult.getResponseCode();
            final String debugMessage = billingResult.getDebugMessage();
            VPayLog.d("BillingClient.onBillingSetupFinished: " + responseCode + " " + debugMessage);
            // Only OK marks init as done and resets the retry counter. After one success, later
            // non-OK setups from reconnects are logged but not reported as init failures.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                mIsInitSuccess = true;
                mTryConnectCount = 0;
                VPayLog.d("onBillingSetupFinished: check lost Order");
                GooglePay.OnInitialized();
            } else if (!mIsInitSuccess) {
                GooglePay.OnInitializeFailed(responseCode, debugMessage);
            }
        } catch (Throwable t) {
            VPayLog.e("BillingClient.onBillingSetupFinished", t);
            GooglePay.OnInitializeFailed(EnumGoogleIapErrCode.Google_Billing_Unavailable.Value(), "OnBillingSetupException:" + t.toString());
        }
    }

    @Override
    public void onBillingServiceDisconnected() { // Retry the connection a limited number of times.
        try {
            VPayLog.d("BillingClient.onBillingServiceDisconnected");

            // No client was built, so there is nothing to reconnect.
            if (mBillingClient == null) {
                return;
            }

            // A client that is ready again needs no retry.
            if (!mBillingClient.isReady()) {
                // The counter starts at 0, is reset by each successful setup, and is checked before
                // incrementing. That allows four reconnects (counts 0 to 3) in a row; the fifth
                // disconnect without a successful setup between reports failure.
                if (mTryConnectCount > 3) {
                    VPayLog.d("onBillingServiceDisconnected :Retry connection max");
                    GooglePay.OnInitializeFailed(-1, "onBillingServiceDisconnected :Retry connection max");
                    return;
                }
                VPayLog.d("onBillingServiceDisconnected :Retry To Start connection...");
                // The counter is raised only after startConnection returns. If that call throws,
                // the count stays the same and the catch reports failure with -1.
                mBillingClient.startConnection(this);
                mTryConnectCount++;
            }
        } catch (Throwable t) {
            VPayLog.e("BillingClient.onBillingServiceDisconnected", t);
            GooglePay.OnInitializeFailed(-1, t.toString());
        }
    }

    /**
     * Purchases made directly from Google Play automatically trigger this method
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Starts as UnknowError (-1003), so the catch block still has a code if the exception
        // comes before the response code is read.
        int responseCode = EnumGoogleIapErrCode.UnknowError.Value();
        try {
            if (billingResult == null) {
                VPayLog.d("BillingClient.onPurchasesUpdated: null BillingResult");
                return;
            }
            responseCode = billingResult.getResponseCode();
            VPayLog.d("BillingClient.onPurchasesUpdated.responseCode:" + responseCode);
            String failedMsg = "";
            // OK returns early after processing the purchases. ITEM_ALREADY_OWNED handles the
            // purchases it was given, or queries owned INAPP purchases if the list is empty, and
            // then breaks into the failure report below. Codes without a case leave failedMsg
            // empty and are reported as failures too.
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    if (purchases == null) {
                        VPayLog.d("BillingClient.onPurchasesUpdated: null purchase list");
                    } else {
                        processPurchases(purchases);
                    }
                    return;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    failedMsg = "onPurchasesUpdated: The user already owns this item";
                    // 检查用户是否拥有已购买项的处理方式
                    if (purchases != null && !purchases.isEmpty()) {
                        processPurchases(purchases);
                    } else {
                        queryLosterOrder();
                    }
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    failedMsg = "onPurchasesUpdated: User canceled the purchase";
                    break;

                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    failedMsg = "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.";
                    break;
            }

            // Every non-OK code ends here, including ITEM_ALREADY_OWNED after its purchases were
            // handled, so GooglePay can receive a success and a failure for one attempt. failedMsg
            // goes only to the log; the reported text is Play's debug message, with no product id.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                final String debugMessage = billingResult.getDebugMessage();
                VPayLog.d("BillingClient.responseCode: " + responseCode + "  failedMsg: " + failedMsg + "  debugMessage: " + debugMessage);
                GooglePay.OnPurchaseFailed(responseCode, "GoogleBillingError:" + debugMessage, null);
            }
        } catch (Throwable t) {
            VPayLog.e("BillingClient.onPurchasesUpdated", t);
            GooglePay.OnPurchaseFailed(responseCode, "Exception-" + "onPurchasesUpdated:" + t.toString(), null);
        }

    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        try {
            VPayLog.d("BillingClient.onSkuDetailsResponse");
            if (billingResult == null) {
                VPayLog.d("onSkuDetailsResponse: null BillingResult");
                return;
            }
            final int responseCode = billingResult.getResponseCode();
            final String debugMessage = billingResult.getDebugMessage();
            VPayLog.d("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                HandleSkuDetailList(skuDetailsList);
            } else {
                VPayLog.i("onSkuDetailsResponse = " + "debugMessage: " + debugMessage + " responseCode:" + responseCode);
                GooglePay.OnProductsRetrievedFailed(responseCode, debugMessage);
            }

        } catch (Throwable t) {
            VPayLog.e("BillingClient.onSkuDetailsResponse", t);
            // Reports IapDataError (-1002) with no exception text.
            GooglePay.OnProductsRetrievedFailed(EnumGoogleIapErrCode.IapDataError.Value(), "Exception-onSkuDetailsResponse" );
        }
    }


    /**
     * Asks Play for details of skuList as SUBS or INAPP products. Both kinds answer through
     * onSkuDetailsResponse into the same cache. An exception from the client is only logged, and
     * no failure callback is sent.
     */
    void querySkuDetailsAsync(final List<String> skuList, final boolean isSubs) {
        SkuDetailsParams params;
        if (isSubs) {
            params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(skuList).build();
        } else {
            params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuList).build();
        }
        VPayLog.d("BillingClient.querySkuDetailsAsync , isSubs = " + isSubs);
        try {
            mBillingClient.querySkuDetailsAsync(params, this);
        } catch (Throwable t) {
            VPayLog.e("BillingClient.querySkuDetailsAsync", t);
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Builds one PurchasePriceInfo per SkuDetails and caches each SkuDetails by its trimmed sku.
     * It then sends the whole list as one JSON array to OnProductsRetrieved.
     */
    private void HandleSkuDetailList(List<SkuDetails> skuDetailsList) {
        try {
            //从服务器获取价格列表成功
            List<PurchasePriceInfo> pList = new ArrayList<>();

            // A null list that came with an OK code is reported as a failure with code 0.
            if (skuDetailsList == null) {
                VPayLog.e("onSkuDetailsResponse: null SkuDetails list");
                GooglePay.OnProductsRetrievedFailed(0, "SkuDetails list is Empty");
                return;
            }

            for (SkuDetails skuInfo : skuDetailsList) {//遍历价格消息
                VPayLog.d("sku:" + skuInfo.getOriginalJson());
                // The cache key and the reported ProductId are both the trimmed sku.
                // launchBillingFlow looks ids up exactly as given, without trimming.
                String sku = skuInfo.getSku().trim();

                // The map is static and keyed by the trimmed sku. Skus already cached are reported
                // again and their cached details replaced by the new ones.
                if (sIapProductIdSkuMap.containsKey(sku)) {
                    VPayLog.e("onSkuDetailsResponse: sku[" + sku + "] exist, refresh the cache map;");
                }

                PurchasePriceInfo pInfo = new PurchasePriceInfo();
                pInfo.ProductId = sku;
                pInfo.DisplayPrice = skuInfo.getPrice();
                pInfo.CurrencyCode = skuInfo.getPriceCurrencyCode();
                // Micros amounts are the price times 1,000,000; for example, 1.99 is 1990000.
                pInfo.OriginalPriceAmountMicros = skuInfo.getOriginalPriceAmountMicros();
                pInfo.PriceAmountMicros = skuInfo.getPriceAmountMicros();
                //订阅商品，获取试用期、初始价格、自动续费价格等
                String type = skuInfo.getType();
                // Only SUBS items get the trial, introductory and period fields. INAPP items leave
                // them unset here.
                if (BillingClient.SkuType.SUBS.equals(type)) {
                    pInfo.IsSubscription = true;
                    pInfo.FreeTrialPeriod = skuInfo.getFreeTrialPeriod();
                    pInfo.IntroductoryPrice = skuInfo.getIntroductoryPrice();
                    pInfo.IntroductoryPriceCycles = skuInfo.getIntroductoryPriceCycles();
                    pInfo.IntroductoryPricePeriod = skuInfo.getIntroductoryPricePeriod();
                    pInfo.SubscriptionPeriod = skuInfo.getSubscriptionPeriod();
                }
                pList.add(pInfo);
                // put replaces any older entry for the same sku, so the latest query wins.
                sIapProductIdSkuMap.put(sku, skuInfo);
            }

            VPayLog.d("onSkuDetailsResponse: IapDetailsList count " + pList.size());
            // An empty list reports neither success nor failure.
            if (pList.size() > 0) {//检测有效情况
                String priceListString = DataConvertHelper.PurchaseToJson(pList);
                GooglePay.OnProductsRetrieved(priceListString);
            }
        } catch (Throwable t) {
            VPayLog.e("BillingClient.HandleSkuDetailList", t);
            GooglePay.OnProductsRetrievedFailed(0, "Exception-HandleSkuDetailList:" + t.toString());
        }
    }


    /**
     * Asks Play for owned INAPP purchases. They arrive in onQueryPurchasesResponse and are
     * reported like new purchases. If there is no client or it is not connected, nothing is
     * queried and no failure is reported. ITEM_ALREADY_OWNED also calls this.
     */
    public void queryLosterOrder() {
        try {
            VPayLog.d("BillingClient.queryLosterOrder");
            if (mBillingClient == null) {
                return;
            }
            // 检查是否未完成购买
            if (!mBillingClient.isReady()) {
                VPayLog.d("queryPurchases: BillingClient is not ready");
                return;
            }

            // Only INAPP purchases are queried, so subscriptions are not picked up here.
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build();
            mBillingClient.queryPurchasesAsync(params, this);
        } catch (Throwable t) {
            VPayLog.e("BillingClient.queryLosterOrder", t);
            Runtime.getRuntime().gc();
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        // A non-null list is processed whatever the response code is, and an empty list reports
        // nothing. A failure is reported only when the list is null and the code is not OK; it
        // uses IapDataError and an empty product id.
        if (purchases != null) {
            processPurchases(purchases);
        } else if (billingResult == null) {
            VPayLog.d("queryPurchases:  purchase result is null");
        } else {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                VPayLog.d("queryPurchases: failed " + billingResult.getResponseCode());
                GooglePay.OnPurchaseFailed(EnumGoogleIapErrCode.IapDataError.Value(),"google responseCode:" + billingResult.getResponseCode(),"");
            }
        }
    }

    /**
     * Report purchased items to GooglePay
     */
    private void processPurchases(List<Purchase> purchasesResult) {
        try {
            if (purchasesResult != null) {
                VPayLog.d("processPurchases: " + purchasesResult.size() + " purchase(s)");
                for (Purchase purchase : purchasesResult) {
                    VPayLog.d("Purchases: " + purchase.toString());
                    VPayLog.d("processPurchases: getPurchaseState = " + purchase.getPurchaseState());
                    // Only PURCHASED items are reported, each as its own JSON object. PENDING and
                    // other states are skipped, so a pending purchase is reported only if a later
                    // update or query returns it as PURCHASED.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        GooglePay.OnPurchaseSucceeded(DataConvertHelper.PurchaseToJson(purchase));
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        // 待处理的购买暂不处理
                    }
                }
            } else {
                VPayLog.d("processPurchases: with no purchases");
            }
        } catch (Throwable t) {
            VPayLog.e("BillingClient.processPurchases", t);
            // An exception stops the loop, so purchases after the failing one in the list are not
            // reported.
            GooglePay.OnPurchaseFailed(EnumGoogleIapErrCode.IapDataError.Value(),"Exception-processPurchases:"+t.toString(),"");
        }
    }

    // 消耗购买令牌
    void finishTransaction(String purchaseToken) {
        // Consumes the token so an INAPP item can be bought again. The outcome is only logged, so
        // callers are not told whether consumption worked. With no client, the call returns
        // silently.
        VPayLog.d("BillingClient.finishTransaction:" + purchaseToken);
        if (mBillingClient == null) {
            return;
        }
        try {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            VPayLog.d("handleConsumePurchase: " + purchaseToken);
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    final int responseCode = billingResult.getResponseCode();
                    final String debugMessage = billingResult.getDebugMessage();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        VPayLog.d("handlePurchase success: " + responseCode + " " + debugMessage);
                    } else {
                        VPayLog.d("handlePurchase failed: " + responseCode + " " + debugMessage);
                    }

                }
            };
            mBillingClient.consumeAsync(consumeParams, listener);
        } catch (Throwable t) {
            VPayLog.e("finishTransaction", t);
        }
    }


    /**
     * Start the purchase flow
     */
    void launchBillingFlow(String productId, String obfuscatedProfileId, String obfuscatedAccountId) {
        // The checks and the flow run on the activity's UI thread, so this method returns before
        // any result. Failures reach GooglePay through OnPurchaseFailed with the product id; the
        // purchase outcome arrives later in onPurchasesUpdated.
        mApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    VPayLog.d("launchBillingFlow : productId:" + productId + ", obfuscatedProfileId:"
                            + obfuscatedProfileId + ", obfuscatedAccountId:" + obfuscatedAccountId);
                    // With no client, the request ends without any failure callback.
                    if(mBillingClient == null)
                        return;
                    if (!mBillingClient.isReady()) {
                        VPayLog.d("launchBillingFlow: BillingClient is not ready");
                        GooglePay.OnPurchaseFailed(EnumGoogleIapErrCode.SERVICE_NotReady.Value(),"BillingClient is not ready",productId);
                        return;
                    }
                    // An empty cache means no product query has succeeded yet, so the request
                    // fails with IapDataError.
                    if (sIapProductIdSkuMap == null || sIapProductIdSkuMap.size() <= 0) {
                        VPayLog.d("launchBillingFlow: IapProductIdSkuMap is empty");
                        GooglePay.OnPurchaseFailed(EnumGoogleIapErrCode.IapDataError.Value(),"ConfigSkuList is empty",productId);
                        return;
                    }

                    VPayLog.d("launchBillingFlow: IapProductIdSkuMap count " + sIapProductIdSkuMap.size());
                    final int count = sIapProductIdSkuMap.size();
                    if (sIapProductIdSkuMap.containsKey(productId)) {
                        executePurchase(productId, obfuscatedProfileId, obfuscatedAccountId);
                    } else {
                        VPayLog.d("launchBillingFlow: pay skuDetail is null");
                        // For example, with a and b cached and x requested, the message reads
                        // "productId:x is not found in 2-Total-2:a,b". The key order follows the
                        // Hashtable's iteration order.
                        GooglePay.OnPurchaseFailed(EnumGoogleIapErrCode.IapDataError.Value(),"productId:"+productId+" is not found in "+count+"-"+ dumpAllGotsProductsId(),productId);
                    }
                } catch (Throwable t) {
                    VPayLog.e("launchBillingFlow", t);
                    GooglePay.OnPurchaseFailed(EnumGoogleIapErrCode.IapDataError.Value(),"Exception-launchBillingFlow:"+t.toString(),productId);
                }
            }
        });
    }

    /**
     * Builds "Total-<n>:" followed by every cached key with a comma after each; the substring cuts
     * the final comma. An empty map gives an empty string.
     */
    private String dumpAllGotsProductsId(){
        if (sIapProductIdSkuMap.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Total-");
            sb.append(sIapProductIdSkuMap.size());
            sb.append(":");
            for (String key : sIapProductIdSkuMap.keySet()) {
                sb.append(key);
                sb.append(',');
            }
            return sb.substring(0,sb.length()-1);
        }
        return "";
    }

    /**
     * Called only after launchBillingFlow found productId in the cache, and entries are never
     * removed, so the get finds details. A non-OK launch result is reported at once. OK only means
     * the Play screen opened; the purchase outcome comes later through onPurchasesUpdated.
     */
    private void executePurchase(String productId, String obfuscatedProfileId, String obfuscatedAccountId) {
        SkuDetails skuDetails = sIapProductIdSkuMap.get(productId);
        VPayLog.d("ExecutePurchase: =================== sku=" + skuDetails.getSku() + ", type=" + skuDetails.getType());
        final BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedProfileId(obfuscatedProfileId)
                .setObfuscatedAccountId(obfuscatedAccountId)
                .build();
        VPayLog.d("ExecutePurchase: =================== ObfuscatedProfileId=" + obfuscatedProfileId + ", ObfuscatedAccountId=" + obfuscatedAccountId);
        final BillingResult billingResult = mBillingClient.launchBillingFlow(mApp, billingParams);
        final int responseCode = billingResult.getResponseCode();
        VPayLog.d("launchBillingFlow.BillingResult:" + responseCode + " " + billingResult.getDebugMessage());
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            GooglePay.OnPurchaseFailed(responseCode,"launchBillingFlow failed : launch google pay failed ! productId: " + productId + " obfuscatedProfileId :"+obfuscatedProfileId+" uuid :"+obfuscatedAccountId,productId);
        }
    }

}
