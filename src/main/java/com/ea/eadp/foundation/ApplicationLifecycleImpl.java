package com.ea.eadp.foundation;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ea.eadp.foundation.ApplicationLifecycle.ActivityEventObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks whether the app as a whole is launching, in the foreground, suspended or quitting by
 * counting activity callbacks. It reports those transitions to the native onApplication* hooks and
 * forwards every activity event to registered observers.
 */
class ApplicationLifecycleImpl implements ActivityLifecycleCallbacks {

// constants

    public static final String ATTR_FOR_LAUNCH = "AppLaunch.";
    public static final String ATTR_FOR_RESUME = "AppResume.";

    /**
     * INIT lasts until initialize runs. LAUNCH lasts until the first start, and PAUSE covers any
     * gap between activities. RUN means an activity is resumed, and SUSPEND means no activity is
     * started. QUIT follows the destroy of the last finishing activity. CONFIG_CHANGE lasts from a
     * stop until the recreated activity's create.
     */
    private enum State {
        INIT, LAUNCH, RESUME, RUN, PAUSE, SUSPEND, QUIT, CONFIG_CHANGE
    }

// data members

    private Context m_appContext;
    private Activity m_currentActivity;  // may or may not be current
    private State m_state;
    private ArrayList<ActivityEventObserver> m_observers;
    private Map<String,String> m_attributes;

    /**
     * Activities created and not yet destroyed. Reaching zero with a finishing activity is what
     * reports a quit.
     */
    private int m_activityCount;  // for detecting app suspend/quit
    /**
     * Activities started and not yet stopped. Reaching zero outside a configuration change is what
     * reports a suspend.
     */
    private int m_runningActivityCount;  // for detecting app suspend/quit

    private final boolean kEnableLifecycleDebugLog = false;

// public interface

    ApplicationLifecycleImpl() {
        m_appContext = null;
        m_currentActivity = null;
        m_state = State.INIT;
        m_observers = new ArrayList<ActivityEventObserver>();
        m_attributes = new HashMap<String,String>();

        m_activityCount = 0;
        m_runningActivityCount = 0;
    }

    /**
     * Null until initialize runs.
     */
    public Context getApplicationContext() {
        return m_appContext;
    }

    public Activity getCurrentActivity() {
        synchronized(this) {
            return m_currentActivity;
        }
    }

    public String getEventAttribute(String name) {
        synchronized(this) {
            return m_attributes.get(name);
        }
    }

// assume application context is initialized at a valid state
// this class needs to be informed of app launch then does the rest
    public void initialize(Activity launchActivity, Bundle savedInstanceState) {
        debugLog("Initialize with launchActivity %s", launchActivity.getLocalClassName());
        debugLog("State before Initialize = %s (%d, %d)",
            m_state.toString(), m_activityCount, m_runningActivityCount);

        // Only the first call does anything, so callbacks are never registered twice and the
        // counts are not doubled.
        if (m_state != State.INIT) {
            debugLog("Ignore any following intialize call.");
            return;
        }

        m_state = State.LAUNCH;
        m_currentActivity = launchActivity;

        // TODO: check what's the diff between this and launchActivity.getBaseContext
        m_appContext = launchActivity.getApplicationContext();
        // Registration happens after the launch activity was already created, so its create
        // callback never arrives here. This method sets the count to 1 and notifies observers
        // itself instead.
        launchActivity.getApplication().registerActivityLifecycleCallbacks(this);

        m_activityCount = 1;
        // Left at 0 because the launch activity's start callback still arrives and increments it.
        m_runningActivityCount = 0;  // will be added by first activity start shortly

        synchronized(this) {
            // application start role
            updateAttributes(launchActivity.getIntent(), ATTR_FOR_LAUNCH);
            // The launch is reported here, so onActivityStarted only moves LAUNCH to PAUSE and
            // does not report it again.
            onApplicationLaunch(m_appContext);
            
            // notify observers
            for (ActivityEventObserver observer : m_observers) {
                // Observers iterate while holding the lock, so they must not register or
                // unregister themselves from inside a callback.
                observer.onActivityCreated(launchActivity, savedInstanceState);
            }
        }
        debugLog("State after Initialize = %s (%d, %d)",
            m_state.toString(), m_activityCount, m_runningActivityCount);
    }

