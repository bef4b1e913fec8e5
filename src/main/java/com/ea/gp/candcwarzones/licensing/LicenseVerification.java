/*
 * Runs one license query against the Play Store licensing service and hands the outcome to native
 * code. startCheck binds to the service, onServiceConnected calls checkLicense with the stored
 * nonce and arms a ten-second timeout on a private handler thread, and the service answers through
 * verifyLicense, which passes the response code, signed data and signature to nativeVerifyLicense.
 * CheckState moves from NotStarted to Pending to InProgress, then to Complete or Error, and it
 * guards against overlapping checks and late answers. Each failure path reports a numeric code
 * through the native onError.
 */
package com.ea.gp.candcwarzones.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.licensing.ILicenseResultListener;
import com.google.android.vending.licensing.ILicensingService;

import java.util.concurrent.TimeUnit;

public class LicenseVerification extends ILicenseResultListener.Stub implements ServiceConnection {
	  private static final String TAG = "LicenseChecker";

	  /**
	   * Codes passed to the native onError, each paired with the retryEnabled flag chosen at its
	   * call site.
	   */
	  private static final int ERROR_CHECK_IN_PROGRESS = 1;
	  private static final int ERROR_MISSING_PERMISSION = 2;
	  private static final int ERROR_SERVICE_TIMED_OUT = 3;
	  private static final int ERROR_UNABLE_TO_BIND_SERVICE = 4;
	  private static final int ERROR_EXCEPTION_IN_SERVICE = 5;
	  private Context mContext;
	  private CheckState State = CheckState.NotStarted;
	  private ILicensingService mService;
	  /**
	   * Stored by startCheck and forwarded unchanged to checkLicense once the service connects.
	   */
	  private long mNonce;

	  private Handler mHandler;

	  private static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10);
	  
	  public LicenseVerification(Context context) {
		  	mContext = context;
		    // Timeout callbacks run on a dedicated HandlerThread, whose looper onDestroy quits.
		    HandlerThread handlerThread = new HandlerThread("License Check");
		    handlerThread.start();
		    mHandler = new Handler(handlerThread.getLooper());

		    // Fires TIMEOUT_MS after onServiceConnected unless verifyLicense clears it first. It
		    // marks the check failed with retry allowed and unbinds, and the Error state makes any
		    // later response be ignored.
		    mOnTimeout = new Runnable() {
		      public void run() {
		          LicenseVerification.this.State = CheckState.Error;
		          LicenseVerification.onError(ERROR_SERVICE_TIMED_OUT, true);
		          LicenseVerification.this.cleanupService();
		      }
		    };
		  }
	  
	  public synchronized void onDestroy() {
		    cleanupService();
		    mHandler.getLooper().quit();
		  }
	  /**
	   * Unbinds only while a service interface is held, and onServiceDisconnected clears mService,
	   * so after a disconnect this does nothing. An IllegalArgumentException from unbinding an
	   * already unbound connection is logged and swallowed.
	   */
	  private synchronized void cleanupService() {
		    if (mService != null) {
		      try {
		        mContext.unbindService(this);
		      } catch (IllegalArgumentException e) {
		        Log.e(TAG, "Unable to unbind from licensing service (already unbound)");
		      }
		      mService = null;
		    }
		  }
	  /**
	   * The nonce is stored before the state check because onServiceConnected reads it later,
	   * asynchronously. While Pending or InProgress, a second call only reports
	   * ERROR_CHECK_IN_PROGRESS without retry. From NotStarted, Complete or Error, a new bind
	   * starts.
	   */
	  public synchronized void startCheck(long nonce) {
		    mNonce = nonce;
		    if ((State == CheckState.Pending) || (State == CheckState.InProgress)) {
		      onError(ERROR_CHECK_IN_PROGRESS, false);
		    } else
		      try {
		        Intent serviceIntent = new Intent("com.android.vending.licensing.ILicensingService");
		        // Restricting the intent to the Play Store package means only that app's service
		        // can receive the bind.
		        serviceIntent.setPackage("com.android.vending");

				  // Flag 1 is BIND_AUTO_CREATE, which starts the service if needed. Success here
				  // only means Pending, and the interface arrives later in onServiceConnected.
				  boolean bindResult = mContext.bindService(serviceIntent, this, 1);
		        if (bindResult)
		          State = CheckState.Pending;
		        else {
		          State = CheckState.Error;
		          onError(ERROR_UNABLE_TO_BIND_SERVICE, true);
		        }
		      } catch (SecurityException e) {
		        State = CheckState.Error;
		        onError(ERROR_MISSING_PERMISSION, false);
		      }
		  }
	  public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		    mService = ILicensingService.Stub.asInterface(service);
		    try {
		      Log.i(TAG, "Calling checkLicense on service for " + mContext.getPackageName());
		      // State and timer are set before the remote call, so a callback that waits for this
		      // lock finds InProgress and can clear the timeout.
		      State = CheckState.InProgress;
		      startTimeout();
		      mService.checkLicense(mNonce, mContext.getPackageName(), this);
		    } catch (RemoteException e) {
		      Log.w(TAG, "RemoteException in checkLicense call.", e);
		      State = CheckState.Error;
		      onError(ERROR_EXCEPTION_IN_SERVICE, true);
		    }
		  }
		@Override
		public synchronized void verifyLicense(int responseCode, String signedData,
				String signature) {
		    Log.i(TAG, "Received response.");
		    // Only a response during InProgress counts; after a timeout the state is Error and the
		    // answer is just logged. The timer is cleared first so it cannot switch Complete to
		    // Error, then the service is unbound, then the data goes to native code.
		    if (State == CheckState.InProgress) {
		      clearTimeout();
		      State = CheckState.Complete;
		      cleanupService();
		      nativeVerifyLicense(responseCode, signedData, signature);
		    }
		    else {
		      Log.w(TAG, "Response was received after timeout.");
		    }
		}
		public synchronized void onServiceDisconnected(ComponentName name) {
		    Log.w(TAG, "Service unexpectedly disconnected.");
		    mService = null;
		  }

		  private synchronized void startTimeout() {
		    Log.i(TAG, "Start monitoring timeout.");
		    mHandler.postDelayed(mOnTimeout, TIMEOUT_MS);
		  }
		  private synchronized void clearTimeout() {
			    Log.i(TAG, "Clearing timeout.");
			    mHandler.removeCallbacks(mOnTimeout);
			  }

			  /**
			   * Returns the package's versionCode as decimal text, or an empty string when the
			   * package is not found.
			   */
			  private static String getVersionCode(Context context, String packageName) {
			    String versionCode = "";
			    try {
			      versionCode = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
			    }
			    catch (PackageManager.NameNotFoundException e) {
			      Log.e(TAG, "Package not found. could not get version code.");
			    }
			    return versionCode;
			  }
			  private static native void nativeVerifyLicense(int responseCode, String signedData, String signature);
			  private static native void onError(int errorCode, boolean retryEnabled);
			  private enum CheckState {
			    NotStarted, Pending, InProgress, Complete, Error;
			  }

				private Runnable mOnTimeout;
}
