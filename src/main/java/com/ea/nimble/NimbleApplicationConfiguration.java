/*
 * Reads an integer from the application's manifest meta-data, using the application context held
 * by the foundation ApplicationLifecycle.
 */
package com.ea.nimble;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ea.eadp.foundation.ApplicationLifecycle;

/**
 * Configuration values from the application's manifest meta-data.
 */
public class NimbleApplicationConfiguration {

    /**
     * Returns 0 when the meta-data has no such value.
     */
    public static int getConfigValueAsInt(String name) {
        Context context = ApplicationLifecycle.getApplicationContext();
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Bundle.getInt also returns 0 when the key holds a value that is not an int, so 0 can
            // mean missing, mistyped or a real zero.
            return (metaData != null) ? metaData.getInt(name) : 0;
        } catch (PackageManager.NameNotFoundException e) {
            Log.Helper.LOGE(NimbleApplicationConfiguration.class, "Package not found: " + e.getMessage());
            return 0;
        }
    }
}
