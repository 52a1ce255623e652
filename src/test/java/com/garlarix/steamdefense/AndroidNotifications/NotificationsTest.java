/*
 * Tests the static Notifications plug-in against a started UnityPlayerActivity. sendNotification
 * must leave exactly one RTC_WAKEUP alarm at the given time, and firing that alarm by hand must
 * post notification 0, built from the subject, message and time. A repeated call must replace the
 * earlier alarm rather than add a second one, and initialize must set the hide-navigation flag on
 * the activity's window.
 */
package com.garlarix.steamdefense.AndroidNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private UnityPlayerActivity activity;

	@Before
	public void startUnity() {
		activity = Robolectric.setupActivity(UnityPlayerActivity.class);
	}

	@Test
	public void initializeHidesTheNavigationBar() {
		Notifications.initialize();
		int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
		// Masking limits the check to that one bit, since other visibility flags may be set too.
		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Test
	public void theAlarmShowsTheNotification() {
		Notifications.sendNotification(1000L, "Subject", "Message");
		// 1000L is an absolute wall-clock time in milliseconds, not a delay; both the alarm and
		// the notification's when carry it unchanged.
		Notification notification = fireOnlyAlarm(1000L);
		assertEquals("Subject", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Message", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1000L, notification.when);
		// The small icon must be the package's drawable named app_icon, looked up by name.
		assertEquals(activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()),
				notification.getSmallIcon().getResId());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Tapping the notification must reopen UnityPlayerActivity.
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aSecondCallReplacesThePendingOne() {
		Notifications.sendNotification(1000L, "First", "one");
		Notifications.sendNotification(2000L, "Second", "two");
		// Only one alarm may remain, and it must hold the second call's time and text.
		Notification notification = fireOnlyAlarm(2000L);
		assertEquals("Second", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("two", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	private Notification fireOnlyAlarm(long when) {
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		// Exactly one alarm proves that a second call replaced the first instead of stacking.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(when, alarm.getTriggerAtMs());
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		// Both tests expect the notification to be posted under id 0.
		return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
	}
}
