/*
 * Cordova host activity that shows over the lock screen, copies an access token, endpoints and
 * flags from its launch intent into query parameters on the launch URL, and loads that URL. On
 * create and on every resume it disconnects SignalService and stops OngoingCallForegroundService
 * if that is running. On destroy it also stops the shared RTC audio manager and disposes the
 * camera manager. Orientation changes are forwarded to a listener registered through
 * setActivityOrientationCallback.
 */
package com.peltaro.assistbox;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import ast.com.dooble.phonertc.RTCAudioManager;
import ast.com.dooble.phonertc.RTCCameraManager;
import org.apache.cordova.CordovaActivity;

import com.peltaro.assistbox.domain.service.OngoingCallForegroundService;

public class AssistBoxActivity extends CordovaActivity {
	
	private static final String TAG = "AssistBoxActivity";
	
	private String accessToken;
		
	private String mobileServiceEndpoint;
	
	private String mobileStorageEndpoint;
	
	private boolean isNotificationBased;
	
	private CallbackListener orientationCallback;	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	LogService.info(TAG, "onCreate");
    	
    	// API 27 and later use these activity methods to show over the keyguard; older versions
    	// set the equivalent window flags.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
    	    setShowWhenLocked(true);
    	    setTurnScreenOn(true);    	    
    	} else {
    	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
    	                               WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    	}
    	
    	//keep the screen on while the activity is visible
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    	
    	
        super.onCreate(savedInstanceState);
        
        SignalService.getInstance().disconnect();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The task is sent behind others at once, but setup and URL loading below still run.
            if (extras.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
            // Each string extra is copied only when present, so an absent one leaves its field
            // null on a new instance.
            if (extras.getString("accessToken") != null) {
                setAccessToken(extras.getString("accessToken"));
            }
            if (extras.getString("mobileServiceEndpoint") != null) {
                setMobileServiceEndpoint(extras.getString("mobileServiceEndpoint"));
            }
            if (extras.getString("mobileStorageEndpoint") != null) {
                setMobileStorageEndpoint(extras.getString("mobileStorageEndpoint"));
            }
            if (extras.getString("endpoint") != null) {
            	ServicePath.setApplicationEndpoint(this, extras.getString("endpoint"));
            }
            
            // getInt yields 0 when the extra is absent, so the preference is then set to 0.
            preferences.set("splashScreenResourceId", extras.getInt("splashScreenResourceId"));
            
            // A missing isNotificationBased extra reads as false.
            setNotificationBased(extras.getBoolean("isNotificationBased"));
        }
        ServicePath.setApplicationEndpointIfNotSet(this);

        // Values are appended as plain text; with no extras the URL gains
        // ?accessToken=null&externalSystem=true&mobileServiceEndpoint=null&mobileStorageEndpoint=null&isNotificationBased=false.
        launchUrl = launchUrl + "?accessToken=" + getAccessToken();
        launchUrl = launchUrl + "&externalSystem=true";
        launchUrl = launchUrl + "&mobileServiceEndpoint=" + getMobileServiceEndpoint();
        launchUrl = launchUrl + "&mobileStorageEndpoint=" + getMobileStorageEndpoint();
        launchUrl = launchUrl + "&isNotificationBased=" + isNotificationBased();

        loadUrl(launchUrl);
        
        // Disconnect runs both before and after loadUrl, and any running ongoing-call service is
        // then stopped.
        SignalService.getInstance().disconnect();
        stopOngoingCallForegroundService(); 
    }      

    @Override
    public void onPause() {
        LogService.info(TAG, "onPause");
        super.onPause();
    }
    
    @Override
    public void onResume() {
        LogService.info(TAG, "onResume");
        
        // onResume also follows onCreate, so this disconnect and stop repeat on first start as
        // well as on every return to the foreground, before super.onResume.
        SignalService.getInstance().disconnect();
        stopOngoingCallForegroundService(); 
        
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        LogService.info(TAG, "onDestroy");
        
        // Any exception is swallowed so super.onDestroy always runs; if stopping audio throws, the
        // camera disposal and service stop after it are skipped.
        try {
	        RTCAudioManager.getInstance(getApplicationContext()).stop();
	        RTCCameraManager.dispose();
	        stopOngoingCallForegroundService();
        }
        catch(Exception ex){}
        
        super.onDestroy();
    }    
    
    /**
     * Only one listener is kept; a later call replaces it, and null turns forwarding off.
     */
    public void setActivityOrientationCallback(CallbackListener callback) {
    	orientationCallback = callback;
    } 
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LogService.info(TAG, "Orientation changed to " + newConfig.orientation);
        
        // onResponse gets no arguments; the new orientation value only goes to the log.
        if(orientationCallback != null) {
        	orientationCallback.onResponse();
        }
    }
    
    @Override
	public void onBackPressed() {
        LogService.info(TAG, "onBackPressed");   
    }



	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getMobileServiceEndpoint() {
		return mobileServiceEndpoint;
	}

	public void setMobileServiceEndpoint(String endpoint) {
		this.mobileServiceEndpoint = endpoint;
	}

	public String getMobileStorageEndpoint() {
		return mobileStorageEndpoint;
	}

	public void setMobileStorageEndpoint(String endpoint) {
		this.mobileStorageEndpoint = endpoint;
	}

	public boolean isNotificationBased() {
		return isNotificationBased;
	}

	public void setNotificationBased(boolean isNotificationBased) {
		this.isNotificationBased = isNotificationBased;
	}
	
	/**
	 * Delivers a STOP_SERVICE action through a start call instead of stopService, and does nothing
	 * when isRunning reports false.
	 */
	private void stopOngoingCallForegroundService() { 
		LogService.info(TAG, "stopOngoingCallForegroundService");
		
		if(OngoingCallForegroundService.isRunning()) {			 
			Intent stopIntent = new Intent(this, OngoingCallForegroundService.class);
			stopIntent.setAction("STOP_SERVICE");
			// API 26 and later deliver the intent with startForegroundService; earlier versions
			// use startService.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(stopIntent);
			} else {
				startService(stopIntent);
			}
        }
	}
}
