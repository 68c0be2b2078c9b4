package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * The device's OpenUDID: made once, from the device's ANDROID_ID or at random, and kept in
 * preferences so that it stays the same across starts.
 */
public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";
    private static String sOpenUDID = null;

    public interface OpenUDIDMgrListener {
        void onInitialized();
    }

    /**
     * Loads the kept id, or keeps the device's ANDROID_ID (a random id where it has none), then
     * tells the listener.
     */
    public static void sync(Context context, OpenUDIDMgrListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        loadOrKeep(context, TextUtils.isEmpty(androidId) ? randomId() : androidId);
        if (listener != null) {
            listener.onInitialized();
        }
    }

    /**
     * Like sync, but the id kept is a random one, read from no device identifier.
     */
    public static void generateRandomIdForXiaoMi(Context context) {
        loadOrKeep(context, randomId());
    }

    private static void loadOrKeep(Context context, String newId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sOpenUDID = prefs.getString(PREF_KEY, null);
        if (sOpenUDID == null) {
            sOpenUDID = newId;
            prefs.edit().putString(PREF_KEY, sOpenUDID).commit();
        }
    }

    public static String getOpenUDID(Context context) {
        if (sOpenUDID == null) {
            sync(context, null);
        }
        return sOpenUDID;
    }

    /**
     * A stored device id is "<OpenUDID>_<suffix>"; an empty one is not valid.
     */
    public static boolean verifyUDID(String udid) {
        return udid != null && udid.indexOf('_') > 0;
    }

    private static String randomId() {
        return String.format(Locale.US, "%016x", new SecureRandom().nextLong());
    }
}
