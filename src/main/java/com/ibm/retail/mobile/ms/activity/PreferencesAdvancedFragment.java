package com.ibm.retail.mobile.ms.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreferenceDialogFragmentCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;

//Handles the MPOS advanced preferences
public class PreferencesAdvancedFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
	private static final String TAG = "PreferencesAdvancedFragment";

	protected AppProperties mAppProperties;
	protected boolean onCreateOptionsMenuCalled;
	protected boolean advancedOptionsChanged; // Was the user editing/accessing PreferencesAdvanced?
	/**
	 * These keys get the change listener in onCreate and are removed by Restore defaults.
	 * Subclasses can widen the set by overriding getPreferences.
	 */
	protected final String[] advancedPropertyConstants = {
			"mob_sh_pref_retailer_id",
			"mob_sh_pref_ssid",
			"mob_sh_pref_me_hostname",
			"mob_sh_pref_me_port",
			"mob_sh_pref_wifi_security_key",
			"mob_sh_pref_wifi_password",
			"mob_sh_pref_ssl",
			"mob_sh_pref_home_screen",
	};
	private static PreferencesAdvancedFragment instance;
	private static final String DIALOG_FRAGMENT_TAG =
        "android.support.v7.preference.PreferenceFragment.DIALOG";
	
	/**
	 * Created lazily and shared for the process. The factory may supply a subclass by name. Any
	 * failure there is logged and the plain class is used, so a non-null instance is always
	 * returned.
	 */
	public static PreferencesAdvancedFragment getInstance() {
		if (instance == null) {
			try {
				instance = (PreferencesAdvancedFragment) FactoryImpl.getInstance()
						.createObject("PreferencesAdvancedFragment", new Object[0]);
			}
			catch (Throwable t) {
				Log.e(TAG, "Factory could not instantiate MobileServerConnection from mobileclasses.properties.", t);
				instance = new PreferencesAdvancedFragment();
			}
		}
		return instance;
	}
	public PreferencesAdvancedFragment() {
	}
	public String[] getPreferences() {
		return advancedPropertyConstants;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true); // the restore defaults menu, as PreferencesFragment shows its own

		// The base onCreate runs onCreatePreferences, so findPreference returns rows only after
		// this call.
		super.onCreate(savedInstanceState);

		// getInstance shares one fragment object, so the flag is reset here. Without the reset, a
		// change made on an earlier visit would carry into this one.
		this.advancedOptionsChanged = false;

		String[] preferences = getPreferences();
		for (int i = 0; i < preferences.length; i++) {
			Preference pref = findPreference(preferences[i]);
			// Keys missing from the preference XML are skipped.
			if (pref != null) {
				pref.setOnPreferenceChangeListener(this);
			}
		}

		try {
			// - If the user is an associate, don't show retailer ID or Home Screen
			mAppProperties = AppProperties.getInstance(getActivity());
			// If AppProperties cannot be created, the error is logged and both rows stay visible.
			if (mAppProperties.isAssociateRole()) {
				Preference prefToRemove = findPreference("mob_sh_pref_retailer_id");
				getPreferenceScreen().removePreference(prefToRemove);
				prefToRemove = findPreference("mob_sh_pref_home_screen");
				getPreferenceScreen().removePreference(prefToRemove);
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "ERROR: Unable to create AppProperties", e);
		}
		setInitialSummaries();
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		addPreferencesFromResource(GlobalState.getResId(getActivity(), "layout", "mob_sh_adv_pref"));
	}

	public boolean advancedOptionsChanged() {
		return advancedOptionsChanged;
	}


	/**
	 * Shows at most one error dialog, because the two rules need opposite security settings. A
	 * non-empty key other than "NONE" with an empty password fails the first rule. Key "NONE" or
	 * no key with password "abc" fails the second. An empty key string passes both.
	 */
	public boolean areSettingsValid() {
		boolean valid = true;
		String wifiPW;
		String wifiKey;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Verify the existence of a password if one is required
		wifiPW = prefs.getString("mob_sh_pref_wifi_password", null);
		wifiKey = prefs.getString("mob_sh_pref_wifi_security_key", null);
		if (wifiKey != null && wifiKey.length() > 0 && !wifiKey.equals("NONE")) {
			if (wifiPW == null || wifiPW.length() == 0) {
				Bundle args = new Bundle();
				args.putString("ERROR_TEXT",
						getString(GlobalState.getResId(getActivity(), "string", "mob_sh_pref_wifi_no_key_error")));
				myShowDialog(5, args);
				valid = false;
			}
		}

		if (wifiPW != null && wifiPW.length() > 0 && (wifiKey == null || wifiKey.equals("NONE"))) {
			Bundle args = new Bundle();
			args.putString("ERROR_TEXT",
					getString(GlobalState.getResId(getActivity(), "string", "mob_sh_pref_wifi_key_error")));
			myShowDialog(5, args);
			valid = false;
		}

		return valid;
	}

	
	/**
	 * Creates the options menu for the advanced preferences.
	 * 
	 * @param menu The options menu in which you place your items.
	 * @param inflater The inflater used to fill the menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		this.onCreateOptionsMenuCalled = true;

		inflater.inflate(GlobalState.getResId(getActivity(), "layout", "mob_sh_adv_pref_menu"), menu);
		return;
	}
	
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
		Log.i(TAG, "onPrepareOptionsMenu()");
		// The first prepare after onCreateOptionsMenu is skipped because the menu was just
		// inflated. Every later prepare rebuilds it.
		if (this.onCreateOptionsMenuCalled) {
			onCreateOptionsMenuCalled = false;
		}
		else {
			displayOptionsMenu(menu);
		}
	    super.onPrepareOptionsMenu(menu);
	}

	
	protected void displayOptionsMenu(Menu menu) {
		if (menu != null) {
			// Clearing first keeps repeated prepares from adding the items twice.
			menu.clear();
			MenuInflater m = new MenuInflater(getActivity());
			m.inflate(GlobalState.getResId(getActivity(), "layout", "mob_sh_adv_pref_menu"), menu);
		}
	}
	
	
	/**
	 * Called when a menu item is selected.
	 * 
	 * @param item The selected menu item
	 * 
	 * @return always true, the click is consumed here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = GlobalState.getResId(getActivity(), "id", "mob_sh_restore_defaults");

		//////////// Restore default values from bundle ///////////////
		if (item.getItemId() == itemId) {
			try {
				// Counts as a change, so Back runs validation and can return RESULT_OK.
				advancedOptionsChanged = true;
				FragmentActivity activity = getActivity();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
				String[] preferences = getPreferences();
				for (int i = 0; i < preferences.length; i++) {
					editor.remove(preferences[i]);
				}
				// commit() writes synchronously, so the bundle reload and the summaries below see
				// the keys already removed.
				editor.commit();
				mAppProperties.getAdvancedPropertiesFromBundle(activity);
				// setInitialSummaries returns only the SSL row's result. The screen restarts only
				// when that summary text changed.
				if (setInitialSummaries()) {
					refresh();
				}
			} catch (Throwable e) {
				Log.e(TAG, "Unable to restore default properties", e);
			}
		}

		return true;
	}

	protected void myShowDialog(int id, Bundle args) {
		// Nothing is shown while the activity is finishing. Ids other than 5 are ignored.
		if (!getActivity().isFinishing()) {
			switch (id) {
			case 5:
				OkDialogFragment.newInstance(args).show(getFragmentManager(), "OkDialogFragment");
				break;
			}
		}
	}


	// Note that this handler gets triggered before the new preference value has actually been set.
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {

		String key = preference.getKey();
		// The password value is kept out of the log; every other value is logged in full.
		boolean doLog = !key.equals("mob_sh_pref_wifi_password");

		Log.i(TAG, "onPreferenceChange Key: " + preference.getKey() + " -> " + ((doLog) ? value.toString() : "value not logged"));

		// Track the fact the user has changed a value in PreferencesAdvanced.
		this.advancedOptionsChanged = true;

		// Edit-text rows deliver a String and checkbox rows a Boolean, matching the casts below.
		if (key.equals("mob_sh_pref_retailer_id")) {
			setRetailerIdSummary((String) value);
		}
		else if (key.equals("mob_sh_pref_ssid")) {
			setSsidSummary((String) value);
		}
		else if (key.equals("mob_sh_pref_me_hostname")) {
			setHostnameSummary((String) value);
		}
		else if (key.equals("mob_sh_pref_me_port")) {
			setMePortSummary((String) value);
		}
		else if (key.equals("mob_sh_pref_wifi_security_key")) {
			setWiFiSecuritySummary((String) value);
		}
		else if (key.equals("mob_sh_pref_wifi_password")) {
			setWiFiPasswordSummary((String) value);
		}
		else if (key.equals("mob_sh_pref_ssl")) {
			setSslEnabledDefault((Boolean) value);
		}
		else if (key.equals("mob_sh_pref_home_screen")) {
			setHomeScreenEnabledDefault((Boolean) value);
		}

		// Returning true lets the library store the new value after this handler.
		return true;
	}

	/**
	 * SSL runs last so its result becomes the return value. The Home Screen result is dropped.
	 */
	protected boolean setInitialSummaries() {
			setRetailerIdSummary(null);
			setSsidSummary(null);
			setHostnameSummary(null);
			setMePortSummary(null);
			setWiFiSecuritySummary(null);
			setWiFiPasswordSummary(null);
			setHomeScreenEnabledDefault(null);
			return setSslEnabledDefault(null);
	}

	/**
	 * Display the retailer ID preference summary
	 *
	 * @param summary - if null, display the latest persisted value, otherwise display and persist the passed in value.
	 */
	protected void setRetailerIdSummary(String summary) {
		Preference prefs = findPreference("mob_sh_pref_retailer_id");

		if (prefs != null) {
			if (summary != null) { // New retailer ID preference value has been selected
				// Empty input shows the bundle default and writes nothing to AppProperties. If
				// that lookup throws, the empty text itself is shown.
				if (summary.length() == 0) { // Default value is used
					try {
						summary = mAppProperties.getRetailerIdFromBundle();
					}
					catch (DeviceException e) {
						Log.e(TAG, "ERROR getting retailer ID from bundle", e);
					}
				}
				else { // Some value has been entered for it
					mAppProperties.setRetailerId(summary);
				}
			}
			else { // Initializing
				// Initializing reads SharedPreferences first, then AppProperties. The placeholder
				// text is shown only when both give null.
				summary = prefs.getSharedPreferences().getString("mob_sh_pref_retailer_id", null);
				if (summary == null || summary.length() == 0) {
					summary = mAppProperties.getRetailerId();
				}
			}
			if (summary != null) {
				prefs.setSummary(summary);
			}
			else {
				prefs.setSummary(getString(GlobalState.getResId(getActivity(), "string", "mob_sh_pref_summary_retailer_id")));
			}
		}
	}

	/**
	 * Display the SSID preference summary
	 *
	 * @param summary - if null, display the latest persisted value, otherwise display and persist the passed in value.
	 */
	protected void setSsidSummary(String summary) {
		Preference prefs = findPreference("mob_sh_pref_ssid");

		if (prefs != null) {
			if (summary != null) { // New SSID preference value has been selected
				if (summary.length() == 0) { // Default value is used
					try {
						summary = mAppProperties.getSsidFromBundle();
					}
					catch (DeviceException e) {
						Log.e(TAG, "ERROR getting SSID from bundle", e);
					}
				}
				else { // Some value has been entered for it
					mAppProperties.setSsid(summary);
				}
			}
			else { // Initializing
				summary = prefs.getSharedPreferences().getString("mob_sh_pref_ssid", null);
				if (summary == null || summary.length() == 0) {
					summary = mAppProperties.getSsid();
				}
			}
			if (summary != null) {
				prefs.setSummary(summary);
			}
			else {
				prefs.setSummary(getString(GlobalState.getResId(getActivity(), "string", "mob_sh_pref_summary_ssid")));
			}
		}
	}

	/**
	 * Display the hostname preference summary
	 *
	 * @param summary - if null, display the latest persisted value, otherwise display and persist the passed in value.
	 */
	protected void setHostnameSummary(String summary) {
		Preference prefs = findPreference("mob_sh_pref_me_hostname");

		if (prefs != null) {
			if (summary != null) { // New hostname preference value has been selected
				if (summary.length() == 0) { // Default value is used
					try {
						summary = mAppProperties.getMeHostnameFromBundle();
					}
					catch (DeviceException e) {
						Log.e(TAG, "ERROR getting ME hostname from bundle", e);
					}
				}
				else { // Some value has been entered for it
					mAppProperties.setMeAddress(summary);
				}
			}
			else { // Initializing
				summary = prefs.getSharedPreferences().getString("mob_sh_pref_me_hostname", null);
				if (summary == null || summary.length() == 0) {
					summary = mAppProperties.getMeAddress();
				}
			}
			if (summary != null) {
				prefs.setSummary(summary);
			}
			else {
				prefs.setSummary(getString(GlobalState.getResId(getActivity(), "string", "mob_sh_pref_summary_me_hostname")));
			}
		}
	}


	/**
	 * Display the MobileEdge port preference summary
	 *
	 * @param summary - if null, display the latest persisted value, otherwise display and persist the passed in value.
	 */
	protected void setMePortSummary(String summary) {
		Preference prefs = findPreference("mob_sh_pref_me_port");

		if (prefs != null) {
			if (summary != null) { // New MobileEdge port preference value has been selected
				if (summary.length() == 0) { // Default value is used
					try {
						summary = mAppProperties.getMePortFromBundle();
					}
					catch (DeviceException e) {
						Log.e(TAG, "ERROR getting ME port from bundle", e);
					}
				}
				else { // Some value has been entered for it
					try {
						// Text that is not an integer is logged and not stored in AppProperties.
						// The summary still shows the typed text.
						mAppProperties.setMePort(Integer.valueOf(summary));
					}
					catch (NumberFormatException e) {
						Log.e(TAG, "ERROR parsing ME port value", e);
					}
				}
			}
			else { // Initializing
				summary = prefs.getSharedPreferences().getString("mob_sh_pref_me_port", null);
				if (summary == null || summary.length() == 0) {
					// String.valueOf never returns null, so on initialization this row never falls
					// back to the placeholder.
					summary = String.valueOf(mAppProperties.getMePort());
				}
			}
			if (summary != null) {
				prefs.setSummary(summary);
			}
			else {
				prefs.setSummary(getString(GlobalState.getResId(getActivity(), "string", "mob_sh_pref_summary_me_port")));
			}
		}
	}

	/**
	 * Display the WiFi Security Method preference summary
	 *
	 * @param summary - the WiFi security type; when none is available, @string/mob_sh_pref_title_wifi_security is shown.
	 *                 If null, display the latest persisted value, otherwise display and persist the passed in value.
	 */
	protected void setWiFiSecuritySummary(String summary) {
		Preference prefs = findPreference("mob_sh_pref_wifi_security_key");
		if (prefs != null) {
			if (summary != null) { // New WiFi security method preference value has been selected
				if (summary.length() == 0) { // Default value is used
					try {
						summary = mAppProperties.getWiFiSecurityMethodFromBundle();
					}
					catch (DeviceException e) {
						Log.e(TAG, "ERROR getting Wifi Security Method from bundle", e);
					}
				}
				else { // Some value has been entered for it
					mAppProperties.setSecurityMethod(summary);
				}
			}
			else { // Initializing
				summary = prefs.getSharedPreferences().getString("mob_sh_pref_wifi_security_key", null);
				if (summary == null || summary.length() == 0) {
					summary = mAppProperties.getSecurityMethod();
				}
			}
			if (summary != null) {
				prefs.setSummary(summary);
			}
			else {
				prefs.setSummary(getString(GlobalState.getResId(getActivity(), "string", "mob_sh_pref_title_wifi_security")));
			}
		}
	}

	/**
	 * Display the WiFi Security Password preference summary
	 *
	 * @param summary - the password is never displayed; a fixed summary text is shown instead.
	 *                 If not null and not empty, the passed in value is persisted.
	 */
	protected void setWiFiPasswordSummary(String summary) {
		Preference prefs = findPreference("mob_sh_pref_wifi_password");

		if (prefs != null) {
			if (summary != null) { // New WiFi password preference value has been selected
				if (summary.length() == 0) { // Default value is used
					try {
						summary = mAppProperties.getWiFiSecurityKeyFromBundle();
					}
					catch (DeviceException e) {
						Log.e(TAG, "ERROR getting Wifi Password from bundle", e);
					}
				}
				else { // Some value has been entered for it
					mAppProperties.setWifiKey(summary);
				}
			}
			else { // Initializing
				summary = prefs.getSharedPreferences().getString("mob_sh_pref_wifi_password", null);
				if (summary == null || summary.length() == 0) {
					summary = mAppProperties.getWifiKey();
				}
			}
			// The password is never shown. Whatever was read above, the summary is always this
			// fixed text.
			summary = getString(GlobalState.getResId(getActivity(), "string", "mob_sh_pref_summary_wifi_password"));
			prefs.setSummary(summary);
		}
	}

	/**
	 * Display the SSL Enabled preference summary
	 *
	 * @param value - if null, display the latest persisted value, otherwise display and persist the passed in value.
	 *
	 * @return true if the summary was changed, false otherwise
	 */
	protected boolean setSslEnabledDefault(Boolean value) {

		boolean success = false;
		CheckBoxPreference prefs = (CheckBoxPreference) findPreference("mob_sh_pref_ssl");

		if (prefs != null) {
			if (value != null) { // New SSL enabled preference value has been selected
				mAppProperties.setSslEnabled(value);
			}
			else { // Initializing
				if (prefs.getSharedPreferences().contains("mob_sh_pref_ssl")) {
					// The key is known to exist, so the default true is not what decides the
					// value.
					value = prefs.getSharedPreferences().getBoolean("mob_sh_pref_ssl", true);
				}
				else {
					try {
						value = mAppProperties.isSSLEnabledFromBundle();
					}
					catch (DeviceException e) {
						Log.e(TAG, "ERROR getting SSL Enabled from bundle", e);
						// When the bundle cannot be read, the checkbox's current state decides the
						// summary.
						value = prefs.isChecked();
					}
				}
			}
			CharSequence old = prefs.getSummary();
			CharSequence summary = value ? prefs.getSummaryOn() : prefs.getSummaryOff();
			// Returns true only when the visible text differs. The restore path uses this to
			// decide on a restart.
			if (!summary.equals(old)) {
				prefs.setSummary(summary);
				success = true;
			}
		}
		return success;
	}

	/**
	 * Display the Home Screen Enabled preference summary
	 *
	 * @param value - if null, display the latest persisted value, otherwise display and persist the passed in value.
	 *
	 * @return true if the summary was changed, false otherwise
	 */
	protected boolean setHomeScreenEnabledDefault(Boolean value) {

		boolean success = false;
		CheckBoxPreference prefs = (CheckBoxPreference) findPreference("mob_sh_pref_home_screen");

		if (prefs != null) {
			if (value != null) { // New Home Screen enabled preference value has been selected
				mAppProperties.setHomeScreenEnabled(value);
			}
			else { // Initializing
				if (prefs.getSharedPreferences().contains("mob_sh_pref_home_screen")) {
					value = prefs.getSharedPreferences().getBoolean("mob_sh_pref_home_screen", false);
				}
				else {
					try {
						value = mAppProperties.isHomeScreenEnabledFromBundle();
						prefs.setPersistent(false); // the row shows the state in force; the properties file still sets it
						// Nothing is written here, so the key stays absent and the next
						// initialization reads the bundle again.
						prefs.setChecked(value);
						// Persistence returns before the user can touch the row. A user toggle is
						// then stored and wins over the bundle from then on.
						prefs.setPersistent(true);
					}
					catch (DeviceException e) {
						Log.e(TAG, "ERROR getting Home Screen Enabled from bundle", e);
						value = prefs.isChecked();
					}
				}
			}
			CharSequence old = prefs.getSummary();
			CharSequence summary = value ? prefs.getSummaryOn() : prefs.getSummaryOff();
			if (!summary.equals(old)) {
				prefs.setSummary(summary);
				success = true;
			}
		}
		return success;
	}

	protected void refresh() {
		getActivity().finish();
		Intent i = new Intent(getActivity(), PreferencesAdvanced.class);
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

	public static class OkDialogFragment extends DialogFragment {
		public static OkDialogFragment newInstance(Bundle args) {
			OkDialogFragment frag = new OkDialogFragment();
			// Arguments set this way are kept by the framework when the dialog is recreated.
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Without arguments the dialog shows an empty message.
			Bundle args = getArguments() != null ? getArguments() : new Bundle();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder
					.setMessage(args.getString("ERROR_TEXT"))
					.setCancelable(false)
					.setPositiveButton(
							getString(GlobalState.getResId(getActivity(), "string",
									"mob_sh_ok_button_text")),
							null
					);

			return builder.create();
		}

		String copyright() {
			return "\n\n"
					+ "COPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
		}
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// A dialog already open under this tag blocks a second one, so a quick double tap shows
		// only one.
		if (getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
			return;
		}

		DialogFragment dialogFragment = null;
		if (preference instanceof IdentifiableEditTextPreference) {
			dialogFragment = EditTextPreferenceDialog.newInstance(preference.getKey());
		} else {
			// The base class shows its own dialog. dialogFragment stays null, so nothing more is
			// shown here.
			super.onDisplayPreferenceDialog(preference);
		}

		if (dialogFragment != null) {
			// The library dialog finds its preference through the target fragment and the key
			// argument. Set the target before showing, or the dialog cannot locate the row.
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
		}
	}

	public static class EditTextPreferenceDialog extends EditTextPreferenceDialogFragmentCompat {
		public static EditTextPreferenceDialog newInstance(final String key) {
			EditTextPreferenceDialog dialog = new EditTextPreferenceDialog();
			final Bundle bundle = new Bundle(1);
			// "key" is the argument name from which the library's dialog base class reads the
			// preference key.
			bundle.putString("key", key);
			dialog.setArguments(bundle);
			return dialog;
		}

		@Override
		protected void onBindDialogView(View view) {
			super.onBindDialogView(view);

			// Give the edit field the focus when the dialog opens
			EditText editText = (EditText) view.findViewById(android.R.id.edit);
			editText.requestFocus();
		}
	}
}
