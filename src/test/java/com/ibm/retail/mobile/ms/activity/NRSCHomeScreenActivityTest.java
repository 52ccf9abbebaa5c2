/*
 * Checks the NRSC home screen's location consent. The start helper builds the activity and polls
 * for up to a second for the NRSCAllowLocationDialog fragment, returning it or null. The first
 * start's dialog is answered with its positive button; coarse location is then granted and the
 * permission result fed back, which must store mob_sh_pref_nrsc_consumer_allow_location as true. A
 * second start must show no dialog, and its start shopping button must open NRSCMainActivity.
 */
package com.ibm.retail.mobile.ms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.ibm.retail.mobile.ms.service.NRSCLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The NRSC start: it asks once to allow location, then opens the NRSC shopping screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NRSCHomeScreenActivityTest {

	/** Starts the NRSC home screen and returns the location question it shows, or null after a wait. */
	private static DialogFragment start(NRSCHomeScreenActivity[] home) throws InterruptedException {
		// The new activity is passed back through the array, because the method's own return value
		// carries the dialog.
		home[0] = Robolectric.buildActivity(NRSCHomeScreenActivity.class).setup().get();
		// A one-second limit: the second start expects no dialog, so it always waits out the whole
		// second.
		long end = System.currentTimeMillis() + 1000;
		DialogFragment asked = null;
		while (asked == null && System.currentTimeMillis() < end) {  // shown from an AsyncTask
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			asked = (DialogFragment) home[0].getSupportFragmentManager().findFragmentByTag("NRSCAllowLocationDialog");
		}
		return asked;
	}

	@Test
	public void asksOnceToAllowLocationThenOpensTheNrscShoppingScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the location service is not part of this test
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, NRSCLocationService.class));
		NRSCHomeScreenActivity[] home = new NRSCHomeScreenActivity[1];
		((AlertDialog) start(home).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(home[0]).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The permission result is delivered by hand; Robolectric only records the request and
		// does not answer it.
		home[0].onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mob_sh_pref_nrsc_consumer_allow_location", false));

		// The preference stored by the first run is still set, so this second start shows no
		// question.
		assertNull(start(home));
		home[0].findViewById(com.braleza.android.amplify.ams.ext.R.id.mob_sh_start_shopping_button).performClick();
		assertEquals(NRSCMainActivity.class.getName(), shadowOf(home[0]).getNextStartedActivity().getComponent().getClassName());
	}
}
