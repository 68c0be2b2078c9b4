/*
 * Turns billing data into JSON text for GooglePay, and turns a JSON array back into a list of
 * strings. A price list becomes an array with one object per product. One purchase becomes an
 * object holding the raw signed purchase JSON next to a summary order. Each method catches
 * JSONException and prints it, and returns what was built up to that point.
 */
package com.renbetor.vframework.vpay.googleBilling;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;
import com.renbetor.vframework.vpay.PurchasePriceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataConvertHelper {
    /**
     * Each entry gets SkuId, DisplayPrice, CurrencyCode and both micros amounts; subscriptions add
     * a nested Subs object. An error ends the loop and returns the array so far. An empty list
     * gives "[]".
     */
    static String PurchaseToJson(List<PurchasePriceInfo> priceList){
        JSONArray proArray = new JSONArray();
        try {
            for(PurchasePriceInfo item : priceList){
                JSONObject obj=new JSONObject();
                obj.put("SkuId", item.ProductId);
                obj.put("DisplayPrice", item.DisplayPrice);
                obj.put("CurrencyCode",item.CurrencyCode);
                obj.put("OriginalPriceMicros",item.OriginalPriceAmountMicros);
                obj.put("PriceMicros",item.PriceAmountMicros);
                if(item.IsSubscription){
                    JSONObject subsObj = new JSONObject();
                    subsObj.put("SubsPeriod", item.SubscriptionPeriod);
                    subsObj.put("IntroductoryPrice", item.IntroductoryPrice);
                    subsObj.put("IntroductoryPricePeriod", item.IntroductoryPricePeriod);
                    subsObj.put("IntroductoryPriceCycles", item.IntroductoryPriceCycles);
                    obj.put("Subs", subsObj);
                }
                proArray.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return proArray.toString();
    }

    /**
     * Returns null for null input. SkuId is only the first product of the purchase. PurchaseTime
     * is the epoch-millisecond time written as a decimal string. Account ids are added only when
     * Play returns them, and the developer payload only when it is non-empty.
     */
    static String PurchaseToJson(Purchase purchase){
        if(purchase == null)
            return null;
        JSONObject resultJson = new JSONObject();
        try {
            String orderId = purchase.getOrderId();
            String skuId = purchase.getProducts().get(0);
            String signature = purchase.getSignature();
            String pTime = Long.valueOf(purchase.getPurchaseTime()).toString();

            JSONObject originalJsonObj=new JSONObject();
            // SignData is Play's raw purchase JSON kept as a string, not parsed, next to its
            // signature.
            originalJsonObj.put("SignData", purchase.getOriginalJson());
            originalJsonObj.put("Signature",signature);
            resultJson.put("OriginalJson",originalJsonObj);

            JSONObject myOrder=new JSONObject();
            myOrder.put("OrderId", orderId);
            myOrder.put("SkuId",skuId);
            myOrder.put("PurchaseTime",pTime);
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if(accountIdentifiers!=null){
                myOrder.put("ObfuscatedProfileId", accountIdentifiers.getObfuscatedProfileId());
                myOrder.put("ObfuscatedAccountId", accountIdentifiers.getObfuscatedAccountId());
            }
            //透传购买中的 developerPayload，作为 oldPayload
            String oldPayload = purchase.getDeveloperPayload();
            if(null != oldPayload && !oldPayload.isEmpty()){
                myOrder.put("oldPayload", oldPayload);
            }
            resultJson.put("VPayOrder",myOrder);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson.toString();
    }

    /**
     * An entry whose read throws is skipped, so the result can be shorter than the array.
     */
    static List<String> JsonToSkuList(JSONArray list){
        List<String> arrays = new ArrayList<>();
        for(int i=0,len=list.length();i<len;i++){
            try {
                arrays.add(list.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arrays;
    }
}
