package com.obsatix.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 平台基类
 *
 */
public class BasePlatformProcess {
 
    /**
     * Both fields stay null until setAppContext and setApp are called, so hooks that use them must
     * run after those setters.
     */
    protected Activity activity;
    protected Application application;
 
    public void setApp(Application app) {
        application = app;
    }
 
    public void setAppContext(Activity activity) {
        this.activity = activity;
    }
 
 
    /***************************************************************
     * 推荐使用以下函数，来处理某个事件  
     */
 
    /**
     * Application 的onCreate 函数
     */
    public void onCreateApplication(){
    }
 
    /**
     * Activity 的onResume 函数
     */
    public void onResumeActivity(){
    }
 
    /**
     * Activity 的onCreate 函数
     */
    public void onCreateActivity(Bundle savedInstanceState){
    }
 
    /**
     * Activity 的onStart 函数
     */
    public void onStartActivity(){
    }
 
    /**
     * Activity 的onPause 函数
     */
    public void onPauseActivity(){
    }
 
    /**
     * Activity 的onStop 函数
     */
    public void onStopActivity(){
    }

    /**
     * Activity 的onDestroy 函数
     */
    public void onDestroyActivity(){
    }

    /**
     * Activity 的onActivityResult 函数
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    }

    //隐私政策同意
    public void onPrivacyAgreed(Context context){}

    //重新启动
    public void onReStartActivity(){}

    /**
     * Empty by default like every hook here; subclasses override only the events they need.
     */
    public void attachBaseContext(Context context) {
    }
}
