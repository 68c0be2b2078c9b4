/*
 * Shows a dialog that cannot be cancelled and whose center area hosts a WebView loading a page
 * URL. Callers must call setUrl before showing it, because onCreate posts initWebView and that
 * method reads mUrl when it first builds the WebView. Link taps are intercepted: mailto links open
 * a send intent, and other links load in the same WebView. dismiss destroys the WebView, so a
 * later init builds a fresh one. Static helpers read and write a shown flag in a private
 * preferences file and measure the screen height.
 */
package com.obsatix.notifylib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;

public class PrivacyAlertDialog extends Dialog {

	TextView mConfirmView;
	FrameLayout mCenterContainer;
	private WebView mWebView;

	private Context activityContext;

	private String mUrl;
	
	/**
	 * The constructor context is kept separately because the preference write uses it.
	 */
	public PrivacyAlertDialog(Context context) {
		super(context);
		activityContext = context;
	}


	public void setUrl(String url)
	{
		mUrl = url;
	}
	@Override
	public void dismiss() {
		super.dismiss();

		// Nothing needs tearing down if the dialog is dismissed before the posted init has created
		// the WebView.
		if (mWebView == null) return;
			mCenterContainer.removeView(mWebView);
			mWebView.destroy();
			mWebView = null;

	}

	public Context getActivityContext()
	{
		return activityContext;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView install
		// content, otherwise requestFeature throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_privacy_alert);
		setCanceledOnTouchOutside(false);
		// Back presses and outside taps cannot close the dialog, so the confirm view's click
		// listener is the only way this class closes it.
		setCancelable(false);
		mConfirmView = findViewById(R.id.confirm);
		mCenterContainer = findViewById(R.id.center_container);
		// Posted to the container's queue, so the WebView is created after onCreate returns.
		fillContentWithWebView();
		mConfirmView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PrivacyAlertDialog.this.dismiss();

			}
		});
	}

	private void initWebView()
	{
		if (mWebView == null) {
			// Uses the application context, so the WebView does not hold a reference to the
			// dialog's context.
			mWebView = new WebView(getContext().getApplicationContext());
			mWebView.getSettings().setSavePassword(false);
			mWebView.setWebViewClient(new WebViewClient()
			{

					@Override public void onLoadResource(WebView view, String url)
					{
							super.onLoadResource(view, url);
					}

					@Override public boolean shouldOverrideUrlLoading(final WebView view, final String url)
					{
							// Handling is posted to the view's queue and true is returned, so the
							// WebView never navigates on its own and the posted runnable decides
							// what to do.
							view.post(new Runnable()
							{
									@Override public void run()
									{
											if (url.startsWith(WebView.SCHEME_MAILTO))
											{
													// Strips the scheme prefix, and whatever follows it
													// becomes the only recipient.
													String mailContent = url.replace(WebView.SCHEME_MAILTO, "");
														try
														{
														  Intent intent = new Intent(android.content.Intent.ACTION_SEND);
														  intent.setType("plain/text");
														  String[] tos = { mailContent }; //收件人

														  Log.d("PrivacyAlertDialog","url" + mailContent);
														  intent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
														  intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
														  intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
														  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														  getContext().startActivity(intent);
													} 
													catch (android.content.ActivityNotFoundException ex) 
													{
														// With no app able to send mail, the tap is only
														// logged.
														Log.d("PrivacyAlertDialog", "no mail app: " + ex.getMessage());
													}			
											}
											else
											{
													view.loadUrl(url, getHeaders(false, url));
											}
									}
							});

							return true;
					}
			});
			mWebView.setOnLongClickListener(new View.OnLongClickListener()
			{
					@Override public boolean onLongClick(View v)
					{
							// Consuming long presses suppresses the WebView's default long-press
							// behaviour, such as text selection.
							return true;
					}
			});
			mWebView.setWebChromeClient(new WebChromeClient());
			final WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setSavePassword(false);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			// 中文协议和隐私页面放大文字
			if ("http://privacy.example/cn/agreement_cn.html".equals(mUrl) || "http://privacy.example/cn/privacy_cn.html".equals(mUrl)) {
					// These two specific pages are rendered at 300% text size.
					settings.setTextZoom(300);
			}

			// Remove the JavaScript interfaces the system may expose by default
			mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
			mWebView.removeJavascriptInterface("accessibility");
			mWebView.removeJavascriptInterface("accessibilityTraversal");

			mWebView.loadUrl(mUrl, getHeaders(true, mUrl));
		}


		// This runs on every call, even when the WebView already exists, so the container ends up
		// holding only this WebView.
		mCenterContainer.removeAllViews();
		// The container is half the screen height; for example, a 2400 px screen gives 1200 px.
		mCenterContainer.getLayoutParams().height = getContainerHeight(getContext());
		((ViewGroup.MarginLayoutParams) mCenterContainer.getLayoutParams()).leftMargin = 0;
		((ViewGroup.MarginLayoutParams) mCenterContainer.getLayoutParams()).rightMargin = 0;

		// myWebView不是直接设置为wrap_content，它的LayoutParams是它的parent决定的
		int webWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		// Reuses the width measured in an earlier layout pass; otherwise the WebView fills its
		// parent.
		if (mWebView.getMeasuredWidth() > 0) {
			webWidth = mWebView.getMeasuredWidth();
		}
		mCenterContainer.addView(mWebView, new ViewGroup.LayoutParams(webWidth, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private HashMap<String, String> getHeaders(boolean isFirstLoad, String url) {
		// Returns an empty map whatever the arguments, so no load adds extra headers.
		HashMap<String, String> headers = new HashMap<String, String>();
		return headers;
	}
	// 填充中间内容区域
	private void fillContentWithWebView()
	{
		mCenterContainer.post(new Runnable() {
			@Override
			public void run() {
				initWebView();
			}
		});
	}

	private int getContainerHeight(Context context) {
		return getScreenHeight(context) / 2;
	}

	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displaysMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displaysMetrics);
		return displaysMetrics.heightPixels;
	}


	private boolean setHasShowPrivacyDialog(boolean has) {
		// Returns whether the commit succeeded.
		return putBoolean(activityContext, "key_privacy_dialog_has_show", has);
	}

	public static boolean hasShowPrivacyDialog(Context context) {
		return getBoolean(context, "key_privacy_dialog_has_show", false);
	}

	public static final boolean getBoolean(Context context, String name, boolean def) {
		SharedPreferences pref = context.getSharedPreferences("settings_prefs.xml", Activity.MODE_PRIVATE);
		return pref.getBoolean(name, def);
	}

	public static final boolean putBoolean(Context context, String name, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("settings_prefs.xml", Activity.MODE_PRIVATE);
		// commit writes synchronously and reports success, unlike apply.
		return pref.edit().putBoolean(name, value).commit();
	}



}
