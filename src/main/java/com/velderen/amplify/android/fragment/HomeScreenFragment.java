/*
 * Supplies the home page view, a layout looked up by name at runtime through ResourceUtils, with
 * no other behaviour of its own.
 */
package com.velderen.amplify.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderen.amplify.util.ResourceUtils;

public class HomeScreenFragment extends Fragment {

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated unattached, because the fragment manager adds the returned view
		// to the container.
		return inflater.inflate(ResourceUtils.getResId(getActivity(), "layout", "mob_sh_home_page_fragment"), container, false);
	}
 
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		// Adds nothing beyond the superclass behaviour.
		super.onAttach(activity);
	}

	static String copyright() {
		return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Retail Systems Ltd.\n\n";
	}
}
