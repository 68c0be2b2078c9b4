package com.obsatix.notifylib;

import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.obsatix.platform.PlatformProcess;
import com.obsatix.platform.PlatformProcessManager;
import com.obsatix.publish.IPublishChannel;
import com.renbetor.vframework.vpay.googleBilling.BillingClientLifecycle;
import com.renbetor.vframework.vpay.googleBilling.GooglePay;

import org.OpenUDID.OpenUDID_manager;
import org.obsatix.notifies.PushHelper;
import org.obsatix.utils.DeveiceUtil;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What the tests share: the state that the app keeps in statics, put back as a new process has it
 * (Robolectric keeps statics from test to test), and a look at what reached the platform process
 * and the engine.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Fields are named as strings, so a renamed field fails here at run time through
     * ReflectionHelpers, not at compile time. The pending lists and the SKU map are cleared in
     * place, so the same collection objects stay in their fields.
     */
    public static void newProcess() {
        setStaticField(GameActivity.class, "instance", null);
        StartActivity.sInstance = null;
        LaunchWayHelper.clear();
        RequsetPermissionHelper.sPermissionListener.clear();
        setStaticField(PushHelper.class, "instance", null);
        setStaticField(PushHelper.class, "sIsGrantedPushPermissions", false);
        setStaticField(PushHelper.class, "sIsAlreadyDenied", false);
        setStaticField(PushHelper.class, "mJobScheduler", null);
        setStaticField(PushHelper.class, "manager", null);
        setStaticField(DeveiceUtil.class, "deviceIdCache", null);
        setStaticField(OpenUDID_manager.class, "sOpenUDID", null);
        setStaticField(GooglePay.class, "sInitialized", false);
        setStaticField(GooglePay.class, "sActivity", null);
        setStaticField(GooglePay.class, "mGoogleBilling", null);
        ((Collection<?>) getStaticField(GooglePay.class, "sPendingRetrieveNomalProducts")).clear();
        ((Collection<?>) getStaticField(GooglePay.class, "sPendingRetrieveSubsProducts")).clear();
        setStaticField(BillingClientLifecycle.class, "INSTANCE", null);
        ((Map<?, ?>) getStaticField(BillingClientLifecycle.class, "sIapProductIdSkuMap")).clear();
    }

    public static void idle() {
        // Runs the tasks queued on the main Looper, so work that the code posts has happened
        // before a test asserts on it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages that the engine's GameRoot object received on one method. */
    public static List<String> engineMessages(String method) {
        // Entries keep their log order. Each is logged under the "UnityPlayer" tag as
        // "GameRoot.<method>: <body>", and only the body is kept. For example,
        // "GameRoot.OnInitialized: " yields an empty string.
        List<String> messages = new ArrayList<String>();
        String prefix = "GameRoot." + method + ": ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length()));
            }
        }
        return messages;
    }

    /**
     * Both getters return the same string, so the uid the code reads is the channel name itself.
     */
    public static IPublishChannel publisher(final String channel) {
        return new IPublishChannel() {
            @Override
            public String getPublishChannel() {
                return channel;
            }

            @Override
            public String GetPrefUid() {
                return channel;
            }
        };
    }

    public static RecordingProcess recordProcess() {
        // The recorder is returned so the test can read its events after the code under test has
        // run.
        RecordingProcess process = new RecordingProcess();
        setStaticField(PlatformProcessManager.class, "mPlatformProcess", process);
        return process;
    }

    /** The platform process, noting each event that reaches it. */
    public static class RecordingProcess extends PlatformProcess {
        /**
         * Events are recorded in order of arrival, so tests compare whole lists and catch both
         * missing calls and extra ones.
         */
        public final List<String> events = new ArrayList<String>();

        /**
         * Only setApp calls super, so the base class still keeps the application. Every other
         * override only records and skips the base behaviour.
         */
        @Override public void setApp(Application app) { super.setApp(app); events.add("setApp"); }
        @Override public void attachBaseContext(Context context) { events.add("attachBaseContext"); }
        @Override public void onCreateApplication() { events.add("createApplication"); }
        @Override public void onCreateActivity(Bundle state) { events.add("create"); }
        @Override public void onStartActivity() { events.add("start"); }
        @Override public void onResumeActivity() { events.add("resume"); }
        @Override public void onPauseActivity() { events.add("pause"); }
        @Override public void onStopActivity() { events.add("stop"); }
        @Override public void onReStartActivity() { events.add("restart"); }
        @Override public void onDestroyActivity() { events.add("destroy"); }
        @Override public void onActivityResult(int request, int result, Intent data) { events.add("result"); }
        @Override public void onPrivacyAgreed(Context context) { events.add("privacyAgreed"); }
    }
}
