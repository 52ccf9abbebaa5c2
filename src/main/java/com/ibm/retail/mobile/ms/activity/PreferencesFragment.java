package com.ibm.retail.mobile.ms.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.EditTextPreferenceDialogFragmentCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.Preference.OnPreferenceChangeListener;
import android.support.v7.preference.Preference.OnPreferenceClickListener;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;

import java.util.Locale;

/**
 * Implementation class for preferences fragment.
 */
public class PreferencesFragment extends PreferenceFragmentCompat implements OnPreferenceChangeListener, OnPreferenceClickListener,
    OnSharedPreferenceChangeListener {
    /** Log tag */
    private static final String TAG                   = "PreferencesFragment";

    /** Tag of the preference dialog fragment */
    private static final String DIALOG_FRAGMENT_TAG =
            "android.support.v7.preference.PreferenceFragment.DIALOG";

    /** singleton instance of PreferencesFragment */
    private static PreferencesFragment instance;

    /** app properties object */
    protected AppProperties    mAppProperties;

    /**
     * Gets an instance of this object
     * 
     * @return object with runtime options determined as a class
     */
    public static PreferencesFragment getInstance() {
        if (instance == null) {
            try {
                instance =
                        (PreferencesFragment) FactoryImpl.getInstance().createObject(
                            "PreferencesFragment");
            } catch (Throwable t) {
                Log.e(TAG, "Factory could not instantiate PreferencesFragment from mobileclasses.properties.", t);
                instance = new PreferencesFragment();
            }
        }
        return instance;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        // Inflate the menu from a local xml resource. This adds the
        // navigation options to the action bar (if present)

        menuInflater.inflate(
            GlobalState.getResId(getActivity(), "menu", "mob_sh_preferences"), menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        GlobalState.setLocale(TAG, getActivity());

        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

    }
    
    
    @Override
    public void onCreatePreferences(Bundle b, String s)
    {
      initializePreferences();      
    }

    /**
     * Initialize Preferences
     */

    protected void initializePreferences() {
        addPreferencesFromResource(GlobalState.getResId(getActivity(),
            "layout", "mob_sh_preferences"));

        // =========mob_sh_pref_language_key=========
        try {
            mAppProperties = AppProperties.getInstance(getActivity());
        } catch (Throwable t) {
            Log.e(TAG, "ERROR: Unable to create AppProperties", t);
        }
        // Get the list preference view and set the list source
        ListPreference languagePreference =
                (ListPreference) findPreference("mob_sh_pref_language_key");
        languagePreference.setEntries(mAppProperties.getLanguageNames());
        languagePreference.setEntryValues(mAppProperties.getLanguageCodes());

        languagePreference.setOnPreferenceChangeListener(this);
       
        Preference loyaltyPreference = findPreference("mob_sh_pref_loyalty_id");
        

        if (!mAppProperties.isAssociateRole() &&
            !mAppProperties.isROCM()) {
            loyaltyPreference.setOnPreferenceChangeListener(this);
        } else {
            PreferenceScreen preferenceScreen = getPreferenceScreen();

            preferenceScreen.removePreference(loyaltyPreference);

            // Replace the editable loyalty preference with a plain one
            Preference loyaltyIdPreference = new Preference(getActivity());
            loyaltyIdPreference.setOrder(0);
            loyaltyIdPreference.setTitle(GlobalState.getResId(getActivity(),
                                                              "string","mob_sh_pref_title_loyalty_id"));
            loyaltyIdPreference.setKey("mob_sh_pref_loyalty_id");
            preferenceScreen.addPreference(loyaltyIdPreference);
            loyaltyIdPreference.setOnPreferenceClickListener(this);

            // Hide debug logging for associate and ROCM roles
            Preference appDebug = findPreference("mob_sh_pref_app_debug");
            if (appDebug != null) {
                preferenceScreen.removePreference(appDebug);
            }
        }

        if (!mAppProperties.isAssociateRole() &&
            !mAppProperties.isROCM()) {
            // =========mob_sh_pref_autoconnect_wifi_key=========
            Preference autoconnectWifi = findPreference("mob_sh_pref_autoconnect_wifi_key");
            autoconnectWifi.setOnPreferenceChangeListener(this);
        } else {
            PreferenceScreen prefScreenAuto = getPreferenceScreen();

            // =========mob_sh_pref_autoconnect_wifi_key=========
            Preference autoconnectWifi = findPreference("mob_sh_pref_autoconnect_wifi_key");
            if (autoconnectWifi != null) {
                prefScreenAuto.removePreference(autoconnectWifi);
            }
        }
        // =========mob_sh_pref_screen_orientation_key=========
        Preference orientation = findPreference("mob_sh_pref_screen_orientation_key");
        orientation.setOnPreferenceChangeListener(this);

        // =========mob_sh_pref_advanced_settings_key=========
        Preference advancedSettings = findPreference("mob_sh_pref_advanced_settings_key");
        if (mAppProperties.isAssociateRole()) {
            advancedSettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    startAdvancedPreferences();
                    return true;
                }
            });
        } else {
            PreferenceScreen prefScreenAdvanced = getPreferenceScreen();
            prefScreenAdvanced.removePreference(advancedSettings);
        }

        // Disable sound/alert options for ROCM
        if (mAppProperties.isROCM()) {
            Preference notificationPref = findPreference("mob_sh_pref_alert_sound_key");
            PreferenceScreen prefScreenNotification = getPreferenceScreen();
            prefScreenNotification.removePreference(notificationPref);
            Preference notificationVibratePref = findPreference("mob_sh_pref_alert_vibrate_key");
            prefScreenNotification.removePreference(notificationVibratePref);
        }

        // Set summary from current preferences
        setLanguageSummary(null);
        setScreenOrientationSummary(null);
        setLoyaltySummary(null, false);
    }

    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRetVal = false;

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int advancedItem = GlobalState.getResId(getActivity(), "id", "advanced_settings");

        if (item.getItemId() == advancedItem) {
            advancedPreferences();
            bRetVal = true;
        } else {
            bRetVal = super.onOptionsItemSelected(item);
        }
        return bRetVal;
    }

    /**
     * Handle onPreferenceChange
     * 
     * @param preference
     * @param newValue
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.i(TAG, "onPreferenceChange Key: " + preference.getKey() + " -> " + newValue.toString());

        if (preference.getKey().equals("mob_sh_pref_language_key")) {
            setLanguageSummary(newValue.toString());
            // Flag that the language has changed
            mAppProperties.setLanguageChange(true);
        } else if (preference.getKey().equals("mob_sh_pref_autoconnect_wifi_key")) {
            setWIFIConnect(newValue.toString());

        } else if (preference.getKey().equals("mob_sh_pref_screen_orientation_key")) {
            setScreenOrientationSummary(newValue.toString());
        } else if (preference.getKey().equals("mob_sh_pref_loyalty_id")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String oldLoyaltyID = prefs.getString("mob_sh_pref_loyalty_id", null);

            String newLoyaltyID = newValue.toString();

            if ((true == TextUtils.isEmpty(oldLoyaltyID) && !TextUtils.isEmpty(newLoyaltyID)) ||
                (!TextUtils.isEmpty(oldLoyaltyID) && !oldLoyaltyID.equals(newLoyaltyID))) {
                Bundle bundle = new Bundle();
                int idx = 0;
                while (idx < newLoyaltyID.length()) {
                    if (Character.isDigit(newLoyaltyID.charAt(idx)) != true) {
                        break;
                    }
                    idx++;
                }
                if (idx != newLoyaltyID.length()) {
                    bundle.putString(
                        "ERROR_TEXT",
                        getString(GlobalState.getResId(getActivity(), "string",
                                                       "mob_sh_keypad_data_invalid")));
                    this.myShowDialog(5, bundle);
                    return false;
                } else {

                    bundle.putString(
                        "ERROR_TEXT",
                        getString(GlobalState.getResId(getActivity(), "string",
                                                       "mob_sh_loyalty_number_change")));
                    this.myShowDialog(5, bundle);

                    // Reset loyalty scanning information
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("mob_sh_pref_loyalty_symbology", null);
                    editor.putString("mob_sh_pref_loyalty_version", "1");
                    editor.commit();

                    // Change summary to indicate new choice will be
                    // saved
                    setLoyaltySummary(newLoyaltyID, true);
                }
            }
        }

        return true;
    }

    /**
     * set summary for the Language preference
     * 
     * @param languageCode
     */
    protected void setLanguageSummary(String languageCode) {
        // Set summary text from current preferences
        Preference pref = findPreference("mob_sh_pref_language_key");

        // If language code is null, fetch from preferences. If the preference
        // has never been set, use the default language from AppProperties
        if (languageCode == null) {
            languageCode =
                    getPreferenceManager().getSharedPreferences().getString(
                        "mob_sh_pref_language_key", null);
            if (languageCode == null) languageCode = mAppProperties.getLanguageCode();
        }

        // Locate corresponding language name
        String languageName = " ";
        CharSequence[] languageCodes = mAppProperties.getLanguageCodes();
        CharSequence[] languageNames = mAppProperties.getLanguageNames();
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCode.equals(languageCodes[i])) {
                languageName = (String) languageNames[i];
            }
        }

        // Set application language code in AppProperties
        mAppProperties.setLanguageCode(languageCode, getActivity());

        pref.setSummary(languageName);

    }

    /**
     * Set summary for the screen orientation
     * 
     * @param orientation
     */
    protected void setScreenOrientationSummary(String orientation) {
        // Set summary text from current preferences
        Preference pref = findPreference("mob_sh_pref_screen_orientation_key");
        if (orientation == null) {
            orientation =
                    getPreferenceManager().getSharedPreferences().getString(
                        "mob_sh_pref_screen_orientation_key", null);
            if (orientation == null) orientation = "rh";
        }
        String summaryString =
                orientation.equals("rh") ? getString(GlobalState.getResId(getActivity(), "string",
                                                                           "mob_sh_pref_orientation_right_hand")) : getString(GlobalState.getResId(
                                                                                                                                       getActivity(),
                                                                                                                                       "string",
                                                                                                                                       "mob_sh_pref_orientation_left_hand"));

        pref.setSummary(summaryString);
    }

    /**
     * Sets the WIFIConnect
     */
    
    protected void setWIFIConnect(String wifiConnect) {
        Preference pref = findPreference("mob_sh_pref_autoconnect_wifi_key");

        mAppProperties.setAutoConnectWiFi(Boolean.valueOf(wifiConnect));
    }

    /**
     * set summary for the loyalty ID preference
     * 
     * @param loyaltyID
     * @param fromUser
     *            - whether user entered the value during this life of the application
     */
    protected void setLoyaltySummary(String loyaltyID, boolean fromUser) {
        // Set summary text from current preferences
        Preference pref = findPreference("mob_sh_pref_loyalty_id");

        // If loyalty ID is empty, fetch from preferences. If the preference
        // has never been set, use the generic summary text
        if (true == TextUtils.isEmpty(loyaltyID)) {

            // if user entered a value, display the new value even if it has not been saved yet
            // if user did not enter a value this session, display value from preferences
            if (!fromUser) {
                loyaltyID =
                        getPreferenceManager().getSharedPreferences().getString(
                            "mob_sh_pref_loyalty_id", null);
            }
            // Value has not been loaded yet into preferences, use generic text
            if (true == TextUtils.isEmpty(loyaltyID)) {
                loyaltyID =
                        getString(GlobalState.getResId(getActivity(), "string",
                                                       "mob_sh_pref_summary_loyalty_id"));
            }
        }
        pref.setSummary(loyaltyID);
    }

    /**
     * Starts the Advance preferences. Prompt for password if not an associate.
     */
    void advancedPreferences() {
        // Don't prompt for password if in associate mode
        if (mAppProperties.isAssociateRole()) {
            startAdvancedPreferences();
        } else {
            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(GlobalState.myGetString(
                    TAG,
                    getActivity(),
                    GlobalState.getResId(getActivity(), "string",
                                         "mob_sh_pref_enter_advanced_settings")));
                final EditText input = new EditText(getActivity());

                // Keep the password field on a single line
                input.setLines(1);
                input.setMaxLines(1);
                input.setGravity(Gravity.TOP);

                input.setHint(GlobalState.myGetString(
                    TAG,
                    getActivity(),
                    GlobalState.getResId(getActivity(), "string", "mob_sh_pref_enter_password")));
                input.requestFocus();

                input.setInputType(InputType.TYPE_CLASS_TEXT |
                                   InputType.TYPE_TEXT_VARIATION_PASSWORD);
                alert.setView(input);

                alert.setPositiveButton(GlobalState.myGetString(
                    TAG,
                    getActivity(),
                    GlobalState.getResId(getActivity(), "string", "mob_sh_ok_button_text")),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                InputMethodManager imm =
                                                        (InputMethodManager) getActivity().getSystemService(
                                                            Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(
                                                    input.getWindowToken(), 0);
                                                if (input.getText().toString().equals(mAppProperties.getAdvancedSettingsPassword())) {
                                                    startAdvancedPreferences();
                                                }
                                            }
                                        });

                alert.setNegativeButton(GlobalState.myGetString(
                    TAG,
                    getActivity(),
                    GlobalState.getResId(getActivity(), "string", "mob_sh_cancel_button_text")),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                InputMethodManager imm =
                                                        (InputMethodManager) getActivity().getSystemService(
                                                            Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(
                                                    input.getWindowToken(), 0);
                                                // Canceled.
                                            }
                                        });
                InputMethodManager inputMethod =
                        (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                inputMethod.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                AlertDialog dialog = alert.show();
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (null != okButton) {
                    Log.i(TAG, okButton.toString());
                }
            } catch (Throwable t) {
                Log.e(TAG, "Unable to start advanced preferences", t);
            }
        }

    }

    /**
     * Starts the Advance preferences
     */
    void startAdvancedPreferences() {
        Intent intent = new Intent(getActivity(), PreferencesAdvanced.class);
        getActivity().startActivityForResult(intent, 910);
    }

    // Helper method around showDialog. Shows the dialog on the hosting activity
    // unless that activity is finishing.
    protected void myShowDialog(int id, Bundle args) {
        if (getActivity().isFinishing() == false) {
            // no host answers showDialog(5, args): the advanced fragment's OK dialog shows the same message
            PreferencesAdvancedFragment.OkDialogFragment.newInstance(args).show(getFragmentManager(), "OkDialogFragment");
        } else {
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configValue) {
        super.onConfigurationChanged(configValue);
        getPreferenceScreen().removeAll();        
        initializePreferences();
    }

    protected void refresh() {
        Configuration conf = new Configuration();
        conf.locale = new Locale(mAppProperties.getLanguageCode());
        getActivity().onConfigurationChanged(conf);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("mob_sh_pref_language_key")) {
            refresh();
        }
    }
    
    @Override
   public void onDisplayPreferenceDialog(Preference preference) {
        // Prevent opening a dialog if there is already one displayed
        if (getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }

     // Try if the preference is one of our custom Preferences.
        DialogFragment dialogFragment = null;
        if (preference instanceof IdentifiableEditTextPreference) {
            // Create a new instance of EditTextPreferenceDialog.
            dialogFragment = EditTextPreferenceDialog.newInstance(preference.getKey());
        } else {
            // Dialog creation could not be handled here. Try with the super method.
            super.onDisplayPreferenceDialog(preference);
        }

        // If a custom preference could have been created, ...
        if (dialogFragment != null) {
            // ... set the target fragment to allow the dialog to communicate back here.
            dialogFragment.setTargetFragment(this, 0);
            // ... show the dialog
            dialogFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }

    protected void launchAdvancedPreferences() {}

    /**
     * This concrete class extends <code>EditTextPreferenceDialogFragmentCompat</code> to allow a keyboard open when opening the
     * dialog.
     */
    public static class EditTextPreferenceDialog extends EditTextPreferenceDialogFragmentCompat {
        public static EditTextPreferenceDialog newInstance(String key) {
            EditTextPreferenceDialog fragment = new EditTextPreferenceDialog();
            Bundle b = new Bundle(1);
            b.putString("key", key);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
            final EditText editText = (EditText) view.findViewById(android.R.id.edit);
            editText.requestFocus();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return true;
    }

    
    static String copyright() {
        return "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n";
    }
    
}
