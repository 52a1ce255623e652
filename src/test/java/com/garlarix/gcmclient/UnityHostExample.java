/*
 * Runs the whole plug-in once, in the order a game would, and echoes every log line to standard
 * output instead of asserting. First a notification is scheduled a minute ahead and its alarm is
 * fired by hand; then the advertising id, GCM registration and the server-result broadcast follow.
 */
package com.garlarix.gcmclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.garlarix.steamdefense.AndroidNotifications.Notifications;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Calls each plug-in method as the game's scripts do, and plays Android's part that Robolectric leaves. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		// Set first, or the earlier log lines would not be echoed.
		ShadowLog.stream = System.out;
		UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(playServices);

		Notifications.initialize();
		Notifications.sendNotification(System.currentTimeMillis() + 60000, "Daily reward", "Come back");
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		// Robolectric never fires alarms by itself, and idling the main looper then delivers the
		// alarm's broadcast.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
		System.out.println("Notification 0: " + shown.extras);

		GCMManager.retrieveAdvertisingId();
		GCMManager.process("123456789");
		GCMManager manager = new GCMManager();
		// onResume comes before the service runs, so the receiver is already registered when
		// registrationComplete is broadcast.
		manager.onResume();
		Intent started = shadowOf(activity).getNextStartedService();
		Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
		// Set before idling, because the queued broadcast is delivered only then and logs this
		// flag.
		GCMManager.onServerRegister(true);
		ShadowLooper.idleMainLooper();
		manager.onPause();
	}
}
