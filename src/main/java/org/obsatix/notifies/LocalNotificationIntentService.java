/*
 * Handles a tap on a local notification. The IntentService records the tapped notification's code
 * and action data in static fields of LocalNotificationManager. If the app is not in the
 * foreground, it then starts the app's launch activity and passes on the tap's extras.
 */
package org.obsatix.notifies;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalNotificationIntentService extends IntentService {
    public LocalNotificationIntentService() {
        super("org.obsatix.notifies.LocalNotificationIntentService Click.Push");
    }

    @Override
    public final void onHandleIntent(Intent intent)
    {
        if (intent == null) { return; }

        // Set for every non-null intent before the foreground check, so these fields hold the
        // latest tap in both branches.
        LocalNotificationManager.wasNotificationSelected = true;
        LocalNotificationManager.selectedNotificationCode = intent.getStringExtra(LocalNotificationManager.NOTIFICATION_CODE_KEY);
        LocalNotificationManager.selectedNotificationData = intent.getByteArrayExtra(LocalNotificationManager.ACTION_DATA_KEY);

        Context context = this.getApplicationContext();

        if (PushHelper.isAppOnForeground(context)) {
            Log.d("HGPush", "HG LocalNotificationIntentService::onHandleIntent App is running in foreground");
        } else {
            Log.d("HGPush", "HG LocalNotificationIntentService::onHandleIntent App is running in background");
            // start intent
            Intent startApplication = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            // NEW_TASK is required because the activity is started from a service context instead
            // of an activity.
            startApplication.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if(intent.getExtras()!=null) {
                startApplication.putExtras(intent.getExtras());
                // The HG_Notice marker is added only when the tap carried extras, and an existing
                // value is kept.
                if (!startApplication.hasExtra("HG_Notice")) {
                    startApplication.putExtra("HG_Notice", "");
                }
            }
            context.startActivity(startApplication);
        }
        Log.d("HGPush","LocalNotificationIntentService::onHandleIntent : "+intent.toString());
    }

}
