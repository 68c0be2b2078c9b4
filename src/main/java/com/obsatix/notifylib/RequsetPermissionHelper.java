/*
 * Requests Android runtime permissions and routes each result to a one-shot callback keyed by
 * request code. requestPermission calls back true at once when every permission is already held.
 * Otherwise it stores the callback in the shared static map and asks the system. The callback only
 * fires once the activity's permission result is passed on to onRequestPermissionsResult, which
 * removes it and reports whether all permissions were granted.
 */
package com.obsatix.notifylib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;

/**
 * Helper class that handles the android permission system easily.
 */

public class RequsetPermissionHelper {
    static String TAG = "HGPush-PermissionHelper";
    /**
     * Pending callbacks by request code; putting a code again before its result arrives replaces
     * the earlier callback.
     */
    static HashMap<Integer, OnRequestPermissionsListener> sPermissionListener = new HashMap<Integer, OnRequestPermissionsListener>(2);

    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        try {
            Log.d(TAG, "onRequestPermissionsResult:" + requestCode);
            boolean grantedAll = true;
            for(int i =0; i< grantResults.length; i++){
                Log.d(TAG, permissions[i] + " :" + grantResults[i]);
            }
            // With an empty grantResults array this loop never runs, so grantedAll stays true.
            for(int grantResult: grantResults){
                if(grantResult != PackageManager.PERMISSION_GRANTED){
                    grantedAll = false;
                    break;
                }
            }
            Log.d(TAG, "onRequestPermissionsResult:" + requestCode + " granted:" + grantedAll);
            Integer key = requestCode;
            if(sPermissionListener.containsKey(key)) {
                // Removing before calling makes each callback fire once; results for codes with no
                // stored callback are ignored.
                OnRequestPermissionsListener listener = sPermissionListener.remove(key);
                listener.onRequestPermissionsResult(grantedAll);
            }

        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * ANDs every check, so one missing permission makes the result false.
     */
    private static boolean hasPermission(Context activity, String[] permissions){
        boolean ret=true;
        for(String permission: permissions)
            ret &= ((activity.checkCallingOrSelfPermission(permission)) == PackageManager.PERMISSION_GRANTED);
        return ret;
    }

    public static void requestPermission(Activity activity, String[] androidPermission, int requestCode, OnRequestPermissionsListener callback) {
        // A null or empty permission array does nothing, and the callback is never invoked.
        if(androidPermission != null && androidPermission.length > 0) {
            if (hasPermission(activity, androidPermission)) {
                Log.d(TAG, "hasPermissioned");
                if(callback != null) {
                    callback.onRequestPermissionsResult(true);
                }
            } else {
                Log.d(TAG, "ActivityCompat.requestPermissions");
                sPermissionListener.put(requestCode, callback);
                ActivityCompat.requestPermissions(activity,androidPermission, requestCode);
            }
        }
    }
}
