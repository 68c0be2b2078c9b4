/*
 * Schedules and cancels local notifications through one shared PushHelper. pushNotification takes
 * the JobScheduler path above API 23 and otherwise hands a LocalNotification to
 * LocalNotificationManager for an alarm, and cancel splits the same way. setAppContext must be
 * called before any send, cancel or permission request, because the lazy scheduler, manager and
 * app-name lookup all read the stored context. Permission flags, scheduler, manager and counter
 * are static, so every caller in the process shares them. Static helpers also read the app label
 * and icon and test whether the app is in the foreground.
 */
package org.obsatix.notifies;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.obsatix.notifylib.R;
import com.obsatix.notifylib.RequsetPermissionHelper;

import java.util.Date;
import java.util.List;

public class PushHelper {
    /**
     * Requested only on the job path, and only when the system reports notifications as disabled.
     */
    private static final String[] PushPermissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 109999;
    /**
     * Sentinel for cancel(String); cancelNotification(-1) also produces "-1" and so cancels
     * everything.
     */
    public static final String CANCEL_ALL_NOTICE = "-1";
    private static PushHelper instance;
    public static final String TAG = "HGPush";
    /**
     * As repeatInterval it means fire once; the job path stores it as intervalSeconds and skips
     * delaySeconds.
     */
    public static final int NOTICE_ONLY_ONCE = -1;
    /**
     * Set once permission is known; the job path then schedules without asking again.
     */
    private static boolean sIsGrantedPushPermissions = false;
    /**
     * Once set, sendNotifyByJob never requests permission again and drops every later job send in
     * this process.
     */
    private static boolean sIsAlreadyDenied = false;
    private Context mAppContext;
    /**
     * Fetched from the app context on the first job send or cancel and kept for later calls.
     */
    private static JobScheduler mJobScheduler;
    private static LocalNotificationManager manager;
    /**
     * Raised on each alarm-path send and used as the notification's number annotation.
     */
    private static int notifyCount;

    private PushHelper() {
    }

    public String getGcmSenderId() {
        return "123456";
    }

    /**
     * Creates the instance on first call; later calls return that same object.
     */
    public static PushHelper getInstance() {
        if (instance == null)
            instance = new PushHelper();
        return instance;
    }

