/*
 * Records, in process-wide static state, whether the app was launched from a notification and
 * which numeric notification id came with it. checkLaunchWay reads a launch Intent and sets both
 * values, the getters read them, and clear resets them to false and -1.
 */
package com.obsatix.notifylib;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class LaunchWayHelper
{
    private static boolean sLaunchByNotification = false;
    /**
     * -1 means no id is known. It is only replaced when the id extra parses as an integer.
     */
    private static int sLaunchNotificationId = -1;

    public static boolean IsLaunchByNotification()
    {
        return sLaunchByNotification;
    }
    public static int getLaunchNotificationId()
    {
        return sLaunchNotificationId;
    }
    public static void clear()
    {
        Log.d("HGPush","clear");
        sLaunchByNotification = false;
        sLaunchNotificationId = -1;
    }

    public static void checkLaunchWay(Intent intent)
    {
        if(intent != null)
        {
            Log.d("HGPush","Intent " + intent.toString());
            if(intent.hasExtra("HG_Notice"))
            {
                sLaunchByNotification = true;
                Log.d("HGPush","LaunchByNotification");
            }
            // Either extra alone sets the flag, but only this one can supply an id. For example,
            // "42" stores 42, while "abc" is swallowed by the catch and leaves the previous id
            // unchanged.
            if(intent.hasExtra("com.hts.ams.notificationCodeKey"))
            {
                sLaunchByNotification = true;
                String Id = intent.getStringExtra("com.hts.ams.notificationCodeKey");
                try
                {
                    if(!TextUtils.isEmpty(Id))
                        sLaunchNotificationId = Integer.parseInt(Id);
                }
                catch (NumberFormatException e)
                {

                }

                Log.d("HGPush","LaunchByNotification Id:" + sLaunchNotificationId);
            }
        }
        else
        {
            Log.d("HGPush","Intent is null");
        }

    }
}
