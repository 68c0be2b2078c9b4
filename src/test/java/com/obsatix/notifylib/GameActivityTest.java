/*
 * Drives the game activity under Robolectric and checks what reaches the engine and what the
 * device queries return. It covers lifecycle forwarding, the stored device id, opening links,
 * keyboard events, system values, and the store and link actions. Engine traffic is read back by
 * method name through TestSupport.engineMessages, and setUp calls TestSupport.newProcess before
 * each test.
 */
package com.obsatix.notifylib;

import static com.obsatix.notifylib.TestSupport.engineMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import com.obsatix.sdk.SdkManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obsatix.utils.DeveiceUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The Robolectric application shared by the test and the activities it builds.
     */
    private Application app;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Takes LaunchActivity through create, start and resume with an empty intent.
     */
    private static GameActivity launch() {
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    private Intent nextStarted() {
        // Pops the next activity started from the application; null when none is queued, which is
        // how the tests see that nothing was launched.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Records each lifecycle call it receives, so the order in which the activity forwards events
     * can be compared. initSDKs and onDestroy still call super, so the real billing start and
     * teardown run.
     */
    static class RecordingSdkManager extends SdkManager {
        final List<String> events = new ArrayList<String>();

        RecordingSdkManager(Activity activity) { super(activity); }

        @Override public void initSDKs() { super.initSDKs(); events.add("init"); }
        @Override public void onStart() { events.add("start"); }
        @Override public void onResume() { events.add("resume"); }
        @Override public void onReStart() { events.add("restart"); }
        @Override public void onPause() { events.add("pause"); }
        @Override public void onStop() { events.add("stop"); }
        @Override public void onDestroy() { super.onDestroy(); events.add("destroy"); }
        @Override public void onNewIntent(Intent intent) { events.add("newIntent"); }
        @Override public boolean onActivityResult(int request, int result, Intent data) {
            events.add("result");
            return false;
        }
    }

    @Test
    public void eachEventReachesTheProcessAndTheSdkManager() {
        TestSupport.RecordingProcess process = TestSupport.recordProcess();
        // The HG_Notice extra makes this start count as opened from a notification.
        ActivityController<LaunchActivity> controller =
                Robolectric.buildActivity(LaunchActivity.class, new Intent().putExtra("HG_Notice", ""));
        GameActivity game = controller.get();
        RecordingSdkManager sdk = new RecordingSdkManager(game);
        // The manager is swapped in after the activity object exists but before setup, so the
        // initSDKs call made during create lands in the recording one.
        ReflectionHelpers.setField(game, "mSdkManager", sdk);

        controller.setup();
        assertTrue(game.isAppInForeground());
        assertTrue(GameActivity.IsStartupFromNotification());
        // The notification flag holds only until the first pause.
        controller.pause();
        assertFalse(GameActivity.IsStartupFromNotification());
        controller.stop();
        // Stop removes the only started activity, so the app no longer counts as in front.
        assertFalse(game.isAppInForeground());
        controller.restart().resume();
        assertTrue(game.isAppInForeground());
        // Called directly, as if a result had arrived; both lists expect it between the second
        // resume and the next pause.
        game.onActivityResult(1, Activity.RESULT_OK, null);
        controller.newIntent(new Intent());
        controller.pause().stop().destroy();

        // The two lists differ in only two steps: the process records create and never newIntent,
        // while the SDK manager records init in create's place and does receive newIntent.
        assertEquals(Arrays.asList("create", "start", "resume", "pause", "stop", "restart", "start", "resume",
                "result", "pause", "stop", "destroy"), process.events);
        assertEquals(Arrays.asList("init", "start", "resume", "pause", "stop", "restart", "start", "resume",
                "result", "newIntent", "pause", "stop", "destroy"), sdk.events);
    }

    @Test
    public void theDeviceIdIsMadeOnceStoredAndKeptOnTheNextStart() {
        // A fixed ANDROID_ID lets the expected id be spelled out as the device id plus the
        // "_hg_ams_gp" suffix.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        launch();
        String id = "a1b2c3d4e5f60718_hg_ams_gp";
        assertEquals(Arrays.asList(id), engineMessages("OnGetOpenUidFromAndroid"));
        // The full id is also kept in g_preferences under com.hts.ams.uid.
        assertEquals(id, app.getSharedPreferences("g_preferences", 0).getString("com.hts.ams.uid", null));

        TestSupport.newProcess();
        // Clearing the log before the second launch keeps the first launch's messages out of the
        // next check.
        ShadowLog.clear();
        // A new process with a different ANDROID_ID must still yield the first id, so the stored
        // value wins over the device's current one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffffffffffffffff");
        launch();
        assertEquals(Arrays.asList(id), engineMessages("OnGetOpenUidFromAndroid"));
        assertEquals(id, DeveiceUtil.getOpenUid());
    }

    @Test
    public void xiaomiGetsARandomIdRatherThanTheDevicesOwn() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class);
        // Set on the built activity before create runs, so the id path sees the lst_channel_cn_mi
        // publisher.
        controller.get().m_gamePublisher = TestSupport.publisher("lst_channel_cn_mi");
        controller.setup();
        String id = engineMessages("OnGetOpenUidFromAndroid").get(0);
        // The suffix follows the publisher, and the id must not start with ANDROID_ID, so it comes
        // from somewhere other than the device id.
        assertTrue(id, id.matches("\\w+_lst_channel_cn_mi"));
        assertFalse(id, id.startsWith("a1b2c3d4e5f60718"));
    }

    @Test
    public void aLinkThatOpensTheGameReachesTheEngine() throws Exception {
        String url = "notifygame://invite/team?code=42";
        Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        // Each part of the opening URI reaches the engine as its own JSON field; the path keeps
        // its leading slash, and the query has no question mark.
        JSONObject link = new JSONObject(engineMessages("OnWakeUpAppFromOutside").get(0));
        assertEquals(url, link.getString("fullURL"));
        assertEquals("notifygame", link.getString("scheme"));
        assertEquals("invite", link.getString("host"));
        assertEquals("/team", link.getString("path"));
        assertEquals("code=42", link.getString("query"));
    }

    /** The window's visible frame as the system gives it while a keyboard of keyboardHeight is open. */
    @Implements(View.class)
    public static class ShadowKeyboardView extends ShadowView {
        /**
         * Static, so the test can change it between layout passes without a handle on the shadow
         * instance.
         */
        static int keyboardHeight;

        @Implementation
        @Override
        protected void getWindowVisibleDisplayFrame(Rect outRect) {
            super.getWindowVisibleDisplayFrame(outRect);
            // KeyboardHelper takes the root height minus visible.bottom, so moving the bottom up
            // by 200 raises its keyboard height by 200.
            outRect.bottom -= keyboardHeight;
        }
    }

    @Test
    @Config(shadows = ShadowKeyboardView.class)
    public void theKeyboardOpeningAndClosingReachesTheEngine() {
        View decor = launch().getWindow().getDecorView();
        // The test expects 200 to clear KeyboardHelper's sixth-of-root threshold, so one layout
        // pass sends "200" to OnOpenKeyboard.
        ShadowKeyboardView.keyboardHeight = 200;
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Arrays.asList("200"), engineMessages("OnOpenKeyboard"));

        // Two passes with no keyboard give one empty OnCloseKeyboard: the first pass resets the
        // helper's shown flag, and the second finds it already false.
        ShadowKeyboardView.keyboardHeight = 0;
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Arrays.asList(""), engineMessages("OnCloseKeyboard"));
    }

    @Test
    public void deviceQueriesAnswerFromTheSystem() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 MiB available is expected back as 512 * 1024 kB and as "SysFree(mb):512".
        memory.availMem = 512L * 1024 * 1024;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // Registers 10000 total, 5120 free and 2560 available blocks for the data directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 5120, 2560);
        launch();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Idles so the queued battery broadcast reaches BatteryMonitor's receiver before the
        // reads.
        TestSupport.idle();

        assertEquals(512 * 1024, DeveiceUtil.GetFreeMemoryKb());
        assertTrue(DeveiceUtil.GetMemoryInfo(), DeveiceUtil.GetMemoryInfo().startsWith("SysFree(mb):512,IsLowMemory:false"));
        // 10 follows from the 2560 available blocks: at the shadow's 4096-byte block size that is
        // 10 MiB, while the 5120 free blocks would give 20.
        assertEquals(10, DeveiceUtil.GetFreeDiskSpace());
        // EXTRA_LEVEL 40 over EXTRA_SCALE 80 gives 0.5, and BATTERY_STATUS_CHARGING makes the
        // charging flag true.
        assertEquals(0.5f, DeveiceUtil.GetBatteryLevelRatio(), 0f);
        assertTrue(DeveiceUtil.IsBatteryCharging());
        assertEquals(1, DeveiceUtil.getVersionCode(app));
        assertEquals(35, DeveiceUtil.getSDKVersion());
        assertEquals("15", DeveiceUtil.getSimpleOSVersion());
        assertTrue(DeveiceUtil.GetTimeAsHHmm().matches("\\d\\d:\\d\\d"));
        assertTrue(GameActivity.GetSystemTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Compared in seconds: the default zone's millisecond raw offset divided by 1000.
        assertEquals(TimeZone.getDefault().getRawOffset() / 1000, GameActivity.GetTimeZoneRawOffset());
        assertEquals("hg_lst_global", DeveiceUtil.getPublishChannel());
        assertNull(DeveiceUtil.readAssetsFile("missing.txt"));

        // Game services count as supported only once a package named com.google.android.gms is
        // installed.
        assertFalse(DeveiceUtil.IsSupportGameServices());
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(services);
        assertTrue(DeveiceUtil.IsSupportGameServices());
    }

    @Test
    public void networkStateAndTypeName() {
        launch();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A connected mobile network of subtype 13 must be named starting "4GLTE,"; wifi is just
        // "Wifi"; with no active network the device is unavailable and the name is "UNKNOWN".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        assertTrue(DeveiceUtil.isNetworkAvailable());
        assertTrue(DeveiceUtil.GetMobileNetWorkName().startsWith("4GLTE,"));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("Wifi", DeveiceUtil.GetMobileNetWorkName());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(DeveiceUtil.isNetworkAvailable());
        assertEquals("UNKNOWN", DeveiceUtil.GetMobileNetWorkName());

        // Subtype 15 maps to "HSPA+", and an unmapped code such as 20 comes back as "Unknow-" plus
        // the number.
        assertEquals("HSPA+", DeveiceUtil.getMobileNetworkType(15));
        assertEquals("Unknow-20", DeveiceUtil.getMobileNetworkType(20));
    }

    @Test
    public void chineseLanguageIsMappedToItsScriptOnlyForChinaAndTaiwan() {
        // Only zh with country CN or TW becomes a script tag, zh-Hans or zh-Hant; zh-HK stays
        // plain zh, and other languages pass their code unchanged.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("zh-Hans", DeveiceUtil.getLanguage());
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        assertEquals("zh-Hant", DeveiceUtil.getLanguage());
        assertEquals("TW", DeveiceUtil.getCountry());
        Locale.setDefault(new Locale("zh", "HK"));
        assertEquals("zh", DeveiceUtil.getLanguage());
        Locale.setDefault(Locale.US);
        assertEquals("en", DeveiceUtil.getLanguage());
    }

    @Test
    public void aTabletIsOnlyADiagonalInItsBands() {
        // At mdpi one dp is one pixel at 160 dpi, so 960x1280 is a 1600 px, 10-inch diagonal and
        // counts as a tablet, while 900x1200 is 1500 px, 9.375 inches, and does not.
        RuntimeEnvironment.setQualifiers("w960dp-h1280dp-mdpi");
        launch();
        assertTrue(DeveiceUtil.IsTablet());
        RuntimeEnvironment.setQualifiers("w900dp-h1200dp-mdpi");
        assertFalse(DeveiceUtil.IsTablet());
        // At xhdpi the size is 1600x2560 px; at 302 dpi the roughly 3019 px diagonal is just under
        // 10 inches, which still counts.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-xhdpi");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setXdpi(302);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setYdpi(302);
        assertTrue("a 10 inch screen of 1600x2560 at 302 dpi", DeveiceUtil.IsTablet());
    }

    @Test
    public void storeAndLinkActionsOpenTheirPages() {
        GameActivity game = launch();
        // The given market URL is started as the intent's data, unchanged.
        DeveiceUtil.RateAppInMarket("market://details?id=com.example.rated");
        assertEquals("market://details?id=com.example.rated", nextStarted().getDataString());
        // The community id is appended to the community page address.
        DeveiceUtil.OpenLobiCommunity("42");
        assertEquals("https://web.lobi.co/special/community-lp/42", nextStarted().getDataString());

        // While the target package is absent, CallAppByUrl returns false and starts nothing; once
        // it is installed, the same call opens the URL.
        assertFalse(DeveiceUtil.CallAppByUrl("other://open", "com.example.other"));
        assertNull(nextStarted());
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        assertTrue(DeveiceUtil.CallAppByUrl("other://open", "com.example.other"));
        assertEquals("other://open", nextStarted().getDataString());

        // With no resolver check in force, the market link for the app's own package is started
        // directly.
        DeveiceUtil.openAppsInMarket(game, -1);
        assertEquals("market://details?id=com.obsatix.notifylib", nextStarted().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.obsatix.notifylib";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // checkActivities(true) makes starting an intent that nothing resolves throw; only the web
        // store address has a resolver, so openAppsInMarket is expected to fall back to it.
        shadowOf(app).checkActivities(true);
        DeveiceUtil.openAppsInMarket(game, -1);
        assertEquals(web, nextStarted().getDataString());
    }
}
