/*
 * Thin wrappers over android.util.Log that tag every message "VPay", so billing logs can be
 * filtered by one tag.
 */
package com.renbetor.vframework.vpay;

import android.util.Log;

public class VPayLog {
    private static final String TAG = "VPay";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
