/*
 * Runs one shared HSMDecoder barcode scanner tied to a single MainActivity at a time. getInstance
 * lazily builds the instance through FactoryImpl. activate licenses the decoder with
 * ActivationManager and then calls init, which configures the HSMDecoder and registers
 * MainActivity as its result listener. scanBarcode ties these steps together: it tears the session
 * down when the activity changes, activates if needed, then turns decoding on and starts a scan.
 * Two flags hold the shared state: scannerActive is set after a successful license activation and
 * scannerInitialized after init. The deactivate methods clear both flags and dispose the decoder;
 * release only drops the camera connection.
 */
package com.ibm.retail.mobile.ms.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.honeywell.barcode.HSMDecoder;
import com.honeywell.license.ActivationManager;
import com.honeywell.license.ActivationResult;
import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;

/**
 * This class contains methods associated with operation of the Honeywell 
 * Imager Scanner hardware.
 *
 */
public class HWScannerSingleton {

	private static final String TAG = "HWScanner";
	
	public static final int[] MY_TEMP_DEC_SYM_ALL = {436273169, 436273156, 436273157, 436277249, 436277250, 436277254,
			436277255, 436281345, 436281347, 436281348, 436285441, 436285443, 436285444, 436289537, 436293633,
			436297729, 436310017, 436314113, 436334593, 436346881, 436346882, 436346883, 436375553, 1073808386,
			436379649};
	
	/**
	 * Set at the end of init and cleared by deactivate; scanBarcode and release act only while it
	 * is true.
	 */
	protected boolean scannerInitialized = false;
	/**
	 * Becomes true only when ActivationManager returns SUCCESS, and init is never reached before
	 * that.
	 */
	protected boolean scannerActive = false;
	
	/**
	 * Static, so every getInstance caller gets the same object once it has been created.
	 */
	protected static HWScannerSingleton instance; // hosts the singleton instance
	protected MainActivity mainActivity; // Needed so we can invoke the result handler
	protected HSMDecoder hsmDecoder;
	
	protected String packageName;
	
	private Intent previewIntent;
	
	/**
	 * If the factory throws, including a ClassCastException from the cast, the error is logged and
	 * null is returned; instance stays null, so the next call tries again.
	 */
	public static HWScannerSingleton getInstance() {
		if(instance == null) {
			try { 
				instance = (HWScannerSingleton)FactoryImpl.getInstance().createObject("hwScannerSingleton"); 
			} catch (Throwable ex) {
				Log.e(TAG, "Unable to instantiate HWScannerSingleton", ex);
			}
		}
		return instance;
	}
	
	/**
	 * The guard turns repeated calls into no-ops until deactivate clears scannerInitialized.
	 */
	protected void init(MainActivity mainActivity, byte [] licenseData) {
		Log.i(TAG, "init() initialized = "+scannerInitialized);
		if (!scannerInitialized) {
			this.mainActivity = mainActivity;
			
			// deactivate never clears packageName, so the preview intent is built once per
			// instance even across several init cycles.
			if (packageName == null) {
				packageName = this.mainActivity.getPackageName();
				previewIntent = new Intent("android.intent.action.decode", null);
				previewIntent.setComponent(new ComponentName(packageName, "com.ibm.retail.mobile.ms.activity.HWCameraPreview"));
			}
			
			Log.i(TAG, "**HW** new HSMDecoder()...packageName="+packageName);
			hsmDecoder = HSMDecoder.getInstance(this.mainActivity);
			// Decoded results are delivered to MainActivity through this listener, which is why
			// mainActivity must be the current activity.
			hsmDecoder.addResultListener(this.mainActivity);		// Mainactivity implements HSMDecoder.OnResultListener
			hsmDecoder.keepCameraInitialized(true);					// Toggle if preview should always be visible
			
			// Enable the symbologies configured in the app properties
			enableSymbologies();			
						
	        hsmDecoder.enableFlashOnDecode(false);					// Turn on Flash when a barcode is scanned successfully
			hsmDecoder.enableSound(true);							// Turn on sound when a barcode is scanned successfully
			hsmDecoder.enableAimer(true);							// Turn on Aimer frame
			hsmDecoder.setAimerColor(Color.RED);
			hsmDecoder.setOverlayText(mainActivity.getString(GlobalState.getResId(mainActivity, "string", "mob_sh_scanner_prompt")));
			int textColor = this.mainActivity.getResources().getColor(GlobalState.getResId(this.mainActivity.getApplication(), "color", "mob_sh_scan_text"));
			hsmDecoder.setOverlayTextColor(textColor);
			// Decoding is left off after setup; scanBarcode enables it just before each scan.
			hsmDecoder.enableDecoding(false);

			scannerInitialized = true;
		}
	}
	
