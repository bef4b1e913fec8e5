/*
 * Runs a queue of launch tasks one at a time before the game starts. start takes the first task,
 * and each task reports back through onTaskExecutionCompleted. That call, on the activity's
 * handler, either starts the next task or, while paused, marks it pending until onResume. When the
 * queue empties, ScorpionActivity.launchSequenceFinished is called, and onTaskExecutionFailed
 * finishes the activity instead. Lifecycle and back-press calls go to the running task.
 */
package com.renverel.android.tools;

import android.util.Log;

import com.ea.gp.candcwarzones.ScorpionActivity;

import java.util.ArrayList;

public final class PreLaunchManager {
	static public abstract class ILaunchTask {
		public abstract void initialize(PreLaunchManager manager);
		public abstract void start();
		public abstract void onPause();
		public abstract void onResume();
		public abstract void onDestroy();
		/**
		 * The default is true, and PreLaunchManager returns it unchanged from its own
		 * onBackPressed.
		 */
		public boolean onBackPressed() { return true; }
		
	};
	
	public void onTaskExecutionCompleted() {
		// The step is posted to the activity's handler, so callers on background threads, such as
		// AsyncTask callbacks, do not run the next task inline.
		ScorpionActivity.GetScorpionActivity().getHandler().post(new Runnable() {
			public void run() {
				mCurrentTask = null;
				if (bPaused) {
					mbPendingNextTask = true;
				} else {
					_startNextTask();
				}
			}
		});
	}
	
	public void onTaskExecutionFailed() {
		ScorpionActivity.GetScorpionActivity().getHandler().post(new Runnable() {
			public void run() {
				ScorpionActivity.GetActivity().finish();
			}
		});
	}
	
	public void addTask(ILaunchTask task) {
		task.initialize(this);
		mTasks.add(task);
	}
	
	public void onCreate() {
		
	}
	
	public void onPause() {
		if (mCurrentTask != null) {
			mCurrentTask.onPause();
		}
		// bPaused starts true, so a task that completes before the first onResume is deferred
		// until it.
		bPaused = true;
	}
	
	public void onResume() {
		bPaused = false;
		if (mCurrentTask != null) {
			mCurrentTask.onResume();
		} 
		else {
			// Re-enters through onTaskExecutionCompleted, so the deferred start is posted the same
			// way as a normal completion.
			if (mbPendingNextTask) {
				if (!bPaused) {
					mbPendingNextTask = false;
					onTaskExecutionCompleted();
				}
			}
		}
	}
	
	public void onDestroy() {
		if (mCurrentTask != null) {
			mCurrentTask.onDestroy();
		}
	}
	
	public boolean onBackPressed() {
		if (mCurrentTask != null) {
			return mCurrentTask.onBackPressed();
		}
		return true;
	}
	
	/**
	 * Only the first call has an effect.
	 */
	public void start() {
		if (!mbStarted) {
			mbStarted = true;
			_startNextTask();
		}
	}
	
	public boolean hasPendingTasks() {
		return !mTasks.isEmpty();
	}
	
	
	/**
	 * The task is removed before it starts, so hasPendingTasks counts only the tasks still
	 * waiting, not the running one.
	 */
	private void _startNextTask() {
		if (mTasks.size() > 0) {
			mCurrentTask = mTasks.get(0);
			mTasks.remove(0);
			
			mCurrentTask.start();
		} else {
			Log.i("PreLaunchManager", "launchSequenceFinished: TODO: queue up initialization of ndk and render loop");
			((ScorpionActivity)ScorpionActivity.GetActivity()).launchSequenceFinished();
		}
	}
	
	private boolean bPaused = true;
	private boolean mbPendingNextTask = false;
	private boolean mbStarted = false;
	private ILaunchTask mCurrentTask = null;
	ArrayList<ILaunchTask> mTasks = new ArrayList<ILaunchTask>();
}
