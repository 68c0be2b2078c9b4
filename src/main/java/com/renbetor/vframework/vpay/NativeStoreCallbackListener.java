/*
 * Forwards each store outcome to the engine as a UnitySendMessage on the GameRoot object, using
 * the callback's name as the method name. Init and product-lookup failures are packed into JSON by
 * toErrorJson. Products, purchases and purchase errors arrive as strings that are already formed
 * and pass through unchanged.
 */
package com.renbetor.vframework.vpay;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands each store result to the game engine's object, on the method of the callback's name.
 */
public class NativeStoreCallbackListener {
    private static final String UNITY_OBJECT_NAME = "GameRoot";

    public void OnInitialized() {
        // The engine method still needs a message argument, so success sends an empty string.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnInitialized", "");
    }

    public void OnInitializeFailed(int errorCode, String desc) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnInitializeFailed", toErrorJson(errorCode, desc));
    }

    public void OnProductsRetrieved(String jsonProducts) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnProductsRetrieved", jsonProducts);
    }

    public void OnProductsRetrievedFailed(int errorCode, String desc) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnProductsRetrievedFailed", toErrorJson(errorCode, desc));
    }

    public void OnPurchaseSucceeded(String purchaseData) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnPurchaseSucceeded", purchaseData);
    }

    public void OnPurchaseFailed(String errorJson) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnPurchaseFailed", errorJson);
    }

    /**
     * The same shape as GooglePay.OnPurchaseFailed builds: a null message is left out.
     */
    private static String toErrorJson(int errorCode, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("ErrorCode", errorCode);
            // For example, code 3 with a null message gives {"ErrorCode":3}.
            if (message != null) result.put("ErrorMessage", message);
        } catch (JSONException e) {
        }
        // If a put fails, the exception is swallowed and whatever was already added is still
        // returned.
        return result.toString();
    }
}
