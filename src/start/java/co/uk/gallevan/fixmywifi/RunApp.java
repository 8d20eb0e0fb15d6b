/*
 * Runs the whole app inside a Robolectric test run and prints what a user would see. run first
 * gives the phone an enabled WiFi connected to a named network. It then builds the launcher
 * activity and, from the start request that activity made, the service. The activity has to be set
 * up first, or there is no request to read. Each state from the wifi property is then broadcast,
 * and report prints new notifications, the screen text and whether WiFi is on. The shown list
 * lives across report calls, so each notification prints once.
 */
package co.uk.gallevan.fixmywifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a phone does, with Robolectric as the phone: launches the launcher activity,
 * starts the service it asks for, then delivers the WiFi states given as -Dwifi=STATE/DETAIL,...
 * and prints what the user sees after each. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	private Application app;
	private NotificationManager notificationManager;
	/**
	 * Notifications already printed; one found here by contains is skipped.
	 */
	private final List<Object> shown = new ArrayList<Object>();

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The network name comes from -Dssid and is "home" when the property is not set.
		shadowOf(info).setSSID(System.getProperty("ssid", "home"));
		shadowOf(wifi).setConnectionInfo(info);
		// Sent sticky so a receiver that registers later, when the activity starts, still gets
		// this connected state.
		app.sendStickyBroadcast(networkState("CONNECTED/CONNECTED"));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String mainName = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
		Activity main = Robolectric.buildActivity(Class.forName(mainName).asSubclass(Activity.class), launch).setup().get();

		// This is the intent the activity passed to startService during setup, so it is null if
		// the activity asked for no service.
		Intent request = shadowOf(app).getNextStartedService();
		String serviceName = app.getPackageManager().resolveService(request, 0).serviceInfo.name;
		Service service = Robolectric.buildService(Class.forName(serviceName).asSubclass(Service.class), request)
				.create().startCommand(0, 1).get();
		report("started", main, wifi, service);

		// With no -Dwifi the split yields one empty string, which the next line skips;
		// "-Dwifi=DISCONNECTED/FAILED,CONNECTED/CONNECTED" gives two rounds.
		for (String state : System.getProperty("wifi", "").split(",")) {
			if (state.isEmpty()) continue;
			app.sendBroadcast(networkState(state));
			// Runs the main-thread work the broadcast queued, so receivers have handled it before
			// report reads the screen.
			shadowOf(Looper.getMainLooper()).idle();
			report("wifi " + state, main, wifi, service);
		}
	}

	private static Intent networkState(String state) {
		// "DISCONNECTED/FAILED" gives State DISCONNECTED and DetailedState FAILED. A name that
		// valueOf does not know throws, and a state with no slash has no parts[1].
		String[] parts = state.trim().split("/");
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(parts[1]),
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.valueOf(parts[0]));
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
	}

	/** Prints each notification as it is posted until any WiFi restart ends (40 s at most), then the screen and WiFi. */
	private void report(String title, Activity main, WifiManager wifi, Service service) throws InterruptedException {
		System.out.println("== " + title);
		// Deadline of 40 s, so a restart that never ends cannot hold the run forever.
		long end = System.currentTimeMillis() + 40000;
		do {
			printNewNotifications();
			Thread.sleep(50);
		} while (ReflectionHelpers.getField(service, "restartingWifiThread") != null && System.currentTimeMillis() < end);
		// Catches notifications posted between the last poll and the restart ending.
		printNewNotifications();
		TextSwitcher screen = (TextSwitcher) main.findViewById(R.id.networkInfoSwitcher);
		// No newline is added because the screen text already ends with one.
		System.out.print("screen:\n" + ((TextView) screen.getCurrentView()).getText());
		System.out.println("wifi: " + (wifi.isWifiEnabled() ? "on" : "off"));
	}

	private void printNewNotifications() {
		for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
			if (!shown.contains(posted.getNotification())) {
				shown.add(posted.getNotification());
				System.out.println("notification " + posted.getId() + ": "
						+ posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
	}
}