	/**
	 * If AppProperties cannot be loaded, the failure is logged and the enableSymbology call is
	 * skipped.
	 */
	protected void enableSymbologies() {
		AppProperties p = null;
		try {
			p = AppProperties.getInstance(mainActivity.getBaseContext());
		} catch (Throwable t) { 
			Log.e(TAG, "Unable to get app properties", t);
		}
		
		if (p != null) {
			Log.i(TAG, "Enabling symbologies...");
			hsmDecoder.enableSymbology(p.getHoneywellSymbologies());
		}
		
	}
	
	/**
	 * Activation is tried only while inactive and with non-null license data. A failed result
	 * leaves scannerActive false, so init is skipped and the next call tries activation again.
	 */
	public void activate(MainActivity mainActivity, byte [] licenseData, int timeOut) {
		Log.i(TAG, "**HW** activate() scannerActive="+scannerActive+" file="+(licenseData != null ? licenseData.length+" bytes" : "null")+" timeout="+timeOut);
		if (!scannerActive && licenseData != null) {
			ActivationResult result = ActivationManager.activate(mainActivity, "", licenseData);
			if (result == ActivationResult.SUCCESS) {
				Log.i(TAG, "Activation Result: "+result);
				scannerActive = true;
			} else {
				Log.e(TAG, "Activation Result: "+result);
			}
		}
		if(scannerActive && !scannerInitialized) {
			init(mainActivity, licenseData);
		}
	}

	/**
	 * Both flags and the activity reference are cleared before the shared decoder is disposed, so
	 * the next scanBarcode activates and initializes again from scratch. This does nothing if init
	 * never ran.
	 */
	public void deactivate(boolean stopUI) {
		Log.i(TAG, "deactivate(" + stopUI + ") scannerActive = " + scannerActive);
        if (scannerInitialized) {
        	scannerInitialized = false;
        	scannerActive = false;
			mainActivity = null;
			Log.i(TAG, "**HW** HSMDecoder.disposeInstance()");
            HSMDecoder.disposeInstance();
        }
        Log.i(TAG, "deactivated");
	}
	
	public void deactivate() {
		Log.i(TAG, "deactivate() scannerActive = " + scannerActive);
        if (scannerInitialized) {
        	scannerInitialized = false;
        	scannerActive = false;
			mainActivity = null;
			Log.i(TAG, "**HW** HSMDecoder.disposeInstance()");
            HSMDecoder.disposeInstance();
        }
        Log.i(TAG, "deactivated");
	}
	
	public void scanBarcode(MainActivity mainActivity, byte [] licenseFile, int timeout) {
		Log.i(TAG, "scanBarcode()");
		// The check compares references. A different activity object forces a full teardown, so
		// the listener and overlay are rebuilt against the new activity.
		if(mainActivity != this.mainActivity) deactivate();
		
		if(!scannerActive) activate(mainActivity, licenseFile, timeout);		
		
		// If activation failed or no license data was given, the call only logs the error.
		if(true == scannerInitialized ){
			Log.i(TAG, "**HW** hsmDecoder.ScanBarcode()");
//			enableDecoding must be called prior to scanBarcode to turn on the camera
			hsmDecoder.enableDecoding(true);  
			hsmDecoder.scanBarcode();
		}
		else {  
			Log.e(TAG, "**HW** scanBarcode called and scanner not initialized");
        }
	}	
	
	/**
	 * The flags are left unchanged, so a later scanBarcode reuses the decoder without activating
	 * again.
	 */
	public void release() {
		if(true == scannerInitialized ){
			Log.i(TAG, "**HW** hsmDecoder.ReleaseCameraConnection()");
			//Clean-up camera connection held when app is no longer actively scanning
			hsmDecoder.releaseCameraConnection();
		}
	}
	
}
