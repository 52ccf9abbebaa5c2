/*
 * Keeps the process's Application object in a static field so code without a Context can reach it;
 * getContext and getInstance both return that one field, which stays null until onCreate has run.
 */
package com.ibm.retail.mobile.ms;

import android.app.Application;
import android.util.Log;

public class NRSCApplication extends Application {
	// ================================================================================
	// Class constants
	// ================================================================================

	private static final String TAG = "NRSCApplication";

	// ================================================================================
	// Class data
	// ================================================================================

	private static NRSCApplication sInstance;

	// ================================================================================
	// Application lifecycle
	// ================================================================================
	@Override
	public void onCreate() {
		Log.i(TAG, "Creating");
		super.onCreate();

		// Set only here, after the framework calls onCreate, so any static access made earlier in
		// startup sees null.
		sInstance = this;
	}


	// ================================================================================
	// Public methods
	// ================================================================================
	public static NRSCApplication getContext() {
		return sInstance;
	}

	/**
	 * Same result as getContext, under a second name.
	 */
	public static NRSCApplication getInstance() {
		return sInstance;
	}

}
