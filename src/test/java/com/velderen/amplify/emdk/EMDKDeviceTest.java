/*
 * Sends a scan intent with the device's custom action and checks that the callback set on
 * EMDKDevice receives the same data and label-type extras. After close(), the same broadcast must
 * no longer reach it. Each sendBroadcast is followed by idling the main looper, because delivery
 * to the receiver, and so the setting of the received field, happens only then.
 */
package com.velderen.amplify.emdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A DataWedge scan broadcast reaches the device's callback. */
@RunWith(RobolectricTestRunner.class)
public class EMDKDeviceTest {

	private Intent received;

	@Test
	public void scanBroadcastReachesCallback() {
		EMDKDevice device = new EMDKDevice(RuntimeEnvironment.getApplication());
		device.setOnEMDKScanResultCallback(new EMDKScannerResultsCallback() {
			public void onEMDKScanResult(Intent intent) {
				received = intent;
			}
		});
		Intent scan = new Intent(EMDKDevice.CUSTOM_ACTION);
		scan.putExtra(EMDKDevice.DATA_STRING_TAG, "0123456789012");
		scan.putExtra(EMDKDevice.LABEL_TYPE_TAG, "LABEL-TYPE-EAN13");
		RuntimeEnvironment.getApplication().sendBroadcast(scan);
		ShadowLooper.idleMainLooper();
		assertEquals("0123456789012", received.getStringExtra(EMDKDevice.DATA_STRING_TAG));
		assertEquals("LABEL-TYPE-EAN13", received.getStringExtra(EMDKDevice.LABEL_TYPE_TAG));

		// Cleared so that the final assertNull shows no delivery after close.
		received = null;
		device.close();
		RuntimeEnvironment.getApplication().sendBroadcast(scan);
		ShadowLooper.idleMainLooper();
		assertNull(received);
	}
}
