/*
 * Registers this application and its base context with the shared platform process manager, then
 * forwards application creation once the base class has finished its own.
 */
package com.obsatix.application;

import android.content.Context;
import android.util.Log;

import com.obsatix.platform.PlatformProcessManager;

public class AppApplication extends AppBaseApplication{

	@Override
	public void onCreate() {
		Log.e("AppApplication","==========AppApplication=enter onCreate");
		super.onCreate();

        // The application is handed to the manager before its creation hook is forwarded.
        PlatformProcessManager.Instance().setApp(this);
        PlatformProcessManager.Instance().onCreateApplication();
	}

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        PlatformProcessManager.Instance().attachBaseContext(base);
    }
}
