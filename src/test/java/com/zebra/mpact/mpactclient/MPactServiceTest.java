/*
 * Runs MPactService under Robolectric with Bluetooth LE, an enabled adapter and coarse location
 * granted, and feeds it beacons by calling AltBeacon's ranging notifiers directly. One test lets
 * the service report to an MPactServer loaded from a sites file and polls that server until the
 * client's status and an exit tag's status appear. Another points the service at a bare local
 * socket and checks that the process-wide HTTPS defaults are still in place after the connection.
 * A third binds an MPactClient to the service and checks that only the strongest tag within the
 * proximity range reaches the notifier; the last checks the UUID taken from onBeacon.
 */
package com.zebra.mpact.mpactclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.JsonObject;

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

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import server.mpact.MPactServer;

@RunWith(RobolectricTestRunner.class)
public class MPactServiceTest {
    /**
     * MPACT_UUID beacons are reported without any UUID being set, while STORE_UUID beacons are
     * only reported after the client sets it with setiBeaconUUID.
     */
    private static final String MPACT_UUID = "fe913213-b311-4a42-8c16-47faeac938db";
    private static final String STORE_UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    private Application app;
    private MPactService service;
    private MPactServer server;
    /**
     * Filled by the proxy notifier in arrival order, so the last entry is the most recent closest
     * tag.
     */
    private final List<MPactTag> closest = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before the service is created, so its start-up finds a Bluetooth LE capable, enabled
        // adapter and the location permission.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        service = Robolectric.buildService(MPactService.class).create().get();
        service.setClientNotifier(notifier());
    }

    @After
    public void tearDown() {
        service.shutdown();
        // Only the test that reports to the stub server starts one.
        if (server != null) server.stop();
    }

    /** The notifier records the closest tags; its other events are not looked at. */
    private MPactClientNotifier notifier() {
        // Every call returns null, which suits void callbacks; a callback with a primitive return
        // type would make the proxy throw.
        InvocationHandler h = (proxy, method, args) -> {
            if (method.getName().equals("didDetermineClosestTag")) closest.add((MPactTag) args[0]);
            return null;
        };
        return (MPactClientNotifier) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MPactClientNotifier.class}, h);
    }

    private static Beacon beacon(String uuid, int major, int minor, int rssi) {
        // The major and minor become decimal id strings, and the fixed tx power of -59 lets
        // distance follow from rssi alone, so -65 reads nearer than -80.
        return new Beacon.Builder().setId1(uuid).setId2(Integer.toString(major)).setId3(Integer.toString(minor))
                .setRssi(rssi).setTxPower(-59).build();
    }

    /** Delivers the beacons as AltBeacon does: to every ranging notifier, with the ranged region. */
    private static Region range(Beacon... beacons) {
        BeaconManager bm = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        // Uses the first ranged region, so ranging must already be running; with no region, next()
        // throws.
        Region region = bm.getRangedRegions().iterator().next();
        for (RangeNotifier n : bm.getRangingNotifiers()) n.didRangeBeaconsInRegion(Arrays.asList(beacons), region);
        // Drains the main looper so work the notifiers posted has run before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        return region;
    }

    @Test
    public void locatesAgainstMPactServerAndReportsStatusAndNeighbours() throws Exception {
        // Port 0 lets the stub server take a free port, which getPort reads back.
        server = new MPactServer(new File("stubs/server/mpact/mpact-sites.json"), 0);
        service.setServerInfo(new MPactServerInfo("127.0.0.1", server.getPort(), false, true, "mpact", "mpact", true, null, 0));
        service.resetTracking();

        // MPact frames: tag D00C1A0001A2 (battery 80) at 2 m, the exit tag (major 7, minor 3 << 8, battery 70) at 3.5 m
        long end = System.currentTimeMillis() + 20000;
        JsonObject status = null;
        // Each 200 ms round ranges both tags again, until the server holds a status from client
        // "User" and the exit tag has a TagStatus_ts, or 20 s pass. status is assigned inside the
        // condition, so the last value read survives the loop.
        while (System.currentTimeMillis() < end
                && ((status = server.getClientStatus("User")) == null || !server.getTag("D00C1A0003C4").has("TagStatus_ts"))) {
            // The minor's low byte carries the battery level: 0xa250 gives 0x50, which is 80, and
            // 0x0346 gives 0x46, which is 70.
            range(beacon(MPACT_UUID, 1, 0xa250, -65), beacon(MPACT_UUID, 7, 0x0346, -70));
            Thread.sleep(200);
        }
        assertNotNull("no status report", status);
        assertEquals("STORE-1", status.get("siID").getAsString());
        assertEquals("D00C1A0001A2", status.get("taMac").getAsString());
        assertEquals(80, status.get("tsBL").getAsInt());
        // The exit tag's battery reaches the server as a string, unlike the integer tsBL in the
        // client status.
        assertEquals("70", server.getTag("D00C1A0003C4").get("tsBL").getAsString());
        MPactTag last = closest.get(closest.size() - 1);
        // The id is the major as four hex digits followed by the minor's high byte, so major 1
        // with 0xa2 gives "0001a2".
        assertEquals("0001a2", last.getTagID());
        assertEquals("D00C1A0001A2", last.getManufacturingID());
    }

    @Test
    public void unauthenticatedHttpsLeavesTheProcessWideChecksAlone() throws Exception {
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try (ServerSocket https = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // A 200 ms accept timeout hands control back to the loop, so beacons keep being ranged
            // until the service connects or 20 s pass.
            https.setSoTimeout(200);
            // The plain socket accepts and closes without a handshake; the test only needs the
            // login attempt to arrive.
            service.setServerInfo(new MPactServerInfo("127.0.0.1", https.getLocalPort(), true, false, "mpact", "mpact", true, null, 0));
            service.resetTracking();
            Socket login = null;
            for (long end = System.currentTimeMillis() + 20000; login == null && System.currentTimeMillis() < end; ) {
                range(beacon(MPACT_UUID, 1, 0xa250, -65));
                try {
                    login = https.accept();
                } catch (SocketTimeoutException e) {
                    // not yet
                }
            }
            assertNotNull("no login", login);
            login.close();
        }
        // assertSame shows that HttpsURLConnection's default socket factory and hostname verifier
        // are the same instances as before.
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void closestTagInRangeReachesTheClientNotifier() throws Exception {
        final MPactClient client = MPactClient.getInstanceForApplication(app);
        final MPactClientNotifier notifier = notifier();
        // Binding to MPactService returns the already created service's binder, so the client
        // talks to the same service that range feeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MPactService.class), service.onBind(new Intent()));
        MPactClientConsumer consumer = new MPactClientConsumer() {
            @Override public void onMPactClientServiceConnect() {
                // The client is configured only once the service connection is up, inside the
                // consumer callback.
                client.setBeaconType(MPactBeaconType.iBeacon);
                client.setNotifier(notifier);
                client.setProximityRange(MPactProximity.Near);
            }
            @Override public Context getApplicationContext() { return app; }
            @Override public void unbindService(ServiceConnection c) { app.unbindService(c); }
            @Override public boolean bindService(Intent i, ServiceConnection c, int flags) { return app.bindService(i, c, flags); }
        };
        client.bind(consumer);
        // The connection callback is delivered through the main looper, and idling runs it so
        // isBound becomes true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isBound(consumer));
        client.Start();
        client.setiBeaconUUID(STORE_UUID);  // a new domain while started is ranged at once
        assertEquals(MPactProximity.Near, client.getProximityRange());

        // With equal tx power the strongest rssi is nearest: -65 beats -72 and -80, so the tag
        // with major 2 and minor 0xb3ff, id "0002b3ff", gives the single notification.
        Region region = range(beacon(STORE_UUID, 1, 0xa2ff, -72), beacon(STORE_UUID, 2, 0xb3ff, -65), beacon(STORE_UUID, 3, 0xc4ff, -80));
        assertEquals(STORE_UUID, region.getId1().toString());
        assertEquals(1, closest.size());
        assertEquals("0002b3ff", closest.get(0).getTagID());

        range(beacon(STORE_UUID, 3, 0xc4ff, -80));  // 11 m: beyond Near
        // A lone tag beyond Near produces no closest-tag callback, so the count stays at one.
        assertEquals(1, closest.size());
        client.unBind(consumer);
    }

    @Test
    public void serverUuidIsKeptWhileNotScanning() {
        // An MPact-type beacon passed to onBeacon sets the service's UUID even though nothing is
        // scanning.
        service.onBeacon(STORE_UUID, MPactBeaconType.MPact, 4.0, 1000);
        assertEquals(STORE_UUID, service.getIBeaconUUID());
    }
}
