/*
 * Unity-hosted game activity that connects Android lifecycle events to an SDK manager and the
 * platform process manager, and exposes static methods for Unity covering local notifications,
 * launch source, time and time zone. Creation registers a lifecycle monitor, sets contexts,
 * records how the app was launched, resolves a device id, listens for the keyboard, starts the
 * SDKs and passes any deep-link URI to the Unity object "GameRoot". Most lifecycle overrides call
 * super, then the SDK manager, then the platform manager, and print any Throwable instead of
 * letting it escape.
 */
package com.obsatix.notifylib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.obsatix.keyboard.KeyboardHelper;
import com.obsatix.platform.PlatformProcessManager;
import com.obsatix.publish.IPackInfo;
import com.obsatix.publish.IPublishChannel;
import com.obsatix.publish.PackInfo;
import com.obsatix.publish.PublishImpl;
import com.obsatix.sdk.GoogleSDKLoader;
import com.obsatix.sdk.SdkManager;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.OpenUDID.OpenUDID_manager;
import org.obsatix.notifies.PushHelper;
import org.obsatix.utils.BatteryMonitor;
import org.obsatix.utils.DeveiceUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends UnityGameActivity {
	private static final String TAG = "HG-GameActivity";
		
	static { AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); }
	/**
	 * Set to the latest created activity in onCreate and returned by getInstance.
	 */
	private static  GameActivity instance;
	/**
	 * Created on first use by getPackInfo; getPublisher and getSdkManager likewise create the next
	 * two fields.
	 */
	protected IPackInfo m_PackInfo = null;
	protected IPublishChannel m_gamePublisher = null;
	private SdkManager mSdkManager = null;
	private HGActivityLifecycle mActivityMonitor;
	/**
	 * True between onResume and onPause; isAppInForeground ORs it with the lifecycle monitor's own
	 * state.
	 */
	private boolean mIsActivityInForeground = false;
	private static String UnityMethod_OnGetOpenUid = "OnGetOpenUidFromAndroid";
	/**
	 * Unity GameObject that receives every UnitySendMessage call in this class.
	 */
	private static String unityDisplayObjectName = "GameRoot";
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mActivityMonitor = new HGActivityLifecycle();
		// Unregistered again in onDestroy.
		getApplication().registerActivityLifecycleCallbacks(mActivityMonitor);

		instance = this;

		Log.d(TAG, "GameActivity.onCreate...");

		// Contexts are set before the launch check, device id and SDK setup that follow.
		PushHelper.getInstance().setAppContext(this);
		PlatformProcessManager.Instance().setAppContext(this);

		// 检查应用是被点击启动的还是被推送的NotificationId启动入口
		LaunchWayHelper.checkLaunchWay(getIntent());

		BatteryMonitor.Attach(this);

		initOpenUDID();

		Log.d(TAG, "GameActivity.initAddListener...");
		initAddListener();

		// getPublisher here creates the publisher that initOpenUDID and isPublishXiaoMi have
		// already read.
		Log.d(TAG, getPublisher().getPublishChannel());
		getSdkManager().initSDKs();

		handleUrl();

        PlatformProcessManager.Instance().onCreateActivity(savedInstanceState);
    }
  
	 /**
	  * On an API 34+ device with the app also targeting 34+, the platform requires an export flag
	  * for context-registered receivers, so this passes RECEIVER_EXPORTED; otherwise the unflagged
	  * overload is used.
	  */
	 public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {  
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getApplicationInfo() .targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {  
	        return super.registerReceiver(receiver, filter,Context.RECEIVER_EXPORTED);  
	    } else {  
	        return super.registerReceiver(receiver, filter);  
	    }  
	 } 
  
	 /**
	  * Same API 34 rule as the two-argument overload, for the variant with a permission and a
	  * handler.
	  */
	 public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter,  
	        String broadcastPermission, Handler scheduler ){
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getApplicationInfo() .targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {  
	        return super.registerReceiver(receiver, filter,broadcastPermission, scheduler, Context.RECEIVER_EXPORTED);  
	    } else {  
	        return super.registerReceiver(receiver, filter,broadcastPermission, scheduler);  
	    }  
	 }  

	public boolean isPublishXiaoMi(){
		// Case-insensitive, so "LST_CHANNEL_CN_MI" also matches; this picks the Xiaomi branch in
		// initOpenUDID.
		return "lst_channel_cn_mi".equalsIgnoreCase(getPublisher().getPublishChannel());
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An exception in super or the SDK manager skips RequsetPermissionHelper for that result.
		try {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			getSdkManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
			RequsetPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	public boolean isAppInForeground() {
		// True if this activity is resumed or the monitor reports another activity in the
		// foreground.
		return this.mIsActivityInForeground || this.mActivityMonitor.isAppInForeground();
	}

	public static boolean isGooglePlayServicesAvailable(Context context)  {
		return GoogleSDKLoader.isGooglePlayServicesAvailable(context);
	}
  
	  
	protected void onStart() {
		try {
			super.onStart();
			getSdkManager().onStart();

			PlatformProcessManager.Instance().onStartActivity();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	protected void onResume() {
		try {
			super.onResume();
			Log.d(TAG, "GameActivity.onResume...");
			// Re-checked on every resume because onPause clears the stored launch way.
			LaunchWayHelper.checkLaunchWay(getIntent());
			mIsActivityInForeground = true;
			getSdkManager().onResume();
			handleUrl();

			PlatformProcessManager.Instance().onResumeActivity();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}


	private void handleUrl() {
		try {
			Intent intent = getIntent();
			Uri data = intent.getData();
			if (data != null) {
				String fullUrl = data.toString();
				String scheme = data.getScheme();
				String host = data.getHost();
				String path = data.getPath();
				String query = data.getQuery();
				Log.e("AMSActivity", "fullURL = " + fullUrl + ",scheme = " + scheme + ", host = " + host + ", path = " + path + ", query = " + query);
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("fullURL", fullUrl);
					jsonObject.put("scheme", scheme);
					jsonObject.put("host", host);
					jsonObject.put("path", path);
					jsonObject.put("query", query);
					UnityPlayer.UnitySendMessage(unityDisplayObjectName, "OnWakeUpAppFromOutside", jsonObject.toString());
					// Clearing the data stops the next onResume from sending the same link again;
					// if building the JSON fails, the data stays and is retried then.
					intent.setData(null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onRestart(){
		try {
			super.onRestart();
			Log.d(TAG, "onRestart");
			getSdkManager().onReStart();
			PlatformProcessManager.Instance().onReStartActivity();
		} catch (Throwable throwable){
			throwable.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		try {
			super.onPause();
			Log.d(TAG, "GameActivity.onPause");
			mIsActivityInForeground = false;
			// Clears the launch-way record so a later resume does not report the earlier
			// notification launch again.
			LaunchWayHelper.clear();
			getSdkManager().onPause();

            PlatformProcessManager.Instance().onPauseActivity();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	@Override
	public void onStop(){
		try {
			super.onStop();
			Log.d(TAG, "GameActivity.onStop");
			getSdkManager().onStop();

            PlatformProcessManager.Instance().onStopActivity();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();

			getSdkManager().onDestroy();
			// Pairs with the registration in onCreate so the application no longer calls back into
			// this destroyed activity.
			getApplication().unregisterActivityLifecycleCallbacks(mActivityMonitor);

            PlatformProcessManager.Instance().onDestroyActivity();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}

	}

	@Override
	public void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);
			// The new intent goes to super and the SDK manager only; the platform manager is not
			// told.
			getSdkManager().onNewIntent(intent);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	private void onDeviceIdInitialized(String openUid){
		Log.d("AndroidDeviceUtil", "onDeviceIdInitialized()");
		UnityPlayer.UnitySendMessage(unityDisplayObjectName, UnityMethod_OnGetOpenUid,  openUid);
	}

	/**
	 * Chooses the device id three ways: a stored non-empty id is sent at once; on the Xiaomi
	 * channel a random id is generated and then read through generalOpenUid; otherwise OpenUDID is
	 * synced and the id is sent from its callback, possibly later.
	 */
	private void initOpenUDID(){
		Log.d("DeviceUtil-OpenUDID", "initOpenUDID()");
		String storedDeviceId = DeveiceUtil.getStoredDeviceId();
		if (storedDeviceId != null && !storedDeviceId.isEmpty()) {
			onDeviceIdInitialized(storedDeviceId);
		} else if (isPublishXiaoMi()){
			OpenUDID_manager.generateRandomIdForXiaoMi(getApplicationContext());
			onDeviceIdInitialized(DeveiceUtil.generalOpenUid(getPublisher()));
		} else {
			OpenUDID_manager.sync(getApplicationContext(), new OpenUDID_manager.OpenUDIDMgrListener() {
				public void onInitialized() {
					String openUid = DeveiceUtil.generalOpenUid(getPublisher());
					Log.d("DeviceUtil-OpenUDID", "deviceId:" + openUid);
					onDeviceIdInitialized(openUid);
				}
			});
		}
	}

	  
	// api call  
	public static void nativeCall(String data) {


	}
	  
	public static boolean IsStartupFromNotification() {
		// LaunchWayHelper is read twice, once for the log and once for the result.
		Log.d("HGPush", "call IsStartupFromNotification ->" + LaunchWayHelper.IsLaunchByNotification());
		return LaunchWayHelper.IsLaunchByNotification();
	}

	/**
	 * Returns the notification id that LaunchWayHelper recorded in checkLaunchWay.
	 */
	public static int StartupFromNotificationId() {
		int id = LaunchWayHelper.getLaunchNotificationId();
		Log.d("HGPush", "call StartupFromNotificationId ->" + id);
		return id;
	}
	  
	public static void PushNotification(int id, int notifyTime, String alaertTitle, String content) {
		Log.d("HGPush", "call PushNotification");
		PushHelper.getInstance().pushNotification(id, notifyTime, alaertTitle, content);
	}
	  
	public static void RepeatNotification(int id, int notifyTime, String alaertTitle, String content,int repeatInterval) {
		Log.d("HGPush", "call RepeatNotification");
		// Same as PushNotification plus repeatInterval, passed unchanged to PushHelper.
		PushHelper.getInstance().pushNotification(id, notifyTime, alaertTitle, content,repeatInterval);
	}
	  
	public static void CancelNotification(int id) {
		PushHelper.getInstance().cancelNotification(id);
	}
	  
	public static void CancelAllNotification() {
		PushHelper.getInstance().cancelAll();
	}

	public static GameActivity getInstance(){
		return instance;
	}

	public static String GetSystemTime() {
		// A new formatter per call, using the default locale and time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return simpleDateFormat.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * Raw offset excludes daylight saving and is converted from milliseconds to seconds: UTC+8
	 * gives 28800000 / 1000 = 28800, UTC-3:30 gives -12600.
	 */
	public static int GetTimeZoneRawOffset() {
		return Calendar.getInstance().getTimeZone().getRawOffset() / 1000;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// super sees the result only when the SDK manager reports it did not handle it; the
		// platform manager is told in both cases.
		if ( ! getSdkManager().onActivityResult(requestCode, resultCode, data) ){
			super.onActivityResult(requestCode, resultCode, data);
		}

        PlatformProcessManager.Instance().onActivityResult(requestCode, resultCode, data);
	}


	public IPackInfo getPackInfo() {
		if(m_PackInfo == null) {
			m_PackInfo = new PackInfo();
		}
		return m_PackInfo;
	}

	public IPublishChannel getPublisher() {
		if(m_gamePublisher == null) {
			m_gamePublisher = new PublishImpl();
		}
		return m_gamePublisher;
	}

	/**
	 * Created on first call with this activity and reused after, so lifecycle calls reach the same
	 * instance.
	 */
	public SdkManager getSdkManager(){
		if(mSdkManager == null){
			mSdkManager = new SdkManager(this);
		}
		return mSdkManager;
	}

	private void initAddListener(){
		AddKeyBoardListener();
	}

	private void AddKeyBoardListener(){
		// Watches the Unity view; the keyboard height is sent to Unity as a decimal string, and
		// closing sends an empty string.
		KeyboardHelper.listenerKeyboardForView(mUnityPlayer.getView(), new KeyboardHelper.OnKeyboardShowListener(){
			public void onShowKeyboard(int keyboardHeight){
				UnityPlayer.UnitySendMessage(unityDisplayObjectName, "OnOpenKeyboard", "" + keyboardHeight );
			}

			public void onClosedKeyboard(){
				UnityPlayer.UnitySendMessage(unityDisplayObjectName, "OnCloseKeyboard", "");
			}
		});
	}

	/**
	 * Public request code for a read-phone-state permission request.
	 */
	public final static int REQUEST_READ_PHONE_STATE = 10000;

}
