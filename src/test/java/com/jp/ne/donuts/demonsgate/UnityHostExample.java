/*
 * Runs every plug-in once, in the order a game might, and prints each step with the
 * UnitySendMessage calls it caused, as a walk-through rather than as assertions. Device supplies
 * the activity, services and threads. shown counts the sent messages already printed, so each
 * print adds only the new ones. Steps that post to the worker or UI thread are followed by
 * Device.idle so their results exist before printing.
 */
package com.jp.ne.donuts.demonsgate;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.notification.StatusBarNotification;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.android.gcm.GCMServiceStandIn;

import jp.co.belmerel.gcmplugin.GCMIntentService;
import jp.co.belmerel.gcmplugin.GCMPlugin;
import jp.co.belmerel.inappbillingplugin.InAppBillingPlugin;
import jp.co.belmerel.localnotificationplugin.LocalNotificationPlugin;
import jp.co.belmerel.pasteboardplugin.PasteBoardPlugin;
import net.talveren.unitywebview.CloseButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;
import java.util.List;

/**
 * The README's example: plays Unity's C# side. It starts the game's activity as Unity's player does, calls
 * each plug-in as the C# side does, and prints what comes back. mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {
	/**
	 * Index into Device.sent(); messages before it have already been printed.
	 */
	int shown;

	/** Prints a line, then what UnitySendMessage was handed since the last one. */
	void print(String line) {
		System.out.println(line);
		List<String> sent = Device.sent();
		for (; shown < sent.size(); shown++) {
			System.out.println("  UnitySendMessage " + sent.get(shown));
		}
	}

	void printNotifications(NotificationManager nm) {
		for (StatusBarNotification s : nm.getActiveNotifications()) {
			Notification n = s.getNotification();
			print("  notification " + s.getId() + ": \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", tap opens "
					+ shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}

	@Test
	public void run() throws Exception {
		MainActivity activity = Device.start(new PlayBillingStandIn());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		print("Unity started " + activity.getClass().getName());

		for (String text : new String[] {"Hello, clipboard", "Friend code 1234-5678"}) {
			PasteBoardPlugin.Set(text);
			PasteBoardPlugin.Get();
			print("PasteBoardPlugin.Set(\"" + text + "\"), Get(): isSetFinished=" + PasteBoardPlugin.isSetFinished
					+ " isGetFinished=" + PasteBoardPlugin.isGetFinished + " strGetClip=\"" + PasteBoardPlugin.strGetClip + "\"");
		}

		LocalNotificationPlugin local = new LocalNotificationPlugin();
		// The plugin takes seconds since the epoch, so the milliseconds are divided by 1000.
		long now = System.currentTimeMillis() / 1000;
		local.ScheduleNotification(1, "Stamina", "Stamina is full", "Come back and play", now + 3600);
		local.ScheduleNotification(2, "Event", "Event starts", "The new event has begun", now + 7200);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			print("LocalNotificationPlugin alarm at " + new Date(alarm.triggerAtTime) + " fires");
			// Sending the operation plays the alarm firing; the notifications appear after the
			// idle below.
			alarm.operation.send();
		}
		Device.idle();
		printNotifications(nm);
		local.ClearNotification();
		local.CancelNotification();
		// After both calls, no alarms and no notifications remain.
		print("ClearNotification(), CancelNotification(): alarms " + alarms.getScheduledAlarms().size() + ", notifications " + nm.getActiveNotifications().length);

		GCMPlugin gcm = new GCMPlugin();
		gcm.Register("1234567890");
		// The first service run is the one Register started, and the second handles its answer and
		// stores the id.
		Device.runService(GCMServiceStandIn.class);
		Device.runService(GCMIntentService.class);
		gcm.SetRegisteredOnServer(true);
		print("GCMPlugin.Register(\"1234567890\"): GetRegistrationId() = \"" + gcm.GetRegistrationId() + "\", IsRegisteredOnServer() = " + gcm.IsRegisteredOnServer());
		Device.fromGcm("com.google.android.c2dm.intent.RECEIVE", "message", "A new quest is waiting");
		print("GCM pushes a message:");
		printNotifications(nm);
		gcm.Destroy();

		InAppBillingPlugin billing = InAppBillingPlugin.getInstance();
		InAppBillingPlugin.setReceiver("Shop");
		billing.init();
		// Runs setup's reply so that billingSupported is sent.
		Device.idle();
		billing.querySkuDetails(new String[] {"gem_100", "gem_500"});
		billing.queryInventory(new String[] {"gem_100", "gem_500"});
		// One idle runs both queued queries, then posts their replies.
		Device.idle();
		billing.purchaseProduct("gem_100", "payload");
		// The buy above did not complete, so no purchase is cached and the consume fails at once.
		billing.consumeProduct("gem_100");
		billing.unbindService();
		// After unbinding, the call fails with empty text.
		billing.queryInventory(new String[] {"gem_100"});
		// Lists every billing message at once, since print adds everything sent since the last
		// print.
		print("InAppBillingPlugin: init, querySkuDetails, queryInventory, purchaseProduct, consumeProduct, unbindService, queryInventory");

		CloseButton close = new CloseButton(activity);
		close.layout(0, 0, 60, 60);
		Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		close.draw(new Canvas(bitmap));
		// %08X shows each ARGB pixel as eight hex digits; x = 61 is one past the 60-pixel button's
		// inclusive edge.
		print(String.format("CloseButton 60x60: centre #%08X, above the cross #%08X; Contains(30, 30) = %b, Contains(61, 30) = %b",
				bitmap.getPixel(30, 30), bitmap.getPixel(30, 8), close.Contains(30, 30), close.Contains(61, 30)));
	}
}
