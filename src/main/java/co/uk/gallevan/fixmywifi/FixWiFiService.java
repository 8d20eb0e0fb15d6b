/*
 * Runs in the foreground with a notification and listens for WiFi network and supplicant
 * broadcasts. On a disconnect or a failed connection it turns WiFi off and back on from a worker
 * thread. onStart sets up the optional WiFi lock and two receivers, using a null broadcastReceiver
 * to detect the first start, and onDestroy tears them down. The second receiver only writes WiFi
 * broadcasts to the shared log store. "preemptiveFix" and "showNotifications" are read on each
 * event, so changes take effect at once, while "useWiFiLock" is read only at first start.
 */
package co.uk.gallevan.fixmywifi;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;

public class FixWiFiService extends Service {
	private static Logger LOG = new Logger(FixWiFiService.class);
	
	/**
	 * Milliseconds slept before each check of whether WiFi is back on, so the ten-attempt loop
	 * sleeps for at most about 30 seconds.
	 */
	private static final int RESTART_DELAY = 3000; // 3s
	private BroadcastReceiver broadcastReceiver;
	private BroadcastReceiver logReciever;
	private WifiManager wifiMan;
	/**
	 * Non-null while a restart is in progress. It is read and written under the service's monitor,
	 * so only one restart thread runs at a time.
	 */
	private Thread restartingWifiThread;
	/**
	 * Set only when the "useWiFiLock" preference was on at first start. onDestroy releases and
	 * clears it.
	 */
	private WifiLock wifiLock;
	
	/** 
	 * Stuff for being compatible with pre 2.0 API
	 */
	private Method startForgroundMethod;
	/**
	 * Both methods are looked up by reflection so the code can run with or without the foreground
	 * API. A null value selects the older setForeground path.
	 */
	private Method stopForgroundMethod;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

