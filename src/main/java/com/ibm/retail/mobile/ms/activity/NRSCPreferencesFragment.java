/*
 * Adds a location-sharing checkbox to the preference screen on devices at or above
 * NRSCConstants.LOCATION_MIN_ANDROID_SDK_INT and keeps it in step with the stored preference and
 * the location permission. initializePreferences places the box after the superclass's entries,
 * first clearing the stored value when the permission has been revoked. Clicking the unchecked box
 * without the permission asks for the permission instead of checking the box.
 * onRequestPermissionsResult then writes the outcome to the shared preference, and onResume copies
 * that value back into the box.
 */
package com.ibm.retail.mobile.ms.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

import com.ibm.retail.mobile.ms.util.GlobalState;
import com.ibm.retail.mobile.ms.util.NRSCConstants;

/********************************* Start of class prologue **********************************
 *
 * Class:				NRSCPreferencesFragment
 *
 * Description:         Adds the NRSC specific preferences to the common preferences
 *                      handled by the superclass.
 * 
 *
 *********************************** End of class prologue **********************************/
public class NRSCPreferencesFragment extends PreferencesFragment
{
	private static final boolean ALLOW_ALERT_POPUPS_SETTING_ENABLED = false;

	/**
	 * Set in onCreate and read in onResume and onRequestPermissionsResult, which rely on onCreate
	 * having run first.
	 */
	private SharedPreferences mSharedPreferences;

	private class MyCheckBoxPreference extends CheckBoxPreference
	{
		MyCheckBoxPreference(final Context context)
		{
			super(context);
		}

		/**
		 * Only an unchecked box on API 23 or later without the permission is intercepted: the
		 * permission is requested and the box stays unchecked. Support fragments accept request
		 * codes only in the lower 16 bits, hence the mask, and onRequestPermissionsResult matches
		 * the same masked value.
		 */
		@Override
		protected void onClick()
		{
			// If location permission is missing, request it instead of
			// checking the box
			if (!isChecked() &&
			    Build.VERSION.SDK_INT >= 23 &&
			    ContextCompat.checkSelfPermission(getActivity(),
			                                      Manifest.permission.ACCESS_COARSE_LOCATION)
			    != PackageManager.PERMISSION_GRANTED)
			{
				// The lower 16 bits of the location permission request code
				requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
				                   NRSCConstants.PERMISSION_REQUEST_LOCATION & 0xFFFF);
			}
			else
			{
				// Unchecking, or checking while the permission is held, toggles the box normally
				// and persists it under its key.
				super.onClick();
			}
		}	
	}

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (Build.VERSION.SDK_INT >= NRSCConstants.LOCATION_MIN_ANDROID_SDK_INT)
		{
			// Example: after a grant, onRequestPermissionsResult stores true while the box still
			// shows unchecked; this step copies the stored true into the box.
			final CheckBoxPreference chkbox = (CheckBoxPreference )getPreferenceScreen().findPreference("mob_sh_pref_nrsc_consumer_allow_location");
			final boolean shouldBeVisible = mSharedPreferences.getBoolean("mob_sh_pref_nrsc_consumer_allow_location", false);
			if (shouldBeVisible != chkbox.isChecked())
			{
				// The stored preference has changed
				chkbox.setChecked(shouldBeVisible);
			}
		}
    }

	//***********************************************************************
	//	Description: Common method to initialize application's preferences.
	//
	//	Return Value: None
	//
	//***********************************************************************
	@SuppressLint("CommitPrefEdits")
	@Override
	protected void initializePreferences()
	{
		// Always call the superclass
		super.initializePreferences();

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The NRSC preference is added after the existing ones
		final PreferenceScreen ps = getPreferenceScreen();
		// Read before the box is added, so setOrder(count + 1) places the box after every existing
		// entry.
		final int count = ps.getPreferenceCount();

		if (Build.VERSION.SDK_INT >= NRSCConstants.LOCATION_MIN_ANDROID_SDK_INT)
		{
			final FragmentActivity context = getActivity();

			final String pref = "mob_sh_pref_nrsc_consumer_allow_location";
			final String sum = "mob_sh_nrsc_pref_allow_location_access";
			final String sumHelpTextOn = "mob_sh_nrsc_pref_summary_location_access_on";
			final String sumHelpTextOff = "mob_sh_nrsc_pref_summary_location_access_off";
			boolean value = sp.getBoolean(pref, false);

			// Without location permission the preference can't stay on
			if (Build.VERSION.SDK_INT >= 23)
			{
				final boolean hasLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				// Example: the stored value is true but the permission was revoked in system
				// settings; the value is rewritten as false so the box opens unchecked.
				if (value && !hasLocationPermission)
				{
					// commit writes synchronously, so the cleared value is stored before the box
					// is created with the same key.
					sp.edit()
					  .putBoolean(pref, false)
					  .commit();
					value = false;
				}
			}
			final CheckBoxPreference cb = new MyCheckBoxPreference(getActivity());
			cb.setOrder(count + 1);
			cb.setTitle(GlobalState.getResId(getActivity(), "string", sum));
			cb.setSummaryOn(GlobalState.getResId(getActivity(), "string", sumHelpTextOn));
			cb.setSummaryOff(GlobalState.getResId(getActivity(), "string", sumHelpTextOff));
			// The key ties the box to the same shared preference that the permission callback and
			// onResume use.
			cb.setKey(pref);
			cb.setChecked(value);
			ps.addPreference(cb);
		}
	}

	static String copyright()
	{
		return "\n\nCOPYRIGHT (C) 1996, 2012 Contoso Retail Corp." + "\n\n";
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
	{
		// Matches the masked code passed to requestPermissions in MyCheckBoxPreference.onClick;
		// other codes are ignored.
		if (requestCode == (NRSCConstants.PERMISSION_REQUEST_LOCATION & 0xFFFF))
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				mSharedPreferences.edit()
				  .putBoolean("mob_sh_pref_nrsc_consumer_allow_location", true)
				  .apply();
			}
			else
			{
				// A denial, or an empty result array from an interrupted request, stores false.
				mSharedPreferences.edit()
				  .putBoolean("mob_sh_pref_nrsc_consumer_allow_location", false)
				  .apply();
			}
		}
	}
}
