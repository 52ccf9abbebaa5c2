/*
 * Keeps the library MainActivity's startup and adds one info log entry after creation;
 * HomeScreenActivity launches it.
 */
package com.braleza.android.amplify.ams.ext;

import android.os.Bundle;
import android.util.Log;

public final class MainActivity extends com.ibm.retail.mobile.ms.activity.MainActivity {
	public final static String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2018 Example Retail Systems, Inc.\n\n";
	static final public String copyright() {
		return COPYRIGHT;
	}

	private static final String TAG = "ext.MainActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The base setup runs first, so the log marks a completed create.
		super.onCreate(savedInstanceState);
			
		Log.i(TAG, "created");
	}
}
