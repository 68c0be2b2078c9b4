/*
 * Holds battery level and charging state for static getters. Attach registers one shared receiver
 * and seeds both values from the sticky broadcast, and each later broadcast overwrites them.
 */
package org.obsatix.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Keeps the battery state from the last ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryMonitor {
    /**
     * Until a broadcast arrives the getters report a full battery that is not charging.
     */
    private static float sLevelRatio = 1f;
    private static boolean sCharging = false;

    private static final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(intent);
        }
    };

    public static void Attach(Activity activity) {
        // The sticky ACTION_BATTERY_CHANGED intent is returned at registration, so the values are
        // current without waiting for the next change.
        Intent sticky = activity.registerReceiver(sReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            update(sticky);
        }
    }

    private static void update(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A ratio, not a percent: level 40 on scale 80 gives 0.5, and a missing scale counts as
        // 100.
        sLevelRatio = (float) level / scale;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // A full battery also counts as charging.
        sCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static float GetBatteryLevelRatio() {
        return sLevelRatio;
    }

    public static boolean IsBatteryCharging() {
        return sCharging;
    }
}
