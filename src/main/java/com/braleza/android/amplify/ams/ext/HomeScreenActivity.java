/*
 * Overrides the inherited home screen so its shopping action opens this package's MainActivity.
 */
package com.braleza.android.amplify.ams.ext;

import android.content.Intent;
import android.view.View;

public class HomeScreenActivity extends com.ibm.retail.mobile.ms.activity.HomeScreenActivity {
	public final static String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2018 Example Retail Systems, Inc.\n\n";
	static final public String copyright() {
		return COPYRIGHT;
	}

	@Override
	public void startShopping(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing drops the home screen from the back stack, so Back from MainActivity won't
		// return here.
		finish();
	}
	
}
