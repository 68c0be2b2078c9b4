/*
 * Checks the launch path. StartActivity must finish itself and hand off to LaunchActivity, and the
 * game started from that intent must send the engine a device id that carries the default
 * publisher suffix.
 */
package com.obsatix.notifylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    @Test
    public void launcherStartsTheGameActivityWhichSendsTheDeviceId() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The launcher only forwards, so it is already finishing after setup.
        assertTrue(start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());

        // The intent the launcher started is replayed, as the system would do.
        Robolectric.buildActivity(LaunchActivity.class, next).setup();
        String id = TestSupport.engineMessages("OnGetOpenUidFromAndroid").get(0);
        // The id has the form "<OpenUDID>_hg_ams_gp": word characters followed by the suffix, with
        // the underscore after the first character that OpenUDID_manager.verifyUDID requires.
        assertTrue(id, id.matches("\\w+_hg_ams_gp"));
    }
}
