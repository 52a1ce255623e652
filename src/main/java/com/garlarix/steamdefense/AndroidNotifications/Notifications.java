/*
 * Schedules a local notification for a Unity game and shows it when the alarm fires.
 * sendNotification packs the time, subject and message into extras on a broadcast aimed at this
 * class and hands that broadcast to AlarmManager. onReceive later reads the same three extras and
 * posts a notification that opens the Unity activity when tapped. initialize separately hides the
 * navigation bar on the UI thread.
 */
package com.garlarix.steamdefense.AndroidNotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class Notifications extends BroadcastReceiver {

	private static final String TAG = "Notifications";
	
	public static void initialize() {
		Log.d(TAG, "Init");
		// Fix ui for hiding nav bar
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		    public void run() {
				Log.d(TAG, "Running in ui thread...");
				
		        // Changing the decor view must happen on the UI thread, which is why this runs
		        // inside runOnUiThread.
		        UnityPlayer.currentActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				
				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						Log.d(TAG, "this is never called");
						return null;
					}
					
				};
		
		    }
		});

	}

	public static void sendNotification(long notifyTimeMillis, String subject, String message) {
		Intent resultIntent = new Intent(UnityPlayer.currentActivity, Notifications.class);

		resultIntent.putExtra("NotifyWhen", notifyTimeMillis);
		resultIntent.putExtra("NotifySubject", subject);
		resultIntent.putExtra("NotifyMessage", message);

		AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and the same target class mean repeat calls map to one PendingIntent.
		// Each new set replaces the earlier alarm, so only one is pending; FLAG_UPDATE_CURRENT gives it the new extras.
		PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP treats notifyTimeMillis as wall-clock milliseconds since the epoch and wakes
		// the device when that time passes.
		am.set(AlarmManager.RTC_WAKEUP, notifyTimeMillis, pi);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// check we have a Intent passed to us
	    if (intent != null) {
	        Bundle extras = intent.getExtras();

			// These are the same keys that sendNotification writes, and notifyWhen becomes the
			// time shown on the notification.
			long notifyWhen = extras.getLong("NotifyWhen");
			String subject = extras.getString("NotifySubject");
			String message = extras.getString("NotifyMessage");
	        
			// The small icon is looked up at runtime by name, as the drawable app_icon in the
			// receiving app's own package.
			NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
			   .setContentTitle(subject)
			   .setContentText(message)
			   .setWhen(notifyWhen)
			   .setSmallIcon(context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()));
			
			Intent resultIntent = new Intent(context, UnityPlayerActivity.class);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
			notification.setContentIntent(resultPendingIntent);

			Notification notify = notification.build();
			
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Auto-cancel removes the notification once it is tapped.
			notify.flags |= Notification.FLAG_AUTO_CANCEL;
			// Because the id is always 0, a new notification replaces any earlier one still
			// showing.
			nm.notify(0, notify);
	    }

	}

}
