package com.braleza.android.amplify.ams.ext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ibm.retail.mobile.ms.service.NRSCLocationService;
import com.ibm.retail.mobile.ms.service.ServerConnectionService;
import com.ibm.retail.mobile.stub.StandInMobileServer;
import com.velderen.amplify.util.ResourceUtils;
import com.zebra.mpact.mpactclient.MPactService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * Starts the program here: the stand-in Mobile Server on 127.0.0.1 and the launcher under Robolectric, prints
 * what the home screen holds, follows "Start shopping" and prints the shopping screen once it is connected.
 * Not part of the test suite (its name is outside surefire's includes); run it with
 * mvn -B -q test -Dtest=HomeScreenRun
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenRun {

	@Test
	public void run() throws Exception {
		StandInMobileServer server = new StandInMobileServer(0, new File("stubs/items.csv"));
		server.start();
		// Printed because the port is only known once the server has started.
		System.out.println("Stand-in Mobile Server on 127.0.0.1:" + server.getPort());
		// Robolectric creates no service on bindService: hand it the real connection service
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mob_sh_pref_me_hostname", "127.0.0.1")
				.putString("mob_sh_pref_me_port", String.valueOf(server.getPort())).commit();
		Intent service = new Intent(app, ServerConnectionService.class);
		ServiceController<ServerConnectionService> connection = Robolectric.buildService(ServerConnectionService.class, service).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, new ComponentName(app, ServerConnectionService.class),
				connection.get().onBind(service));
		// and the location service that the NRSC connection binds, with the MPact service that it binds
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MPactService.class),
				Robolectric.buildService(MPactService.class).create().get().onBind(service));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NRSCLocationService.class),
				Robolectric.buildService(NRSCLocationService.class).create().get().onBind(service));

		// Starts whatever activity the manifest marks as the launcher. The cast throws
		// ClassCastException if that is not HomeScreenActivity.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		HomeScreenActivity home = (HomeScreenActivity) Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		print("Home screen", home);
		System.out.println("> Start shopping");
		home.findViewById(ResourceUtils.getResId(home, "id", "mob_sh_start_shopping_button")).performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		TextView prompt = (TextView) main.findViewById(ResourceUtils.getResId(main, "id", "mob_sh_userText"));
		// Polls for up to 10 s for the sign-on prompt. Unlike the test there is no assertion, so
		// the shopping screen is printed whatever the prompt shows.
		long end = System.currentTimeMillis() + 10000;
		while (!"Scan your first item".contentEquals(prompt.getText()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		print("Shopping screen", main);
		connection.destroy();
		server.stop();
	}

	/**
	 * Prints a title line with the activity class, then the visible texts of its whole window.
	 */
	private static void print(String title, Activity activity) {
		System.out.println(title + " (" + activity.getClass().getName() + "):");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Hidden views are skipped with their whole subtree, because isShown is false under a hidden
	 * parent. Empty texts are skipped too.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
