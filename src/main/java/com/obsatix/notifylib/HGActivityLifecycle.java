/*
 * Answers whether the app is in front for any caller that holds this instance. It must be
 * registered as the application's activity lifecycle callbacks, and only the start and stop events
 * change its state.
 */
package com.obsatix.notifylib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the activities that are started and not yet stopped; the app is in the foreground while
 * there is at least one.
 */
public class HGActivityLifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * A set, so a second start of the same activity counts once, and stopping an activity that
     * never started changes nothing.
     */
    private final Set<Activity> mStartedActivities = new HashSet<Activity>();

    public boolean isAppInForeground() {
        return mStartedActivities.size() > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities.add(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivities.remove(activity);
    }

    /**
     * The remaining callbacks leave the foreground state alone.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