    public void notifyActivityOnNewIntent(Activity activity, Intent intent) {
        synchronized(this) {
            // Intents delivered to a running app are recorded under the resume prefix, e.g.
            // "AppResume.mode".
            updateAttributes(intent, ATTR_FOR_RESUME);
            for (ActivityEventObserver observer : m_observers) {
                observer.onNewIntent(activity, intent);
            }
        }
    }

    public void notifyActivityResult(Activity activity, int requestCode,
                int resultCode, Intent data) {
        synchronized(this) {
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

// ActivityLifecycleCallbacks inferface
// their priotiry are higher than activity callbacks

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        logBeforeTransition("Created", activity);

        m_activityCount++;

        synchronized (this) {
            if (m_currentActivity == null) {
                m_currentActivity = activity;
            }
        }

        if (m_state == State.PAUSE) {
            // internal activity switch
            debugLog("Activity created from PAUSE, internal activity switch");

        } else if (m_state == State.SUSPEND) {
            // external activity switch only, possibly case of a false application quit
            debugLog("Activity created from SUSPEND, external activity switch, app restarted with new activity.");
            // A create after SUSPEND or QUIT means the app came back. RESUME makes the following
            // onActivityResumed call onApplicationResume.
            m_state = State.RESUME;

            if (m_runningActivityCount != 0) {
                errorLog("Have %d running activity for activity created from app suspend.", m_runningActivityCount);
                m_runningActivityCount = 0;  // should be zero value already
            }

        } else if (m_state == State.QUIT) {
            // false application quit
            debugLog("Activity created from QUIT, false quit happened, try to continue as external activity switch.");
            m_state = State.RESUME;

            if (m_runningActivityCount != 0) {
                errorLog("Have %d running activity for activity created from false app quit.", m_runningActivityCount);
                m_runningActivityCount = 0;  // should be zero value already
            }

        } else if (m_state == State.CONFIG_CHANGE) {
            // activity is destroyed and recreated, treat it as internal activity switch
            debugLog("Activity created from CONFIG_CHANGE, activity is destroyed and recreated, treat it as internal activity switch.");
            // The recreated activity continues as an internal switch, so its resume does not
            // report an app resume.
            m_state = State.PAUSE;

            if (m_runningActivityCount != 0) {
                errorLog("Have %d running activity for activity created from configuration change.", m_runningActivityCount);
                m_runningActivityCount = 0;  // should be zero value already
            }

        } else {
            errorLog("Activity created on invalid state %s, shouldn't happen.", m_state.toString());
        }

        synchronized (this) {
            // notify observers
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivityCreated(activity, savedInstanceState);
            }
        }
        
        logAfterTransition("Created");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        logBeforeTransition("Destroyed", activity);
        // TODO; log ignore when after finish and receive destroy

        --m_activityCount;

        // A configuration change destroys and recreates the activity. The count may reach zero
        // here, but that must not be taken as a quit.
        if (m_state == State.CONFIG_CHANGE) {
            // ignore config chage destroy
        } else if (m_activityCount == 0) {
            if (m_state != State.SUSPEND) {
                errorLog("Activity destroyed on unexpected state %s, shouldn't happen.", m_state.toString());
            }
            if (activity.isFinishing()) {
                // real quit when finish is called, will be false alarm for re-launch
                // the false alarm is reported by onActivityCreated to onApplicationResume
                debugLog("Activity destroyed for quitting as no activity left.");
                // This quit may be false. If another activity is created later, onActivityCreated
                // turns QUIT into RESUME.
                m_state = State.QUIT;
                onApplicationQuit();
            } else {
                // temporary fake zero activity for the beginning of activity recreate
                // only happen for system going crazy for undefined behavior, just ignore
                debugLog("Activity destroyed for recreating, zero activity temporarily.");
                // SUSPEND is kept so that the next create is handled as an app resume.
                m_state = State.SUSPEND;  // keep suspend state
            }

        } else {  // other non-zero count situations, must be same as current activity
            // handle the exception
            if (m_state == State.RUN) {
                debugLog("Activity destroyed after dismissed.");
            } else {
                debugLog("Activity destroyed on invalid state %s, still ignore.", m_state.toString());
            }
        }

        synchronized (this) {
            // notify observers
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivityDestroyed(activity);
            }

            // Cleared only when the destroyed activity is the current one. The next create or
            // start fills the empty slot.
            if (m_currentActivity == activity) {
                m_currentActivity = null;
            }
        }

