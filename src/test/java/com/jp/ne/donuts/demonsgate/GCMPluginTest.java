/*
 * Drives GCMPlugin end to end through Device: registration, the registered-on-server flag, pushed
 * messages and registration errors. register() has the plugin start a service, runs
 * GCMServiceStandIn and then GCMIntentService, so each test's id comes out of that round trip.
 * Messages and errors go through Device.fromGcm, which sends a broadcast through the app's
 * receiver and then runs the intent service it started.
 */
package com.jp.ne.donuts.demonsgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.android.gcm.GCMServiceStandIn;

import jp.co.belmerel.gcmplugin.GCMIntentService;
import jp.co.belmerel.gcmplugin.GCMPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GCMPluginTest {
	GCMPlugin gcm = new GCMPlugin();

	@Before
	public void start() {
		Device.start(new PlayBillingStandIn());
	}

	/**
	 * The order matters: each runService takes the next started service, first the one Register
	 * started, then the one started by its answer.
	 */
	static void register(GCMPlugin gcm, String senderId) {
		gcm.Register(senderId);
		Device.runService(GCMServiceStandIn.class);
		Device.runService(GCMIntentService.class);
	}

	@Test
	public void registerStoresTheIdFromGcm() {
		// An unregistered device reads as an empty id.
		assertEquals("", gcm.GetRegistrationId());
		register(gcm, "1234");
		String id = gcm.GetRegistrationId();
		assertNotEquals("", id);

		// Registering again while an id is stored starts no service, and Destroy keeps the stored
		// id.
		gcm.Register("1234");
		assertNull(shadowOf(Device.app()).getNextStartedService());
		gcm.Destroy();
		assertEquals(id, gcm.GetRegistrationId());
	}

	@Test
	public void registeredOnServerFlag() {
		gcm.SetRegisteredOnServer(true);
		assertTrue(gcm.IsRegisteredOnServer());
		gcm.SetRegisteredOnServer(false);
		assertFalse(gcm.IsRegisteredOnServer());
	}

	@Test
	public void messagePostsNotification() {
		register(gcm, "1234");
		Device.fromGcm("com.google.android.c2dm.intent.RECEIVE", "message", "Hello");
		Device.fromGcm("com.google.android.c2dm.intent.RECEIVE", "message", "Bye");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE));
		// Two messages leave one notification showing the later text, so each message replaces the
		// same notification.
		assertEquals(1, notifications.size());
		Notification n = notifications.getNotification(0);
		assertEquals("Game", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Bye", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void errorsAndOtherIntentsReachTheirCallbacksAndLogOnlyWhenEnabled() {
		// With logging off, even an error writes no GCMIntentService log.
		gcm.EnableLogging(false);
		Device.fromGcm("com.google.android.c2dm.intent.REGISTRATION", "error", "ACCOUNT_MISSING");
		assertTrue(ShadowLog.getLogsForTag("GCMIntentService").isEmpty());

		gcm.EnableLogging(true);
		gcm.Register("1234");
		// Drops the service that Register started, so fromGcm's runService takes the one the
		// receiver starts.
		shadowOf(Device.app()).clearStartedServices();
		Device.fromGcm("com.google.android.c2dm.intent.REGISTRATION", "error", "ACCOUNT_MISSING");
		// An unrecoverable error leaves no id.
		assertEquals("", gcm.GetRegistrationId());
		Device.fromGcm("com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		// A recoverable error starts registration again with the sender id given to Register.
		assertEquals("1234", shadowOf(Device.app()).getNextStartedService().getStringExtra("sender"));
		Device.fromGcm("com.google.android.c2dm.intent.RECEIVE", "message_type", "deleted_messages");
		Device.fromGcm("com.google.android.c2dm.intent.REGISTRATION", "unregistered", "com.jp.ne.donuts.demonsgate");
		// The logs follow the intents in order; the unregister intent writes two lines, "Device
		// unregistered" and then "Ignoring unregister callback".
		assertEquals(java.util.List.of("Received error: ACCOUNT_MISSING", "Received recoverable error: SERVICE_NOT_AVAILABLE",
				"Received deleted messages notification", "Device unregistered", "Ignoring unregister callback"),
				ShadowLog.getLogsForTag("GCMIntentService").stream().map(l -> l.msg).toList());
	}
}
