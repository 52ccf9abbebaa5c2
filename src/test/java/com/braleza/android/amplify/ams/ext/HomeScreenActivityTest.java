package com.braleza.android.amplify.ams.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ibm.retail.mobile.Version;
import com.ibm.retail.mobile.ms.activity.HWScannerSingleton;
import com.ibm.retail.mobile.ms.service.NRSCLocationService;
import com.ibm.retail.mobile.ms.service.ServerConnectionService;
import com.ibm.retail.mobile.stub.StandInMobileServer;
import com.ibm.retail.si.util.AEFBundleFactory;
import com.velderen.amplify.util.ResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.HashMap;

/** The launcher's jobs: its sections, "Start shopping" to the connected shopping screen, the disabled home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

	@Before
	public void freshSingletons() throws Exception {
		// the app's singletons outlive each test's application
		for (Class<?> c : new Class<?>[] { com.velderen.amplify.util.AppProperties.class, HWScannerSingleton.class }) {
			// Each class must declare a field named instance, or getDeclaredField throws
			// NoSuchFieldException and every test fails here; the null target in set works because
			// the field is static.
			java.lang.reflect.Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	@After
	public void cleanUp() throws Exception {
		// Removes the override that disabledHomeScreenGoesStraightToShopping installs, so later
		// tests see the bundle's own enable.homescreen value.
		AEFBundleFactory.getBundle("mobileserver").removeOverride();
		freshSingletons(); // for the tests after these
	}

	private HomeScreenActivity home;

	private Fragment open(String nav, String tag) {
		home.findViewById(ResourceUtils.getResId(home, "id", nav)).performClick();
		// Idling the main looper runs the work the click posted, such as a fragment transaction,
		// before the lookup by tag; findFragmentByTag returns null when no fragment carries that
		// tag.
		shadowOf(Looper.getMainLooper()).idle();
		return home.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private WebView webView(Fragment fragment, String id) {
		return (WebView) fragment.getView().findViewById(ResourceUtils.getResId(home, "id", id));
	}

	@Test
	public void settingsShowsThePreferencesAndHomeComesBack() {
		home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		ListView list = (ListView) open("CMS_NAV_settings", "SETTINGS").getView();
		boolean language = false;
		// One preference with the language key is enough, because |= keeps the flag true once it
		// is set. Every adapter item must be a Preference, or the cast throws.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			language |= "mob_sh_pref_language_key".equals(((Preference) list.getAdapter().getItem(i)).getKey());
		}
		assertTrue(language);
		assertTrue(open("CMS_NAV_home", "HOME").getView()
				.findViewById(ResourceUtils.getResId(home, "id", "mob_sh_start_shopping_button")).isShown());
	}

	@Test
	public void helpShowsTheLocalHelpPage() {
		home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		assertEquals("file:///android_asset/help/index.html",
				shadowOf(webView(open("CMS_NAV_help", "HELP"), "mob_sh_help_contents")).getLastLoadedUrl());
	}

	@Test
	public void aboutShowsTheVersion() {
		home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		String html = shadowOf(webView(open("CMS_NAV_about", "ABOUT"), "mob_sh_html_contents")).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains(Version.getVersion()));
	}

	@Test
	public void startShoppingOpensTheConnectedShoppingScreen() throws Exception {
		StandInMobileServer server = new StandInMobileServer(0, new File("stubs/items.csv"));
		server.start();
		ServiceController<ServerConnectionService> connection = null;
		try {
			Application app = RuntimeEnvironment.getApplication();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mob_sh_pref_me_hostname", "127.0.0.1")
					.putString("mob_sh_pref_me_port", String.valueOf(server.getPort())).commit();
			Intent service = new Intent(app, ServerConnectionService.class);
			connection = Robolectric.buildService(ServerConnectionService.class, service).create();
			// Robolectric creates no service on bindService, so the binder of the service built
			// above is registered for this intent, and the activity's bind receives it.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, new ComponentName(app, ServerConnectionService.class),
					connection.get().onBind(service));
			// the NRSC connection hands the server's location settings on to the location service, not part of this test
			shadowOf(app).declareComponentUnbindable(new ComponentName(app, NRSCLocationService.class));
			home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
			home.findViewById(ResourceUtils.getResId(home, "id", "mob_sh_start_shopping_button")).performClick();
			assertTrue(home.isFinishing());
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			// the stand-in's prompt after sign-on
			TextView prompt = (TextView) main.findViewById(ResourceUtils.getResId(main, "id", "mob_sh_userText"));
			// Waits up to ten seconds for the sign-on prompt, idling the main looper every 10 ms
			// so work posted to it runs; the assertion after the loop shows the text if the prompt
			// never appears.
			long end = System.currentTimeMillis() + 10000;
			while (!"Scan your first item".equals(prompt.getText().toString()) && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertEquals("Scan your first item", prompt.getText().toString());
		} finally {
			// The connection is null when building the service threw; the server is stopped in
			// every case, so a failing assertion still releases it.
			if (connection != null) {
				connection.destroy();
			}
			server.stop();
		}
	}

	@Test
	public void disabledHomeScreenGoesStraightToShopping() throws Exception {
		HashMap<String, String> override = new HashMap<>();
		override.put("enable.homescreen", "false");
		AEFBundleFactory.getBundle("mobileserver").setOverride(override);
		// create() alone is enough: with enable.homescreen false, the activity is already
		// finishing and has started MainActivity after onCreate.
		home = Robolectric.buildActivity(HomeScreenActivity.class).create().get();
		assertTrue(home.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
