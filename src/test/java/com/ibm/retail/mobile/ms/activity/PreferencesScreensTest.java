/*
 * Exercises the settings screen and the password-guarded advanced settings screen by tapping
 * preference rows, typing into edit dialogs and picking entries of choice dialogs. Results are
 * read back from the default SharedPreferences and from AppProperties. The app keeps its
 * singletons in static instance fields, so freshSingletons clears them before each test and again
 * after it, and the after step also removes the mobileserver bundle override that some tests
 * install. Every helper that clicks drains the main looper, so listeners and dialogs have run
 * before the next assertion.
 */
package com.ibm.retail.mobile.ms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;
import android.widget.ListView;

import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.ibm.retail.si.util.AEFBundleFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/**
 * The settings and, behind their password, the advanced settings: values persist and reach AppProperties.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesScreensTest {

	/**
	 * The default SharedPreferences of the test application, where preferences tapped on screen
	 * are read back.
	 */
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private AppProperties props;

	@Before
	public void freshSingletons() throws Exception {
		// the app's singletons outlive each test's application
		for (Class<?> c : new Class<?>[] { com.velderen.amplify.util.AppProperties.class, PreferencesFragment.class,
				PreferencesAdvancedFragment.class }) {
			// Each listed class must declare a static field named instance; if one is renamed,
			// getDeclaredField throws and every test fails in setup.
			java.lang.reflect.Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// Created only after the reset, so it reads this test's application and settings.
		props = AppProperties.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void leaveFreshSingletons() throws Exception {
		AEFBundleFactory.removeOverride("res/raw/mobileserver");
		// Resetting again after the override is removed keeps the override's values out of
		// singletons used by later tests.
		freshSingletons();
	}

	@Test
	public void settingsPersistAndReachTheApp() throws Exception {
		PreferenceFragmentCompat settings = open(Preferences.class);
		tap(settings, "mob_sh_pref_screen_orientation_key");
		// Entry 1 of the orientation list stores the value "lh".
		choose(1);
		assertEquals("lh", sp.getString("mob_sh_pref_screen_orientation_key", null));
		tap(settings, "mob_sh_pref_alert_sound_key");
		tap(settings, "mob_sh_pref_alert_vibrate_key");
		// With true as the default, an unstored key would fail this check, so it proves each tap
		// stored false.
		assertFalse(sp.getBoolean("mob_sh_pref_alert_sound_key", true) || sp.getBoolean("mob_sh_pref_alert_vibrate_key", true));
		tap(settings, "mob_sh_pref_autoconnect_wifi_key");
		assertTrue(props.isAutoConnectWiFi());
		tap(settings, "mob_sh_pref_language_key");
		// Entry 1 of the language list is French, and its code reaches AppProperties as well as
		// the stored preference.
		choose(1);
		assertEquals("fr", sp.getString("mob_sh_pref_language_key", null));
		assertEquals("fr", props.getLanguageCode());
	}

	@Test
	public void loyaltyIdMustBeDigits() throws Exception {
		PreferenceFragmentCompat settings = open(Preferences.class);
		// A value with letters is refused with the invalid-data message and leaves both the id and
		// its version unset.
		enter(settings, "mob_sh_pref_loyalty_id", "12ab");
		assertEquals(settings.getString(R.string.mob_sh_keypad_data_invalid), message());
		assertNull(sp.getString("mob_sh_pref_loyalty_version", null));
		assertNull("the refused id is not stored", sp.getString("mob_sh_pref_loyalty_id", null));
		enter(settings, "mob_sh_pref_loyalty_id", "123456");
		assertEquals(settings.getString(R.string.mob_sh_loyalty_number_change), message());
		// An accepted id stores version "1" and becomes the row's summary.
		assertEquals("1", sp.getString("mob_sh_pref_loyalty_version", null));
		assertEquals("123456", settings.findPreference("mob_sh_pref_loyalty_id").getSummary());
	}

	@Test
	public void advancedSettingsOpenOnlyWithThePassword() throws Exception {
		PreferenceFragmentCompat settings = open(Preferences.class);
		// The wrong password comes first, then the built-in one, and each attempt opens the
		// password dialog afresh.
		for (String password : new String[] { "1234", "147852369" }) {
			enterAdvancedPassword(settings, password);
		}
		// Started activities queue in order, so the first one taken comes from the correct
		// password, and the null that follows shows the wrong one started nothing.
		assertEquals(PreferencesAdvanced.class.getName(),
				shadowOf(settings.getActivity()).getNextStartedActivity().getComponent().getClassName());
		assertNull("the wrong password opens nothing", shadowOf(settings.getActivity()).getNextStartedActivity());
		HashMap<String, String> store = new HashMap<>();
		store.put("advanced.settings.password", "2468");
		// With advanced.settings.password in the bundle override, that value is checked instead of
		// the built-in password.
		AEFBundleFactory.setOverride("res/raw/mobileserver", store);
		enterAdvancedPassword(settings, "147852369");
		assertNull("the store's own password replaces it", shadowOf(settings.getActivity()).getNextStartedActivity());
		enterAdvancedPassword(settings, "2468");
		assertEquals(PreferencesAdvanced.class.getName(),
				shadowOf(settings.getActivity()).getNextStartedActivity().getComponent().getClassName());
	}

	private void enterAdvancedPassword(PreferenceFragmentCompat settings, String password) {
		// Opens the password dialog from the advanced_settings menu item; the dialog's view is the
		// EditText itself.
		shadowOf(settings.getActivity()).clickMenuItem(GlobalState.getResId(settings.getActivity(), "id", "advanced_settings"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void advancedSettingsPersistAreCheckedAndRestored() throws Exception {
		PreferenceFragmentCompat advanced = open(PreferencesAdvanced.class);
		assertTrue("the home screen is on", ((CheckBoxPreference) advanced.findPreference("mob_sh_pref_home_screen")).isChecked());
		// The row is checked but absent from SharedPreferences, so its state comes from the
		// properties file.
		assertFalse("the properties file still sets it", sp.contains("mob_sh_pref_home_screen"));
		tap(advanced, "mob_sh_pref_home_screen");
		// Unchecking stores false, which AppProperties then reports over the properties file
		// value.
		assertFalse(props.isHomeScreenEnabled());
		enter(advanced, "mob_sh_pref_ssid", "STORE-WIFI"); // the Store Wi-Fi networks row
		assertEquals("STORE-WIFI", props.getSsid());
		enter(advanced, "mob_sh_pref_me_hostname", "127.1.2.3");
		enter(advanced, "mob_sh_pref_me_port", "7099");
		assertEquals("127.1.2.3", props.getMeAddress());
		assertEquals(7099, props.getMePort());
		tap(advanced, "mob_sh_pref_wifi_security_key");
		// Entry 2 of the security list is WPA2.
		choose(2);
		assertEquals("WPA2", props.getSecurityMethod());
		Activity screen = advanced.getActivity();
		// With WPA2 chosen and no Wi-Fi password, going back shows the no-key error and keeps the
		// screen open; once a password is entered, back finishes with RESULT_OK.
		screen.onBackPressed();
		idle();
		assertEquals(advanced.getString(R.string.mob_sh_pref_wifi_no_key_error), message());
		assertFalse(screen.isFinishing());
		enter(advanced, "mob_sh_pref_wifi_password", "secret");
		screen.onBackPressed();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		advanced = open(PreferencesAdvanced.class);
		shadowOf(advanced.getActivity()).clickMenuItem(GlobalState.getResId(advanced.getActivity(), "id", "mob_sh_restore_defaults"));
		assertFalse(sp.contains("mob_sh_pref_me_hostname") || sp.contains("mob_sh_pref_wifi_security_key"));
		assertNull(props.getSsid());
		assertEquals("127.0.0.1", props.getMeAddress());
		assertEquals(7010, props.getMePort());
	}

	private PreferenceFragmentCompat open(Class<? extends FragmentActivity> screen) {
		// setup takes the activity through create, start and resume, so its fragment is attached
		// inside prefs_container before the lookup.
		FragmentActivity activity = Robolectric.buildActivity(screen).setup().get();
		return (PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(GlobalState.getResId(activity, "id", "prefs_container"));
	}

	/** Taps the row of the preference. */
	private static void tap(PreferenceFragmentCompat fragment, String key) {
		// The fragment's root view is taken as a ListView whose adapter items are Preference rows,
		// and the first row with the key is clicked.
		ListView list = (ListView) fragment.getView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((android.support.v7.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		// A missing key fails the test here instead of silently tapping nothing.
		throw new AssertionError("no preference " + key);
	}

	/** Taps an edit preference, types the value and presses OK. */
	private static void enter(PreferenceFragmentCompat fragment, String key, String value) {
		tap(fragment, key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks an entry of the open choice dialog. */
	private static void choose(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	private static String message() {
		// String.valueOf turns a dialog without a message into "null", so a failed comparison
		// still shows a readable value.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static void idle() {
		// Runs all main-looper tasks posted by the last click, such as preference listeners and
		// follow-up dialogs.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
