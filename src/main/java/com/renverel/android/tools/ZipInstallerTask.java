/*
 * A launch task that unpacks the bundled bootstrap.zip asset into the app's folder on external
 * storage. start runs a ZipInstaller AsyncTask. Its onPreExecute compares the app's version name
 * with the version stored in "GamePrefsFile". doInBackground checks free space, then deletes and
 * re-extracts published_bootstrap unless the data can be reused, and records the new version.
 * onPostExecute lets the PreLaunchManager continue on success or finish after an I/O error, while
 * a space shortage is reported through a dialog whose dismissal signals failure.
 */
package com.renverel.android.tools;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.ea.gp.candcwarzones.ScorpionActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipInstallerTask extends PreLaunchManager.ILaunchTask {
	
	public void initialize(PreLaunchManager manager) {
		mManager = manager;
	}
	
	public void start() {
        Context context = ScorpionActivity.GetActivity().getApplicationContext();
        File externalStorage = Environment.getExternalStorageDirectory();
        // The target is <external storage>/Android/data/<package>/, and each archive entry name is
        // resolved relative to it.
        String sOutDir = externalStorage.getAbsolutePath() + "/Android/data/"
                + context.getPackageName() + "/";
        
        new ZipInstallerTask.ZipInstaller(sOutDir).execute();
    }

	public void onResume() {	
	}

	public void onPause() {

	}

	public void onDestroy() {
		
	}
	public class ZipInstaller extends AsyncTask<Void, String, Boolean> {
        public ZipInstaller(String sPathToInstall){
            m_sPathToInstall = sPathToInstall;
        }

        /**
         * Set only when unpacking throws. onPostExecute uses it to tell an I/O failure apart from
         * the space failure, which reports through its dialog instead.
         */
        private IOException m_Exception;
        
        /**
         * Free bytes are available blocks times block size. For example, 1,280 blocks of 4,096
         * bytes give 5,242,880 bytes, exactly the minimum.
         */
        private long getAvailableSpace(String aPath) {
        	StatFs stat = new StatFs(aPath);
        	
        	// Get block size
        	long blockSize = stat.getBlockSize();
        	
        	// Get number of available blocks
        	long availableBlocks = stat.getAvailableBlocks();
        	
        	// Calculate available space
        	long availableSpace = availableBlocks * blockSize;
        	
        	return availableSpace;
        }
        
        /**
         * Dismissing this dialog, by any means, is the only place a space failure reaches the
         * manager, through onTaskExecutionFailed.
         */
        private void showInsufficientBootstrapSpaceDialog(String path, long availableSpace) {
        	final String message = "";
        	
        	// Show message on UI thread
    		ScorpionActivity.GetScorpionActivity().getHandler().post(new Runnable(){
    			public void run() {
    				AlertDialog dlg = (new AlertDialog.Builder(ScorpionActivity.GetActivity()))
    					.setMessage(message)
    					.create();
    				
    				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						public void onDismiss(DialogInterface arg0) {
							mManager.onTaskExecutionFailed();
						}
					});
    				dlg.show();
    			}
        	});
        }
        
        /**
         * Note: may be called from a thread other than the main thread, so
         * the dialog is posted to the main thread.
         */
        private boolean checkAvailableBootstrapSpace() {
        	// Check for space left with external storage
    		String basePath = Environment.getExternalStorageDirectory().getPath();
    		
    		// This measures the root of external storage, not m_sPathToInstall itself.
    		long availableSpace = getAvailableSpace(basePath);
    		
    		Log.i("ZipInstallerTask", "Available space at " + basePath + ": " + availableSpace);
    		
    		// compare to required
    		if (availableSpace < MINIMUM_BOOTSTRAP_REQUIRED_SPACE_BYTES) {
    			Log.e("ZipInstallerTask", "Insufficient space");
    			showInsufficientBootstrapSpaceDialog(basePath, availableSpace);
    			return false;
    		}
    		
    		// must have good space
    		return true;
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
        	if (!checkAvailableBootstrapSpace()) {
        		return false;
        	}
        	
            // if the version is the same, don't bother doing anything
            File publishedFolder = new File(m_sPathToInstall, "published_bootstrap");
            // Reuse needs both the version match from onPreExecute and the folder being present.
            // Otherwise published_bootstrap and dist are removed first, so no stale files from an
            // older archive remain.
            if (!mbResourcesAlreadyPresent || !publishedFolder.exists()) {
            	deleteFolder(publishedFolder);
            	// Also remove the legacy dist directory
            	deleteFolder(new File(m_sPathToInstall, "dist"));
                try {
                    _UnpackGameData();
                } catch (IOException e) {
                	Log.e("ZipInstallerTask", "exception", e);
                    m_Exception = e;
                    return false;
                }
                // The version is recorded only after a full extraction. If unpacking throws, it
                // returns before this line, so the next launch extracts again.
                setBootstrapVersionSetting(m_AppVersion);
            }
            
            return true;
            
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	// A false result without an exception means the space check failed. Its dialog already
        	// reports failure on dismissal, so nothing is reported here.
        	if (result) {
        		mManager.onTaskExecutionCompleted();
        	} else {
        		if (m_Exception != null) {
        			mManager.onTaskExecutionFailed();
        		}
        	}
            
        }
        
        /**
         * Returns versionName, or "NO_VERSION_AVAILABLE" on any exception. That text is then
         * stored and compared like any other version.
         */
        private String getAppVersion() {
            StringBuilder versionInfo = new StringBuilder();
            try {
                Context context = ScorpionActivity.GetActivity().getApplicationContext();
                ComponentName comp = new ComponentName(context, ScorpionActivity.class);
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
                versionInfo.append(pinfo.versionName);                       
            } catch (Exception e) {
                versionInfo.append("NO_VERSION_AVAILABLE");
            }

            return versionInfo.toString();
        }
        
        @Override
        protected void onPreExecute() {
        	// Runs on the UI thread before doInBackground, so m_AppVersion and
        	// mbResourcesAlreadyPresent are set before the background work reads them.
        	m_AppVersion = getAppVersion();
        	
        	
            String existingVersion = ScorpionActivity.GetActivity().getSharedPreferences("GamePrefsFile", Context.MODE_PRIVATE)
                    .getString("BootstrapVersion", "");
            
            boolean matchingVersions = existingVersion.equals(m_AppVersion);
            
            Log.i("ZipInstallerTask", "Existing version: " + existingVersion);
            Log.i("ZipInstallerTask", "App version: " + m_AppVersion);
            
            // Installed bootstrap data is only reused when the app version ends with a
            // parenthesis and matches the stored bootstrap version.
            boolean isHudsonVersion = m_AppVersion.endsWith(")");           
            
            // For example, an app version "1.2 (345)" equal to the stored value reuses the data.
            // "1.2" never does, even when it matches, so every launch re-extracts.
            mbResourcesAlreadyPresent = isHudsonVersion && matchingVersions;
            
            // Only when the previously stored version begins with "5.8.0" is the cached asset list
            // removed. A failed delete is only left unlogged.
            if(existingVersion.startsWith("5.8.0")) {
            	Log.i("ZipInstallerTask", "Upgrading from 5.8.0, deleting asset list cache");

                File assetListFile = new File(m_sPathToInstall, "asset_list_base.txtCache.txt");
        		boolean result = assetListFile.delete();
        		if(result) {
        			Log.i("ZipInstallerTask", "Successfully deleted asset_list_base.txtCache.txt");
        		}
            	
            }
            
            
        }
        /**
         * 5 × 1024 × 1024 = 5,242,880 bytes.
         */
        static final int MINIMUM_BOOTSTRAP_REQUIRED_SPACE_BYTES = 1024 * 1024 * 5; // 5 MB
        private boolean mbResourcesAlreadyPresent = false;
        String m_AppVersion;
        String m_sPathToInstall;

        /**
         * Streams each entry into a file under m_sPathToInstall, creating parent folders first
         * because a file entry may come before its directory entry. It copies in 8 KB chunks,
         * where zis.read returns -1 at the end of the current entry, not the whole archive. It
         * ends by creating an empty .nomedia file so media scanners skip the folder.
         */
        private void _UnpackGameData() throws IOException {
	            Context context = ScorpionActivity.GetActivity();
	            InputStream dataContent = context.getResources().getAssets().open("bootstrap.zip");
	            ZipInputStream zis = new ZipInputStream(dataContent);
	            try {
	
	                ZipEntry ze = null;
	                while ((ze = zis.getNextEntry()) != null) {
                            File outputFile = new File(m_sPathToInstall, ze.getName());
	
	                    Log.i("ZipInstallerTask", outputFile.toString());
	                
	                    File parentFolder = outputFile.getParentFile();
	                    if (!parentFolder.exists()) {
	                        parentFolder.mkdirs();     
	                    }
	                                
	                    if (ze.isDirectory()) {
	                            outputFile.mkdirs();
	                    } else {
                                    FileOutputStream fout = new FileOutputStream(outputFile);
                                    try {
	                        
	                                byte[] buffer = new byte[8192];
	                        
	                                int len;
	                                while ((len = zis.read(buffer)) != -1) {
	                                        fout.write(buffer, 0, len);
	                                }
	                        
                                    } finally {
                                        fout.close();
                                    }
	                    }
                }
	            } finally {
	                zis.close();
	            }
            
            File nomediaFile = new File(m_sPathToInstall, ".nomedia");
            nomediaFile.createNewFile();
		}
        
       /**
        * Deletes depth-first, because File.delete fails on a non-empty directory, and failed
        * deletes are ignored. For a missing folder, listFiles returns null, so only the final
        * delete runs, which then does nothing.
        */
       private void deleteFolder(File parent)  {
            File[] files = parent.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory())
                        deleteFolder(f);
                    else
                        f.delete();
                }
            }
            parent.delete();
        }

	}
	
	/**
	 * commit writes synchronously, and since this is called from doInBackground, the disk write
	 * stays off the UI thread.
	 */
	public static void setBootstrapVersionSetting(String appVersion) {
		SharedPreferences settings = ScorpionActivity.GetActivity().getSharedPreferences("GamePrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("BootstrapVersion", appVersion);
		editor.commit();
	}

	PreLaunchManager mManager;
}
