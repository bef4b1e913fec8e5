/*
 * Opens the Play Store page for a product id, and as an activity only sets its title from
 * configuration. showProduct tries the market: scheme first and falls back to an https store page
 * when no app handles it.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class GooglePlayStoreViewActivity extends NimbleActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A value of 0 means no title resource is configured, so the default title stays.
        int titleNameResID = NimbleApplicationConfiguration.getConfigValueAsInt("NimbleArubaGooglePlayStoreActivityTitle");
        if (titleNameResID != 0)
        	this.setTitle(titleNameResID);
		
    }
	
	
	
	/**
	 * Returns false only for an empty identifier, and true whenever the identifier is non-empty,
	 * whichever branch ran. A null identifier throws on isEmpty.
	 */
	public static boolean showProduct(final String itemIdentifier) {
		boolean enabled = false;
		
		if (!itemIdentifier.isEmpty()) {
			final Activity activity = ApplicationEnvironment.getCurrentActivity();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			try {
				intent.setData(Uri.parse("market://details?id=" + itemIdentifier));
				activity.startActivity(intent);
				
			} catch (ActivityNotFoundException e) {
				String message = "Error Loading Google Play Store View, not installed : \n" + e.getMessage();
				Log.Helper.LOGW(GooglePlayStoreViewActivity.class, message);
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + itemIdentifier));
				activity.startActivity(intent);
			} catch (Exception e) {
				String message = "Exception Loading Google Play Store View : \n" + e.getMessage();
				Log.Helper.LOGE(GooglePlayStoreViewActivity.class, message);
				intent.setData(Uri.parse("https://details?id=" + itemIdentifier));
			}
			enabled = true;
		}
		
		return enabled;
	}
}