    	try {
			// On failure the field stays null, and onStart takes the pre-2.0 branch.
			startForgroundMethod = Service.class.getMethod("startForeground", new Class[] { int.class, Notification.class });
		} catch (NoSuchMethodException e1) {
			// Running on an older platform.
			LOG.debug("startForeground Method doesn't exist - must be pre 2.0");
		}
    	try {
    	    stopForgroundMethod = Service.class.getMethod("stopForeground", new Class[] { boolean.class });
    	} catch (NoSuchMethodException e) {
    	    // Running on an older platform.
    		LOG.debug("stopForeground Method doesn't exist - must be pre 2.0");
    	}
	}
	
	@Override
	public void onStart(Intent intent, int startId){		
		super.onStart(intent, startId);	
		
		synchronized (this) {
			if(startForgroundMethod != null){
				// 2.0+
				try {
					// Uses notification id 1, the same id as the pre-2.0 branch, while restartWifi
					// posts its messages under id 0.
					startForgroundMethod.invoke(this, new Object []{ 1, NotificationUtil.build(getString(R.string.app_name), "Listening for WiFi problems", Main.class, this) });
				} catch (Exception e) {
					LOG.error("Unable to call startForgroundMethod ",e);
				}
			}else{
				// pre 2.0
				this.setForeground(true);
				NotificationUtil.send(getString(R.string.app_name), "Listening for WiFi problems", 1, Main.class, this);

			}

			// onStart runs on every startService call, including the call Main makes each time it
			// is created. Receivers and the lock are set up only when no receiver exists yet.
			if(broadcastReceiver == null){
				LOG.info("######### SERVICE STARTING #########");
			
				// obtain wifi lock?
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				boolean useWiFiLock =  prefs.getBoolean("useWiFiLock", true);
				if(useWiFiLock){
					LOG.info("Obtaining WiFi Lock");
					// A full-mode lock tagged with the class name. It is acquired here and
					// released in onDestroy.
					wifiLock = wifiMan.createWifiLock(WifiManager.WIFI_MODE_FULL, FixWiFiService.class.getName());				
					wifiLock.acquire();
				}
				
			
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
				
				LOG.info("Registering NETWORK_STATE_CHANGED_ACTION listener");
				
				broadcastReceiver = new BroadcastReceiver(){
					@Override
					public void onReceive(Context context, Intent intent) {					
	
						//
						// handle network state changes.
						//
						if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
							NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
							handleNetworkStateChanged(netInfo);
						} 
						
						//
						// handle supplication state changes.
						//
						if(intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)){
							// handleSupplicationStateChange does nothing when this state is null.
							SupplicantState supState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
							SupplicantState supError = intent.getParcelableExtra(WifiManager.EXTRA_SUPPLICANT_ERROR);
							handleSupplicationStateChange(supState, supError);
						}
					}				
				};
				this.registerReceiver(broadcastReceiver, intentFilter);
			
				/*
				 * Bung in a log only reciever.
				 */
				logReciever = new BroadcastReceiver(){

					@Override
					public void onReceive(Context context, Intent intent) {
						
						if(intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)){
							SupplicantState supState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
							SupplicantState supError = intent.getParcelableExtra(WifiManager.EXTRA_SUPPLICANT_ERROR);
							LOG.debug("android.net.wifi.supplicant.STATE_CHANGE supState = " + supState + " | supError = " + supError);
						}else if(intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)){
							boolean supCon = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
							LOG.debug("android.net.wifi.supplicant.CONNECTION_CHANGE supCon = " + supCon);
						}else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
							NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
							LOG.debug("android.net.wifi.STATE_CHANGE netInfo = " + netInfo);
						}else{
							// Any other action in its filter is logged through the intent's
							// toString.
							LOG.debug(intent.toString());
						}						
						
					}
					
				};
				IntentFilter filter = new IntentFilter();
	            filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
	            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	            filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
	            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
	            filter.addAction(WifiManager.EXTRA_SUPPLICANT_ERROR);
	            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
	            registerReceiver(logReciever, filter);
			}
		}
	}

	/**
	 * Restarts wifi preemptively when the supplicant reports a disconnect,
	 * if the pre-emptive action pref is turned on.
	 */
	protected void handleSupplicationStateChange(SupplicantState supState, SupplicantState supError) {

		// should we be pre-emptive?
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean preemptiveFix  = prefs.getBoolean("preemptiveFix", true);
		// With this preference off, supplicant disconnects are ignored here.
		// handleNetworkStateChanged still reacts to a FAILED detailed state.
		if(preemptiveFix){
			// did we lose connection?
			if((supState != null) && supState.equals(SupplicantState.DISCONNECTED)){
				// Passes true so the notification reads as a lost connection rather than a failed
				// one.
				kickOffWifiRestartThread(true);
			}					
		}
						


	}

	/**
	 * Called from the broadcast receiver. A DISCONNECTED state with a FAILED detailed state
	 * requests a restart. Any other DISCONNECTED detail requests one only when "preemptiveFix" is
	 * on, and all other states do nothing.
	 */
	protected void handleNetworkStateChanged(NetworkInfo netInfo) {
		LOG.info("handleNetworkStateChanged " + netInfo);
		LOG.info("state/detailedState=" + netInfo.getState() + "/" + netInfo.getDetailedState());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean preemptiveFix  = prefs.getBoolean("preemptiveFix", true);
		
		if(netInfo.getState().equals(NetworkInfo.State.DISCONNECTED)){
			if(netInfo.getDetailedState().equals(NetworkInfo.DetailedState.FAILED)){
				// connection failed - go ahead and restart.
				kickOffWifiRestartThread(false);
			}else{
				
				// another possibility is that we just lost connection.
				// Use the preemptive fix flag to see if we should do 
				// that
				if(preemptiveFix){
					// do something!
					kickOffWifiRestartThread(true);
				}
								
			}
		}

	}

	/**
	 * Both handlers funnel restart requests here. A request that arrives while a restart thread
	 * exists is dropped with a warning rather than queued, so a network event and a supplicant
	 * event arriving together cause a single restart.
	 */
	private void kickOffWifiRestartThread(final boolean preemptive) {		
		
		synchronized (this) {
			
			if(restartingWifiThread == null){
						
				restartingWifiThread = new Thread(new Runnable(){
					public void run() {
						restartWifi(preemptive);
						// Clearing the field under the same lock lets the next event start a fresh
						// thread once this one ends.
						synchronized(FixWiFiService.this){
							restartingWifiThread = null;
						}
					}				
				});
				
				LOG.info("Starting wifi restart thread.");
				restartingWifiThread.start();
			}else{				
				LOG.warn("Can't start wifi restart thread! It's already running.");
			}
		}
	}

	/**
	 * Runs on the worker thread and can block for about 30 seconds.
	 */
	protected void restartWifi(boolean preemptive) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showNotifications = prefs.getBoolean("showNotifications", true);
		
		
		// Messages use id 0, so each one replaces the previous restart message and leaves the
		// foreground notice (id 1) alone.
		if(showNotifications){
			String message = "";
			if(preemptive){
				message = "Connection lost - Taking preemptive action";
				LOG.debug(message);
				NotificationUtil.send(this.getString(R.string.app_name), message, 0, Main.class, this);
			}else{
				message = "Connection failed - Taking action";
				LOG.debug(message);
				NotificationUtil.send(this.getString(R.string.app_name), message, 0, Main.class, this);
			}				
		}
		
		// turn off wifi
		LOG.debug("Turning WiFi off");
		wifiMan.setWifiEnabled(false);
		
		// wait
		
		int attempts = 0;
		
		//
		// Should do it in one or two goes, but at the most
		// try it 10 times - and not ALL of the time in which case
		// leave it be....
		while (attempts < 10){
			
			// Each pass sleeps first. If WiFi is still off, it asks for WiFi on and counts an
			// attempt; once WiFi reads enabled, it notifies and breaks. Example: if WiFi comes on
			// after the first request, the passes are sleep, off so enable (attempts 1), sleep,
			// enabled so break, about 6 seconds in all.
			try {
				Thread.currentThread().sleep(RESTART_DELAY);
			} catch (InterruptedException e) {
				// An interrupt only cuts this wait short. The check below still runs.
				LOG.error("Unexpected interrupt!",e);
			}// wait a bit

			// still off?
			if(!wifiMan.isWifiEnabled()){
				LOG.debug("Turning WiFi on");
				wifiMan.setWifiEnabled(true);
				attempts++;
			}else{
				String message = "WiFi restored to working state";
				LOG.debug(message);
				if(showNotifications){
					NotificationUtil.send(this.getString(R.string.app_name), message, 0, Main.class, this);
				}
				break;
			}
		}
		
		//
		// This *should* never happen, but it's always possible....
		//
		if(!wifiMan.isWifiEnabled()){
			// Reached when all ten attempts ended with WiFi still reported off.
			String message = "Error! Couldn't restore wifi to working state!";
			LOG.error(message);
			if(showNotifications){
				NotificationUtil.send(this.getString(R.string.app_name), message, 0, Main.class, this);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Uses the same lock as onStart, so teardown and setup cannot interleave.
		synchronized (this) {
			LOG.info("######### SERVICE STOPPING #########");
			if(this.broadcastReceiver != null){								
				LOG.info("unregistering NETWORK_STATE_CHANGED_ACTION listener");				
				this.unregisterReceiver(broadcastReceiver);
				// Foreground state is cleared only in this branch, that is, when onStart had
				// registered the main receiver.
				if(stopForgroundMethod != null){
					try {
						stopForgroundMethod.invoke(this, new Object [] { true });
					} catch (Exception e) {
						LOG.error("Unable to call stopForgroundMethod ",e);
					}
				}else{
					this.setForeground(false);
				}
			}
			
			if(logReciever != null){
				this.unregisterReceiver(logReciever);
			}

			if(wifiLock != null){
				try{
					LOG.info("Releasing WiFi Lock");
					// The isHeld check avoids releasing a lock that is not held. Any exception is
					// logged, and the finally block clears the field either way.
					if(wifiLock.isHeld()){
						wifiLock.release();
					}
				}catch (Exception e) {
					LOG.error("Error releasing Wifi Lock!",e);
				}
				finally{
					wifiLock = null;
				}
			}
		}
		super.onDestroy();
	}
	
}
