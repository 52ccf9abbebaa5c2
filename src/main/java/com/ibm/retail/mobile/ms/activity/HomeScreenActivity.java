/*
 * Extends the library home screen activity and supplies four pages by position: 0 home, 1
 * settings, 2 help, 3 about. getFragmentAtIndex and getFragmentIdAtIndex share this mapping. Each
 * fragment is created on first request and cached in a field, so later requests return the same
 * object. onCreate loads AppProperties before the base setup runs, because isHomeScreenEnabled
 * reads it. onCreate also applies the keep-screen-on preference. Starting to shop opens
 * MainActivity and closes this screen.
 */
package com.ibm.retail.mobile.ms.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ibm.retail.mobile.ms.util.AboutUtil;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.velderen.amplify.android.fragment.HTMLFragment;
import com.velderen.amplify.android.fragment.HelpFragment;
import com.velderen.amplify.android.util.Constants;

public class HomeScreenActivity extends com.velderen.amplify.android.activity.HomeScreenActivity {

	
	private static final String TAG  = "HomeScreenActivity";
	
	/**
	 * The four IDs are returned by getFragmentIdAtIndex for positions 0 to 3; HOME is also
	 * returned by getHomeScreenFragmentID.
	 */
	public static final String HOME_FRAGMENT_ID = "HOME";

	public static final String SETTINGS_FRAGMENT_ID = "SETTINGS";

	public static final String HELP_FRAGMENT_ID = "HELP";

	public static final String ABOUT_FRAGMENT_ID = "ABOUT";

	static final String COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n";
	
	/**
	 * Application properties
	 */
	protected AppProperties mAppProperties;
	
	/**
	 * Declared with the library type but filled with this package's HomeScreenFragment.
	 * getHomeScreenFragment and position 0 share this field, so both return the same object.
	 */
	private com.velderen.amplify.android.fragment.HomeScreenFragment homeFragment;

	/**
	 * Set by onSectionAttached for section numbers 1 to 4.
	 */
	private CharSequence mTitle;
	
	private PreferencesFragment settingsFragment;

	private HelpFragment helpFragment;

	private HTMLFragment aboutFragment;

	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// get our application properties
        try {
            // This runs before super.onCreate, so the properties are loaded before the base class
            // setup. On failure the error is logged and mAppProperties stays null.
            mAppProperties = AppProperties.getInstance(getBaseContext());
        } catch (Throwable t) {
            Log.w(TAG, "Unable to create AppProperties.", t);
        }
        
		super.onCreate(savedInstanceState);
		
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is off unless the preference was saved as true.
		boolean keepScreenOn = sharedPref.getBoolean("keep.screen.on", false);
        if (keepScreenOn) {
        	// keep screen on
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
	}
	
	@Override
	protected boolean isHomeScreenEnabled() {
		return mAppProperties.isHomeScreenEnabled();
	}

	@Override
	protected void startMainActivity() {
		// A null view is passed because this call does not come from a click.
		startShopping(null);
		
	}

	@Override
	protected Fragment getHomeScreenFragment() {
		if(homeFragment == null){
			homeFragment = new HomeScreenFragment();
		}
		return homeFragment;
	}

	/**
	 * Positions outside 0 to 3 return null. For example, position 2 first builds a help fragment
	 * for index.html under the help assets folder and then returns that same fragment on every
	 * later call.
	 */
	@Override
	protected Fragment getFragmentAtIndex(int position) {
		Fragment toReturn = null;
		if(position == 0){
			if(homeFragment == null){
				homeFragment = new HomeScreenFragment();
			}
			toReturn = homeFragment; 
		}
		else if(position == 1){
			if(settingsFragment == null){
				settingsFragment = PreferencesFragment.getInstance();
			}
			toReturn = settingsFragment;
		}
		else if(position == 2){
			if(helpFragment == null){
				helpFragment = HelpFragment.getInstance("file:///android_asset/help", HelpActivity.DEFAULT_PAGE, false);
			}
			toReturn = helpFragment;
		}
		else if(position == 3){
			if(aboutFragment == null){
				// The about HTML is generated only once, when this fragment is first created.
				aboutFragment = HTMLFragment.getInstance(AboutUtil.getInstance().generateAboutHTML(this), Constants.DIALOG_NO_BUTTON, true);
			}
			toReturn = aboutFragment;
		}
		return toReturn;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSectionAttached(int number) {
		// Numbers other than 1 to 4 leave mTitle unchanged.
		switch (number) {
		case 1:
			mTitle = getString(GlobalState.getResId(this, "string", "title_section1"));
			break;
		case 2:
			mTitle = getString(GlobalState.getResId(this, "string", "title_section1"));
			break;
		case 3:
			mTitle = getString(GlobalState.getResId(this, "string", "title_section1"));
			break;
		case 4:
			mTitle = getString(GlobalState.getResId(this, "string", "title_section1"));
			break;
		}
	}
	
	/**
	 * This callback handles the start shopping button click.
	 * 
	 * @param view
	 *            is the view for which the click was registered
	 */
	public void startShopping(View view) {
		// invoke the activity
		startActivity(new Intent(this, MainActivity.class));
		// Finishing here removes the home screen from the back stack after MainActivity is
		// launched.
		finish();
	}

	static String copyright() {
        return COPYRIGHT;
    }
 
	/**
	 * Uses the same position mapping as getFragmentAtIndex; unknown positions return null.
	 */
	@Override
	protected String getFragmentIdAtIndex(int position) {
		String fragmentId = null;
		if (position == 0) {
			fragmentId = HOME_FRAGMENT_ID;
		}
		else if (position == 1) {
			fragmentId = SETTINGS_FRAGMENT_ID;
		}
		else if (position == 2) {
			fragmentId = HELP_FRAGMENT_ID;
		}
		else if (position == 3) {
			fragmentId = ABOUT_FRAGMENT_ID;
		}
		return fragmentId;
	}

	@Override
	protected String getHomeScreenFragmentID() {
		return HOME_FRAGMENT_ID;
	}
}
