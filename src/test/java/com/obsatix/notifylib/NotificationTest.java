/*
 * Checks the notification paths under Robolectric. The engine's static calls schedule jobs, and
 * LocalNotificationJobService posts them only while the game is out of front. Taps, remote pushes,
 * the alarm path, cancellation and the kept-content store each reach their ends. setUp brings
 * LaunchActivity to the front, so any test expecting a posted notification first calls
 * gameToBackground.
 */
package com.obsatix.notifylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obsatix.notifies.LocalNotification;
import org.obsatix.notifies.LocalNotificationIntentService;
import org.obsatix.notifies.LocalNotificationJobService;
import org.obsatix.notifies.LocalNotificationManager;
import org.obsatix.notifies.LocalNotificationReceiver;
import org.obsatix.notifies.PushHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Extra key under which the notification code travels in jobs and intents.
     */
    private static final String CODE_KEY = LocalNotificationManager.NOTIFICATION_CODE_KEY;
    private Application app;
    private ActivityController<LaunchActivity> game;
    private JobScheduler jobs;
    private NotificationManager shown;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Each test starts with the game created, started and resumed, which counts as in front.
        game = Robolectric.buildActivity(LaunchActivity.class).setup();
        jobs = app.getSystemService(JobScheduler.class);
        shown = app.getSystemService(NotificationManager.class);
    }

    private JobInfo pending(int id) {
        // Jobs are keyed by the hash of the code as text: code 5 gives "5".hashCode(), which is
        // 53.
        return jobs.getPendingJob(String.valueOf(id).hashCode());
    }

    private Notification shownFor(String code) {
        // Posted notifications use the code as their tag and 0 as their id.
        return shadowOf(shown).getNotification(code, 0);
    }

    private void runJob(JobInfo job) {
        LocalNotificationJobService service = Robolectric.setupService(LocalNotificationJobService.class);
        // JobParameters is built directly with only the job id and extras filled; onStartJob must
        // return true, and the service must also have marked the job finished.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    private void gameToBackground() {
        // Pause and stop take LaunchActivity out of the started set, so the app no longer counts
        // as in front.
        game.pause().stop();
    }

    @Test
    public void theEngineSchedulesOneShotAndRepeatingJobs() {
        // A 60 s delay becomes a 60000 ms minimum latency; a one-shot job carries intervalSeconds
        // -1 and the app's own title.
        GameActivity.PushNotification(5, 60, "Come back", "daily");
        PersistableBundle extras = pending(5).getExtras();
        assertEquals("Notify Game", extras.getString("NOTIF_TITLE"));
        assertEquals("Come back", extras.getString("NOTIF_BODY"));
        assertEquals("5", extras.getString(CODE_KEY));
        assertEquals(-1, extras.getInt("intervalSeconds"));
        assertEquals(60000, pending(5).getMinLatencyMillis());

        // A repeating job keeps both its first delay and its interval as extras, in seconds.
        GameActivity.RepeatNotification(6, 30, "Again", "daily", 3600);
        extras = pending(6).getExtras();
        assertEquals(3600, extras.getInt("intervalSeconds"));
        assertEquals(30, extras.getInt("delaySeconds"));
    }

    @Test
    public void disabledNotificationsAskForPermissionAndTakeTheAnswerOnce() {
        // With notifications turned off, a push schedules nothing and asks for POST_NOTIFICATIONS
        // instead.
        shadowOf(shown).setNotificationsEnabled(false);
        GameActivity.PushNotification(5, 60, "Come back", "daily");
        assertNull(pending(5));
        ShadowActivity.PermissionsRequest request = shadowOf(game.get()).getLastRequestedPermission();
        assertEquals(PushHelper.REQUEST_CODE_ASK_PERMISSIONS, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // A denial and then a grant are both delivered; with notifications still off, the next
        // push schedules nothing and raises no second request, so the last request is the same
        // object.
        game.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        game.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        GameActivity.PushNotification(5, 60, "Come back", "daily");
        assertNull(pending(5));
        assertSame(request, shadowOf(game.get()).getLastRequestedPermission());
    }

    @Test
    public void theJobPostsANotificationThatOpensTheLauncherAndRepeats() {
        GameActivity.RepeatNotification(5, 60, "Come back", "daily", 3600);
        JobInfo job = pending(5);
        runJob(job);
        // The first run happens while the game is in front, so nothing is posted.
        assertNull("skipped while the game is in front", shownFor("5"));

        gameToBackground();
        runJob(job);
        Notification notification = shownFor("5");
        // Posted on the hg-local channel with the app's small icon and color; a tap opens
        // StartActivity with HG_Notice and the code.
        assertEquals("hg-local", notification.getChannelId());
        assertEquals(R.drawable.ic_notification2, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.ic_notify_color), notification.color);
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra("HG_Notice"));
        assertEquals("5", open.getStringExtra(CODE_KEY));

        // After its run, a repeating job is scheduled again with its interval, 3600 s or 3600000
        // ms, as the delay.
        JobInfo next = pending(5);
        assertEquals(3600000, next.getMinLatencyMillis());
        assertEquals(3600, next.getExtras().getInt("intervalSeconds"));
    }

    @Test
    public void cancelRemovesThePendingJobAndTheShownNotification() {
        GameActivity.PushNotification(5, 60, "Come back", "daily");
        gameToBackground();
        runJob(pending(5));
        // Pushing code 5 again leaves the notification already posted in place until a cancel.
        GameActivity.PushNotification(5, 60, "Come back", "daily");
        GameActivity.PushNotification(6, 60, "Again", "daily");
        assertNotNull(shownFor("5"));

        // Cancelling one code removes both its job and its posted notification, and code 6 is
        // untouched.
        GameActivity.CancelNotification(5);
        assertNull(pending(5));
        assertNull(shownFor("5"));
        assertNotNull(pending(6));

        runJob(pending(6));
        // AsyncTask work runs inline, and idling lets the remaining queued work finish, so
        // cancel-all's results are in place before the checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GameActivity.CancelAllNotification();
        TestSupport.idle();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertEquals(0, shadowOf(shown).size());
    }

    @Test
    public void alarmPathSetsKeepsPostsAndCancels() {
        gameToBackground();
        // The running-process list is emptied, so the app looks not running when the alarm fires.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        PushHelper.getInstance().setAppContext(app);
        LocalNotificationManager manager = new LocalNotificationManager(app);
        LocalNotification notification = new LocalNotification(LaunchActivity.class.getName());
        notification.code = "7";
        notification.fireDate = new Date(System.currentTimeMillis() + 60000);
        notification.body = "Alarm body";
        // A second alarm for the same code replaces the first. The kept record holds "Alarm body",
        // yet "New body" is expected on screen, so the receiver shows what the alarm carried.
        manager.notifyByAlarm(notification, -1);
        manager.persistNotification(notification);
        notification.body = "New body";
        manager.notifyByAlarm(notification, -1);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm fires at the fire date itself.
        assertEquals(notification.fireDate.getTime(), alarm.getTriggerAtMs());
        assertTrue(app.getSharedPreferences("HGPush.Local", 0).contains("7"));

        // Runs the receiver on the intent the alarm would deliver.
        new LocalNotificationReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent open = shadowOf(shownFor("7").contentIntent).getSavedIntent();
        // The content intent opens the class named in the notification, here LaunchActivity.
        assertEquals(LaunchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("New body", shownFor("7").extras.getString(Notification.EXTRA_TEXT));

        // cancel drops the alarm and the posted notification, and unpersistNotification removes
        // the kept record.
        manager.cancel("7");
        manager.unpersistNotification("7");
        assertNull(alarms.getNextScheduledAlarm());
        assertNull(shownFor("7"));
        assertFalse(app.getSharedPreferences("HGPush.Local", 0).contains("7"));

        manager.notifyByAlarm(notification, 30 * 24 * 3600);
        // 30 days is 2592000 s; in milliseconds, 2592000000, it is beyond the int range, so it
        // matches only when the interval is carried as a long.
        assertEquals(2592000000L, alarms.getNextScheduledAlarm().getIntervalMs());
        manager.persistNotification(notification);
        // cancelAll also clears the alarms of persisted notifications.
        manager.cancelAll();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void aTapIsRecordedAndStartsTheAppOnlyFromTheBackground() {
        // A tap carries the code and action data, here a one-byte array.
        Intent tap = new Intent().putExtra(CODE_KEY, "5").putExtra(LocalNotificationManager.ACTION_DATA_KEY, new byte[]{1});
        LocalNotificationIntentService service = Robolectric.setupService(LocalNotificationIntentService.class);
        service.onHandleIntent(tap);
        // The tap is recorded in the manager's static fields; while the game's process is still
        // listed, no activity is started.
        assertTrue(LocalNotificationManager.wasNotificationSelected);
        assertEquals("5", LocalNotificationManager.selectedNotificationCode);
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        // Once no process is listed, the same tap starts StartActivity with HG_Notice and the
        // code.
        service.onHandleIntent(tap);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("HG_Notice"));
        assertEquals("5", started.getStringExtra(CODE_KEY));
    }

    @Test
    public void theLauncherOpenedFromATapTellsTheEngineUntilThePause() {
        // The game is torn down first, so the tap goes through a fresh launch path.
        game.pause().stop().destroy();
        Intent tap = new Intent(app, StartActivity.class).putExtra("HG_Notice", "").putExtra(CODE_KEY, "5");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, tap).setup().get();
        ActivityController<LaunchActivity> opened =
                Robolectric.buildActivity(LaunchActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        // The launcher passes the extras on: the game reports a notification start, with the code
        // "5" read back as the int 5.
        assertTrue(GameActivity.IsStartupFromNotification());
        assertEquals(5, GameActivity.StartupFromNotificationId());

        // The first pause clears the notification start, and the id falls back to -1.
        opened.pause();
        assertFalse(GameActivity.IsStartupFromNotification());
        assertEquals(-1, GameActivity.StartupFromNotificationId());
    }

    @Test
    public void aRemotePushShowsOnTheRemoteChannelWhenTheGameIsNotInFront() throws Exception {
        JSONObject push = new JSONObject().put("alert", "Server news").put("notificationID", "9");
        LocalNotificationManager.handlePush(app, "push", push);
        // While the game is in front, the push is not shown.
        assertNull(shownFor("9"));

        gameToBackground();
        LocalNotificationManager.handlePush(app, "push", push);
        Notification notification = shownFor("9");
        // Remote pushes use the hg-remote channel rather than hg-local.
        assertEquals("hg-remote", notification.getChannelId());
        assertEquals("Server news", notification.extras.getString(Notification.EXTRA_TEXT));

        // A push without an alert shows nothing.
        LocalNotificationManager.handlePush(app, "push", new JSONObject().put("notificationID", "8"));
        assertNull(shownFor("8"));
    }

    @Test
    public void currentContentReplacesTheKeptNotificationsUntilCleared() {
        PushHelper.getInstance().setAppContext(app);
        LocalNotificationManager manager = new LocalNotificationManager(app);
        LocalNotification notification = new LocalNotification(LaunchActivity.class.getName());
        notification.code = "7";
        notification.fireDate = new Date();
        manager.persistNotification(notification);

        // Adding current content returns it, and the persisted notification 7 is removed from
        // HGPush.Local.
        assertEquals("Daily", manager.addCurrentNotificationContent("Daily"));
        assertEquals("Daily", manager.getCurrentNotificationContent());
        assertFalse(app.getSharedPreferences("HGPush.Local", 0).contains("7"));
        manager.clearCurrentNotificationContent();
        // After clearing, the content reads as an empty string, not null.
        assertEquals("", manager.getCurrentNotificationContent());
    }
}
