package com.obsatix.notifylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsTheGameActivityWhichSendsTheDeviceId() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(LaunchActivity.class, next).setup();
        String sent = ShadowLog.getLogsForTag("UnityPlayer").get(0).msg;
        assertTrue(sent, sent.matches("GameRoot\\.OnGetOpenUidFromAndroid: \\w+_hg_ams_gp"));
    }
}
