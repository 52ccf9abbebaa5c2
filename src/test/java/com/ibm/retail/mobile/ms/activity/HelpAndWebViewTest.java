/*
 * Drives HelpActivity and WebViewActivity under Robolectric. help builds the help screen with an
 * optional HELP_PAGE extra and returns its web view, whose loaded URL and web client are then
 * checked. Links are followed by calling the client's shouldOverrideUrlLoading directly and
 * reading the intent the application started. The show.urls.in.webview setting is supplied through
 * an AEFBundleFactory override, which removeSettings clears after every test so it cannot carry
 * into the next.
 */
package com.ibm.retail.mobile.ms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.ibm.retail.mobile.ms.util.GlobalState;
import com.ibm.retail.si.util.AEFBundleFactory;
import com.velderen.amplify.android.activity.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/**
 * Help shows the local pages (the default one, and the offline and Wi-Fi pages the shopping screen asks for); a web
 * link opens in the system viewer or, when show.urls.in.webview says so, in the app's web view.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndWebViewTest {

	/**
	 * An http link, so it counts as a web link rather than a local asset page.
	 */
	private static final String LINK = "http://localhost/offers.html";

	@After
	public void removeSettings() {
		AEFBundleFactory.removeOverride("res/raw/mobileserver");
	}

	@Test
	public void helpShowsTheLocalPagesAndHandsWebLinksToTheViewer() throws Exception {
		// A null page falls back to index.html, while the offline and Wi-Fi constants select their
		// own asset pages.
		assertEquals("file:///android_asset/help/index.html", shadowOf(help(null)).getLastLoadedUrl());
		assertEquals("file:///android_asset/help/offline.html", shadowOf(help(HelpActivity.OFFLINE_INFO_PAGE)).getLastLoadedUrl());
		WebView page = help(HelpActivity.QR_BARCODE_WIFI_INFO_PAGE);
		assertEquals("file:///android_asset/help/qrwifi.html", shadowOf(page).getLastLoadedUrl());
		// Returning false lets the web view load asset pages itself. True for the http link means
		// the activity handled it by starting an ACTION_VIEW intent with the link as its data.
		assertFalse("a local page stays", shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/help/index.html"));
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, LINK));
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.parse(LINK), viewer.getData());
	}

	@Test
	public void webLinkOpensInTheAppsWebViewWhenSetSo() throws Exception {
		HashMap<String, String> settings = new HashMap<>();
		settings.put("show.urls.in.webview", "true");
		AEFBundleFactory.setOverride("res/raw/mobileserver", settings);
		WebView help = help(null);
		// With the setting on, the link starts WebViewActivity instead of the system viewer, and
		// that started intent is reused to build the activity so it receives the link.
		shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, LINK);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<WebViewActivity> controller =
				Robolectric.buildActivity(WebViewActivity.class, started).setup();
		WebView webView = (WebView) controller.get().findViewById(GlobalState.getResId(controller.get(), "id", "web_view"));
		assertEquals(LINK, shadowOf(webView).getLastLoadedUrl());
		controller.pause(); // leaving the page posts the "continue shopping" notification
		NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 29 is the one the pause posts while the page is still open.
		assertNotNull(shadowOf(notifications).getNotification(29));
		controller.resume();
		// -2 is WebViewClient.ERROR_HOST_LOOKUP, and the activity answers the load error with an
		// alert titled by the page-failure text.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", LINK);
		android.support.v7.app.AlertDialog error = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The page could not be loaded",
				((TextView) error.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs pending main-thread work so the button's effects are done before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		controller.pause();
		// Pausing a finishing activity must leave no notification 29, unlike the earlier pause.
		assertNull("a closed page leaves no notification", shadowOf(notifications).getNotification(29));
	}

	private static WebView help(String page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("HELP_PAGE", page);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		return (WebView) help.findViewById(GlobalState.getResId(help, "id", "mob_sh_help_contents"));
	}
}
