package com.obsatix.sdk;

import android.app.Activity;
import android.content.Intent;

import com.renbetor.vframework.vpay.googleBilling.BillingClientLifecycle;
import com.renbetor.vframework.vpay.googleBilling.GooglePay;

/**
 * Hands the game activity's events on to the SDKs. The only SDK is Google billing: it starts with
 * initSDKs and its connection ends with onDestroy; the other events have nothing to forward to.
 */
public class SdkManager {
    private Activity mActivity;

    public SdkManager(Activity activity) {
        mActivity = activity;
    }

    public void initSDKs() {
        GooglePay.initSDK(mActivity, false);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onReStart() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        BillingClientLifecycle.getInstance(mActivity).Destroy();
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * True when an SDK consumed the result; none does.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
