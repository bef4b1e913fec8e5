/*
 * Static facade over a single ApplicationLifecycleImpl created when the class loads. Every static
 * method hands its arguments straight to that instance, so all callers in the process share one
 * lifecycle state. ActivityEventObserver is the callback type that registerActivityEventObserver
 * passes to the instance. The nimble ApplicationLifecycle calls initialize from the launch
 * activity's create and forwards activity results through notifyActivityResult, while
 * ScorpionActivity reports new intents through notifyActivityOnNewIntent.
 */
package com.ea.eadp.foundation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The public face of the process's one ApplicationLifecycleImpl.
 */
public class ApplicationLifecycle {

    /**
     * Receives every activity event that the lifecycle sees.
     */
    public interface ActivityEventObserver {
        void onActivityCreated(Activity activity, Bundle savedInstanceState);
        void onNewIntent(Activity activity, Intent intent);
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
        void onActivityStarted(Activity activity);
        void onActivityResumed(Activity activity);
        void onActivityPaused(Activity activity);
        void onActivityStopped(Activity activity);
        void onActivitySaveInstanceState(Activity activity, Bundle outState);
        void onActivityDestroyed(Activity activity);
    }

    /**
     * Built once at class load, so the instance and everything it records last for the whole
     * process. For that reason each lifecycle test drives one whole process in a single method.
     */
    private static final ApplicationLifecycleImpl s_impl = new ApplicationLifecycleImpl();

    public static void initialize(Activity launchActivity, Bundle savedInstanceState) {
        s_impl.initialize(launchActivity, savedInstanceState);
    }

    public static Context getApplicationContext() {
        return s_impl.getApplicationContext();
    }

    public static Activity getCurrentActivity() {
        return s_impl.getCurrentActivity();
    }

    public static String getEventAttribute(String name) {
        return s_impl.getEventAttribute(name);
    }

    public static void notifyActivityOnNewIntent(Activity activity, Intent intent) {
        s_impl.notifyActivityOnNewIntent(activity, intent);
    }

    public static void notifyActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        s_impl.notifyActivityResult(activity, requestCode, resultCode, data);
    }

    public static void registerActivityEventObserver(ActivityEventObserver observer) {
        s_impl.registerActivityEventObserver(observer);
    }
}
