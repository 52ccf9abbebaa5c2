package com.ibm.retail.mobile.ms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ibm.retail.mobile.ms.service.NRSCLocationService;
import com.ibm.retail.mobile.ms.service.ServerConnectionService;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.ibm.retail.mobile.stub.StandInMobileServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The shopping screen's jobs, run by ext.MainActivity and the connection service against the
 * stand-in Mobile Server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadowActivity.class)
public class MainActivityTest {

	/**
	 * Static and shared by every test. connectionLostGoesOfflineAndReconnects stops it and puts a
	 * new one on the same port in its place, so later tests use that new instance.
	 */
	private static StandInMobileServer server;
	private ServiceController<ServerConnectionService> service;
	private MainActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started with port 0; bindService reads the port to use back through getPort.
		server = new StandInMobileServer(0, new File("stubs/items.csv"));
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void bindService() throws Exception {
		// Cleared at the start as well as in @After, so each test begins without instances left
		// from an earlier test's application.
		resetSingletons();
		Application app = RuntimeEnvironment.getApplication();
		// Uses the same preference keys the app reads for host and port. commit() writes them at
		// once, before the service and screen are created.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mob_sh_pref_me_hostname", "127.0.0.1")
				.putString("mob_sh_pref_me_port", String.valueOf(server.getPort()))
				.putBoolean("mob_sh_pref_alert_sound_key", false).commit(); // Robolectric's MediaPlayer plays no file
		Intent intent = new Intent(app, ServerConnectionService.class);
		// Only create() is run. The binder from onBind is registered for this intent, so a
		// bindService call from the app receives this service's binder directly.
		service = Robolectric.buildService(ServerConnectionService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, ServerConnectionService.class), service.get().onBind(intent));
		// Binding the location service then fails at once instead of waiting.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, NRSCLocationService.class)); // no location here
	}

	@After
	public void unbindService() throws Exception {
		// Destroys the service made in bindService; a new one is made before the next test.
		service.destroy();
		resetSingletons();
	}

	/** The app's singletons outlive each test's application: each test starts with new ones. */
	private static void resetSingletons() throws Exception {
		// AppProperties keeps its instance in a private static field named instance, so it is
		// cleared by reflection. HWScannerSingleton.instance is reachable from this package and is
		// set directly.
		java.lang.reflect.Field properties = com.velderen.amplify.util.AppProperties.class.getDeclaredField("instance");
		properties.setAccessible(true);
		properties.set(null, null);
		HWScannerSingleton.instance = null;
	}

	/** Starts the screen as the home screen does and waits for the server's prompt, online, with entry enabled. */
	private void startAndSignOn() throws Exception {
		// setup() takes the activity through create, start and resume; the sign-on reply is then
		// awaited.
		activity = Robolectric.buildActivity(com.braleza.android.amplify.ams.ext.MainActivity.class).setup().get();
		// Waits until the prompt, the connected flag and the enabled keypad button all hold
		// together, so a test can key an item as soon as this returns.
		waitFor(() -> "Scan your first item".equals(text("mob_sh_userText")) && activity.mIsConnectedToMobileServer
				&& view("mob_sh_keypad_image_button").isEnabled());
	}

	@Test
	public void startsAndSignsOn() throws Exception {
		startAndSignOn();
		assertEquals(View.VISIBLE, view("mob_sh_totalsArea").getVisibility());
	}

	@Test
	public void keyedItemShowsItsDescriptionPriceAndTotal() throws Exception {
		startAndSignOn();
		// key waits until 4011 is the shown item code and no progress dialog is open, so the
		// description and price below belong to this item.
		key("4011");
		assertEquals("Bananas", text("mob_sh_main_ItemDesc"));
		assertEquals("0.25", text("mob_sh_main_itemPrice"));
		// Checked with contains, so only the amount has to appear in the balance text.
		assertTrue(text("mob_sh_psBalanceValue").contains("0.25"));
	}

	@Test
	public void keyedLettersAreRefused() throws Exception {
		startAndSignOn();
		// Opens keypad entry by hand instead of calling key, which would wait for an item that
		// never arrives.
		view("mob_sh_keypad_image_button").performClick();
		((EditText) view("mob_sh_main_ItemEditText")).setText("40a1");
		pressEnter();
		// The refusal is read as the latest alert's message and compared with the
		// mob_sh_keypad_data_invalid string resource.
		assertEquals(text("mob_sh_keypad_data_invalid", "string"), dialogMessage());
	}

	@Test
	public void dataWedgeScanAddsTheItem() throws Exception {
		// Makes the package manager resolve a main intent for the scanner package named below. It
		// is set before startAndSignOn, so the lookup already finds an activity when the screen
		// starts.
		ResolveInfo dataWedge = new ResolveInfo();
		dataWedge.activityInfo = new ActivityInfo();
		dataWedge.activityInfo.packageName = "com.symbol.datawedge";
		dataWedge.activityInfo.name = "com.symbol.datawedge.Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).setPackage("com.symbol.datawedge"), dataWedge);
		startAndSignOn();
		// The scan arrives as a broadcast carrying the code and its label type, with no keypad
		// step, so only the shown description tells that the item was added.
		activity.sendBroadcast(new Intent("com.velderen.amplify.EMDKScannerAction")
				.putExtra("com.motorolasolutions.emdk.datawedge.data_string", "5000112637922")
				.putExtra("com.motorolasolutions.emdk.datawedge.label_type", "LABEL-TYPE-EAN13"));
		waitFor(() -> "Orange juice 1L".equals(text("mob_sh_main_ItemDesc")));
	}

	@Test
	public void cameraScanEndsAtTheRefusedLicence() throws Exception {
		startAndSignOn();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		activity.mAppProperties.setHwActivationFile(new byte[] { 1, 2, 3 });
		// The click is followed by idle() alone, not waitFor, so the asserts read the state left
		// once the main looper's queued work has run.
		view("mob_sh_scan_image_button").performClick();
		idle();
		assertFalse(activity.hwScanner.scannerActive);
		assertFalse(activity.hwScanner.scannerInitialized);
		assertEquals("Scan your first item", text("mob_sh_userText"));
	}

	@Test
	public void itemListShowsTheRowsAndTheBackButtonLeavesIt() throws Exception {
		startAndSignOn();
		// Set before the relayout below, so the new layout includes the back button.
		activity.mAppProperties.setBackButtonEnabled(true);
		activity.setScreenOrientation(true); // lays the screen out again, now with the nav bar
		key("4011");
		// After both items the balance is 1.54: 0.25 for 4011 plus 1.29 for this one.
		key("012345678905");
		view("mob_sh_itemlist_button").performClick();
		ListView list = (ListView) view("mob_sh_item_list");
		// The rows arrive after the click, so the count is polled instead of read once.
		waitFor(() -> list.getCount() == 2);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(text("mob_sh_psBalanceValue").contains("1.54"));
		// The back button's id comes from the core module's R class, not from a name lookup.
		activity.findViewById(com.ibm.retail.mobile.ms.core.R.id.nav_back_button).performClick();
		assertEquals(View.INVISIBLE, list.getVisibility());
	}

	@Test
	public void removeFromTheItemMenu() throws Exception {
		startAndSignOn();
		key("4011");
		// showList(1) waits until the one keyed item is listed and gives the list a size, so its
		// rows can be built and clicked.
		ListView list = showList(1);
		clickRow(list, 0);
		// The remove entry is matched by its label, because menuChoice picks rows by their text.
		menuChoice(activity.getString(GlobalState.getResId(activity, "string", "mob_sh_item_context_menu_remove_item")));
		// Waits until the row is gone and the void text shows the mob_sh_remove_item string.
		waitFor(() -> list.getCount() == 0 && text("mob_sh_remove_item", "string").equals(text("mob_sh_main_item_void_text")));
	}

	@Test
	public void quantityChangeThroughTheNumberPicker() throws Exception {
		startAndSignOn();
		key("4011");
		ListView list = showList(1);
		clickRow(list, 0);
		menuChoice(text("mob_sh_item_context_menu_change_item_qty", "string"));
		idle();
		AlertDialog dialog = null;
		EditText input = null;
		// The picker dialog is found among all shown dialogs by its input field; if several have
		// one, the last found is used.
		for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			View picker = shown.findViewById(GlobalState.getResId(activity, "id", "mob_sh_number_picker_input"));
			if (picker != null) {
				dialog = (AlertDialog) shown;
				input = (EditText) picker;
			}
		}
		input.getText().append("000"); // typed: 1000 is above the range, refused
		assertEquals("1", input.getText().toString());
		input.getText().replace(0, 1, "0"); // typed over: 0 is below the range, refused
		assertEquals("1", input.getText().toString());
		// setText replaces the whole text with 3, which lies inside the range, so it is kept.
		input.setText("3");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Three bananas at 0.25 each give the 0.75 shown as the price and in the balance.
		waitFor(() -> "3 for 0.75".equals(text("mob_sh_main_itemPrice")));
		assertTrue(text("mob_sh_psBalanceValue").contains("0.75"));
	}

	@Test
	public void priceCheckShowsThePriceWithoutAddingTheItem() throws Exception {
		startAndSignOn();
		view("mob_sh_pricechk_button").performClick();
		waitFor(() -> "Scan an item to check its price".equals(text("mob_sh_userText")));
		// No expected code is passed, because a price check adds no item and key must not wait for
		// one.
		key(null, "5000112637922");
		waitFor(() -> "Orange juice 1L 2.19".equals(text("mob_sh_userText")));
		assertFalse(activity.doItemsExist());
	}

	@Test
	public void menuLeadsToCancelTransaction() throws Exception {
		startAndSignOn();
		key("4011");
		view("mob_sh_menu_button").performClick();
		// The menu activity is not run on its own: its start intent is taken here, and the
		// activity is built from it by hand.
		Intent menuIntent = shadowOf(activity).getNextStartedActivity();
		MenuListActivity menu = Robolectric.buildActivity(MenuListActivity.class, menuIntent).setup().get();
		ListView entries = (ListView) ((android.view.ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		String cancel = text("mob_sh_menu_list_cancel_txn", "string");
		int position = 0;
		// Walks the rows until one holds the cancel label, since the menu's items are the label
		// strings themselves.
		while (!cancel.equals(entries.getItemAtPosition(position))) {
			position++;
		}
		shadowOf(entries).performItemClick(position);
		assertTrue(menu.isFinishing());
		// The menu's result is handed back by hand with receiveResult, as onActivityResult would
		// get it.
		shadowOf(activity).receiveResult(menuIntent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
		// Cancelling after one 0.25 item ends with the thank-you message and that total.
		waitFor(() -> dialogMessage() != null && dialogMessage().startsWith("Thank you. Total 0.25"));
	}

	@Test
	public void menuLeadsToSignOff() throws Exception {
		startAndSignOn();
		key("4011");
		view("mob_sh_menu_button").performClick();
		Intent menuIntent = shadowOf(activity).getNextStartedActivity();
		// Skips building the menu and hands back the result it would give: the chosen label under
		// MenuEntryPicked.
		shadowOf(activity).receiveResult(menuIntent, Activity.RESULT_OK,
				new Intent().putExtra("MenuEntryPicked", text("mob_sh_menu_list_signoff", "string")));
		waitFor(() -> dialogMessage() != null && dialogMessage().startsWith("Thank you. Total 0.25"));
	}

	@Test
	public void htmlYesNoDialogAnswersThroughHtmlActivity() throws Exception {
		startAndSignOn();
		// Passes 2 as the button info; the HTML screen then shows No as its second button, which
		// is clicked below.
		activity.showHtmlDialog(2, "<html><body>Keep the receipt?</body></html>");
		Intent htmlIntent = shadowOf(activity).getNextStartedActivity();
		HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, htmlIntent).setup().get();
		android.view.ViewGroup buttons = (android.view.ViewGroup) html.findViewById(GlobalState.getResId(html, "id", "mob_sh_html_layout"));
		assertEquals(text("mob_sh_no_button_text", "string"), ((TextView) buttons.getChildAt(1)).getText().toString());
		buttons.getChildAt(1).performClick();
		assertTrue(html.isFinishing());
		shadowOf(activity).receiveResult(htmlIntent, Activity.RESULT_OK, shadowOf(html).getResultIntent());
		waitFor(() -> "Scan your next item".equals(text("mob_sh_userText"))); // the server's answer to No
	}

	@Test
	public void connectionLostGoesOfflineAndReconnects() throws Exception {
		startAndSignOn();
		key("4011");
		// Set before the server stops, so reconnect attempts come every second and recovery fits
		// inside waitFor's 10 s.
		activity.mAppProperties.setConnectWaitMsecs(1000); // try to reconnect every second
		// The price text the app shows for items keyed while offline; rows that carry it are the
		// placeholders.
		String offlinePrice = activity.mAppProperties.getDisconnectItemInfo();
		// Kept so that the new server can be started on the port the app is already set to use.
		int port = server.getPort();
		server.stop();
		try {
			waitFor(() -> !activity.mIsConnectedToMobileServer);
			// the next item keyed shows the offline display and is kept as a placeholder row with the offline price
			keyOffline("012345678905");
			waitFor(() -> view("mob_sh_offlineLayout").getVisibility() == View.VISIBLE);
			ListView list = showList(2);
			// The placeholder's position is not fixed, so it is found by its price; the other row
			// is then 1 - offlineRow.
			int offlineRow = rowPrice(list, 0).equals(offlinePrice) ? 0 : 1;
			// a tap on the offline row is refused, a tap on the server's row opens the item menu
			clickRow(list, offlineRow);
			assertEquals(text("mob_sh_item_offline_item_actions", "string"), dialogMessage());
			ShadowAlertDialog.getLatestDialog().dismiss();
			clickRow(list, 1 - offlineRow);
			// A server row opens the item menu with three entries.
			assertEquals(3, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCount());
			ShadowAlertDialog.getLatestDialog().dismiss();
			activity.onBackPressed();
		} finally {
			server = new StandInMobileServer(port, new File("stubs/items.csv"));
			server.start();
		}
		// Reconnection is shown by the flag being set again and the offline display being hidden.
		waitFor(() -> activity.mIsConnectedToMobileServer && view("mob_sh_offlineLayout").getVisibility() != View.VISIBLE);
		// the placeholder is replaced by the server's row; the item menu is not doubled
		ListView relist = showList(2);
		// Once the placeholder is replaced, neither row shows the offline price and the balance is
		// 1.54 (0.25 + 1.29), the same as when both items are keyed online.
		waitFor(() -> !rowPrice(relist, 0).equals(offlinePrice) && !rowPrice(relist, 1).equals(offlinePrice)
				&& text("mob_sh_psBalanceValue").contains("1.54"));
		clickRow(relist, 0);
		// Three entries again, the same count the server row had before going offline.
		assertEquals(3, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCount());
	}

	// ---- helpers ----

	private void key(String code) throws Exception {
		// Uses the code as the expected item code, so the wait ends when that item is the current
		// one.
		key(code, code);
	}

	/** Keys a code; when expected is given, waits for that item to be shown. */
	private void key(String expectedCode, String code) throws Exception {
		view("mob_sh_keypad_image_button").performClick();
		((EditText) view("mob_sh_main_ItemEditText")).setText(code);
		pressEnter();
		if (expectedCode != null) {
			// Both must hold: the code is shown as the current item, and mProgressDialog is null.
			waitFor(() -> expectedCode.equals(text("mob_sh_main_ItemUPC")) && activity.mProgressDialog == null);
		}
	}

	private void keyOffline(String code) throws Exception {
		// Does not wait for an item; it only idles the looper once more.
		key(null, code);
		idle();
	}

	private void pressEnter() {
		// Only an ACTION_UP Enter event is sent, and the tests expect the screen to act on it.
		view("mob_sh_main_ItemEditText").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	private ListView showList(int rows) throws Exception {
		// In receipt state the list is already showing, so the list button is clicked only outside
		// it.
		if (activity.screenState != MainActivity.SCREEN_STATE_RECEIPT) {
			view("mob_sh_itemlist_button").performClick();
		}
		ListView list = (ListView) view("mob_sh_item_list");
		waitFor(() -> list.getCount() == rows);
		// Measured and laid out by hand at 480 by 800 pixels, so the list has a size before rows
		// are built from it.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private void clickRow(ListView list, int position) {
		// The row view is built from the adapter, and the item click listener is called directly
		// instead of through a touch.
		View row = list.getAdapter().getView(position, null, list);
		list.getOnItemClickListener().onItemClick(list, row, position, list.getItemIdAtPosition(position));
		idle();
	}

	private String rowPrice(ListView list, int position) {
		// Builds a fresh row view for the position and reads its price field.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(GlobalState.getResId(activity, "id", "mob_sh_il_ItemPrice"))).getText().toString();
	}

	/** Picks a row of the menu dialog; an alert that the server sends meanwhile may stand above it. */
	private void menuChoice(String title) {
		// Dialogs are searched in the order they were shown, and the first row whose text matches
		// is clicked. Each row view is taken to be a TextView.
		for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			ListView rows = shown instanceof AlertDialog ? ((AlertDialog) shown).getListView() : null;
			for (int i = 0; rows != null && i < rows.getAdapter().getCount(); i++) {
				View row = rows.getAdapter().getView(i, null, rows);
				if (title.equals(((TextView) row).getText().toString())) {
					shadowOf(rows).performItemClick(i);
					idle();
					return;
				}
			}
		}
		// Reached only when no shown dialog has a matching row.
		fail("no menu row " + title);
	}

	private String dialogMessage() {
		// Gives null when the latest alert has no message, so callers check for null before
		// calling startsWith.
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		return dialog == null || dialog.getMessage() == null ? null : dialog.getMessage().toString();
	}

	private View view(String id) {
		return activity.findViewById(GlobalState.getResId(activity, "id", id));
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Reads a resource of the given type by name; the tests use it for string resources.
	 */
	private String text(String name, String type) {
		return activity.getString(GlobalState.getResId(activity, type, name));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls for up to 10 s. It idles the main looper before each check so that posted work runs,
	 * and sleeps 10 ms between checks so background threads can go on. A timeout fails the test.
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
