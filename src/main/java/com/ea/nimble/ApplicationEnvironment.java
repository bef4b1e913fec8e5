package com.ea.nimble;

import android.app.Activity;

import com.ea.eadp.foundation.ApplicationLifecycle;

public class ApplicationEnvironment {

    public static Activity getCurrentActivity() {
        return ApplicationLifecycle.getCurrentActivity();
    }

    /**
     * There is no current activity before the launch or after the game quit.
     */
    public static boolean isMainApplicationRunning() {
        return getCurrentActivity() != null;
    }
}
