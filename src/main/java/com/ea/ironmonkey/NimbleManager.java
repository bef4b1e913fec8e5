/*
 * A lazily created singleton game component that forwards each Activity lifecycle callback to the
 * Nimble ApplicationLifecycle. onCreate must run first, since it stores the activity that every
 * later forward passes along; before that, the forwards receive null. The back-press and
 * retain-instance callbacks take no activity and are forwarded as they are.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ea.ironmonkey.components.GameComponent;
import com.ea.nimble.ApplicationLifecycle;

public class NimbleManager extends GameComponent
{
    /**
     * Created on the first GetInstance call and reused by every later call.
     */
    private static NimbleManager s_instance = null;
    
    /**
     * Set in onCreate and passed to each ApplicationLifecycle call that takes an activity.
     */
    private Activity m_activity = null;

    private static final String TAG = "osiris-android-nimble";
    
    private NimbleManager()
    {
        Log.w(TAG, "NimbleManager: Constructed");
    }
    
    public static NimbleManager GetInstance()
    {
        if (s_instance == null)
        {
            s_instance = new NimbleManager();
        }
        return s_instance;
    }
    
    // start of lifecycle overridden methods
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        // Stored before forwarding so that onStart, onResume and the rest all refer to this same
        // activity.
        m_activity = activity;

        ApplicationLifecycle.onActivityCreate(savedInstanceState, m_activity);
        Log.i(TAG, "NimbleManager initialized.");
    }
    
    @Override
    public void onStart()
    {
        ApplicationLifecycle.onActivityStart(m_activity);
    }

    @Override
    public void onResume()
    {
        ApplicationLifecycle.onActivityResume(m_activity);
    }

    @Override
    public void onRestart()
    {
        ApplicationLifecycle.onActivityRestart(m_activity);
    }

    @Override
    public void onPause()
    {
        ApplicationLifecycle.onActivityPause(m_activity);
    }

    @Override
    public void onStop()
    {
        ApplicationLifecycle.onActivityStop(m_activity);
    }

    @Override
    public void onDestroy()
    {
        ApplicationLifecycle.onActivityDestroy(m_activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        ApplicationLifecycle.onActivitySaveInstanceState(outState, m_activity);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        ApplicationLifecycle.onActivityResult(requestCode, resultCode, data, m_activity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        ApplicationLifecycle.onActivityWindowFocusChanged(hasFocus, m_activity);
    }

    /**
     * The lifecycle is notified, but nothing is kept: returning null means no object is carried
     * across a configuration change.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        ApplicationLifecycle.onActivityRetainNonConfigurationInstance();
        return null;
    }
    
    /**
     * The back press goes to the lifecycle without the activity, and because the method returns
     * void, no consumed flag comes back to the caller.
     */
    @Override
    public void onBackPressed()
    {
        ApplicationLifecycle.onBackPressed();
    }
//  end of lifecycle overridden methods

}
