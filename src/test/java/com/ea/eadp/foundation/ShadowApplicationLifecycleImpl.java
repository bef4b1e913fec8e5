/*
 * Robolectric shadow that replaces ApplicationLifecycleImpl's four native-hook methods. Each call
 * adds one word to a static list, which tests compare with expected sequences.
 */
package com.ea.eadp.foundation;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Records the lifecycle's calls to its native hooks. */
@Implements(className = "com.ea.eadp.foundation.ApplicationLifecycleImpl")
public class ShadowApplicationLifecycleImpl {
    /**
     * Static and shared by all instances, so the test reads the list directly and it collects
     * entries for the life of the class.
     */
    public static final List<String> reported = new ArrayList<>();

    @Implementation
    protected void onApplicationLaunch(Context appContext) {
        reported.add("launch");
    }

    @Implementation
    protected void onApplicationResume() {
        reported.add("resume");
    }

    @Implementation
    protected void onApplicationSuspend() {
        reported.add("suspend");
    }

    @Implementation
    protected void onApplicationQuit() {
        reported.add("quit");
    }
}
