package org.obsatix.notifies;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obsatix.notifylib.GameActivity;
import com.obsatix.notifylib.R;
import com.obsatix.util.ZZDEUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

//	This class contains abstraction that handles Android's local notification system
public class LocalNotificationManager {
	public static final String NOTICE_CHANNLE_LOCAL_1 = "hg-local";
	public static final String NOTICE_CHANNLE_REMOTE_1 = "hg-remote";
	static final String TAG = "HGPush.Local";
	public static String selectedNotificationCode = "";
	public static boolean wasNotificationSelected = false;

	public static byte selectedNotificationData[] = new byte[] {};

	public static final String NOTIFY_MSG = ZZDEUtil.de("");
	public static final String NOTIFY_TYPE = ZZDEUtil.de("");
	public static final String NOTIFY_TIME = ZZDEUtil.de("");
	private static final String NOTIFY_CLICK_DATA = ZZDEUtil.de("");

//	Hard coded key name for the activity class
	public static final String MAIN_ACTIVITY_CLASS_NAME_KEY = "com.obsatix.notifylib.LaunchActivity.mainActivityClassNameKey";
	
//	Hard coded default activity class, used when the launcher activity can't be resolved
	public final static String MAIN_ACTIVITY_CLASS_NAME = "com.obsatix.notifylib.LaunchActivity";
	
//	Hard coded key name for the activity data (used to pass data from the received notification to the activity)
	public final static String ACTION_DATA_KEY = "com.hts.ams.actionDataKey";

//	Hard coded key name for the notification's unique code (used to differentiate between different notifications)
	public final static String NOTIFICATION_CODE_KEY = "com.hts.ams.notificationCodeKey";

//	Separator between lines of a notification's content
	public static final String NOTIFICATION_CONTENT_SEPERATOR = "\n";

//	Constant that represents an AlarmManager time unit
	public final static int YEAR_CALENDAR_UNIT = 4;
	private static final long YEAR_CALENDAR_UNIT_MS = 31536000000L;

//	Constant that represents an AlarmManager time unit
	public final static int MONTH_CALENDAR_UNIT = 8;
	private static final long MONTH_CALENDAR_UNIT_MS = 2592000000L;
	
//	Constant that represents an AlarmManager time unit
	public final static int DAY_CALENDAR_UNIT = 16;
	private static final long DAY_CALENDAR_UNIT_MS = 86400000L;
	
//	Constant that represents an AlarmManager time unit
	public final static int HOUR_CALENDAR_UNIT = 32;
	private static final long HOUR_CALENDAR_UNIT_MS = 3600000L;

//	Constant that represents an AlarmManager time unit
	public final static int MINUTE_CALENDAR_UNIT = 64;
	private static final long MINUTE_CALENDAR_UNIT_MS = 60000L;
	
//	Constant that represents an AlarmManager time unit
	public final static int SECOND_CALENDAR_UNIT = 128;
	private static final long SECOND_CALENDAR_UNIT_MS = 1000L;
	
//	Constant that represents an AlarmManager time unit
	public final static int WEEK_CALENDAR_UNIT = 256;
	private static final long WEEK_CALENDAR_UNIT_MS = 604800000L;
	
//	Constant that represents an AlarmManager time unit
	public final static int WEEKDAY_CALENDAR_UNIT = 512;
	private static final long WEEKDAY_CALENDAR_UNIT_MS = 604800000L;

//	Constant that represents an AlarmManager time unit
	public final static int WEEKDAY_ORDINAL_CALENDAR_UNIT = 1024;
	private static final long WEEKDAY_ORDINAL_CALENDAR_UNIT_MS = 2592000000L;
	
//	Constant that represents an AlarmManager time unit
	public final static int QUARTER_CALENDAR_UNIT = 2048;
	private static final long QUARTER_CALENDAR_UNIT_MS = 7884000000L;
	
//	Constant that represents an AlarmManager time unit
	public final static int ERA_CALENDAR_UNIT = 2;
	private static final long ERA_CALENDAR_UNIT_MS = 31536000000L;

//	Key in the notification's userData which holds whether the notification has an associated main activity
	public final static String HAS_ACTION = "NOTIF_HAS_ACTION";
	
//	Key in the notification's userData which holds the resource id of the notification icon
	public final static String ICON_RESOURCE = "NOTIF_ICON_RESOURCE";
	
//	Key in the notification's userData which holds the text that will be shown on the first line each time the notification is launched
	public final static String TICKER_TEXT = "NOTIF_TICKER";
	
//	Key in the notification's userData which holds the title of the notification
	public final static String TITLE = "NOTIF_TITLE";

