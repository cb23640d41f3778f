package com.jp.ne.donuts.demonsgate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import jp.co.belmerel.gcmplugin.GCMIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Plays the device's part under Robolectric: Google Play on the device, the services that the app starts,
 * and the threads that they run on.
 */
final class Device {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the game's activity as Unity's player does, with the given Google Play billing service. */
	static MainActivity start(IInAppBillingService.Stub play) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), play);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs what the worker threads, then the UI thread, have queued. */
	static void idle() {
		for (Looper l : ShadowLooper.getAllLoopers()) {
			if (l != Looper.getMainLooper() && l.getThread().isAlive()) {
				shadowOf(l).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service that the app started first, as the system does. */
	static void runService(Class<? extends Service> service) {
		Robolectric.buildService(service, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
		idle();
	}

	/** GCM's side: an intent to the app, through its receiver to GCMIntentService. */
	static void fromGcm(String action, String key, String value) {
		String app = app().getPackageName();
		app().sendBroadcast(new Intent(action).setPackage(app).addCategory(app).putExtra(key, value));
		idle();
		runService(GCMIntentService.class);
	}

	/** The calls that UnitySendMessage was handed, as "object.method(text)". */
	static List<String> sent() {
		return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).toList();
	}

	static String lastSent() {
		List<String> sent = sent();
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}
}
