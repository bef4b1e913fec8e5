package com.ea.eadp.pushnotification.lifecycles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ea.eadp.foundation.ApplicationLifecycle.ActivityEventObserver;

/**
 * Tracks whether an activity of the app is resumed, so that push messages are posted as
 * notifications only while the app is in the background.
 */
public class PushLifecycleCallbacks implements ActivityEventObserver {
    public static volatile boolean inForeground = false;

    @Override
    public void onActivityResumed(Activity activity) {
        inForeground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        inForeground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onNewIntent(Activity activity, Intent intent) {}

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
