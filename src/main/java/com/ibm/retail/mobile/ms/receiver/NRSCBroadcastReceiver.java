/*
 * Logs the action of every broadcast it receives, and when that action is boot completion it
 * starts NRSCLocationService with an explicit intent.
 */
package com.ibm.retail.mobile.ms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ibm.retail.mobile.ms.service.NRSCLocationService;

/**
 * Starts the NRSC location service once the device has booted.
 */
public class NRSCBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "NRSCBroadcastReceiver";

	public NRSCBroadcastReceiver() {
		Log.i(TAG, "BroadcastReceiver created");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.i(TAG, "Starting NRSCLocationService");
			// The intent names the service class directly, so it reaches only that component in
			// this application.
			Intent i = new Intent(context, NRSCLocationService.class);
			context.startService(i);
		}
	}

}
