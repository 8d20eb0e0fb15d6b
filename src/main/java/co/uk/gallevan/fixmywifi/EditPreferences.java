/*
 * Shows the preference screen, and while the screen is visible it watches the shared preferences.
 * A change to the "useWiFiLock" key restarts the background service, which reads that key only on
 * its first start. The listener is created and registered in onStart and removed in onStop, so
 * changes made while the screen is stopped trigger no restart.
 */
package co.uk.gallevan.fixmywifi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class EditPreferences extends PreferenceActivity {
	private static Logger LOG = new Logger(EditPreferences.class);
	/**
	 * Kept in a field so that onStop unregisters the same instance that onStart registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
	private boolean prevUseWiFiLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onStart() {		
		LOG.info("onStart");
		
		super.onStart();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		synchronized (this){
			prevUseWiFiLock = prefs.getBoolean("useWiFiLock", true);
			
			// register listener!
			preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener(){

				public void onSharedPreferenceChanged(
						SharedPreferences prefs, String key) {
					
					LOG.info("onSharedPreferenceChanged " + key);
					
					// Other keys are ignored. The default of true matches the default the service
					// uses for this key.
					if(key.equals("useWiFiLock")){
						boolean useWiFiLock = prefs.getBoolean("useWiFiLock", true);
						useWiFiLockChanged(useWiFiLock);
					}
					
				}
				
			};
			
			prefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
		}
	}

	@Override
	protected void onStop() {
		LOG.info("onStop");
		
		synchronized (this) {		
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
			preferenceChangeListener = null;
		}
		
		super.onStop();
	}

	protected void useWiFiLockChanged(boolean useWiFiLock) {
		synchronized (this) {
			Intent service = new Intent("co.uk.gallevan.autologin.FixWiFiService.SERVICE");
			service.setPackage(getPackageName());
			LOG.info("restarting service " + service);
			// Stopping and then starting makes the service run onDestroy, which releases any WiFi
			// lock, and then set itself up again with the new preference value.
			stopService(service);
			startService(service);
			prevUseWiFiLock = false;
		}
	}

}
