package com.ibm.retail.mobile.ms.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import com.braleza.android.amplify.ams.ext.R;

/**
 * Replaces the base screen's single SSID preference with a free-text field. The field uses the
 * same key and takes the old one's position.
 */
public class ExtPreferencesAdvancedFragment
    extends PreferencesAdvancedFragment
{
    private SharedPreferences mSharedPreferences;

    /**
     * Held in a field because SharedPreferences keeps its change listeners weakly; an unreferenced
     * listener could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =
        new MyOnSharedPreferenceChangeListener();

    /**
     * Default constructor.
     */
    public ExtPreferencesAdvancedFragment()
    {
        super();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        super.onCreatePreferences(savedInstanceState, rootKey);

        //
        // Cache the shared preferences instance
        //
        mSharedPreferences = getPreferenceManager().getSharedPreferences();

        //
        // Get the preference screen
        //
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null)
        {
            // Stays 0 when the base screen has no SSID preference to replace.
            int pref_order = 0;

            //
            // Remove the single SSID preference
            //
            Preference pref = findPreference("mob_sh_pref_ssid");
            if (pref != null)
            {
                pref_order = pref.getOrder();
                // Removed before the new one is added, so only one preference is bound to this
                // key.
                preferenceScreen.removePreference(pref);
            }

            //
            // Add a text field for SSIDs
            //
            EditTextPreference ssidsPreference = new EditTextPreference(getPreferenceScreen().getContext());
            ssidsPreference.setOrder(pref_order);
            // Reusing the key keeps the stored value. That value must be a string, since
            // updateSsidsSummary reads it with getString.
            ssidsPreference.setKey("mob_sh_pref_ssid");
            ssidsPreference.setTitle(R.string.mob_sh_ext_pref_ssids_title);

            preferenceScreen.addPreference(ssidsPreference);

            updateSsidsSummary();
        }
    }

    //
    // OVERRIDES OF PreferenceFragmentCompat methods
    //

    @Override
    public void onPause()
    {
        // The listener is active only between onResume and onPause. mSharedPreferences is set
        // earlier, in onCreatePreferences.
        super.onPause();

        //
        // Stop listening for preference changes
        //
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //
        // Set summary values
        //
        updateSsidsSummary();

        //
        // Start listening for preference changes
        //
        mSharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    /**
     * Updates the SSIDs preference summary to contain the value from shared
     * preferences, or the default summary when none is set.
     */
    private void updateSsidsSummary()
    {
        Preference pref = findPreference("mob_sh_pref_ssid");
        if (pref != null)
        {
            //
            // Get the SSIDs
            //
            String ssids = mSharedPreferences.getString("mob_sh_pref_ssid", null);
            // A null, empty or whitespace-only value shows the default summary instead.
            if (ssids == null)
                ssids = "";
            else
                ssids = ssids.trim();

            //
            // Update the summary
            //
            if (! ssids.isEmpty())
                pref.setSummary(ssids);
            else
                pref.setSummary(R.string.mob_sh_ext_pref_ssids_summary);
        }
    }

    /**
     * Listens for preference changes in order to keep the SSIDs summary
     * up to date when it changes.
     */
    private class MyOnSharedPreferenceChangeListener
        implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            if ("mob_sh_pref_ssid".equals(key))
                updateSsidsSummary();
        }
    }
}
