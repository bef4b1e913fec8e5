package com.ea.gp.candcwarzones;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.ironmonkey.NimbleManager;
import com.renverel.android.tools.PreLaunchManager;
import com.renverel.android.tools.ZipInstallerTask;

/**
 * The game's launcher activity. It runs the launch tasks through a PreLaunchManager and forwards
 * its lifecycle callbacks to NimbleManager.
 */
public class ScorpionActivity extends Activity {
	private static final String TAG = "ScorpionActivity";

	private static ScorpionActivity s_activity = null;

	static {
		// One per process: push messages are posted as notifications only while no activity is resumed.
		ApplicationLifecycle.registerActivityEventObserver(new PushLifecycleCallbacks());
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private PreLaunchManager mPreLaunchManager;

	public static ScorpionActivity GetScorpionActivity() {
		return s_activity;
	}

	public static Activity GetActivity() {
		return s_activity;
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * The end of the launch sequence: where the native engine and its render loop start.
	 */
	public void launchSequenceFinished() {
		Log.i(TAG, "Launch sequence finished.");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_activity = this;
		// First, because every other NimbleManager callback uses the activity that it records.
		NimbleManager.GetInstance().onCreate(this, savedInstanceState);

		mPreLaunchManager = new PreLaunchManager();
		mPreLaunchManager.onCreate();
		mPreLaunchManager.addTask(new ZipInstallerTask());
		mPreLaunchManager.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		ApplicationLifecycle.notifyActivityOnNewIntent(this, intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		NimbleManager.GetInstance().onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		NimbleManager.GetInstance().onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		NimbleManager.GetInstance().onResume();
		mPreLaunchManager.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		NimbleManager.GetInstance().onPause();
		mPreLaunchManager.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		NimbleManager.GetInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NimbleManager.GetInstance().onDestroy();
		mPreLaunchManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		NimbleManager.GetInstance().onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		NimbleManager.GetInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		NimbleManager.GetInstance().onWindowFocusChanged(hasFocus);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return NimbleManager.GetInstance().onRetainNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		NimbleManager.GetInstance().onBackPressed();
		// The running launch task decides whether back leaves the game.
		if (mPreLaunchManager.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
