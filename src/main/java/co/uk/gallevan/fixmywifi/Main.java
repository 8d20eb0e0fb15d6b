/*
 * The main screen starts the WiFi fixing service and shows the last known SSID and network state
 * in a sliding text switcher. Its menu opens the preferences or emails support with the in-memory
 * log. It may also warn that the WiFi sleep policy is not NEVER. The network receiver is created
 * once in onCreate but registered in onResume and removed in onPause, so the display updates only
 * while the screen is in front. Cancelling the warning turns "warnSleepPolicy" off so it is not
 * shown again.
 */
package co.uk.gallevan.fixmywifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class Main extends Activity {
	/**
	 * Menu item ids, matched in onOptionsItemSelected.
	 */
	private static final int EDIT_PREFS_MENU = 0;
	private static final int EMAIL_SUPPORT_MENU = 1;
	private static Logger LOG = new Logger(Main.class);
	private WifiManager wifiManager;
	private BroadcastReceiver broadcastReceiver;
	private ConnectivityManager conMan;
	private TextSwitcher netInfoSwitcher;
	private AlertDialog warnSleepPolicyDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		conMan = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		netInfoSwitcher = (TextSwitcher) findViewById(R.id.networkInfoSwitcher);
		// The switcher asks this factory for its views. Each view is 20sp text centred at the top.
		netInfoSwitcher.setFactory(new ViewSwitcher.ViewFactory(){

			public View makeView() {				
				
				TextView t = new TextView(Main.this);
				
			    t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
			    t.setTextSize(20);
				
				return t;
			}
			
		});
		
		// New text slides in from the left as the old text slides out to the right.
		Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
			
		netInfoSwitcher.setInAnimation(in);
		netInfoSwitcher.setOutAnimation(out);
		
		//
		// start the service if it isn't already running!
		//
		Intent service = new Intent("co.uk.gallevan.autologin.FixWiFiService.SERVICE");
		// Sent on every onCreate. The service sets itself up only on its first start, so repeat
		// calls only refresh its foreground notification.
		service.setPackage(getPackageName());
		startService(service);
		
		// Its filter holds only the network state action, so every intent it gets carries a
		// network info extra.
		broadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {					
				NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				handleNetworkStateChanged(netInfo);				
			}				
		};

	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, EDIT_PREFS_MENU,0,"Edit Prefs").setIcon(android.R.drawable.ic_menu_edit).setAlphabeticShortcut('e');			
		menu.add(0, EMAIL_SUPPORT_MENU,0,"Email Support").setIcon(android.R.drawable.ic_menu_send).setAlphabeticShortcut('s');		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean consumed = false;
		
		switch(item.getItemId()){
			case(EDIT_PREFS_MENU):
				Intent intent = new Intent(this, EditPreferences.class);
				startActivity(intent);
				consumed = true;
				break;
			case(EMAIL_SUPPORT_MENU):
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getString(R.string.supportContactEmail)});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support");
				
				String logBelowMessage = this.getString(R.string.helpEmailLogBelowMessage);								
				String yourMessage = this.getString(R.string.helpEmailDetailIssueHereMessage);

				// The body holds a blank line, the prompt for the user's own description, space to
				// write it, then the log intro and the full log store dump.
				String text = "\n" + yourMessage + "\n\n\n\n\n" + logBelowMessage + "\n\n" + LOG.dumpStore();				
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(Intent.createChooser(emailIntent, getString(R.string.helpEmailChooserSendMessage)));				
				consumed = true;
				break;
		}
		
		// Ids not handled above fall through to the default handling.
		return consumed?consumed:super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns null when the WiFi network is not connected or no connection info is available.
	 * Otherwise it returns the SSID that WifiManager reports.
	 */
	private String getCurrentEstablishedConnectionWifiSsid(){
		
		String ssid = null;
		
		NetworkInfo networkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(!networkInfo.isConnected()) ssid = null;
		else{			
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();			
			ssid = connectionInfo==null?null:connectionInfo.getSSID();
		}
		
		return ssid;
		
	}
	
	@Override
	protected void onPause() {
		
		// Matches the registration in onResume. The dialog is dismissed so it does not outlive the
		// paused screen.
		unregisterReceiver(broadcastReceiver);
		
		if(warnSleepPolicyDialog != null){
			warnSleepPolicyDialog.dismiss(); 
		}
		
		super.onPause();
	}



	@Override
	protected void onResume(){
		super.onResume();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		
		registerReceiver(broadcastReceiver, intentFilter);
		
		// are we configured to warn about sleep policies?
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);  
		boolean warnSleepPolicy  = prefs.getBoolean("warnSleepPolicy", true);
		if(warnSleepPolicy){
			try {				
				// If the setting is missing, this throws SettingNotFoundException, which is
				// handled below by turning the warning off.
				int existingSetting = Settings.System.getInt(this.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);				
				// Any value other than NEVER brings up the dialog.
				if(existingSetting != Settings.System.WIFI_SLEEP_POLICY_NEVER){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("WiFi sleep policy");
					builder.setMessage("Your policy is NOT set to 'NEVER'. This may be causing issues. Do you want to change this now?");
					builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							Main.this.performPolicyChange();
						}
					});
					builder.setNegativeButton("cancel", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							Main.this.cancelPolicyChange();
						}});
					this.warnSleepPolicyDialog = builder.show();
				}
			} catch (Settings.SettingNotFoundException e) {
				LOG.error("WiFi sleep policy setting not found!",e);
				// Turning the preference off keeps this lookup from failing again on every resume.
				cancelPolicyChange();
			}
		}	   	
	}
	
	protected void performPolicyChange() {
		// Opens the system WiFi IP settings screen and ignores the result. Because the preference
		// stays on, the policy is checked again on the next resume.
		Intent intent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
		startActivityForResult(intent, 0);		
	}

	protected void cancelPolicyChange() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("warnSleepPolicy", false);
		// commit writes synchronously, so the next onResume reads false.
		edit.commit();
	}



	/**
	 * Builds the status text for the switcher and uses "???" for any missing value. The SSID comes
	 * from WifiManager, while both states come from the broadcast.
	 */
	protected void handleNetworkStateChanged(NetworkInfo netInfo) {
		StringBuffer buf = new StringBuffer();
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		buf.append("Last Known WiFi State\n");			
		buf.append("SSID: " + (connectionInfo == null?"???":connectionInfo.getSSID()) + "\n");
		buf.append("Primary State: " + (netInfo == null?"???":netInfo.getState()) + "\n");
		buf.append("Secondary State: " + (netInfo == null?"???":netInfo.getDetailedState()) + "\n");
		
		netInfoSwitcher.setText(buf.toString());
				
	}
}
