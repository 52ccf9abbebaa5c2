/*
 * Runs ServerConnectionService against a local socket server started once for the class. The test
 * talks to the service through a Messenger and collects every reply on the main looper. Each test
 * signs on first, then keys items. It checks the reply bundles, the rows written to the items
 * content provider, or that a message did not arrive. The service's network thread answers
 * asynchronously, so replies are copied into a shared list and taken out by their what code in a
 * polling wait.
 */
package com.ibm.retail.mobile.ms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.ibm.retail.mobile.ms.util.AppProperties;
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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection service against the stand-in Mobile Server on 127.0.0.1, bound and driven as MainActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionServiceTest {

	/**
	 * Shared by every test; each test's setup points the app at its port again.
	 */
	private static StandInMobileServer server;

	/**
	 * A Message is recycled after handleMessage returns, so the handler stores a copy made with
	 * Message.obtain.
	 */
	private final List<Message> received = new ArrayList<>();
	private ServiceController<ServerConnectionService> controller;
	private Messenger service;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server take a free port.
		server = new StandInMobileServer(0, new File("stubs/items.csv"));
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void bindService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mob_sh_pref_me_hostname", "127.0.0.1")
				.putString("mob_sh_pref_me_port", String.valueOf(server.getPort())).commit();
		AppProperties.getInstance(app).getAdvancedPropertiesFromBundle(app); // the instance may hold an earlier test's server
		// the NRSC connection hands the server's location settings on to the location service, not part of this test
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, NRSCLocationService.class));
		Intent intent = new Intent(app, ServerConnectionService.class);
		// Started with flags 0 and start id 1, as an ordinary startService would be.
		controller = Robolectric.buildService(ServerConnectionService.class, intent).create().startCommand(0, 1);
		service = new Messenger(controller.get().onBind(intent));
		Message register = Message.obtain(null, 1);
		register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(Message.obtain(msg));
			}
		});
		service.send(register);
		// If the handler is still null after 5 s, setup carries on, and the first await then fails
		// on its own deadline.
		long end = System.currentTimeMillis() + 5000;
		while (controller.get().mServerThread.mHandler == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}

	@After
	public void unbindService() {
		// Only the service is destroyed per test; the server keeps running for the whole class.
		controller.destroy();
	}

	@Test
	public void signsOnAndReportsConnected() throws Exception {
		// Passes when signOn returns, since each await inside it fails the test after 10 s.
		signOn();
	}

	@Test
	public void keyedItemComesBackAsRowWithTotals() throws Exception {
		signOn();
		Bundle item = key("012345678905");
		assertEquals("Milk 1L", item.getString("DESC"));
		assertEquals("1.29", item.getString("PRICE"));
		// A what 105 message follows the item and carries the running balance.
		assertEquals("1.29", await(105).getString("BALANCE"));
		assertEquals("1.29|Milk 1L", itemRow("012345678905", "price", "description"));
	}

	@Test
	public void unknownItemComesBackAsError() throws Exception {
		signOn();
		Bundle item = key("999");
		assertEquals("true", item.getString("DISP_ONLY"));
		assertEquals("Item not found", item.getString("DESC"));
		assertEquals("Item 999 not found", await(105).getString("ERROR_TEXT"));
		await(104); // ready for the next item: the placeholder of the item being processed is gone
		// No row is left in the provider for the unknown code.
		assertEquals(null, itemRow("999", "price"));
	}

	@Test
	public void heartbeatFromServerKeepsTheSession() throws Exception {
		signOn();
		// A heartbeat mid-session must leave the next item answered and produce no what 103
		// message.
		server.sendHeartbeat();
		assertEquals("Bananas", key("4011").getString("DESC"));
		assertNoMessage(103);
	}

	@Test
	public void frameSplitAcrossTwoReadsIsRead() throws Exception {
		// The finally block turns splitting off again, so later tests share a server that sends
		// whole frames.
		server.setSplitFrames(true);
		try {
			signOn();
			assertEquals("Orange juice 1L", key("5000112637922").getString("DESC"));
		} finally {
			server.setSplitFrames(false);
		}
	}

	private void signOn() throws Exception {
		Message connect = Message.obtain(null, 3);
		connect.getData().putBoolean("USER_DATA", false);
		connect.getData().putBoolean("USER_DATA2", false);
		service.send(connect);
		await(104); // socket connected, DeviceStatus sent
		// Totals messages are taken and thrown away until the one with this text arrives.
		while (!"Scan your first item".equals(await(105).getString("ERROR_TEXT"))) {
			// the totals of the new transaction come first, then the display ready for items
		}
		await(104); // ready for items
	}

	private Bundle key(String code) throws Exception {
		// what 7 sends a keyed item; the item's details come back as what 108.
		Message msg = Message.obtain(null, 7);
		msg.getData().putString("ITEM_CODE", code);
		msg.getData().putString("ITEM_CODE_FORMAT", "KEYED");
		msg.getData().putString("SCAN_CATEGORY", "item");
		service.send(msg);
		return await(108);
	}

	private String itemRow(String code, String... columns) {
		Application app = RuntimeEnvironment.getApplication();
		try (Cursor c = app.getContentResolver().query(DBColumnDefs.getInstance(app).getItemsTable().CONTENT_URI, columns,
				"requestItemCode=?", new String[] { code }, null)) {
			// Gives "col0|col1" when two or more columns are asked for and col0 alone otherwise,
			// or null when no row matches; price and description for milk give "1.29|Milk 1L".
			return c.moveToFirst() ? c.getString(0) + (columns.length > 1 ? "|" + c.getString(1) : "") : null;
		} catch (Exception e) {
			// Any query failure is turned into a test failure.
			throw new AssertionError(e);
		}
	}

	/**
	 * Each round idles the main looper so replies posted by the network thread reach the handler,
	 * then scans for the first match.
	 */
	private Bundle await(int what) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : received) {
				if (m.what == what) {
					// Removing inside the for-each is followed at once by a return, so the
					// iterator is never advanced after the change.
					received.remove(m);
					return m.getData();
				}
			}
			Thread.sleep(10);
		}
		// Lists what did arrive; the return after it is never reached.
		fail("No message " + what + " from the service; received " + received);
		return null;
	}

	private void assertNoMessage(int what) {
		// Idles once, with no waiting, so only replies already queued are checked.
		shadowOf(Looper.getMainLooper()).idle();
		for (Message m : received) {
			// The message is turned into null when its what matches, making assertNotNull fail on
			// the first such message.
			assertNotNull("Unexpected message " + what, m.what == what ? null : m);
		}
	}
}
