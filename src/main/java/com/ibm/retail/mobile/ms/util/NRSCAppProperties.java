/*
 * Loads the base properties and then supplies a per-install device id: it is read from the default
 * shared preferences, and if absent a new one is generated, stored and reused on later runs.
 */
package com.ibm.retail.mobile.ms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ibm.retail.mobile.device.DeviceException;

import java.util.UUID;

public class NRSCAppProperties extends AppProperties
{
	private static final String TAG = "NRSCAppProperties";

	public NRSCAppProperties(Context context) throws DeviceException  {
		super(context);
	}

	@Override
	protected void getPropertiesFromBundle(Context context) throws DeviceException {
		super.getPropertiesFromBundle(context);

		// retrieve the stored device id, generating and storing one if absent
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Runs after the base loading, so whatever deviceId the base class set is replaced by the
		// stored value here.
		deviceId = sharedPreferences.getString(NRSCConstants.PREF_DEVICE_ID, null);
		if (deviceId == null)
		{
			// A UUID string is 36 characters with four dashes, so removing the dashes leaves a
			// 32-character hex id; apply() writes it to preferences asynchronously.
			deviceId = UUID.randomUUID().toString().replace("-", "");
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(NRSCConstants.PREF_DEVICE_ID, deviceId).apply();
		}
		Log.i(TAG, "Device ID = " + deviceId);
	}
}