    /**
     * The job path is used from API 24 on; API 23 and below use alarms.
     */
    private boolean isSendByJobService() {
        //used jobservice for SDK >23
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    /**
     * Built from the stored context on first use, so setAppContext must already have run.
     */
    private LocalNotificationManager getManager() {
        if (manager == null)
            manager = new LocalNotificationManager( getAppContext());
        return manager;
    }

    /**
     * type becomes its decimal string, e.g. 5 becomes "5", and that string is the code used to
     * cancel it later; sAfter is a delay in seconds.
     */
    public void pushNotification(int type, int sAfter, String body,String pushType, int repeatInterval) {
        Log.d(TAG, "pushNotification:" + type + "  after:" + sAfter);
        String title = PushHelper.getAppName(getAppContext());
        if (isSendByJobService()) {
            sendNotifyByJob(title, body, sAfter, Integer.toString(type), pushType, repeatInterval);
        } else {
            sendNotifyByAlarm(title, body, sAfter, Integer.toString(type), pushType, repeatInterval);
        }
    }

    /**
     * Convenience overload for a notification that fires once.
     */
    public void pushNotification(int type, int sAfter, String body, String pushType) {
        pushNotification(type, sAfter, body, pushType, NOTICE_ONLY_ONCE);
    }

    public void cancelNotification(int type) {
        Log.d(TAG, "cancelNotification:" + type);
        cancel(Integer.toString(type));
    }

    public void cancelAll() {
        Log.d(TAG, "cancelAllNotification");
        try {
            // Runs the cancel-all off the caller's thread; if the task cannot be created for lack
            // of memory, the same cancel runs synchronously below.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    PushHelper.getInstance().cancel(PushHelper.CANCEL_ALL_NOTICE);
                    return null;
                }
            }.execute();
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "cancelAllNotification OutOfMemoryError");
            PushHelper.getInstance().cancel(PushHelper.CANCEL_ALL_NOTICE);
        }
    }


    public void setAppContext(Context appContext) {
        this.mAppContext = appContext;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * At API 23 or lower, permission is recorded as granted without asking.
     */
    private void reuestPushPermissions() {
        Log.d(TAG, "reuestPushPermissions");
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            Log.d(TAG, "GrantedPushPermissions in sdk < 23");
            sIsGrantedPushPermissions = true;
            return;
        }

        try {
            // If notifications are already enabled, the flag is set before this method returns, so
            // the caller's send goes ahead.
            NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean enabled = notificationManager.areNotificationsEnabled();
            if (enabled) {
                Log.d(TAG, "areNotificationsEnabled");
                sIsGrantedPushPermissions = true;
            } else {
                Log.d(TAG, "Request PushPermissions");
                // The cast needs the stored context to be an Activity; otherwise the exception is
                // caught and logged and no flag changes. The callback sets a flag later, after the
                // caller has already checked it.
                RequsetPermissionHelper.requestPermission((Activity) mAppContext, PushPermissions, REQUEST_CODE_ASK_PERMISSIONS, (granted) -> {
                    Log.d(TAG, "OnRequestPermissionCallback: " + granted);
                    if (granted)
                        sIsGrantedPushPermissions = true;
                    else
                        sIsAlreadyDenied = true;
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Schedules only once permission has been recorded. A check that finds notifications enabled
     * records it at once, and this notification is scheduled; a request that waits for the user
     * drops it. After a denial, later calls are dropped silently, because sIsAlreadyDenied is
     * static and nothing shown resets it.
     */
    private void sendNotifyByJob(String title, String body, int after, String type, String pushType, int repeatInterval) {
        Log.d(TAG, "pre.sendNotifyByJob:" + type + "title:" + title + " body: " + body + " after:" + after);
        if (!sIsGrantedPushPermissions && !sIsAlreadyDenied)
            reuestPushPermissions();
        if (sIsGrantedPushPermissions) {
            doSendNotifyByJob(title, body, after, type, pushType, repeatInterval);
        }
    }

    private void doSendNotifyByJob(String title, String body, int after, String type, String pushType, int repeatInterval) {
        Log.d(TAG, "sendNotifyByJob:" + type + " : " + body + " after:" + after);
        // Always true when reached through sendNotifyByJob, which runs only above API 23.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (mJobScheduler == null) {
                    // Casting the system service; any failure here or below is caught and logged,
                    // and the job is not scheduled.
                    mJobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                }

                PersistableBundle bundle = new PersistableBundle();
                bundle.putString(LocalNotificationManager.NOTIFICATION_CODE_KEY, type);
                bundle.putString(LocalNotificationManager.TITLE, title);
                bundle.putString(LocalNotificationManager.BODY, body);
                bundle.putString(LocalNotificationManager.NOTIFY_TYPE, pushType);
                // Absolute fire time in epoch milliseconds. 1000L makes the product a long, so large
                // delays stay exact: after = 3,000,000 s gives 3e9 ms, beyond int range.
                bundle.putString(LocalNotificationManager.NOTIFY_TIME, String.valueOf(System.currentTimeMillis() + after * 1000L));
                bundle.putBoolean(LocalNotificationManager.VIBRATE, true);
                // The job id is the hash of the type string, e.g. "5" gives 53; cancel uses the
                // same hash, and scheduling the same type again replaces the pending job.
                JobInfo.Builder builder = new JobInfo.Builder(type.hashCode(),
                        new ComponentName(getAppContext().getPackageName(),
                                LocalNotificationJobService.class.getName()));
                builder.setRequiresCharging(false);

                if (repeatInterval != NOTICE_ONLY_ONCE) {
                    Log.d(TAG, "Send push repeate...");
                    // Repeating jobs carry both the first delay and the interval in seconds inside
                    // the extras; the scheduler itself is given only the first delay.
                    bundle.putInt("delaySeconds", after);
                    bundle.putInt("intervalSeconds", repeatInterval);
                } else {
                    Log.d(TAG, "Send push onlyonce...");
                    bundle.putInt("intervalSeconds", NOTICE_ONLY_ONCE);
                }
                // The job runs no sooner than the delay, e.g. after = 60 gives 60000 ms; the long
                // multiply keeps large delays exact.
                builder.setMinimumLatency(after * 1000L);

                JobInfo userJob = builder.setExtras(bundle).build();
                mJobScheduler.schedule(userJob);
                Log.d(TAG, "Send push end...");
            } catch (Exception e) {
                Log.d(TAG, "sendNotifyByJob failure:" + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the notification with an absolute fire time. The object's own repeatInterval is fixed
     * at 0, and the real interval is passed separately to notifyByAlarm. The notification is
     * persisted after the alarm is set.
     */
    private void sendNotifyByAlarm(String title, String body, int after, String type, String pushType, int repeatInterval) {
        notifyCount++;
        Log.d(TAG, "send notify after " + after + " seconds with body: " + body + "with type" + type);
        // The notification is created with the class name of the stored context.
        LocalNotification localNotification = new LocalNotification(getAppContext().getClass().getName());
        localNotification.code = type;
        localNotification.fireDate = new Date(System.currentTimeMillis() + after * 1000L);
        localNotification.repeatInterval = 0;
        localNotification.body = body;
        localNotification.pushType = pushType;
        localNotification.title = title;
        localNotification.numberAnnotation = notifyCount;
        localNotification.iconResourceId = R.drawable.ic_notification;
        localNotification.vibrate = true;
        // Empty action payload rather than null.
        localNotification.actionData = new byte[0];
        getManager().notifyByAlarm(localNotification, repeatInterval);
        getManager().persistNotification(localNotification);
    }

    private void cancel(String type) {
        Log.d(TAG, "cancel id:" + type);
        // "-1" clears everything on the active path; any other code cancels only that one.
        if (CANCEL_ALL_NOTICE.equals(type)) {
            if (isSendByJobService()) {
                Log.d(TAG, "JobService.cancelAll ");
                if (mJobScheduler == null)
                    mJobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // Clears every pending job for this app, then every notification already shown
                // through the manager's NotificationManager.
                mJobScheduler.cancelAll();

                getManager().notificationManager.cancelAll();
            } else {
                Log.d(TAG, "LocalNotificationManager.cancelAll ");
                // The alarm path clears scheduled alarms, the persisted copies and the current
                // content, so nothing stored is rescheduled later.
                getManager().cancelAll();
                getManager().unpersistAllNotifications();
                getManager().clearCurrentNotificationContent();
            }
        } else {
            if (isSendByJobService()) {
                if (mJobScheduler == null)
                    mJobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                Log.d(TAG, "JobService cancel id:" + type);
                // Same hash as doSendNotifyByJob, so only the job for that type is removed; the
                // shown notification is cancelled by tag type and the standard id.
                mJobScheduler.cancel(type.hashCode());

                getManager().notificationManager.cancel(type, LocalNotificationManager.STANDARD_NOTIFICATION_ID);
            } else {
                Log.d(TAG, "LocalNotificationManager cancel id:" + type);
                getManager().cancel(type);

                // Removes the stored copy as well as the alarm, so a cancelled code leaves nothing
                // behind.
                getManager().unpersistNotification(type);
            }
        }
    }

    /**
     * Below API 21, a top running task from this package is enough. Otherwise, or if that check
     * fails, a running process whose name is the package and whose importance is FOREGROUND is
     * needed.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
            if (!runningTaskInfos.isEmpty()) {
                ComponentName topActivity = runningTaskInfos.get(0).topActivity;
                if (topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the app's label resource; if it cannot be read, e.g. labelRes is 0 and the lookup
     * throws, "App-?" is returned.
     */
    public static String getAppName(Context context) {
        String appName = "App-?";
        try {
            int labelRes = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appName;
    }

    /**
     * Returns the application icon from the package info, or the library's notification icon if
     * that lookup throws.
     */
    public static int getAppIcon(Context context) {
        int iconId = R.drawable.ic_notification;
        try {
            iconId = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.icon;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iconId;
    }

}
