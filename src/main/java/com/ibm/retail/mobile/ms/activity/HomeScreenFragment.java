/*
 * A deprecated subclass of the library home screen fragment; HomeScreenActivity creates it for
 * position 0.
 */
package com.ibm.retail.mobile.ms.activity;

@Deprecated
public class HomeScreenFragment extends com.velderen.amplify.android.fragment.HomeScreenFragment{
	static String copyright() {
		return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
	}
}
