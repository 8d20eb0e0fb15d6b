/*
 * Builds and posts status bar notifications. A notification opens a given activity when tapped,
 * clears itself on tap, and plays the ringtone set in "notificationRingtone" if there is one. send
 * catches and logs exceptions, so posting problems do not reach the caller. The service also calls
 * build directly for its foreground notification.
 */
package co.uk.gallevan.fixmywifi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class NotificationUtil {
	
	private static Logger LOG = new Logger(NotificationUtil.class);
	
	public static void send(String title, String detail, int notificationId, Class activity, Context context){
		
		try{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
			Notification notify = build(title, detail, activity, context);
	
			// Posting with an id that is already in use replaces that notification.
			notificationManager.notify(notificationId, notify);
		}catch (Exception e) {
			LOG.error("Unable to send notification",e);
		}
	}

	public static Notification build(String title, String detail, Class activity,
			Context context) {
		Notification notify = new Notification();
		notify.icon = R.drawable.status;
		notify.tickerText = title;
		notify.when = System.currentTimeMillis();		
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		notify.sound = getSoundUriFromPrefs(prefs);
		
		Intent toLaunch = new Intent(context, activity);        
        // Request code and flags are both 0. The intent only names the activity class.
        PendingIntent intentBack = PendingIntent.getActivity(context, 0, toLaunch, 0);
		
		notify.setLatestEventInfo(context, title, detail, intentBack);
		return notify;
	}

	private static Uri getSoundUriFromPrefs(SharedPreferences prefs) {
		String soundLoc = prefs.getString("notificationRingtone", null);
		Uri soundUri = null;
		// When the preference is absent, no sound is set.
		if(soundLoc != null){
			soundUri = Uri.parse(soundLoc);
		}
		return soundUri;
	}
}
