package com.teltario.medical.ultrasound.leltekultrasound;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The application. It keeps the application context for PrefrenceData and counts the app's
 * started activities, so that Probe.setExitTimmer can tell whether the app is in the background.
 */
public class ApplicationInitializer extends Application implements Application.ActivityLifecycleCallbacks {

    /** Version code read from the launch configuration; 0 until it has been read. */
    public static int versionCode_PLAY = 0;

    private static ApplicationInitializer instance;
    private int startedActivities = 0;

    public static ApplicationInitializer getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public boolean IsAppInBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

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
