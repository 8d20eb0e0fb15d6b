/*
 * Tests FixWiFiService under Robolectric. Each test starts it as Main does, sends WiFi network and
 * supplicant broadcasts, then checks the results. It looks at the event notification (id 0), the
 * foreground notification (id 1), receivers, WiFi locks and whether WiFi is on. A restart runs on
 * a real thread held in the service's restartingWifiThread field, so the helpers mix looper idling
 * with real waits. tearDown joins any restart still running so it does not carry into the next
 * test.
 */
package co.uk.gallevan.fixmywifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FixWiFiServiceTest {
	private Application app;
	private WifiManager wifi;
	private NotificationManager notifications;
	/**
	 * Set by startService, and still null when a test never starts the service, which tearDown
	 * checks.
	 */
	private ServiceController<FixWiFiService> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// WiFi starts on, so a restart turning it off and on again can be seen.
		wifi.setWifiEnabled(true);
	}

	@After
	public void tearDown() throws InterruptedException {
		if (controller != null) awaitRestart();
	}

	/** Starts the service from the start request that Main makes, as Android does. */
	private FixWiFiService startService() {
		// Creating Main is enough for it to request the service, which the next line reads.
		Robolectric.buildActivity(Main.class).create();
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("co.uk.gallevan.autologin.FixWiFiService.SERVICE", request.getAction());
		String name = app.getPackageManager().resolveService(request, 0).serviceInfo.name;
		assertEquals(FixWiFiService.class.getName(), name);
		controller = Robolectric.buildService(FixWiFiService.class, request).create().startCommand(0, 1);
		return controller.get();
	}

	private void sendNetworkState(NetworkInfo.State state, DetailedState detail) throws InterruptedException {
		// A WiFi-type NetworkInfo carrying the given state pair, as the service reads it from the
		// broadcast extra.
		NetworkInfo info = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state);
		send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
	}

	private void sendSupplicantState(SupplicantState state) throws InterruptedException {
		// The Parcelable cast selects the putExtra overload that stores the SupplicantState as a
		// parcelable.
		send(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
	}

	/** Delivers the broadcast, then gives a restart it starts time for its first step (the next comes 3 s on). */
	private void send(Intent broadcast) throws InterruptedException {
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
	}

	private void awaitRestart() throws InterruptedException {
		// Null when no restart thread is held.
		Thread restart = ReflectionHelpers.getField(controller.get(), "restartingWifiThread");
		// Waits up to 20 s and returns as soon as the restart thread ends.
		if (restart != null) restart.join(20000);
	}

	private String eventText() {
		// The event notification uses id 0; it is null before any event or when nothing was
		// posted.
		Notification n = shadowOf(notifications).getNotification(0);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Waits (2.5 s at most, before a restart's next step) for the event notification to read as expected. */
	private String eventText(String expected) throws InterruptedException {
		long end = System.currentTimeMillis() + 2500;
		while (!expected.equals(eventText()) && System.currentTimeMillis() < end) Thread.sleep(20);
		return eventText();
	}

	private void setPreference(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	@Test
	public void runsInForegroundWithReceiversAndLockUntilStopped() {
		FixWiFiService service = startService();
		// A second start command (startId 2) must not add receivers or locks; the counts below
		// still expect 2 and 1.
		controller.startCommand(0, 2);

		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("Listening for WiFi problems",
				shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
		assertEquals(1, shadowOf(wifi).getActiveLockCount());

		// Destroying the service must undo all three: receivers, foreground state and the lock.
		controller.destroy();
		assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
	}

	@Test
	public void holdsNoLockWhenTheSettingIsOff() {
		// Set before the service starts, so the setting is in place when the service starts.
		setPreference("useWiFiLock", false);
		startService();
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
	}

	@Test
	public void failedConnectionRestartsWiFi() throws InterruptedException {
		startService();
		sendNetworkState(NetworkInfo.State.DISCONNECTED, DetailedState.FAILED);

		assertEquals("Connection failed - Taking action", eventText("Connection failed - Taking action"));
		awaitRestart();
		// Once the restart ends, the same event notification reads as restored.
		assertEquals("WiFi restored to working state", eventText());
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void droppedConnectionRestartsOnceWhenPreemptive() throws InterruptedException {
		startService();
		sendNetworkState(NetworkInfo.State.DISCONNECTED, DetailedState.DISCONNECTED);
		assertEquals("Connection lost - Taking preemptive action", eventText("Connection lost - Taking preemptive action"));
		// a request during the restart is dropped
		sendNetworkState(NetworkInfo.State.DISCONNECTED, DetailedState.FAILED);
		// Text unchanged: the FAILED state sent during the restart started no second one.
		assertEquals("Connection lost - Taking preemptive action", eventText());
		awaitRestart();
		assertEquals("WiFi restored to working state", eventText());

		// A supplicant disconnect also starts a preemptive restart.
		sendSupplicantState(SupplicantState.DISCONNECTED);
		assertEquals("Connection lost - Taking preemptive action", eventText("Connection lost - Taking preemptive action"));
		awaitRestart();
		// other states never restart
		sendNetworkState(NetworkInfo.State.CONNECTED, DetailedState.CONNECTED);
		sendSupplicantState(SupplicantState.COMPLETED);
		// Neither CONNECTED nor COMPLETED replaced the restored text, so neither started a
		// restart.
		assertEquals("WiFi restored to working state", eventText());
	}

	@Test
	public void withoutPreemptiveFixOnlyAFailureRestarts() throws InterruptedException {
		setPreference("preemptiveFix", false);
		startService();
		sendNetworkState(NetworkInfo.State.DISCONNECTED, DetailedState.DISCONNECTED);
		sendSupplicantState(SupplicantState.DISCONNECTED);
		// Null means no event notification was posted for the two disconnects.
		assertNull(eventText());
		assertTrue(wifi.isWifiEnabled());

		sendNetworkState(NetworkInfo.State.DISCONNECTED, DetailedState.FAILED);
		assertEquals("Connection failed - Taking action", eventText("Connection failed - Taking action"));
	}

	@Test
	public void eventNotificationPlaysRingtoneAndOpensMain() throws InterruptedException {
		// The ringtone preference is a URI string, and the notification's sound must equal it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("notificationRingtone", "content://settings/system/notification_sound").commit();
		startService();
		sendNetworkState(NetworkInfo.State.DISCONNECTED, DetailedState.FAILED);
		eventText("Connection failed - Taking action");

		Notification n = shadowOf(notifications).getNotification(0);
		assertEquals("content://settings/system/notification_sound", n.sound.toString());
		// The notification's tap intent is a PendingIntent; its saved intent must open Main.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void restartsSilentlyWithNotificationsOff() throws InterruptedException {
		setPreference("showNotifications", false);
		startService();
		sendNetworkState(NetworkInfo.State.DISCONNECTED, DetailedState.FAILED);
		// Checked about 300 ms after the broadcast, before the restart's next step, when WiFi is
		// already off.
		assertFalse(wifi.isWifiEnabled());
		awaitRestart();
		assertTrue(wifi.isWifiEnabled());
		assertNull(eventText());
	}
}
