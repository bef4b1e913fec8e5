package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Nimble's entry for the game activity's callbacks. The create starts the foundation lifecycle;
 * the other callbacks already reach it through the ActivityLifecycleCallbacks that it registers,
 * so they hand nothing on, and no event is counted twice.
 */
public class ApplicationLifecycle {

    /**
     * The first call is the launch; the foundation lifecycle ignores later ones.
     */
    public static void onActivityCreate(Bundle savedInstanceState, Activity activity) {
        com.ea.eadp.foundation.ApplicationLifecycle.initialize(activity, savedInstanceState);
    }

    public static void onActivityStart(Activity activity) {}

    public static void onActivityResume(Activity activity) {}

    public static void onActivityRestart(Activity activity) {}

    public static void onActivityPause(Activity activity) {}

    public static void onActivityStop(Activity activity) {}

    public static void onActivityDestroy(Activity activity) {}

    public static void onActivitySaveInstanceState(Bundle outState, Activity activity) {}

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        com.ea.eadp.foundation.ApplicationLifecycle.notifyActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onActivityWindowFocusChanged(boolean hasFocus, Activity activity) {}

    public static void onActivityRetainNonConfigurationInstance() {}

    public static void onBackPressed() {}
}
