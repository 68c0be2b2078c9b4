/*
 * Checks through the package manager whether Google Play services can be used on this device.
 */
package com.obsatix.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleSDKLoader {
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * True when the Google Play services package is installed and enabled.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // Flag 0 asks for no extra metadata; a package that is installed but disabled gives
            // false.
            return context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
