package com.obsatix.notifylib;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.renbetor.vframework.vpay.googleBilling.GooglePay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obsatix.utils.DeveiceUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric from its manifest and does the hosts' part: Android's (the
 * application, then the launcher activity, which goes on to the game activity) and the engine's (a
 * few of the static calls a game makes). Prints what the engine stand-in received. Run it with
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        StartActivity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        Robolectric.buildActivity(LaunchActivity.class, game).setup();

        GameActivity.PushNotification(1, 3600, "Your energy is full", "energy");
        System.out.println("DeveiceUtil.getOpenUid() -> " + DeveiceUtil.getOpenUid());
        GooglePay.RetrieveProducts("{\"Normals\":[\"gem_pack\"],\"Subs\":[]}");

        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (JobInfo job : jobs.getAllPendingJobs()) {
            System.out.println("pending notification job " + job.getId() + ": " + job.getExtras().getString("NOTIF_BODY")
                    + " in " + job.getMinLatencyMillis() / 1000 + " s");
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("engine received " + item.msg);
        }
    }
}
