/*
 * Checks that the settings screen offers its five preferences and that, while it is showing, only
 * a useWiFiLock change stops and restarts the service. After the screen is paused and stopped, the
 * same change must stop nothing.
 */
package co.uk.gallevan.fixmywifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditPreferencesTest {

	@Test
	public void showsSettingsAndRestartsServiceOnWiFiLockChange() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ActivityController<EditPreferences> controller = Robolectric.buildActivity(EditPreferences.class).setup();
		for (String key : new String[] { "preemptiveFix", "showNotifications", "notificationRingtone", "useWiFiLock", "warnSleepPolicy" }) {
			assertNotNull(key, controller.get().findPreference(key));
		}

		// Changing another key, here preemptiveFix, must not stop the service.
		prefs.edit().putBoolean("preemptiveFix", false).commit();
		assertNull(shadowOf(app).getNextStoppedService());
		prefs.edit().putBoolean("useWiFiLock", false).commit();
		String action = "co.uk.gallevan.autologin.FixWiFiService.SERVICE";
		// The lock change first stops the service by its action string, then starts it again. The
		// start request must resolve to FixWiFiService.
		assertEquals(action, shadowOf(app).getNextStoppedService().getAction());
		assertEquals(FixWiFiService.class.getName(),
				app.getPackageManager().resolveService(shadowOf(app).getNextStartedService(), 0).serviceInfo.name);

		// Once paused and stopped, the screen is expected to react to no further changes.
		controller.pause().stop();
		prefs.edit().putBoolean("useWiFiLock", true).commit();
		assertNull(shadowOf(app).getNextStoppedService());
	}
}
