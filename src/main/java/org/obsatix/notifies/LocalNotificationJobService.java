/*
 * Runs a scheduled local notification. When the job starts, showNotify rebuilds a notification
 * intent from the job's PersistableBundle extras, posts it through LocalNotificationManager on the
 * local channel and cancels the job. For a repeating entry it then schedules the next notification
 * through PushHelper. All of this runs synchronously inside onStartJob, which marks the job
 * finished without reschedule before returning.
 */
package org.obsatix.notifies;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.util.Log;

public class LocalNotificationJobService extends JobService {
    private  static final String TAG = "HGPush.Local.JobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG,"onStartJob");
        Context context = this.getApplicationContext();
        // The foreground check only logs, and the notification is shown either way.
        if (PushHelper.isAppOnForeground(context)) {
            Log.d(TAG,"onStartJob.AppOnForeground");
        }
        showNotify(params);
        jobFinished(params,false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }

    private void showNotify(JobParameters params){
        String launchActivityName = LocalNotificationManager.getLanuchActivityClassName(this.getApplicationContext());
        Class<?> MainActivityClass;
        Log.d(TAG,"showNotify..."+ launchActivityName);
        // The launch activity is resolved by name. If the class cannot be loaded, no notification
        // is shown, and onStartJob still marks the job finished.
        try {
            MainActivityClass = Class.forName(launchActivityName);
        } catch (ClassNotFoundException e) {
            return;
        }

        try {
            Intent intent = new Intent(this, MainActivityClass);
            intent.putExtra("HG_Notice","");

            PersistableBundle persist = params.getExtras();
            String Title = persist.getString(LocalNotificationManager.TITLE);
            intent.putExtra(LocalNotificationManager.TITLE, Title);
            String notifyBody = persist.getString(LocalNotificationManager.BODY);
            intent.putExtra(LocalNotificationManager.BODY, notifyBody);
            String notifyKey = persist.getString(LocalNotificationManager.NOTIFY_TYPE);
            intent.putExtra(LocalNotificationManager.NOTIFY_TYPE, notifyKey);
            String notifyTime = persist.getString(LocalNotificationManager.NOTIFY_TIME);
            intent.putExtra(LocalNotificationManager.NOTIFY_TIME, notifyTime);
            // Ticker, vibrate, action flag and action data are fixed values and are not read from
            // the job extras.
            intent.putExtra(LocalNotificationManager.TICKER_TEXT, "");
            String NotificationCode = persist.getString(LocalNotificationManager.NOTIFICATION_CODE_KEY);
            intent.putExtra(LocalNotificationManager.NOTIFICATION_CODE_KEY, NotificationCode);
            String SoundKey = persist.getString(LocalNotificationManager.SOUND_KEY);
            intent.putExtra(LocalNotificationManager.SOUND_KEY, SoundKey);
            intent.putExtra(LocalNotificationManager.VIBRATE, true);
            intent.putExtra(LocalNotificationManager.MAIN_ACTIVITY_CLASS_NAME_KEY, launchActivityName);
            intent.putExtra(LocalNotificationManager.HAS_ACTION, true);
            intent.putExtra(LocalNotificationManager.ACTION_DATA_KEY, new byte[0]);
            // PersistableBundle.getInt returns 0 for a missing key, which the check below treats
            // as not repeating.
            int intervalSeconds = persist.getInt("intervalSeconds");

            Log.d(TAG, Title + ",code=" + NotificationCode +"," +notifyBody+" when:"+notifyTime+", current:"
            +System.currentTimeMillis()+" intervalSeconds:"+intervalSeconds);
            LocalNotificationManager notifier = new LocalNotificationManager(this.getApplicationContext());
            notifier.fireNotificationNew(this.getApplicationContext(), intent, LocalNotificationManager.NOTICE_CHANNLE_LOCAL_1);

            // 取消调度
            JobScheduler jobScheduler = (JobScheduler) this.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(params.getJobId());

            // Both -1 and 0 mean a one-shot notification. For intervalSeconds 3600 and code "12"
            // the call is pushNotification(12, 3600, body, type, 3600). A code that is not an
            // integer throws NumberFormatException, which the catch below absorbs, so no repeat is
            // scheduled.
            if( intervalSeconds != -1  && intervalSeconds != 0) {
                Log.d(TAG, "PUSH REPEATE...");
                PushHelper.getInstance().setAppContext(getApplicationContext());
                int newKey = Integer.parseInt(NotificationCode);
                PushHelper.getInstance().pushNotification(newKey, intervalSeconds, notifyBody, notifyKey, intervalSeconds);
            }
        }catch (Throwable ex){
            ex.printStackTrace();
        }

    }
}
