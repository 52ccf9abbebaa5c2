/*
 * Hosts the shared advanced-preferences fragment in a container layout, sets the screen title, and
 * keeps the screen on when the stored "keep.screen.on" flag is true. Back navigation asks the
 * fragment whether anything was edited. An untouched screen closes normally. An edited screen
 * finishes with RESULT_OK only when the fragment's validation passes; if validation fails, the
 * screen stays open while the fragment shows its error dialog.
 */
package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.velderen.amplify.android.util.Util;

//Handles the MPOS advanced preferences
public class PreferencesAdvanced extends AppCompatActivity {
	private final String TAG = PreferencesAdvanced.class.getSimpleName();
	protected boolean onCreateOptionsMenuCalled;
	private PreferencesAdvancedFragment apFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setContentView(this, R.layout.mob_sh_preference_fragment_container);

		// getInstance caches one static fragment, so a recreated activity attaches the same
		// fragment object again.
		if (apFragment == null) {
			apFragment = PreferencesAdvancedFragment.getInstance();
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(GlobalState.getResId(getApplication(), "id", "prefs_container"), apFragment);
		ft.commit();

		setTitle(getString(GlobalState.getResId(getApplication(), "string", "mob_sh_app_name")) + " "
				+ getString(GlobalState.getResId(getApplication(), "string", "mob_sh_pref_title")) + "");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag defaults to false, so the window flag is added only when the preference was
		// explicitly stored as true.
		final boolean keepScreenOn = prefs.getBoolean("keep.screen.on", false);

		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}

	/**
	 * This method is called when the Back button is selected on the "Preferences" screen.
	 *
	 * @param view
	 */
	public void onBackButtonClick(View view) {
		this.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// The fragment sets this flag on any preference change or restore-defaults, so untouched
		// settings skip validation entirely.
		if (!apFragment.advancedOptionsChanged()) {
			super.onBackPressed();
		}
		else if (apFragment.areSettingsValid()) {
			// Intent will not be used other than to indicate that we are finishing with an OK status.
			Intent intent = new Intent();

			// Without a parent activity the result is set on this activity, otherwise on the parent.

			if (getParent() == null) {
				setResult(Activity.RESULT_OK, intent);
				Log.i(TAG, "RESULT_OK returned in base intent, advanced preferences");
			}
			else {
				getParent().setResult(Activity.RESULT_OK, intent);
				Log.i(TAG, "RESULT_OK returned in parent intent, advanced preferences");
			}

			finish();
		}
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		SuperclassActivity.commonOnResume(this, TAG, true);
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
		SuperclassActivity.commonOnPause(this, TAG, this.isFinishing());

	}

	/**
	 * Restarts the screen by finishing and launching a new instance, so onCreate runs again and
	 * rebuilds the layout and title.
	 */
	protected void refresh() {
		finish();
		Intent i = new Intent(this, PreferencesAdvanced.class);
		i.setAction(Intent.ACTION_CONFIGURATION_CHANGED);
		startActivity(i);
	}

	static String copyright() {
		return "\n\n"
				+ "LICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\n"
				+ "COPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\n"
				+ "US Government Users Restricted Rights - Use, duplication or\n"
				+ "disclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n";
	}

}