	public final static String BODY = "NOTIF_BODY";
	
//	Key in the notification's userData which holds the value will be shown as numerical annotation
	public final static String NUMBER_ANNOTATION = "NOTIF_NUM_ANNOT";
	
//	Key in the notification's userData which holds whether to play a sound, each time the notification is launched
	public final static String PLAY_SOUND = "NOTIF_PLAY_SOUND";
	
//	Key in the notification's userData which holds the notification's sound source resource id
	public final static String SOUND_KEY = "NOTIF_SOUND_KEY";
	
//	Key in the notification's userData which holds the notification sound source name
	public final static String SOUND_NAME = "NOTIF_SOUND_NAME";
	
//	Key in the notification's userData which holds whether to vibrate the device, each time the notification is launched
	public final static String VIBRATE = "NOTIF_VIBRATE";
	
//	Key in the notification's userData which holds whether the alert disappears upon selection by the user
	public final static String CANCEL_ON_SELECT = "NOTIF_CANCEL_OS";
	
//	Key in the notification's userData which holds whether the alert is shown repeatedly until selection by the user
	public final static String REPEAT_UNTIL_ACKNOWLEDGE = "NOTIF_RUA";
	
//	Key in the notification's userData which holds whether this is a permanent notification
	public final static String ON_GOING = "NOTIF_ONGOING";
	
//	Key in the notification's userData which holds the notification's alert policy
	public final static String ALERT_POLICY = "NOTIF_POLICY";

//	Symbolic identifier for a standard notification
	final static int STANDARD_NOTIFICATION_ID = 0;

//	Symbolic identifier for the currently selected alert's content
	final static String CURRENT_NOTIFICATION_CONTENT = "HGLocalNoticeContent";

//	Symbolic identifier for the currently selected alert's content's key
	final static String CURRENT_NOTIFICATION_CONTENT_KEY = "content";

//	Unique key for notifications
	final static String NOTIFICATION_UNIQUE_KEY = "com.hts.ams.notify";
	
//	Holds the current activity
	Context androidActivity;
	
//	Holds context
	Context androidContext;

