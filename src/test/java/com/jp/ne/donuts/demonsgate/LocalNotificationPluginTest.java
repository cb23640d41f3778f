/*
 * Checks LocalNotificationPlugin's alarms and notifications through Robolectric's shadow alarm and
 * notification managers. Scheduling sets an alarm. fire() sends one alarm's PendingIntent and
 * idles, so the notification it posts can be read. ClearNotification and CancelNotification are
 * told apart by whether notifications already shown survive.
 */
package com.jp.ne.donuts.demonsgate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.android.vending.billing.PlayBillingStandIn;

import jp.co.belmerel.localnotificationplugin.LocalNotificationPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {
	LocalNotificationPlugin plugin = new LocalNotificationPlugin();
	ShadowAlarmManager alarms;
	ShadowNotificationManager notifications;

	@Before
	public void start() {
		Device.start(new PlayBillingStandIn());
		alarms = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	void fire(int index) throws Exception {
		alarms.getScheduledAlarms().get(index).operation.send();
		Device.idle();
	}

	@Test
	public void scheduledAlarmPostsNotification() throws Exception {
		// Reusing id 7 replaces the earlier alarm, and seconds become milliseconds: 2000000000 s
		// triggers at 2000000000000 ms.
		plugin.ScheduleNotification(7, "old", "Old", "old", 1900000000L);
		plugin.ScheduleNotification(7, "Ticker", "Title", "Text", 2000000000L);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(2000000000000L, alarms.getScheduledAlarms().get(0).triggerAtTime);

		fire(0);
		Notification n = notifications.getNotification(7);
		assertEquals("Ticker", n.tickerText.toString());
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The icon is the app's drawable named app_icon.
		assertEquals(Device.app().getResources().getIdentifier("app_icon", "drawable", Device.app().getPackageName()), n.icon);
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void clearCancelsAlarmsAndCancelAlsoRemovesNotifications() throws Exception {
		plugin.ScheduleNotification(1, "a", "A", "a", 2000000000L);
		plugin.ScheduleNotification(2, "b", "B", "b", 2000000001L);
		// Only the first alarm fires, so one notification is showing before clearing.
		fire(0);
		plugin.ClearNotification();
		assertEquals(0, alarms.getScheduledAlarms().size());
		// Clear cancels pending alarms but leaves shown notifications; Cancel removes both.
		assertEquals(1, notifications.size());

		plugin.ScheduleNotification(3, "c", "C", "c", 2000000002L);
		plugin.CancelNotification();
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, notifications.size());
	}
}