        logAfterTransition("Destroyed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        logBeforeTransition("Paused", activity);

        if (m_currentActivity != activity) {
            errorLog("Activity paused on non-current activity %s while current activity is %s.",
                activity.getLocalClassName(), m_currentActivity.getLocalClassName());
        }

        if (m_state == State.RUN) {
            debugLog("Activity paused.");
        } else {
            // TODO; multi-window?
            errorLog("Activity paused on invalid state %s, shouldn't happen.", m_state.toString());
        }
        m_state = State.PAUSE;

        synchronized (this) {
            // notify observers
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivityPaused(activity);
            }
        }

        logAfterTransition("Paused");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        logBeforeTransition("Resumed", activity);

        // onApplicationResume fires only from RESUME, which only a create from SUSPEND or QUIT, or
        // a start from SUSPEND, sets.
        if (m_state == State.RESUME) {
            debugLog("Activity resumed from RESUME, app is resumed");
            onApplicationResume();
        } else if (m_state == State.PAUSE) {
            // internal switch
            debugLog("Activity resumed from PAUSE, internal activity switch");
        } else {
            errorLog("Activity resumed on invalid state %s, shouldn't happen.", m_state.toString());
        }
        m_state = State.RUN;
        m_currentActivity = activity;

        synchronized (this) {
            // notify observers
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivityResumed(activity);
            }
        }

        logAfterTransition("Resumed");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                Bundle outState) {
        debugLog("Activity %s SaveInstanceState", activity.getLocalClassName());

        synchronized (this) {
            // notify observers
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        logBeforeTransition("Started", activity);

        m_runningActivityCount++;

        synchronized (this) {
            if (m_currentActivity == null) {  // in case curret activity is quitting before onActivityStarted
                m_currentActivity = activity;
            }
        }

        if (m_state == State.LAUNCH) {
            // application launch role is done by initialize
            debugLog("Activity started with LAUNCH state, normal app start");
            // Moving straight to PAUSE makes the first resume count as an internal switch, so
            // launch is not followed by a resume report.
            m_state = State.PAUSE;  // to be controlled by pause and resume

        } else if (m_state == State.RESUME) {
            // external activity switch only, possibly case of a false application quit
            // application resume role is done by onResume handler which is always after started
            debugLog("Activity started with RESUME state, external activity switch, app restarted with new activity.");

        } else if (m_state == State.PAUSE) {  // stablized pause state
            // internal activity switch
            debugLog("Activity started with PAUSE state, internal activity switch");

        } else if (m_state == State.SUSPEND) {
            // external activity switch and app resumed by intent for the previous suspended app
            debugLog("Activity started from SUSPEND, external activity switch, normal app resume.");
            // application resume role is done by onResume handler which is always after started
            m_state = State.RESUME;

        } else if(m_state == State.RUN) {
            // when start other intranl activity with Intent call, it will be done on next resume
            // after current activity stops itself, so it's likely happened after onStop
        } else {
            errorLog("Activity started on invalid state %s, shouldn't happen.", m_state.toString());
        }

        synchronized (this) {
            // notify observers
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivityStarted(activity);
            }
        }

        logAfterTransition("Started");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        logBeforeTransition("Stopped", activity);

        m_runningActivityCount--;

        // Checked before the zero count, because rotating a single activity drops the running
        // count to 0 without the app leaving the foreground.
        if (activity.isChangingConfigurations()) {
            // configuration change, ignore
            // activity will be destroyed then created immediately
            debugLog("Activity stopped for configuration change.");
            m_state = State.CONFIG_CHANGE;

        } else if (m_runningActivityCount == 0) {  // application could be suspending or quitting
            if (m_state != State.PAUSE) {  // must be RUN state
                errorLog("Activity stopped on unexpected state %s, shouldn't happen.", m_state.toString());
            }
            m_state = State.SUSPEND;

            // When the last activity is finishing, no suspend is reported. onActivityDestroyed
            // reports the quit once the activity count reaches zero.
            if(!activity.isFinishing()) {
                // real suspend, may launch new activity between
                // resume may be from other activity which is announced by onActivityCreated
                debugLog("Activity stopped and application is suspending as no more running activity.");
                onApplicationSuspend();
            } else {  // finish the stopped activity currently, still the last one
                // false suspend when finish is called explicitly, may re-launch soon or immediately
                // the false alarm is reported by onActivityDestroyed to onApplicationQuit
                debugLog("Activity stopped for finishing with no more running activity.");
            }

        } else {  // other non-zero count situations, ignore
            // TODO?; handling the non-existing activity go back, normally come with internal resume
            if (m_state != State.RUN ) {   // assume resume handler called already
                debugLog("Activity stopped on invalid state %s, still ignore.", m_state.toString());
            }
        }

        synchronized (this) {
            // notify observers
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivityStopped(activity);
            }
        }
        
        logAfterTransition("Stopped");
    }

    public void registerActivityEventObserver(ActivityEventObserver observer) {
        synchronized(this) {
            m_observers.add(observer);
        }
    }

    public void setEventAttribute(String name, String value) {
        synchronized(this) {
            m_attributes.put(name, value);
        }
    }

    public void unregisterActivityEventObserver(ActivityEventObserver observer) {
        synchronized(this) {
            m_observers.remove(observer);
        }
    }

