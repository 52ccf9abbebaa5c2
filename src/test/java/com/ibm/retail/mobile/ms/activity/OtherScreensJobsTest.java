/*
 * Exercises the screens that the shopping screen opens. Each test starts from a signed-on
 * ext.MainActivity, working against a fresh StandInMobileServer that loads items and accounts and
 * also runs an HTTP endpoint for assistance requests. Before each test the mobileserver settings
 * are overridden, AppProperties is cleared so that it is rebuilt from them, and the connection
 * service is bound by hand. Started screens are taken from the activity shadow, built with
 * Robolectric, and their results handed back through answer. What the server got is read with
 * lastReceived, the last message of a given type.
 */
package com.ibm.retail.mobile.ms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.ibm.retail.mobile.ms.service.NRSCLocationService;
import com.ibm.retail.mobile.ms.service.ServerConnectionService;
import com.ibm.retail.mobile.ms.util.AboutUtil;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.ibm.retail.mobile.stub.StandInMobileServer;
import com.ibm.retail.si.util.AEFBundleFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The jobs of the screens the shopping screen opens, from where it opens them, against the stand-in Mobile Server.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensJobsTest {

	/**
	 * Gives the running test's method name, which startShopping reads to pick the associate
	 * settings.
	 */
	@Rule
	public final TestName test = new TestName();

	/**
	 * JUnit makes a new instance for each test, so this is the current test's application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInMobileServer server;
	private ServiceController<ServerConnectionService> service;
	private MainActivity activity;

	@Before
	public void startShopping() throws Exception {
		// Gives every media source an empty MediaInfo, so playing the alert sound finds media info
		// for any source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the alert sound
		server = new StandInMobileServer(0, new File("stubs/items.csv"));
		server.loadAccounts(new File("stubs/accounts.csv"));
		HashMap<String, String> settings = new HashMap<>();
		// startHttp(0) returns the port its HTTP side listens on, and that port goes into the
		// settings as the assistance port.
		settings.put("request.assistance.port", String.valueOf(server.startHttp(0)));
		// Tests whose names start with associate get the associate role and its main screen
		// layout; all others get neither setting.
		if (test.getMethodName().startsWith("associate")) {
			settings.put("mobile.user.role", "Associate");
			settings.put("main.screen.filename", "mob_sh_main_associate");
		}
		// Set before AppProperties is rebuilt below, so the new instance reads these values.
		AEFBundleFactory.setOverride("res/raw/mobileserver", settings);
		server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mob_sh_pref_me_hostname", "127.0.0.1")
				.putString("mob_sh_pref_me_port", String.valueOf(server.getPort())).commit();
		freshAppProperties(); // made again from these settings
		Intent intent = new Intent(app, ServerConnectionService.class);
		service = Robolectric.buildService(ServerConnectionService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, ServerConnectionService.class), service.get().onBind(intent));
		// the NRSC connection hands the server's location settings on to the location service, not part of this test
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, NRSCLocationService.class));
		activity = Robolectric.buildActivity(com.braleza.android.amplify.ams.ext.MainActivity.class).setup().get();
		waitForText("Scan your first item");
		waitFor(new Callable<Boolean>() {
			public Boolean call() { // the server's button states (add customer is always on)
				return activity.addCustomerEnabled;
			}
		});
	}

	@After
	public void stop() throws Exception {
		// Undoes setup: the settings override first, then the AppProperties built from it, then
		// the service and the server.
		AEFBundleFactory.removeOverride("res/raw/mobileserver");
		freshAppProperties();
		service.destroy();
		server.stop();
	}

	@Test
	public void aboutShowsTheAboutPage() throws Exception {
		Intent html = pickMenu("mob_sh_menu_list_about");
		assertEquals(16, html.getIntExtra("HTML_BUTTON_INFO", 0));
		// The HTML extra must equal what AboutUtil generates now for the same activity.
		assertEquals(AboutUtil.getInstance().generateAboutHTML(activity), html.getStringExtra("HTML_TO_DISPLAY"));
		HtmlActivity about = Robolectric.buildActivity(HtmlActivity.class, html).setup().get();
		// The about HTML is loaded with loadDataWithBaseURL, so its data is read from the web
		// view's shadow.
		assertTrue(((ShadowWebView) shadowOf(about.findViewById(id("mob_sh_html_contents")))).getLastLoadDataWithBaseURL().data
				.contains("Self-scanning"));
	}

	@Test
	public void serverYesNoAndOkMessagesOpenHtmlAndTheAnswerGoesBack() throws Exception {
		// The server answers this code with a question instead of an item, so the test waits for a
		// started HtmlActivity.
		key("5010677850100");
		Intent html = waitForStarted(HtmlActivity.class);
		assertEquals(2, html.getIntExtra("HTML_BUTTON_INFO", 0));
		assertTrue(html.getStringExtra("HTML_TO_DISPLAY").contains("Are you 18 or over?"));
		HtmlActivity question = Robolectric.buildActivity(HtmlActivity.class, html).setup().get();
		((ViewGroup) question.findViewById(id("mob_sh_html_layout"))).getChildAt(0).performClick(); // Yes
		answer(html, question);
		waitForText("Red wine 75cl 7.99");
		assertEquals("7", server.lastReceived("3").get("buttonID"));
		key("4002590000011"); // a notice with OK only
		html = waitForStarted(HtmlActivity.class);
		assertEquals(11, html.getIntExtra("HTML_BUTTON_INFO", 0));
		HtmlActivity notice = Robolectric.buildActivity(HtmlActivity.class, html).setup().get();
		assertEquals(1, ((ViewGroup) notice.findViewById(id("mob_sh_html_layout"))).getChildCount());
		((ViewGroup) notice.findViewById(id("mob_sh_html_layout"))).getChildAt(0).performClick(); // OK
		answer(html, notice);
		waitForText("Paracetamol 16 tablets 1.99");
	}


	@Test
	public void transactionAlertIsListedAndOpeningItMarksItReadAndTellsTheServer() throws Exception {
		// One book is 12.50, so two make 25.00, past the 20.00 the alert names.
		key("9780201379624");
		waitForText("Paperback book 12.50");
		key("9780201379624"); // the basket reaches 20.00: the server's basket alert
		waitForText("Paperback book 12.50");
		activity.findViewById(id("mob_sh_alerts_txn_button")).performClick();
		Intent started = waitForStarted(AlertsActivity.class);
		// Category 1 holds transaction alerts; the advertising button opens category 0.
		assertEquals("1", started.getStringExtra("CATEGORY"));
		AlertsActivity alerts = Robolectric.buildActivity(AlertsActivity.class, started).setup().get();
		ListView list = listOf(alerts.getListView(), 1);
		assertEquals("Basket alert", ((TextView) list.getChildAt(0).findViewById(id("mob_sh_alert_Title"))).getText().toString());
		// Opening the row shows its message, sends a type 3 message naming the alert, and stores
		// the alert as read (1).
		shadowOf(list).performItemClick(0);
		idle();
		assertEquals("Spend 20.00 or more and your bag is free", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Polled because the message reaches the server over the connection on another thread.
		waitForReceived("3", "notificationID", "TA20.00.0");
		assertEquals("11", server.lastReceived("3").get("buttonID"));
		assertEquals(1, readFlag("TA20.00.0"));
	}

	@Test
	public void adIsListedAndOpeningItTellsTheServer() throws Exception {
		activity.findViewById(id("mob_sh_advertising")).performClick();
		Intent started = waitForStarted(AlertsActivity.class);
		assertEquals("0", started.getStringExtra("CATEGORY"));
		AlertsActivity ads = Robolectric.buildActivity(AlertsActivity.class, started).setup().get();
		ListView list = listOf(ads.getListView(), 1);
		assertEquals("Milk 1L 1.29", ((TextView) list.getChildAt(0).findViewById(id("mob_sh_alert_Title"))).getText().toString());
		shadowOf(list).performItemClick(0);
		idle();
		assertEquals("Milk 10% off this week", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		waitForReceived("3", "notificationID", "AD012345678905.0");
		assertEquals("15", server.lastReceived("3").get("buttonID"));
		assertEquals(1, readFlag("AD012345678905.0"));
	}

	@Test
	public void itemAlertAnsweredYesBuysAnother() throws Exception {
		// Waits for the current item's tag instead of the prompt, since the alert button acts on
		// the stored row.
		key("012345678905");
		waitForCurrentItem();
		activity.findViewById(id("mob_sh_main_ItemAlertButton")).performClick();
		Intent started = waitForStarted(AlertsActivity.class);
		AlertsActivity alerts = Robolectric.buildActivity(AlertsActivity.class, started).setup().get();
		ListView list = listOf(alerts.getListView(), 1);
		shadowOf(list).performItemClick(0);
		idle();
		// Yes in the alert's own dialog; the alerts screen then finishes, and answer hands its
		// result back.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Yes, buy
		answer(started, alerts);
		// The server gets button 13, and the app then stores a second row for the same item code.
		waitForReceived("3", "buttonID", "13");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Counts stored rows whose responseItemCode is 012345678905: one from keying plus
				// one from the Yes makes 2.
				try (Cursor c = app.getContentResolver().query(DBColumnDefs.getInstance(app).getItemsTable().CONTENT_URI,
						new String[] { "_id" }, "responseItemCode=?", new String[] { "012345678905" }, null)) {
					return c.getCount() == 2;
				}
			}
		});
	}

	@Test
	public void itemDetailsShowPricesCouponAndLinkedItem() throws Exception {
		key("5449000000996");
		waitForCurrentItem();
		// A click on the current item asks for dialog 13, which itemActions builds and shows by
		// hand.
		activity.findViewById(id("mob_sh_main_Item")).performClick();
		idle();
		// Row 0 of the item actions is item details.
		itemActions().clickOnItem(0); // item details
		Intent started = waitForStarted(ItemDetailsActivity.class);
		ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class, started).setup().get();
		assertEquals("Cola 1.5L", textOf(details, "mob_sh_id_Desc"));
		// A 1.79 regular price less the 1.49 price gives the 0.30 savings checked next.
		assertTrue(textOf(details, "mob_sh_id_price_amt").contains("1.49"));
		assertTrue(textOf(details, "mob_sh_id_regPrice_amt").contains("1.79"));
		assertTrue(textOf(details, "mob_sh_id_savings_amt").contains("0.30"));
		// listOf waits until the coupon list's adapter has one row and creates the row views.
		ListView coupons = listOf((ListView) details.findViewById(id("mob_sh_id_coupon_list")), 1);
		assertEquals("Coupon Cola 1.5L", ((TextView) coupons.getChildAt(0).findViewById(id("mob_sh_id_coupon_desc"))).getText().toString());
		ListView linked = listOf((ListView) details.findViewById(id("mob_sh_id_linkedItem_list")), 1);
		assertEquals("Bottle deposit", ((TextView) linked.getChildAt(0).findViewById(id("mob_sh_id_linkedItem_desc"))).getText().toString());
	}

	@Test
	public void associateFinishesThroughPaymentSignInAndAccountToThePaidEnd() throws Exception {
		final TextView finishText = (TextView) activity.findViewById(id("mob_sh_finish_signoff_button_text"));
		// With an empty basket the button reads Sign off; once an item is in, it must read Finish
		// and be enabled.
		assertEquals("Sign off", finishText.getText().toString()); // an empty basket
		key("012345678905");
		waitForText("Milk 1L 1.29");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return finishText.isEnabled() && "Finish".equals(finishText.getText().toString());
			}
		});
		activity.findViewById(id("mob_sh_finish_signoff_button")).performClick();
		Intent started = waitForStarted(CallbackMEActivity.class); // the server asks for the payment sign-in (msg 51)
		assertEquals("17", server.lastReceived("3").get("buttonID"));
		CallbackMEActivity signIn = Robolectric.buildActivity(CallbackMEActivity.class, started).setup().get();
		((EditText) signIn.findViewById(R.id.userid)).setText("shopper");
		((EditText) signIn.findViewById(R.id.password)).setText("secret");
		signIn.findViewById(R.id.button).performClick();
		answer(started, signIn); // the reply (msg 52) goes back; the server asks for the account
		started = waitForStarted(CallbackMEActivity.class);
		CallbackMEActivity select = Robolectric.buildActivity(CallbackMEActivity.class, started).setup().get();
		// The total is the one milk item at 1.29.
		assertEquals("Total 1.29", ((TextView) select.findViewById(R.id.amount)).getText().toString());
		assertEquals(2, ((ListView) select.findViewById(R.id.accounts)).getCount());
		// Pressed without choosing a row; the reply still carries V1111 in FieldData.0 of the type
		// 52 message checked below.
		select.findViewById(R.id.button).performClick();
		answer(started, select);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { // the server's answer: the trip ended, paid
				// Compared as Integer.valueOf(8).equals(...), so a null last dialog id gives false
				// instead of a null pointer.
				return Integer.valueOf(8).equals(shadowOf(activity).getLastShownDialogId());
			}
		});
		assertEquals("V1111", server.lastReceived("52").get("FieldData.0"));
	}

	@Test
	public void applyCouponsFromTheMenu() throws Exception {
		key("5449000000996");
		waitForText("Cola 1.5L 1.49");
		// The cola keyed above has a 0.30 coupon, so applying all coupons reports 0.30 saved.
		pickMenu("mob_sh_menu_list_apply_all_coupons");
		waitForText("Coupons applied. You save 0.30");
	}

	@Test
	public void addCustomerKeysTheLoyaltyCard() throws Exception {
		pickMenu("mob_sh_menu_list_add_customer");
		waitForText("Scan or key your loyalty card");
		key("123456");
		waitForText("Loyalty card 123456 added");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polled, because the card number is stored under mob_sh_pref_loyalty_id after the
				// reply arrives.
				return "123456".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("mob_sh_pref_loyalty_id", null));
			}
		});
	}

	@Test
	public void errorReportReachesTheServerWithTheLog() throws Exception {
		// the menu entry collects the log with the device's logcat, which a JVM host lacks; the report goes on as here
		Message msg = Message.obtain(null, 12);
		msg.getData().putString("USER_DATA", "  er-01-01 10:00:00.000 I/MainActivity( 42): scanned");
		msg.getData().putString("USER_DATA2", "[nothing scans]");
		activity.sendToServer(msg);
		// The server stores the report as a type 68 message with description and log fields.
		waitForReceived("68", "description", "[nothing scans]");
		assertTrue(server.lastReceived("68").get("log").contains("I/MainActivity( 42): scanned"));
	}

	@Test
	public void requestAssistancePostsToTheServer() throws Exception {
		pickMenu("mob_sh_menu_list_request_assistance");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.message)).setText("Where is the milk?");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
				// String.valueOf turns a null message into the text null, so the check stays false
				// until the sent message shows, with no null pointer.
				return String.valueOf(shadowOf(shown).getMessage()).equals(app.getString(R.string.mob_sh_request_assistance_sent));
			}
		});
		// The HTTP side got a JSON body with the typed text under msg.
		assertTrue(server.lastReceived("assistance").get("body").contains("\"msg\":\"Where is the milk?\""));
	}

	@Test
	public void instructionalVideoAndHelpOpenFromTheMenu() throws Exception {
		Intent video = pickMenu("mob_sh_menu_list_instructional_video");
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		// The video opens through ACTION_VIEW on a URL ending in /video, while help opens
		// HelpActivity.
		assertTrue(video.getDataString().endsWith("/video"));
		assertEquals(HelpActivity.class.getName(), pickMenu("mob_sh_menu_list_help").getComponent().getClassName());
	}

	@Test
	public void associateSetsTheWiFiPrinter() throws Exception {
		pickMenu("mob_sh_menu_list_wifi_printer_info");
		waitForText("Scan or key the printer's IP address");
		EditText editText = (EditText) activity.findViewById(id("mob_sh_main_ItemEditText"));
		// Unlike key, this skips onKeypadButtonClick; it only types the address and sends Enter.
		editText.setText("127.0.0.50");
		activity.onKey(editText, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitForText("Printer 127.0.0.50 set");
	}

	// ----- helpers -----

	private static void freshAppProperties() throws Exception {
		// Clears the AppProperties singleton so that it is built again from the current settings
		// when next used.
		java.lang.reflect.Field instance = com.velderen.amplify.util.AppProperties.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private int id(String name) {
		return GlobalState.getResId(app, "id", name);
	}

	private String text(String id) {
		return ((TextView) activity.findViewById(id(id))).getText().toString();
	}

	/** Keys a code on the keypad and presses Enter. */
	private void key(String code) {
		// Calls the keypad handler directly with no view, instead of clicking the button.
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
		// The label is read through GlobalState.myGetString, because the menu rows hold label
		// strings rather than ids.
		String label = GlobalState.myGetString("test", app, GlobalState.getResId(app, "string", entry));
		ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < listView.getCount(); i++) {
			if (label.equals(listView.getItemAtPosition(i))) {
				shadowOf(listView).performItemClick(i);
				// answer idles and hands the menu's result back before the next started activity
				// is read.
				answer(menu, list);
				// Null when the chosen entry starts no activity.
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		fail("No menu entry " + label);
		// fail throws, so this return only satisfies the method's return type.
		return null;
	}

	/** Hands the result of a finished screen back to the shopping screen. */
	private void answer(Intent started, Activity screen) {
		idle();
		// The screen must have called finish; its result code and intent are then delivered as
		// onActivityResult would get them.
		assertTrue(screen.isFinishing());
		shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	private Intent waitForStarted(final Class<?> screen) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each call takes one intent off the queue, and intents for other screens are
				// dropped, so waiting for one screen discards those started before it.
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

	private void waitForCurrentItem() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() { // the current item, shown once its row is stored
				return activity.findViewById(id("mob_sh_main_Item")).getTag() != null;
			}
		});
	}

	/** The item actions dialog (13) that the shopping screen asked for (Robolectric's showDialog skips onCreateDialog(int, Bundle)). */
	private org.robolectric.shadows.ShadowAlertDialog itemActions() {
		assertEquals(13, (int) shadowOf(activity).getLastShownDialogId());
		// Creates the dialog through the activity's own onCreateDialog with no arguments, then
		// shows it so that its rows can be clicked.
		android.app.Dialog dialog = activity.onCreateDialog(13, null);
		dialog.show();
		return shadowOf((AlertDialog) dialog);
	}

	private static String textOf(Activity screen, String name) {
		return ((TextView) screen.findViewById(GlobalState.getResId(screen, "id", name))).getText().toString();
	}

	/** Waits for the list's loader to fill it with the given number of rows. */
	private static ListView listOf(final ListView list, final int rows) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is set only when the list is filled, so it can still be null on
				// early checks.
				return list.getAdapter() != null && list.getAdapter().getCount() == rows;
			}
		});
		// populateItems creates the row views, so getChildAt(0) returns the first row.
		shadowOf(list).populateItems();
		return list;
	}

	private int readFlag(String alertNumber) throws Exception {
		try (Cursor c = app.getContentResolver().query(DBColumnDefs.getInstance(app).getAlertsTable().CONTENT_URI,
				new String[] { "read" }, "number=?", new String[] { alertNumber }, null)) {
			// Fails when no alert row with that number is stored.
			assertTrue(c.moveToFirst());
			return c.getInt(c.getColumnIndex("read"));
		}
	}

	private void waitForReceived(final String msgType, final String field, final String value) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Null until the server has received a message of that type.
				Map<String, String> m = server.lastReceived(msgType);
				return m != null && value.equals(m.get(field));
			}
		});
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls every 10 ms for up to 10 s, idling the main looper before each check, and fails the
	 * test on timeout.
	 */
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
