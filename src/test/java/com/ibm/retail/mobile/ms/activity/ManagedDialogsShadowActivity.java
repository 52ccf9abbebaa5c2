/*
 * Sends showDialog(int, Bundle), removeDialog and dismissDialog straight to Activity's own code
 * instead of Robolectric's versions. Managed dialogs shown with a Bundle are then built through
 * onCreateDialog(int, Bundle) and dismissed or removed by that same code. A test class uses it by
 * naming it in @Config(shadows = ...).
 */
package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs Activity's own managed-dialog code: Robolectric's ShadowActivity creates a dialog shown with
 * arguments through onCreateDialog(int) only, where the framework calls onCreateDialog(int, Bundle).
 */
@Implements(Activity.class)
public class ManagedDialogsShadowActivity extends ShadowActivity {

	/**
	 * The activity this shadow stands behind, filled in by Robolectric.
	 */
	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// Shadow.directlyOn runs Activity's real method body and skips this shadow, so the call
		// does not come back here.
		return Shadow.directlyOn(real, Activity.class, "showDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Bundle.class, args));
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Shadow.directlyOn(real, Activity.class, "removeDialog", ClassParameter.from(int.class, id));
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		Shadow.directlyOn(real, Activity.class, "dismissDialog", ClassParameter.from(int.class, id));
	}
}