	//Android's Notification Manager
	NotificationManager notificationManager;
	private String getPushRecordString(Intent intent){
		Bundle extra = intent.getExtras();
		String pushType = extra.containsKey(NOTIFY_TYPE) && !TextUtils.isEmpty(extra.getString(NOTIFY_TYPE)) ? extra.getString(NOTIFY_TYPE) : "0";
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(NOTIFY_TIME, extra.getString(NOTIFY_TIME));
			jsonObject.put(BODY, extra.getString(BODY));
			jsonObject.put(NOTIFY_TYPE, pushType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	public static String getPushType(Intent intent){
		Bundle extra = intent.getExtras();
		String data;
		if(extra != null && extra.containsKey(NOTIFY_CLICK_DATA) && !TextUtils.isEmpty(data = extra.getString(NOTIFY_CLICK_DATA))){
			try {
				JSONObject jsonObject = new JSONObject(data);
				if(jsonObject.has(NOTIFY_TYPE)){
					return jsonObject.getString(NOTIFY_TYPE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return extra != null && extra.containsKey(NOTIFY_TYPE) && !TextUtils.isEmpty(extra.getString(NOTIFY_TYPE)) ? extra.getString(NOTIFY_TYPE) : "0";
	}

	public void fireNotificationNew(Context context,Intent intent ,String noticeChannel){
		boolean running = isAppInForeground(context);
		if(running) {

			Log.d(TAG, "HG fireNotificationNew return due to App is running in foreground");

			return;
		}else{
			Log.d(TAG, "HG fireNotificationNew App is not running");
		}
		
		Bundle notificationData = intent.getExtras();
		boolean hasAction = notificationData.getBoolean(HAS_ACTION);
		String tickerText = notificationData.getString(TICKER_TEXT);
		String title = notificationData.getString(TITLE);
		String body = notificationData.getString(BODY);

		if(body.isEmpty()){
			Log.d(TAG, "HG fireNotificationNew is skiped:notice body.isEmpty");
			return;
		}


		NotificationCompat.Builder builder;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The title is left empty on channel-based systems
			title = "";
			builder = new NotificationCompat.Builder(context,noticeChannel);
		}else {
			builder = new NotificationCompat.Builder(context);
		}
		int resIconNotificationColor = context.getResources().getColor(R.color.ic_notify_color);

		builder.setSmallIcon(R.drawable.ic_notification2)
		.setColor(resIconNotificationColor)
		.setContentTitle(title)
		.setContentText(body)
		.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
		.setAutoCancel(true)
		.setTicker(tickerText)
		;
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN){
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(title));
		}else {
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			String[] line = body.split(NOTIFICATION_CONTENT_SEPERATOR);
			for (String text : line) {
				if (text.trim().length() > 0)
					style.addLine(text);
			}
			// Set details for notification
			builder.setContentTitle(title).setContentText(body);
			builder.setNumber(line.length);
			builder.setStyle(style);
		}
		setupMiscellaneous(intent,builder);

		Intent launchIntent = new Intent();
		launchIntent.putExtra("HG_Notice","");
		final String noticCode = notificationData.getString(NOTIFICATION_CODE_KEY);
		Log.i(TAG,"noticCode:" + noticCode);
		int noticeId = ensureGetNoticeId(noticCode);

		if (hasAction) {
			// Attach an intent for this notification
			String activityClassName = notificationData.getString(MAIN_ACTIVITY_CLASS_NAME_KEY);
			launchIntent.setClassName(context, activityClassName);
			launchIntent.putExtra(MAIN_ACTIVITY_CLASS_NAME_KEY, activityClassName);
			Log.d(TAG, "Activity Class Name: " + activityClassName);
			
			launchIntent.putExtra(NOTIFICATION_CODE_KEY, String.valueOf(noticeId));
			launchIntent.putExtra(NOTIFY_CLICK_DATA, getPushRecordString(intent));
		}
		builder.setContentIntent(PendingIntent.getActivity(context, noticeId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// now let's show it

		try {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(noticCode, STANDARD_NOTIFICATION_ID,
					builder.build());
		}catch (SecurityException e){
			e.printStackTrace();
		}
	}

	private int ensureGetNoticeId(String noticCode){
		if(!TextUtils.isEmpty(noticCode)){
			try {
				return Integer.parseInt(noticCode);
			}catch (Exception e){

			}
		}
		// Fallback id when the code is missing or not numeric
		return 680321068;
	}



	/**
	 *  Checks whether the game activity reports the app as being in the foreground
	 * @param context
	 * @return
	 */
	public static boolean isAppInForeground(Context context) {
		if(GameActivity.getInstance() != null){
			return GameActivity.getInstance().isAppInForeground();
		}
		return false;
	}

	private void setupMiscellaneous(Intent intent, NotificationCompat.Builder notificationBuilder) {
		// Determine if this is an ongoing notification
		Bundle notificationData = intent.getExtras();
		if (notificationData.getBoolean(ON_GOING)) {
			notificationBuilder.setOngoing(true);
		}
	}

//	Constructor
	public LocalNotificationManager(Context activity) {
		// Get a hold of the Android application context
		androidActivity = activity;
		androidContext = androidActivity.getApplicationContext();
		notificationManager = (NotificationManager) androidContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			initNotificationChannel(activity);
		}
		Log.d(TAG, "Called with activity: " + activity.toString());
	}

	/**
	 *  Creates the notification channel group and the remote and local channels
	 * @param context
	 */
	@TargetApi( Build.VERSION_CODES.O)
	private void initNotificationChannel(Context context){

		notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("AMS","AMS"));

		NotificationChannel channelRemote = new NotificationChannel(NOTICE_CHANNLE_REMOTE_1,
				"Remote",
				NotificationManager.IMPORTANCE_HIGH);
		channelRemote.enableLights(true);
		channelRemote.setLightColor(Color.GREEN);
		channelRemote.setShowBadge(true);
		channelRemote.setGroup("AMS");
		notificationManager.createNotificationChannel(channelRemote);

		NotificationChannel channelLocal = new NotificationChannel(NOTICE_CHANNLE_LOCAL_1,
				"Local",
				NotificationManager.IMPORTANCE_DEFAULT);
		channelLocal.enableLights(true);
		channelLocal.setLightColor(Color.GREEN);
		channelLocal.setGroup("AMS");
		notificationManager.createNotificationChannel(channelLocal);
	}


	/**
	 *  Use this method to publically trigger notifications
	 * @param notification Notification model
	 * @param secondsBetweenAlarms Seconds between this notification and a future one. If -1 is specified - no future notifications will be shown
	 */
	public void notifyByAlarm(LocalNotification notification , int secondsBetweenAlarms) {
		long when = notification.fireDate.getTime();
		Intent intentAlarm = new Intent(PushHelper.getInstance().getAppContext(), LocalNotificationReceiver.class);
		intentAlarm.putExtra("HG_Notice","");
		intentAlarm.putExtra(TITLE, notification.title);
		intentAlarm.putExtra(BODY, notification.body);
		intentAlarm.putExtra(NOTIFY_TYPE, notification.pushType);
		intentAlarm.putExtra(NOTIFY_TIME, String.valueOf(System.currentTimeMillis()));
		intentAlarm.putExtra(TICKER_TEXT, notification.tickerText);
		intentAlarm.putExtra(NOTIFICATION_CODE_KEY, notification.code);
		intentAlarm.putExtra(ICON_RESOURCE, notification.iconResourceId);
		intentAlarm.putExtra(NUMBER_ANNOTATION, notification.numberAnnotation);
		intentAlarm.putExtra(PLAY_SOUND, notification.playSound);
		intentAlarm.putExtra(SOUND_KEY, notification.soundKey);
		intentAlarm.putExtra(SOUND_NAME, notification.soundName);
		intentAlarm.putExtra(VIBRATE, notification.vibrate);
		intentAlarm.putExtra(CANCEL_ON_SELECT, notification.cancelOnSelect);
		intentAlarm.putExtra(REPEAT_UNTIL_ACKNOWLEDGE, notification.repeatAlertUntilAcknowledged);
		intentAlarm.putExtra(ON_GOING, notification.ongoing);
		intentAlarm.putExtra(ALERT_POLICY, notification.alertPolicy);
		intentAlarm.putExtra(HAS_ACTION, notification.hasAction);
		intentAlarm.putExtra(ACTION_DATA_KEY, notification.actionData);
		Log.d(TAG, "when:"+ String.valueOf(when) + ", current:" + System.currentTimeMillis());

		if (notification.hasAction) {
			intentAlarm.putExtra(MAIN_ACTIVITY_CLASS_NAME_KEY, notification.activityClassName);
		}


		PendingIntent pendingIntent = PendingIntent.getBroadcast(PushHelper.getInstance().getAppContext(), notification.code.hashCode(), intentAlarm,
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0 : PendingIntent.FLAG_IMMUTABLE));

		final AlarmManager alarmManager = (AlarmManager) PushHelper.getInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);
		if (secondsBetweenAlarms == -1) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
		}
		else {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, when, secondsBetweenAlarms * 1000L, pendingIntent);
		}
	}
	
	/**
	 *  Cancels a local notification by its id (using Android's notification manager cancel() method)
	 * @param notificationID Unique notification id
	 */
	public void cancel(String notificationID) {
		// For Alarm Manager only
		Intent notifyIntent = new Intent(androidContext, LocalNotificationReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(androidContext, notificationID.hashCode(), notifyIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = getAlarmManager();

		try {
			alarmManager.cancel(pendingIntent);
		}
		catch (Exception ex) {
			Log.d(TAG, "cancel.Exception: " + ex.getMessage());
		}

		notificationManager.cancel(notificationID, STANDARD_NOTIFICATION_ID);
	}
	
//	Initializes the AlarmManager service
	private AlarmManager getAlarmManager() {
		return (AlarmManager) androidContext.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 *  Cancels all notifications
	 */
	public void cancelAll() {
		SharedPreferences notificationStorage = androidContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		
		// Cancel all alarms
		Map<String, ?> notifications = notificationStorage.getAll(); 
		for (String notificationKey : notifications.keySet()) {
			Log.d(TAG, "Canceling notification with id: " + notificationKey);
			this.cancel(notificationKey);
		}
		
		// Cancel all notifications that are showing
		notificationManager.cancelAll();
	}

//	the Maximum of notifications should be shown in Android's notification bar
	private int mMaxNotificationShow = 5;

//	Gets the Maximum of notifications should be shown in Android's notification bar
	public int getMaxNotificationShow() {
		return mMaxNotificationShow;
	}

//	Sets the Maximum of notifications should be shown in Android's notification bar
	public void setMaxNotificationShow(int numberOfShowNotification) {
		if (numberOfShowNotification > 0) {
			this.mMaxNotificationShow = numberOfShowNotification;
		}
	}
	
//	Replaces the stored notification content, cancelling and clearing all persisted notifications
	public String addCurrentNotificationContent(String newContent) {
		SharedPreferences notificationContentStorage = getNotificationContentSP();
		String existingContent = notificationContentStorage.getString(CURRENT_NOTIFICATION_CONTENT_KEY, "");
		this.cancelAll();
		unpersistAllNotifications();

		// Clear any persisted data
		clearCurrentNotificationContent();
		
		SharedPreferences.Editor editor = notificationContentStorage.edit();
		editor.putString(CURRENT_NOTIFICATION_CONTENT_KEY, newContent);
		editor.apply();
		Log.d(TAG, "local notify new content: " + newContent);
		return newContent;
	}
	
//	Gets the currently selected notification content
	public String getCurrentNotificationContent() {
		SharedPreferences notificationContentStorage = getNotificationContentSP();
		
		return notificationContentStorage.getString(CURRENT_NOTIFICATION_CONTENT_KEY, "");
	}
	
//	Clears the current notification's content
	public void clearCurrentNotificationContent() {
		SharedPreferences notificationContentStorage = getNotificationContentSP();
		SharedPreferences.Editor editor = notificationContentStorage.edit();
		editor.clear();
		editor.apply();
	}
	
//	Gets a shared preferences object for the current notification
	private SharedPreferences getNotificationContentSP() {
		return androidContext.getSharedPreferences(CURRENT_NOTIFICATION_CONTENT, Context.MODE_PRIVATE);
	}
	
//	Persists a notification
	public void persistNotification(LocalNotification notification) {
		Log.d(TAG, "persistNotification: " + notification.code);
		SharedPreferences sharedPreferences = androidContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		notification.serialize(sharedPreferences);
	}
	
//	Removes a notification record from persistent storage
	public void unpersistNotification(String notificationId) {
		Log.d(TAG, "unpersistNotification: " + notificationId);
		SharedPreferences.Editor editor = androidContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
		editor.remove(notificationId);
		editor.apply();
	}

//	remove all persisted notifications
	public void unpersistAllNotifications() {
		Log.d(TAG, "unpersistAllNotifications Called");
		SharedPreferences.Editor editor = androidContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.apply();

	}

	public static void handlePush(Context context, String action, JSONObject data) {
		Intent intent = new Intent();
		try {
			String alert = "";
			if(data.has(NOTIFY_MSG)) {
				alert = data.getString(NOTIFY_MSG);
			}else {
				alert = data.getString("alert");
			}
			String type = data.has(NOTIFY_TYPE) ? data.getString(NOTIFY_TYPE) : "";
			String soundKey = data.has(SOUND_KEY) ? data.getString(SOUND_KEY) : "";
			String title = PushHelper.getAppName(context);
			String noticeId = data.has("notificationID") ? data.getString("notificationID") : "";
			intent.putExtra(BODY, alert);
			intent.putExtra(NOTIFICATION_CODE_KEY, noticeId);
			intent.putExtra(NOTIFY_TYPE, type);
			intent.putExtra(NOTIFY_TIME, String.valueOf(System.currentTimeMillis()));
			intent.putExtra(TITLE, title);
			intent.putExtra(TICKER_TEXT, alert);
			intent.putExtra(LocalNotificationManager.ICON_RESOURCE, R.drawable.ic_notification2);
			intent.putExtra(LocalNotificationManager.HAS_ACTION, true);
			intent.putExtra(SOUND_KEY, soundKey);
			intent.putExtra(LocalNotificationManager.NUMBER_ANNOTATION, 1);
			intent.putExtra(MAIN_ACTIVITY_CLASS_NAME_KEY, getLanuchActivityClassName(context));
			intent.setAction(context.getPackageName() + ".action.IF");

			Log.d(TAG, "got action " + action + " with message:" + alert + " all keys:");

		} catch (JSONException e) {
			Log.d(TAG, "JSONException: " + e.getMessage());
			return;
		}

        LocalNotificationManager notificationManager = new LocalNotificationManager(context);
        notificationManager.fireNotificationNew(context,intent, NOTICE_CHANNLE_REMOTE_1);
	}

	public static String getLanuchActivityClassName(Context context){
		// Resolves the launcher activity of this package, falling back to the default class name
		try {
			String pn = context.getPackageName();
			Intent localIntent = new Intent(
					Intent.ACTION_MAIN, null);
			localIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			localIntent.setPackage(pn);
			List<ResolveInfo> infos = context.getPackageManager()
					.queryIntentActivities(localIntent, 0);
			ResolveInfo info = infos.iterator().next();
			if (info != null) {
				String packageName = info.activityInfo.packageName;
				String lanuchActivityClassName = info.activityInfo.name;
				System.out.println("packageName:"+packageName);
				System.out.println("LanuchActivityClassName:"+lanuchActivityClassName);
				return lanuchActivityClassName;
			}
		} catch (Throwable e){
			e.printStackTrace();
		}
		return MAIN_ACTIVITY_CLASS_NAME;
	}
}
