package com.obsatix.notifylib;

/**
 * Answer to RequsetPermissionHelper.requestPermission: true when every permission asked was granted.
 */
public interface OnRequestPermissionsListener {
    void onRequestPermissionsResult(boolean granted);
}
