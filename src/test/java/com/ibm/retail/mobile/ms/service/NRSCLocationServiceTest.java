/*
 * Tests the NRSC location service under Robolectric. The MPact client service and the location
 * service are bound through shadow bind registrations, and beacons are fed straight to AltBeacon's
 * ranging notifiers. The resulting events are then checked in three places: a real socket server,
 * a reply Messenger, or a posted notification. Setup fakes Bluetooth LE, an enabled adapter,
 * coarse location permission and the consumer consent preference. The NRSCLocationManager
 * singleton is cleared before and after each test. One test also drives ServerConnectionService,
 * which works on its own thread, so it polls with sleeps against a deadline instead of only idling
 * the looper.
 */
package com.ibm.retail.mobile.ms.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.ibm.retail.mobile.ms.receiver.NRSCBroadcastReceiver;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.NRSCLocationManager;
import com.ibm.retail.mobile.stub.StandInMobileServer;
import com.zebra.mpact.mpactclient.MPactService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The NRSC location service with the MPact client, fed beacons as AltBeacon delivers them, and the NRSC connection
 * to the stand-in Mobile Server.
 */
@RunWith(RobolectricTestRunner.class)
public class NRSCLocationServiceTest {

	/**
	 * Every injected beacon uses this domain as its first id, and the configuration messages set
	 * the same domain.
	 */
	private final String domain = StandInMobileServer.LOCATION_DOMAIN;
	private Application app;
	private MPactService mpact;
	private ServiceController<NRSCLocationService> location;
	private ServiceController<ServerConnectionService> connection;
	private StandInMobileServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The Bluetooth feature, adapter state, permission and consent preference are set before
		// any service is created.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mob_sh_pref_nrsc_consumer_allow_location", true).commit();
		// Clearing before the services are built makes the manager be created for this test's
		// application.
		resetLocationManager();
		mpact = Robolectric.buildService(MPactService.class).create().get();
		// With this registered, a bindService for MPactService gets this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MPactService.class), mpact.onBind(new Intent()));
		location = Robolectric.buildService(NRSCLocationService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NRSCLocationService.class),
				location.get().onBind(new Intent()));
		// Lets bind callbacks and start-up work queued on the main looper run before a test
		// begins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() throws Exception {
		// Only one test creates a connection and a server, so both may still be null here.
		if (connection != null) connection.destroy();
		if (server != null) server.stop();
		location.destroy();
		mpact.shutdown();
		resetLocationManager();
	}

	/** The manager is a process-wide singleton bound to the first test's application: each test starts anew. */
	private static void resetLocationManager() throws Exception {
		Field instance = NRSCLocationManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Delivers the beacons as AltBeacon does: to every ranging notifier, with the ranged region. */
	private void range(int major, int minor, int rssi) {
		// Major and minor are passed as decimal strings, so minor 0xa2ff is given to the builder
		// as "41727".
		Beacon beacon = new Beacon.Builder().setId1(domain).setId2("" + major).setId3("" + minor).setRssi(rssi).setTxPower(-59).build();
		BeaconManager bm = BeaconManager.getInstanceForApplication(app);
		// Uses the first ranged region; next() throws NoSuchElementException if the service has
		// not started ranging.
		Region region = bm.getRangedRegions().iterator().next();
		// Notifiers are called on the test thread; the idle then runs whatever work they posted to
		// the main looper.
		for (RangeNotifier n : bm.getRangingNotifiers()) n.didRangeBeaconsInRegion(Arrays.asList(beacon), region);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void closestBeaconGoesToTheMobileServerOnceItsConfigurationEnablesLocation() throws Exception {
		// Port 0 lets the server take a free port, which is read back with getPort.
		server = new StandInMobileServer(0, new File("stubs/items.csv"));
		server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mob_sh_pref_me_hostname", "127.0.0.1")
				.putString("mob_sh_pref_me_port", String.valueOf(server.getPort())).commit();
		AppProperties.getInstance(app).getAdvancedPropertiesFromBundle(app); // re-read, as the settings screen does
		connection = Robolectric.buildService(ServerConnectionService.class).create();
		Messenger service = new Messenger(connection.get().onBind(new Intent()));
		// what 1 registers the replyTo Messenger; its handler does nothing with replies.
		Message register = Message.obtain(null, 1);
		register.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
		service.send(register);
		Message connect = Message.obtain(null, 3);
		connect.getData().putBoolean("USER_DATA", false);
		connect.getData().putBoolean("USER_DATA2", false);
		// One 10-second deadline bounds both the wait for the service thread's handler and the
		// ranging loop below.
		long end = System.currentTimeMillis() + 10000;
		while (connection.get().mServerThread.mHandler == null && System.currentTimeMillis() < end) Thread.sleep(10);
		service.send(connect);

		// the closest in range, major 1 minor 0xa2ff at about 2 m, until the server's configuration lets it through
		while (server.lastReceived("NRSCLocationMsg") == null && System.currentTimeMillis() < end) {
			// Ranging is repeated every 20 ms, because nothing reaches the server until it has
			// sent its configuration to the location service.
			range(1, 0xa2ff, -65);
			Thread.sleep(20);
		}
		Map<String, String> received = server.lastReceived("NRSCLocationMsg");
		// Major 1 and minor 0xa2ff show up as "0001a2ff": four hex digits each.
		assertEquals("0001a2ff", received.get("nrscLocationId"));
		assertEquals("entry", received.get("nrscLocationEventType"));
	}

	@Test
	public void eventsWaitForTheServersLocationSupportAndAreNotRepeated() throws Exception {
		final List<String> events = new ArrayList<>();
		// A second binder on the service already created in setup.
		Messenger nls = new Messenger(location.get().onBind(new Intent()));
		Message listen = Message.obtain(null, 2);
		// Each reply is recorded as what:locationId:eventType so a single list comparison covers
		// order, ids and types.
		listen.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				events.add(msg.what + ":" + msg.getData().getString("nrscLocationId") + ":" + msg.getData().get("nrscLocationEventType"));
			}
		});
		nls.send(listen);
		// what 4 carries configuration; this first one sets only the domain.
		Message config = Message.obtain(null, 4);
		config.getData().putString("nrsc.location.domain", domain);
		nls.send(config);
		shadowOf(Looper.getMainLooper()).idle();
		range(1, 0xa2ff, -65);
		// With a domain but without msg.supported, a ranged beacon produces no event.
		assertEquals(0, events.size());

		config = Message.obtain(null, 4);
		config.getData().putBoolean("nrsc.location.msg.supported", true);
		nls.send(config);
		shadowOf(Looper.getMainLooper()).idle();
		// The expected order puts 0001a2ff first although major 2 is ranged first, so the sighting
		// from before support was enabled is reported by then; the two later sightings of it add
		// nothing.
		range(2, 0xb3ff, -65);
		range(1, 0xa2ff, -65);
		range(1, 0xa2ff, -65);
		assertEquals(Arrays.asList("1:0001a2ff:entry", "1:0002b3ff:entry"), events);
	}

	@Test
	public void enteringTheStoreInTheBackgroundPostsStartShopping() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle config = new Bundle();
		config.putString("nrsc.location.domain", domain);
		// Configuration goes straight to the manager singleton, with no bound listener.
		NRSCLocationManager.getInstance().updateConfiguration(config);
		shadowOf(Looper.getMainLooper()).idle();

		range(1, 0xa2ff, -65);
		// With no listener registered, the entry shows up as a notification, looked up by the id
		// it is posted under.
		assertEquals("Start shopping", shadowOf(shadowOf(nm).getNotification(3476127)).getContentText());
	}

	@Test
	public void bootStartsTheLocationService() {
		// Clears services started during setup, so the next started service must be the one the
		// receiver started.
		shadowOf(app).clearStartedServices();
		new NRSCBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NRSCLocationService.class.getName(), started.getComponent().getClassName());
	}
}
