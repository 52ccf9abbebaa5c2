package com.ibm.retail.mobile.ms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ibm.retail.mobile.ms.service.ServerConnectionService;
import com.ibm.retail.mobile.ms.util.AboutUtil;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.ibm.retail.mobile.stub.StandInMobileServer;
import com.ibm.retail.si.util.AEFBundleFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The jobs of the screens the shopping screen opens, from where it opens them, against the stand-in Mobile Server.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInMobileServer server;
	private ServiceController<ServerConnectionService> service;
	private MainActivity activity;

	@Before
	public void startShopping() throws Exception {
		server = new StandInMobileServer(0, new File("stubs/items.csv"));
		server.loadAccounts(new File("stubs/accounts.csv"));
		HashMap<String, String> settings = new HashMap<>();
		settings.put("request.assistance.port", String.valueOf(server.startHttp(0)));
		settings.put("consumer.payment.enabled", "true");
		AEFBundleFactory.setOverride("res/raw/mobileserver", settings);
		server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mob_sh_pref_me_hostname", "127.0.0.1")
				.putString("mob_sh_pref_me_port", String.valueOf(server.getPort())).commit();
		AppProperties.getInstance(app).getAdvancedPropertiesFromBundle(app);
		Intent intent = new Intent(app, ServerConnectionService.class);
		service = Robolectric.buildService(ServerConnectionService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, ServerConnectionService.class), service.get().onBind(intent));
		activity = Robolectric.buildActivity(com.braleza.android.amplify.ams.ext.MainActivity.class).setup().get();
		waitForText("Scan your first item");
	}

	@After
	public void stop() throws Exception {
		AEFBundleFactory.removeOverride("res/raw/mobileserver");
		service.destroy();
		server.stop();
	}

	@Test
	public void aboutShowsTheAboutPage() throws Exception {
		Intent html = pickMenu("mob_sh_menu_list_about");
		assertEquals(16, html.getIntExtra("HTML_BUTTON_INFO", 0));
		assertEquals(AboutUtil.getInstance().generateAboutHTML(activity), html.getStringExtra("HTML_TO_DISPLAY"));
		HtmlActivity about = Robolectric.buildActivity(HtmlActivity.class, html).setup().get();
		assertTrue(((ShadowWebView) shadowOf(about.findViewById(id("mob_sh_html_contents")))).getLastLoadDataWithBaseURL().data
				.contains("Self-scanning"));
	}

	@Test
	public void serverYesNoQuestionOpensHtmlAndYesAddsTheItem() throws Exception {
		key("5010677850100");
		Intent html = waitForStarted(HtmlActivity.class);
		assertEquals(2, html.getIntExtra("HTML_BUTTON_INFO", 0));
		assertTrue(html.getStringExtra("HTML_TO_DISPLAY").contains("Are you 18 or over?"));
		HtmlActivity question = Robolectric.buildActivity(HtmlActivity.class, html).setup().get();
		((ViewGroup) question.findViewById(id("mob_sh_html_layout"))).getChildAt(0).performClick(); // Yes
		answer(html, question);
		waitForText("Red wine 75cl 7.99");
		assertEquals("7", server.lastReceived("3").get("buttonID"));
	}

	// ----- helpers -----

	private int id(String name) {
		return GlobalState.getResId(app, "id", name);
	}

	private String text(String id) {
		return ((TextView) activity.findViewById(id(id))).getText().toString();
	}

	/** Keys a code on the keypad and presses Enter. */
	private void key(String code) {
		activity.onKeypadButtonClick(null);
		EditText editText = (EditText) activity.findViewById(id("mob_sh_main_ItemEditText"));
		editText.setText(code);
		activity.onKey(editText, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** Opens the menu and picks the entry; returns the activity that it starts, if any. */
	private Intent pickMenu(String entry) throws Exception {
		activity.onMenuButtonClick(null);
		Intent menu = waitForStarted(MenuListActivity.class);
		MenuListActivity list = Robolectric.buildActivity(MenuListActivity.class, menu).setup().get();
		String label = GlobalState.myGetString("test", app, GlobalState.getResId(app, "string", entry));
		android.widget.ListView listView = (android.widget.ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < listView.getCount(); i++) {
			if (label.equals(listView.getItemAtPosition(i))) {
				shadowOf(listView).performItemClick(i);
				answer(menu, list);
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		fail("No menu entry " + label);
		return null;
	}

	/** Hands the result of a finished screen back to the shopping screen. */
	private void answer(Intent started, Activity screen) {
		assertTrue(screen.isFinishing());
		shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	private Intent waitForStarted(final Class<?> screen) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null && next.getComponent().getClassName().equals(screen.getName())) {
					started[0] = next;
				}
				return started[0] != null;
			}
		});
		return started[0];
	}

	private void waitForText(final String expected) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(text("mob_sh_userText"));
			}
		});
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
