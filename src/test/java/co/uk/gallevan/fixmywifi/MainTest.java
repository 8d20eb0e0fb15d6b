/*
 * Tests the Main activity under Robolectric. It covers the screen text built from WiFi
 * network-state broadcasts while the activity is resumed, and its two menu items: settings, and a
 * support email carrying the recent log. It also covers the sleep-policy warning dialog driven by
 * the system WIFI_SLEEP_POLICY setting and the warnSleepPolicy preference. Each broadcast is
 * followed by idling the main looper, so Main's receiver has run before the screen is read. Tests
 * that never call setSleepPolicy leave the setting missing, which Main logs as an error and treats
 * as a reason to turn the warning off.
 */
package co.uk.gallevan.fixmywifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void setSleepPolicy(int policy) {
		// Writes to Robolectric's settings provider, which Main reads on resume.
		Settings.System.putInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, policy);
	}

	private String screenText(Main main) {
		TextSwitcher switcher = (TextSwitcher) main.findViewById(R.id.networkInfoSwitcher);
		// The switcher's current view is the one holding the text Main set last.
		return ((TextView) switcher.getCurrentView()).getText().toString();
	}

	private void sendNetworkState(Intent broadcast) {
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent networkState(NetworkInfo.State state, NetworkInfo.DetailedState detail) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state);
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
	}

	@Test
	public void screenShowsEachWiFiStateWhileShowing() {
		WifiInfo home = ShadowWifiInfo.newInstance();
		shadowOf(home).setSSID("home");
		// The SSID here appears quoted on the screen, as the first assertion expects.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();

		sendNetworkState(networkState(NetworkInfo.State.CONNECTED, NetworkInfo.DetailedState.CONNECTED));
		// Format: a heading line, then the SSID line and the primary and secondary state lines,
		// each ending in a newline.
		assertEquals("Last Known WiFi State\nSSID: \"home\"\nPrimary State: CONNECTED\nSecondary State: CONNECTED\n",
				screenText(main));
		sendNetworkState(networkState(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.FAILED));
		assertTrue(screenText(main).endsWith("Primary State: DISCONNECTED\nSecondary State: FAILED\n"));
		// A broadcast with no EXTRA_NETWORK_INFO extra shows "???" for both states.
		sendNetworkState(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertTrue(screenText(main).endsWith("Primary State: ???\nSecondary State: ???\n"));

		// After pause, the connected broadcast must leave the "???" text in place, so Main no
		// longer updates the screen.
		controller.pause();
		sendNetworkState(networkState(NetworkInfo.State.CONNECTED, NetworkInfo.DetailedState.CONNECTED));
		assertTrue(screenText(main).endsWith("Primary State: ???\nSecondary State: ???\n"));
	}

	@Test
	public void editPrefsMenuOpensSettings() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Menu item 0 is expected to open the settings screen.
		assertTrue(shadowOf(main).clickMenuItem(0));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(EditPreferences.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void emailSupportSendsTheRecentLog() {
		// the missing sleep-policy setting logs an error on resume
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Menu item 1 is expected to start the support email.
		assertTrue(shadowOf(main).clickMenuItem(1));

		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND intent in its EXTRA_INTENT extra.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Support", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		// The body is a newline, the issue prompt, four blank lines, the log heading and a blank
		// line, followed by the log.
		assertTrue(text.startsWith("\n" + main.getString(R.string.helpEmailDetailIssueHereMessage) + "\n\n\n\n\n"
				+ main.getString(R.string.helpEmailLogBelowMessage) + "\n\n"));
		// The error logged on resume appears in the body, preceded by text this test does not
		// check.
		assertTrue(text.contains(" Main - WiFi sleep policy setting not found!\n"));
	}

	@Test
	public void sleepPolicyWarningOffersSettingsOrTurnsItselfOff() {
		// The default policy, which lets WiFi sleep, makes Main show the warning dialog on resume.
		setSleepPolicy(Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_IP_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
		// Choosing settings opens the WiFi IP settings screen and leaves the warning on.
		assertTrue(prefs.getBoolean("warnSleepPolicy", true));

		// Resuming again shows the dialog again, since the warning is still on.
		controller.pause().resume();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button turns the warning off for good.
		assertFalse(prefs.getBoolean("warnSleepPolicy", true));
	}

	@Test
	public void noWarningWhenPolicyIsNeverOrMissing() {
		// a missing setting turns the warning off
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		// With the setting missing, no dialog shows and the preference is switched off.
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertFalse(prefs.getBoolean("warnSleepPolicy", true));

		prefs.edit().putBoolean("warnSleepPolicy", true).commit();
		setSleepPolicy(Settings.System.WIFI_SLEEP_POLICY_NEVER);
		controller.pause().resume();
		assertNull(ShadowAlertDialog.getLatestDialog());
		// The never-sleep policy shows no dialog and leaves the re-enabled warning on.
		assertTrue(prefs.getBoolean("warnSleepPolicy", true));
	}
}
