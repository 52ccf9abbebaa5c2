package com.ibm.retail.mobile.ms.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.ms.util.NRSCAppProperties;
import com.ibm.retail.mobile.ms.util.NRSCConstants;
import com.ibm.retail.mobile.ms.util.NRSCLocationManager;

/********************************* Start of class prologue **********************************
 *
 * Class:				NRSCHomeScreenActivity
 *
 * Description:			Home screen activity for the NRSC application. Most of the work
 *                      is done by base class HomeScreenActivity.
 * 
 *
 *********************************** End of class prologue **********************************/
public class NRSCHomeScreenActivity extends HomeScreenActivity implements NRSCAllowLocationDialogFragment.ActivityCallback
{
    private static final String TAG = "NRSCHomeScreenActivity";

    /**
     * Called from the dialog's positive button. Below API 23, location permission is granted at
     * install, so the choice is stored at once. On API 23 and later it is stored in
     * onRequestPermissionsResult.
     */
    @Override
    public void onAllowSelected()
    {
        // Android 6.0 (API 23) and later need a runtime permission request.
        if (Build.VERSION.SDK_INT >= 23)
        {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, NRSCConstants.PERMISSION_REQUEST_LOCATION);
        }
        else
        {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit()
              .putBoolean("mob_sh_pref_nrsc_consumer_allow_location", true)
              .putBoolean("mob_sh_pref_nrsc_consumer_allow_location_asked", true)
              .apply();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Location support can be turned off by the 'nrsc.location.disabled' property.
        // In that case the user is not asked for permission.
        boolean locationSupportDisabled = false;
        // If the property can't be read, location support stays enabled and the prompt can still
        // be shown.
        try
        {
            locationSupportDisabled = NRSCAppProperties.getInstance(this).getBundle()
                    .getConfigBoolean("nrsc.location.disabled", false);
        }
        catch (DeviceException e)
        {
            Log.wtf(TAG, "Can't determine builtin value of 'nrsc.location.disabled' property");
        }

        final boolean atLeastJellyBeanMR2 = Build.VERSION.SDK_INT >= NRSCConstants.LOCATION_MIN_ANDROID_SDK_INT;

        if (atLeastJellyBeanMR2 && !locationSupportDisabled)
        {
            // Instantiate the location manager before asking the user for permission
            NRSCLocationManager.getInstance();  // call discarded on purpose

            // The 'asked' flag is set on every way out of the prompt (disallow, allow below API
            // 23, and any permission result). Once the user has answered, the prompt is not shown
            // again.
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // If user has never seen this prompt then ask them if they want to allow their location
            // to be sent to the server.
            if (!sp.getBoolean("mob_sh_pref_nrsc_consumer_allow_location_asked", false))
            {
                // Prompt them to see if the allow location access
                final NRSCAllowLocationDialogFragment nrscDialog = new NRSCAllowLocationDialogFragment();
                // The dialog is shown from an AsyncTask, so it is not visible yet when onCreate
                // returns.
                nrscDialog.showAsync(getSupportFragmentManager());
            }
        }
    }

    @Override
    public void onDisallowSelected()
    {
        // Only 'asked' is written here; the allow flag keeps whatever value it already had.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit()
          .putBoolean("mob_sh_pref_nrsc_consumer_allow_location_asked", true)
          .apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // An empty grantResults, which Android returns when the request is interrupted, counts as
        // not granted.
        if ((requestCode == NRSCConstants.PERMISSION_REQUEST_LOCATION) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            // user hit 'yes' on the permissions-requested dialog
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit()
              .putBoolean("mob_sh_pref_nrsc_consumer_allow_location", true)
              .putBoolean("mob_sh_pref_nrsc_consumer_allow_location_asked", true)
              .apply();
        }
        else
        {
            // Record that the user was asked, even though permission was not granted
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit()
              .putBoolean("mob_sh_pref_nrsc_consumer_allow_location_asked", true)
              .apply();
        }
    }

    @Override
    public void startShopping(View v)
    {
        // The home screen is finished so that Back from the main activity does not return here.
        startActivity(new Intent(this, NRSCMainActivity.class));
        finish();
    }

    public static String copyright()
    {
        return "\n\nCOPYRIGHT (C) 1996, 2012 Contoso Retail Corp." + "\n\n";
    }

}
