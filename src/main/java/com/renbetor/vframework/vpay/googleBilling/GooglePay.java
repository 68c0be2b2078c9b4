/*
 * Static bridge between a host caller and Google Play billing. Public methods take JSON strings
 * from the caller, parse them and pass product ids or purchase requests to one shared
 * BillingClientLifecycle instance. The package-private On* methods forward results to a single
 * NativeStoreCallbackListener. initSDK must run first: it records the activity and, on the UI
 * thread, creates the billing client and sets sInitialized. Product lookups made before that flag
 * is set are collected in two pending lists and replayed by OnInitialized, while Purchase,
 * lost-order queries and FinishTransaction do nothing until the activity is set and initialization
 * has succeeded.
 */
package com.renbetor.vframework.vpay.googleBilling;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.renbetor.vframework.vpay.NativeStoreCallbackListener;
import com.renbetor.vframework.vpay.VPayLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePay {
    public static boolean DebugMode = false;
    /**
     * Set only inside the UI-thread runnable of initSDK, so a call made right after initSDK
     * returns may still see false.
     */
    private static boolean sInitialized = false;

    private static NativeStoreCallbackListener mCallbackListener = new NativeStoreCallbackListener();
    private static Activity sActivity = null;

    private static BillingClientLifecycle mGoogleBilling = null;

    /**
     * Product ids requested before initialization, split by kind: normal items here, subscriptions
     * in the next list. Retrieve2Pending keeps entries unique.
     */
    private static List<String> sPendingRetrieveNomalProducts = new ArrayList<>(32);
    private static List<String> sPendingRetrieveSubsProducts = new ArrayList<>(3);

    public static void initSDK(Activity activity,boolean debug){
        DebugMode = debug;
        VPayLog.d("java->initSDK DebugMode:"+DebugMode);
        sActivity = activity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The flag is set before Create so any later initSDK runnable skips creation, and
                // it is reset on any throw so a later call can try again.
                if(!sInitialized) {
                    try {
                        sInitialized = true;
                        mGoogleBilling = BillingClientLifecycle.getInstance(sActivity);
                        mGoogleBilling.Create();
                    } catch (Throwable e) {
                        sInitialized = false;
                    }
                }
            }
        });
    }

    static void OnInitialized()
    {
        VPayLog.d("java->OnInitialized");
        mCallbackListener.OnInitialized();

        try {
            VPayLog.d("java->OnInitialized RetrievePendingProducts");
            // Replays the lookups queued by Retrieve2Pending. Normals and subscriptions go in
            // separate queries, and the boolean is true for the subscription list.
            if(sPendingRetrieveNomalProducts.size()>0){
                 mGoogleBilling.querySkuDetailsAsync(sPendingRetrieveNomalProducts,false);
            }
            if(sPendingRetrieveSubsProducts.size()>0){
                 mGoogleBilling.querySkuDetailsAsync(sPendingRetrieveSubsProducts,true);
            }
        }catch (Throwable e){
            VPayLog.e("java-Exception->OnInitialized RetrievePendingProducts ");
            e.printStackTrace();
        }

    }

    static void OnInitializeFailed(int errorCode,String desc) {
        VPayLog.d("java->OnInitializeFailed:"+errorCode+","+desc);
        mCallbackListener.OnInitializeFailed(errorCode, desc);
    }

    public static void RetrieveProducts(final String jsonProducts){
        VPayLog.d("java->RetrieveProducts:"+jsonProducts);
        // Before initialization the request is only queued, to be replayed by OnInitialized, and
        // is not queried here.
        if(sActivity == null || sInitialized == false){
            Retrieve2Pending(jsonProducts);
        }else {
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    querySkuDetailsAsync(jsonProducts);
                }
            });
        }
    }

    /**
     * Expects an object such as {"Normals":["a"],"Subs":["s"]}. getJSONArray throws when a key is
     * missing or is not an array, so a payload without "Normals" adds no subscriptions either, and
     * the exception is only logged. An id already pending is not added again, so queuing the same
     * payload twice leaves both lists unchanged the second time.
     */
    private static void Retrieve2Pending(String jsonProducts){
        try {
            JSONObject jobj = new JSONObject(jsonProducts);
            JSONArray jNormalList = jobj.getJSONArray("Normals");
            if(jNormalList!=null && jNormalList.length()>0) {
                List<String> normalList = DataConvertHelper.JsonToSkuList(jNormalList);
                for (String normal : normalList) {
                    if (sPendingRetrieveNomalProducts.contains(normal) == false){
                        sPendingRetrieveNomalProducts.add(normal);
                    }
                }
            }
            JSONArray jSubsList = jobj.getJSONArray("Subs");
            if(jSubsList!=null && jSubsList.length()>0) {
                List<String> subsList = DataConvertHelper.JsonToSkuList(jSubsList);
                for (String subs : subsList) {
                    if (sPendingRetrieveSubsProducts.contains(subs) == false){
                        sPendingRetrieveSubsProducts.add(subs);
                    }
                }
            }

        }catch(Exception e)
        {
            VPayLog.e("deserialize:No valid JSON string Exception : "+jsonProducts);
            e.printStackTrace();
        }
    }

    /**
     * The outer catch handles text that is not a JSON object and logs it. The inner catch handles
     * a missing or non-array key, and as in Retrieve2Pending a missing "Normals" also skips the
     * "Subs" query.
     */
    private static void querySkuDetailsAsync(String jsonProduct)
    {
        try {
            JSONObject jobj = new JSONObject(jsonProduct);

            try {
                JSONArray jNormalList = jobj.getJSONArray("Normals");
                if(jNormalList!=null && jNormalList.length()>0) {
                    List<String> normalProducts = DataConvertHelper.JsonToSkuList(jNormalList);
                    mGoogleBilling.querySkuDetailsAsync(normalProducts,false);
                }

                JSONArray jSubsList = jobj.getJSONArray("Subs");
                if(jSubsList!=null && jSubsList.length()>0) {
                    List<String> subsProducts = DataConvertHelper.JsonToSkuList(jSubsList);
                    mGoogleBilling.querySkuDetailsAsync(subsProducts,true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception e){
            VPayLog.e("deserialize:No valid JSON string Exception : "+jsonProduct);
            return;
        }
    }

    static void OnProductsRetrieved(String jsonProducts){
        VPayLog.d("java->OnProductsRetrieved:"+jsonProducts);
        mCallbackListener.OnProductsRetrieved(jsonProducts);
    }

    static void OnProductsRetrievedFailed(int errorCode,String desc) {
        VPayLog.d("java->OnProductsRetrievedFailed:"+errorCode+","+desc);
        mCallbackListener.OnProductsRetrievedFailed(errorCode, desc);
    }

    public static void Purchase(final String jsonProduct){
        VPayLog.d("java->Purchase:"+jsonProduct);
        if(sActivity != null && sInitialized) {
            try {
                JSONObject jobject = new JSONObject(jsonProduct);
                final String productId = jobject.getString("SkuId").trim();
                final String obfuscatedAccountId = jobject.getString("ObfuscatedAccountId");
                final String obfuscatedProfileId = jobject.getString("ObfuscatedProfileId");
                mGoogleBilling.launchBillingFlow(productId, obfuscatedProfileId, obfuscatedAccountId);
            } catch (JSONException e) {
                VPayLog.e("java->Purchase JSONException:" + jsonProduct);
            }catch (Throwable e){
                VPayLog.e("java->Purchase Throwable:" + jsonProduct);
            }
        }
    }

    static void OnPurchaseSucceeded(String purchaseData){
        VPayLog.d("java->OnPurchaseSucceeded:"+purchaseData);
        mCallbackListener.OnPurchaseSucceeded(purchaseData);
    }

    /**
     * Packs the failure into one JSON string for the listener and omits null fields. For example,
     * errorCode 1, a null message and productId "gem" give {"ErrorCode":1,"SkuId":"gem"}.
     */
    static void OnPurchaseFailed(int    errorCode,String errorStr, String productId) {
        JSONObject result = new JSONObject();
        final String kErrorCode = "ErrorCode";
        final String kErrorMessage = "ErrorMessage";
        try {
            result.put(kErrorCode, errorCode);
            if( errorStr != null) result.put(kErrorMessage, errorStr);
            if( productId != null) result.put("SkuId", productId);
        } catch (JSONException e) {
        }

        mCallbackListener.OnPurchaseFailed(result.toString());
    }

    public static void QueryLosterOrder(){
        VPayLog.d("java->QueryLosterOrder");
        // This call and FinishTransaction are dropped, not queued, when made before
        // initialization.
        if(sActivity != null && sInitialized)
        {
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGoogleBilling.queryLosterOrder();
                }
            });
        }
    }

    public static void FinishTransaction(final String  purchaseData) {
        VPayLog.d("java->FinishTransaction:"+purchaseData);
        if (sActivity != null && sInitialized) {
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGoogleBilling.finishTransaction(purchaseData);
                }
            });
        }
    }

    public static void OpenUrlInMarket(String groupName){
        // The string is parsed as a URI and opened with ACTION_VIEW by whichever app handles it.
        // Null or empty input does nothing, and failures such as no matching app are logged
        // instead of thrown.
        if(sActivity != null && groupName!=null && groupName.isEmpty()==false) {
            try {
                Uri uri = Uri.parse(groupName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                sActivity.startActivity(intent);
            } catch (Exception e) {
                Log.d("OpenUrlInMarket", e.getMessage());
            }
        }
    }
}
