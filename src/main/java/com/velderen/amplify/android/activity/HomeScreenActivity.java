package com.velderen.amplify.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velderen.amplify.android.util.AutomationIDManager;
import com.velderen.amplify.util.ResourceUtils;

/**
 * The home screen: a bar of sections (Home, Settings, Help, About) over a fragment container.
 * When the home screen is disabled, shopping starts at once.
 */
public abstract class HomeScreenActivity extends AppCompatActivity {

	/** Number of sections in the navigation bar. */
	protected static final int SECTION_COUNT = 4;

	private int containerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isHomeScreenEnabled()) {
			startMainActivity();
			return;
		}
		setContentView(ResourceUtils.getResId(this, "layout", "mob_sh_home_screen"));
		containerId = ResourceUtils.getResId(this, "id", "mob_sh_home_container");
		for (int i = 0; i < SECTION_COUNT; i++) {
			final int position = i;
			findViewById(AutomationIDManager.getIdResourceId(this, "home_menu_" + (i + 1) + "_id_key"))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onNavigationItemSelected(position);
						}
					});
		}
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(containerId, getHomeScreenFragment(), getHomeScreenFragmentID()).commit();
			onSectionAttached(1);
		}
	}

	/**
	 * Shows the section at the given position (0 = Home, 1 = Settings, 2 = Help, 3 = About).
	 */
	public void onNavigationItemSelected(int position) {
		getSupportFragmentManager().beginTransaction()
				.replace(containerId, getFragmentAtIndex(position), getFragmentIdAtIndex(position)).commit();
		onSectionAttached(position + 1);
	}

	protected abstract boolean isHomeScreenEnabled();

	protected abstract void startMainActivity();

	protected abstract Fragment getHomeScreenFragment();

	protected abstract Fragment getFragmentAtIndex(int position);

	public abstract void onSectionAttached(int number);

	protected abstract String getFragmentIdAtIndex(int position);

	protected abstract String getHomeScreenFragmentID();
}
