package com.velderen.amplify.emdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Superclass for EMDK Devices.
 *
 */
public class EMDKDevice extends BroadcastReceiver {
	static final String COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Sample Retail Systems Ltd. (SRS)\n" 
    	+ "COPYRIGHT (C) 1996, 2012 Sample Retail Systems Ltd.  All Rights Reserved.\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with SRS Ltd.\n\n";
	
	public static final String TAG = EMDKDevice.class.getSimpleName();

    public static final String ZEBRA_DATAWEDGE_PACKAGE = "com.symbol.datawedge";
    public static final String DATAWEDGE_PACKAGE = "com.motorolasolutions.emdk.datawedge";
    public static final String CUSTOM_ACTION = "com.velderen.amplify.EMDKScannerAction";
    // legacy custom action, still listened for
    public static final String OLD_CUSTOM_ACTION ="com.tcx.MC40ScannerAction";
    
	// used to enable or disable the scanner on DataWedge-enabled devices
	public static final String SCANNERINPUTPLUGIN = "com.motorolasolutions.emdk.datawedge.api.ACTION_SCANNERINPUTPLUGIN";
	public static final String SCANNERINPUTPLUGIN_ENABLE = "ENABLE_PLUGIN";
	public static final String SCANNERINPUTPLUGIN_DISABLE = "DISABLE_PLUGIN";

	public static final String SOFTSCANTRIGGER_ACTION = "com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER";
	public static final String SOFTSCANTRIGGER_START_SCANNING = "START_SCANNING";
	public static final String SOFTSCANTRIGGER_STOP_SCANNING = "STOP_SCANNING";
	
	public static final String EXTRA_PARAMETER = "com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER";
	

	public static final String DATA_STRING_TAG = "com.motorolasolutions.emdk.datawedge.data_string";
	public static final String LABEL_TYPE_TAG = "com.motorolasolutions.emdk.datawedge.label_type";
	
	protected final Context context;
	
	protected EMDKScannerResultsCallback scanCallback;
	
	/**
	 * Creates a new EMDK device and starts listening for scans.
	 */
	public EMDKDevice(Context context) {
		Log.i(TAG,"Creating " + this.getClass().getSimpleName());
        // The application context is kept so that registering here and unregistering in close()
        // use the same context, not tied to the caller's activity.
        this.context = context.getApplicationContext();
        registerForScanIntents();
	}

    protected void registerForScanIntents(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CUSTOM_ACTION);
        intentFilter.addAction(OLD_CUSTOM_ACTION);
        getContext().registerReceiver(this, intentFilter);
    }

    public Context getContext(){
        return context;
    }

    /**
	 * Returns whether scanner is on
	 * @return whether the scanner was last set to enabled
	 */
	public static boolean isEnabled(){
		// This is the last requested state. It is set before the queued broadcast is actually
		// sent, so it can run ahead of the hardware.
		return sEnabled;
	}
	
	private static boolean sEnabled;
	private static final boolean TRACE_BROADCASTS = false;
	
	/**
	 * A single thread sends requests one at a time in call order, so enable and disable broadcasts
	 * cannot overtake each other.
	 */
	private static final ExecutorService sBroadcastExecutorService = Executors.newSingleThreadExecutor();
	/**
	 * Set at class load, so a broadcast within 100 ms of loading is also held back.
	 */
	private static long sPreviousBroadcastTimeMillis = System.currentTimeMillis();
	private static final long MIN_BROADCAST_INTERVAL_MILLIS = 100;
	
	/** Enable or disable the scanner.
	 * Method is asynchronous.
	 * 
	 * @param tag log tag of the caller
	 * @param context
	 * @param enabled whether to enable or disable the scanner (no scan events are reported when disabled)
	 * @param delayBeforeSending delay before sending the broadcast
	 */
	public static void setScannerHardware(final String tag, Context context, final boolean enabled, final int delayBeforeSending) {
		// Set synchronously, so isEnabled reports the request before the broadcast is sent.
		sEnabled = enabled;
		
		// Broadcasts are sent on a single thread, after the given delay
		// and no more often than MIN_BROADCAST_INTERVAL_MILLIS
		Log.i(tag, "Enqueuing request to "+ (enabled ? "enable" : "disable") + " scanner");
		final Context app = context.getApplicationContext();
		sBroadcastExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				// The delay is in milliseconds. Zero or a negative value skips the wait.
				if (delayBeforeSending > 0) {
					try {
						Thread.sleep(delayBeforeSending);
					} catch (InterruptedException e) {
						// The interrupt flag is restored, but the broadcast is still sent.
						Thread.currentThread().interrupt();
					}
				}
				final long now = System.currentTimeMillis();
				final long then = sPreviousBroadcastTimeMillis;
				final long delta = now - then;
				// For example, a previous broadcast at 1000 ms and now at 1040 ms sleeps 60 ms,
				// keeping broadcasts at least 100 ms apart. The caller's delay counts toward this
				// gap.
				if (delta < MIN_BROADCAST_INTERVAL_MILLIS) {
					try {
						Thread.sleep(MIN_BROADCAST_INTERVAL_MILLIS-delta);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				Log.i(TAG, "(for "+tag+") Broadcasting intent to "+ (enabled ? "enable" : "disable") + " scanner");
				Intent intent = new Intent();
				intent.setAction(SCANNERINPUTPLUGIN);
				intent.putExtra(EXTRA_PARAMETER, enabled ? SCANNERINPUTPLUGIN_ENABLE :
					SCANNERINPUTPLUGIN_DISABLE);
				app.sendBroadcast(intent);
				// Read and written only on the executor thread, and stamped after sending so the
				// gap covers the send itself.
				sPreviousBroadcastTimeMillis = System.currentTimeMillis();
			}
		});
	}
	
	/**
	 * Register the call back for the scan result.
	 * 
	 */
	public void setOnEMDKScanResultCallback(EMDKScannerResultsCallback callback){
		// Replaces any previous callback. With null, scans are dropped.
		scanCallback=callback;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the two registered scan actions reach the callback. Without a callback, they are
		// ignored.
		if(scanCallback!=null && (intent.getAction().equals(CUSTOM_ACTION) || intent.getAction().equals(OLD_CUSTOM_ACTION))){
			scanCallback.onEMDKScanResult(intent);
		}
	}
	
	/**
	 * Shutdown the receiver to release system resources.
	 */
	public void close() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so call
		// this only once.
		context.unregisterReceiver(this);
	}

	static String copyright() {
		return COPYRIGHT;
	}
}
