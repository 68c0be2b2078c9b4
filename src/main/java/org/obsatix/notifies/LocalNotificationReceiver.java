package org.obsatix.notifies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//	This class is responsible of receiving notifications from Android's alarm manager and notify the user accordingly
public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String TAG = "HGPush";
		boolean appOnForeground = PushHelper.isAppOnForeground(context);
		Log.d(TAG, "LocalNotificationReceiver:onReceive: Intent: " + intent.toString());
		Log.d(TAG, "LocalNotificationReceiver: isAppOnForeground isSkipNotify:" + appOnForeground);
		if (PushHelper.isAppOnForeground(context)) {
			// No notification is shown while the app is in the foreground
			return;
		}

		try {
			LocalNotificationManager notificationManager = new LocalNotificationManager(context);
			notificationManager.fireNotificationNew(context,intent,LocalNotificationManager.NOTICE_CHANNLE_LOCAL_1);
		}catch (Throwable e){
			e.printStackTrace();
		}

	}
}
