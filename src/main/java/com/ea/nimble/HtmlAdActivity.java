/*
 * A full-screen activity that shows an HTML ad in a WebView, with an "X" close button in the top
 * right corner. showAdURL starts it with the URL as an Intent extra, and onCreate loads that URL.
 * A touch-down on the page reports onAdClicked, and closing reports onDismiss. Both native calls
 * run through Utility.runOnWorkerThread, so the UI thread only finishes the activity.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

public class HtmlAdActivity extends NimbleActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A value of 0 means no title resource is configured.
        int titleNameResID = NimbleApplicationConfiguration.getConfigValueAsInt("NimbleArubaHtmlAdActivityTitle");
        if (titleNameResID != 0)
        	this.setTitle(titleNameResID);
        
        
        RelativeLayout arubaLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams arubaLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		arubaLayout.setLayoutParams(arubaLayoutParams);
		
    	WebView arubaAdView = new WebView(this);
    	RelativeLayout.LayoutParams arubaWebViewParams = new RelativeLayout.LayoutParams(	LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	arubaWebViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	arubaWebViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
    	arubaAdView.setLayoutParams(arubaWebViewParams);
    	
		Button arubaButton = new Button(this);
		RelativeLayout.LayoutParams arubaButtonParams = new RelativeLayout.LayoutParams(	LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		arubaButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		arubaButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		arubaButton.setLayoutParams(arubaButtonParams);
		arubaButton.setText("X");
		arubaButton.setTextColor(Color.BLACK);
		arubaButton.setTextSize(14);
		arubaButton.setId(666);
		
		// getExtras() returns null when the activity is started without extras. showAdURL always
		// adds "URL", so launches made through it have extras.
		if (this.getIntent().getExtras().containsKey("URL")) {
			arubaAdView.loadUrl(this.getIntent().getExtras().getString("URL"));
		}
		
		
		arubaButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// onDismiss is queued on a worker thread while finish() runs at once, so the two
				// are not ordered against each other.
				Utility.runOnWorkerThread(new Runnable() {
					public void run() {
						onDismiss();
					}
				});
				finish();
			}

		});
		
		// Every ACTION_DOWN counts as a click, including touches that begin a scroll. Returning
		// false lets the WebView still handle the gesture.
		arubaAdView.setOnTouchListener (new View.OnTouchListener() {
		
			@Override
            public boolean onTouch (View v, MotionEvent event) {  
				
                if (event.getAction() == MotionEvent.ACTION_DOWN) { 
                	Utility.runOnWorkerThread(new Runnable() {
    					public void run() {
    						onAdClicked();
    					}
					});
                } 
                
                // Propagate the event to the WebView, so that links can work.   
                return false;  
            }  
		});
		
		arubaLayout.addView(arubaAdView);
		arubaLayout.addView(arubaButton);
		
		setContentView(arubaLayout);		
		
    }
	
	/**
	 * The same close behaviour as the button listener, in the form of a handler that takes a View.
	 */
	public void closeClick(View entryPoint) {
		Utility.runOnWorkerThread(new Runnable() {
			public void run() {
				onDismiss();
			}
		});
		finish();
	}
	
	/**
	 * Needs a current activity from ApplicationEnvironment to serve as the launch context; the new
	 * activity reads the "URL" extra in onCreate.
	 */
	public static void showAdURL(String url) {
		
		final Activity activity = ApplicationEnvironment.getCurrentActivity();
		
		// Launch the ad activity with the URL to show
		Intent adIntent = new Intent(activity , HtmlAdActivity.class);
		adIntent.putExtra("URL", url);
		activity.startActivity(adIntent);
	}
	
	public static native void onAdClicked();
	public static native void onDismiss();
}
