/*
 * Launcher activity that decides when to hand over to LaunchActivity. onCreate records the running
 * instance in sInstance and passes the launch intent to LaunchWayHelper. Once the window is
 * attached, the publisher's channel decides the path. Channels accepted by IsChannelCN first show
 * PrivacyDialog unless it was already shown, and the game starts when the dialog is dismissed. All
 * other channels start at once.
 */
package com.obsatix.notifylib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obsatix.publish.IPublishChannel;
import com.obsatix.publish.PublishChannelConstant;
import com.obsatix.publish.PublishImpl;

public class StartActivity extends Activity {
	public static StartActivity sInstance;
	
	protected IPublishChannel m_gamePublisher = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("StartActivity", "onCreate");
		super.onCreate(savedInstanceState);
		sInstance = this;

		LaunchWayHelper.checkLaunchWay(getIntent());
	}
	
	@Override
	public void onDestroy() {
		Log.e("StartActivity", "onDestroy");
		super.onDestroy();
		// Cleared so the static field does not keep a destroyed activity reachable.
		sInstance = null;
	}
	
	/**
	 * Creates the publisher on the first call and reuses it afterwards.
	 */
	public IPublishChannel getPublisher() {
		if(m_gamePublisher == null) {
			m_gamePublisher = new PublishImpl();
		}
		return m_gamePublisher;
	}

	@Override
	public void onAttachedToWindow() {
		Log.e("StartActivity", "onAttachedToWindow");
		super.onAttachedToWindow();

		IPublishChannel gamePublisher = getPublisher();
		if(! PublishChannelConstant.IsChannelCN(gamePublisher.getPublishChannel())) {
			startGame();
		}else {
			if(!PrivacyDialog.hasShowPrivacyDialog(this)) {
				showPrivacyDialog();
			}else {
				startGame();
			}
		}
	}
	
	private void showPrivacyDialog() {
		Log.e("StartActivity", "showPrivacyDialog");
		PrivacyDialog dialog = new PrivacyDialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.e("StartActivity", "showPrivacyDialog.onDismiss");
				startGame();
				
			}
		});
		dialog.show();
	}

	protected void startGame() {
		Log.e("StartActivity", "startGame");

		Intent intent = new Intent();
		intent.setClass(this,LaunchActivity.class);	
		startActivity(intent); //使用开启器，启动启动页
		// Finishing removes this screen from the back stack, and the zero transition override
		// skips the switch animation.
		this.finish(); 
		// 去掉闪屏动画
		overridePendingTransition(0, 0);
	}
}
