/*
 * Drives the launch screens' consent flow under Robolectric. Each test launches a start activity,
 * sometimes giving it a publisher whose channel decides whether the consent dialog appears. It
 * then clicks the dialog's buttons or title links and checks three things: the events the
 * recording platform process got, the stored consent flag, and the next activity started. setUp
 * resets the app's statics first, because Robolectric keeps them from test to test and a leftover
 * instance would leak between tests. The helpers launch an activity, show a dialog for any
 * channel, pull the clickable titles out of its text, and check the hand-off to LaunchActivity.
 */
package com.obsatix.notifylib;

import static com.obsatix.notifylib.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obsatix.application.AppApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    /**
     * Channel under which StartActivity stops for consent: launched with it, the dialog shows and
     * the activity stays open.
     */
    private static final String CN = "lst_channel_cn";

    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    /**
     * The publisher is written into the activity before setup() runs onCreate, onStart and
     * onResume, so the lifecycle code already sees the channel. A null channel leaves the field
     * untouched.
     */
    private static StartActivity launch(Class<? extends StartActivity> type, String channel) {
        ActivityController<? extends StartActivity> controller = Robolectric.buildActivity(type);
        if (channel != null) {
            controller.get().m_gamePublisher = TestSupport.publisher(channel);
        }
        return controller.setup().get();
    }

    /**
     * idle runs work queued on the main looper first, so a hand-off posted there is counted.
     * getNextStartedActivity takes the intent off the shadow's queue, so a second call sees only a
     * later start.
     */
    private static void assertGameStarted(Activity launcher) {
        idle();
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Builds the dialog directly instead of through a launch, so any channel's text can be checked
     * on an existing activity. The publisher is set before show() so the dialog's views are built
     * for it.
     */
    private static PrivacyDialog showConsent(Activity activity, String channel) {
        PrivacyDialog dialog = new PrivacyDialog(activity);
        dialog.m_gamePublisher = TestSupport.publisher(channel);
        dialog.show();
        return dialog;
    }

    /**
     * The link titles are the ClickableSpan ranges inside the center_container text. The tests
     * index into this array, so a change in span count or placement moves which title each index
     * hits.
     */
    private static ClickableSpan[] titles(PrivacyDialog dialog) {
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.center_container)).getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void splashGoesStraightToTheGameOutsideCn() {
        // With no publisher set, SplashActivity shows no dialog and finishes straight into
        // LaunchActivity.
        assertGameStarted(launch(SplashActivity.class, null));
    }

    @Test
    public void applicationHandsItsEventsOnToThePlatformProcess() {
        TestSupport.RecordingProcess process = TestSupport.recordProcess();
        AppApplication application = new AppApplication();
        // The application is attached and created by hand, as the system would do, so the recorder
        // sees attachBaseContext, then setApp, then createApplication, in that order.
        application.attachBaseContext(RuntimeEnvironment.getApplication());
        application.onCreate();
        assertEquals(Arrays.asList("attachBaseContext", "setApp", "createApplication"), process.events);
    }

    @Test
    public void confirmStoresConsentStartsTheGameAndTheNextLaunchSkipsTheDialog() {
        TestSupport.RecordingProcess process = TestSupport.recordProcess();
        StartActivity start = launch(StartActivity.class, CN);
        PrivacyDialog dialog = (PrivacyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(start.isFinishing());

        // Confirm must report exactly one privacyAgreed event, close the dialog, store the flag
        // and start the game.
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals(Arrays.asList("privacyAgreed"), process.events);
        assertFalse(dialog.isShowing());
        assertTrue(PrivacyDialog.hasShowPrivacyDialog(start));
        assertGameStarted(start);

        // A second launch with no reset in between finds the consent stored by the first and skips
        // the dialog.
        assertGameStarted(launch(StartActivity.class, CN));
    }

    @Test
    public void cancelAsksAgainAndAgreeingThereDoesWhatConfirmDoes() {
        TestSupport.RecordingProcess process = TestSupport.recordProcess();
        StartActivity start = launch(StartActivity.class, CN);
        PrivacyDialog dialog = (PrivacyDialog) ShadowDialog.getLatestDialog();

        // Cancel keeps the consent dialog open, stores nothing, and opens an alert that asks
        // again.
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(PrivacyDialog.hasShowPrivacyDialog(start));

        // The alert's positive button leads to the same outcome as confirm. idle lets its queued
        // follow-up run before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("privacyAgreed"), process.events);
        assertTrue(PrivacyDialog.hasShowPrivacyDialog(start));
        assertFalse(dialog.isShowing());
        assertGameStarted(start);
    }

    @Test
    public void eachTitleIsARedUnderlinedLinkNumberedForItsChannel() {
        // For "lst_channel_cn_mi" the text holds four titles. Each span runs from the opening 《
        // through the closing 》 inclusive, carries exactly one UnderlineSpan and is coloured red.
        StartActivity start = launch(StartActivity.class, CN);
        PrivacyDialog dialog = showConsent(start, "lst_channel_cn_mi");
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.center_container)).getText();
        assertTrue(text.toString().contains("小米游戏服务SDK"));

        ClickableSpan[] titles = titles(dialog);
        assertEquals(4, titles.length);
        for (ClickableSpan title : titles) {
            int from = text.getSpanStart(title);
            int to = text.getSpanEnd(title);
            assertEquals('《', text.charAt(from));
            assertEquals('》', text.charAt(to - 1));
            assertEquals(1, text.getSpans(from, to, UnderlineSpan.class).length);
            assertEquals(Color.RED, text.getSpans(from, to, ForegroundColorSpan.class)[0].getForegroundColor());
        }

        // A null view is enough here. The click starts an ACTION_VIEW intent from the dialog's
        // activity, so it is read from start's shadow. Index 3 is the channel's own page and index
        // 1 is the shared privacy page.
        titles[3].onClick(null);
        Intent page = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://privacy.mi.com/xiaomigame-sdk/zh_CN/", page.getDataString());
        titles[1].onClick(null);
        assertEquals("http://privacy.xinghe-games.example/cn/privacy_cn.html",
                shadowOf(start).getNextStartedActivity().getDataString());
    }

    @Test
    public void oppoShowsThePageInADialogAndBringsTheConsentBack() {
        // Under "lst_channel_cn_oppo" a title opens a PrivacyAlertDialog with a WebView instead of
        // an outside page. While that page shows, the consent dialog's decor view is GONE.
        StartActivity start = launch(StartActivity.class, CN);
        PrivacyDialog dialog = showConsent(start, "lst_channel_cn_oppo");

        titles(dialog)[0].onClick(null);
        PrivacyAlertDialog page = (PrivacyAlertDialog) ShadowDialog.getLatestDialog();
        idle();
        assertEquals(View.GONE, dialog.getWindow().getDecorView().getVisibility());
        FrameLayout container = page.findViewById(R.id.center_container);
        WebView web = (WebView) container.getChildAt(0);
        assertEquals("http://privacy.xinghe-games.example/cn/agreement_cn.html", shadowOf(web).getLastLoadedUrl());
        // The page container is half the screen height. For example, a 1920-pixel screen gives a
        // 960-pixel container.
        assertEquals(PrivacyAlertDialog.getScreenHeight(start) / 2, container.getLayoutParams().height);

        // Calls the page's WebViewClient directly with a mailto link. The address, without its
        // "mailto:" prefix, comes back as the first EXTRA_EMAIL entry of an ACTION_SEND intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@example.com");
        idle();
        Intent mail = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Confirm on the page closes it and makes the consent dialog VISIBLE again, so the user
        // returns to the pending choice.
        page.findViewById(R.id.confirm).performClick();
        idle();
        assertFalse(page.isShowing());
        assertEquals(View.VISIBLE, dialog.getWindow().getDecorView().getVisibility());
    }
}
