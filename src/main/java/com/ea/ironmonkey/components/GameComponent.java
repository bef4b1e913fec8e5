/*
 * Abstract set of callbacks that mirrors an activity's lifecycle. onCreate takes the activity and
 * its saved state, the others take only what the platform passes, and
 * onRetainNonConfigurationInstance returns the object to keep across a configuration change.
 * ScorpionActivity makes the same set of calls on NimbleManager.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A part of the game that receives the game activity's lifecycle callbacks.
 */
public abstract class GameComponent
{
    public abstract void onCreate(Activity activity, Bundle savedInstanceState);
    public abstract void onStart();
    public abstract void onResume();
    public abstract void onRestart();
    public abstract void onPause();
    public abstract void onStop();
    public abstract void onDestroy();
    public abstract void onSaveInstanceState(Bundle outState);
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    public abstract void onWindowFocusChanged(boolean hasFocus);
    public abstract Object onRetainNonConfigurationInstance();
    public abstract void onBackPressed();
}