// helper functions

    private native void onApplicationLaunch(Context appContext);
    private native void onApplicationResume();
    private native void onApplicationSuspend();
    private native void onApplicationQuit();

    /**
     * A null intent leaves the attributes unchanged. Matching entries are removed from the intent,
     * so handling the same intent again records nothing new.
     */
    private void updateAttributes(Intent intent, String prefix) {
        if (intent == null) {
            return;
        }

        if (intent.getData() != null) {  // uri can be null
            String url = intent.getDataString();
            // A socialsharing link is stored under prefix + "url", e.g. "AppLaunch.url". The data
            // and the "key" extra are then cleared so the link is reported once.
            if (url.startsWith("ea://socialsharing")) {
                m_attributes.put(prefix + "url", url);
                intent.removeExtra("key");
                intent.setData(null);
            }
        }

        // remove push notification info immediately to prevent later duplicate event
        if (intent.getStringExtra("PushNotification") != null) {  // pushNotification entry exists
            Bundle extras = intent.getExtras();
            // The mode is recorded even when the intent carries no other extras.
            m_attributes.put(prefix + "mode", "pn");
            if (extras != null && !extras.isEmpty()) {  // has extar information
                if (extras.containsKey("pushId")) {
                    m_attributes.put(prefix + "pushId", extras.getString("pushId"));
                }
                if (extras.containsKey("pnType")) {
                    m_attributes.put(prefix + "pnType", extras.getString("pnType"));
                }
            }
            intent.removeExtra("PushNotification");
        }
    }

    private void errorLog(String format, Object... args) {
        // Formatting happens only when arguments are given, so a plain message containing '%' is
        // logged as is.
        Log.e("EadpSdk", args.length > 0 ? String.format(format, args) : format);
    }

    private void debugLog(String format, Object... args) {
        // The flag is a constant false, so debug output under "LifecycleDebug" appears only when
        // it is changed to true.
        if (!kEnableLifecycleDebugLog) {
            return;
        }

        Log.d("LifecycleDebug", args.length > 0 ? String.format(format, args) : format);
    }

    private void logAfterTransition(String callbackName) {
        debugLog("State after Activity %s = %s (%d, %d)",
            callbackName, m_state.toString(), m_activityCount, m_runningActivityCount);
    }

    private void logBeforeTransition(String callbackName, Activity activity) {
        debugLog("Activity %s %s",
            activity.getLocalClassName(), callbackName);
        debugLog("State before Activity %s = %s (%d, %d)",
            callbackName, m_state.toString(), m_activityCount, m_runningActivityCount);
    }

}
