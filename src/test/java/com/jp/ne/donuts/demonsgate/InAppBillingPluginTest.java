/*
 * Exercises the shared InAppBillingPlugin against the billing service served by
 * PlayBillingStandIn, and reads each reply from what UnitySendMessage was handed for the receiver
 * "Shop". init starts MainActivity with the given service, sets the receiver, calls init and idles
 * so that setup's reply has been sent. end unbinds, so the singleton starts each test unbound.
 * PaidPlayStandIn plays a paying user whose owned list grows with each buy and shrinks with each
 * consume, so purchase, consume and inventory can be checked in sequence.
 */
package com.jp.ne.donuts.demonsgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayBillingStandIn;

import jp.co.belmerel.inappbillingplugin.InAppBillingPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingPluginTest {
	/** Google Play for a user who owns gem_500 and pays: a buy intent, then the purchase is owned until consumed. */
	static class PaidPlayStandIn extends PlayBillingStandIn {
		/**
		 * Already owns gem_500 with token t0; each buy appends a purchase whose token is "t" plus
		 * its index, so the first buy gets t1.
		 */
		ArrayList<String> owned = new ArrayList<String>(List.of("{\"productId\":\"gem_500\",\"purchaseToken\":\"t0\"}"));

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			// The purchase is owned as soon as its buy intent is asked for, so the test can hand
			// back owned.get(1) as the result data.
			owned.add("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t" + owned.size() + "\",\"developerPayload\":\"" + developerPayload + "\"}");
			Bundle b = response(OK);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(Device.app(), 0, new Intent("buy"), 0));
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle b = response(OK);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
			// One signature "sig" per owned purchase keeps the two lists parallel, as
			// queryPurchases expects.
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(owned.size(), "sig")));
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// Matches the token inside quotes, so t1 does not match t10; a second consume of the
			// same token finds nothing and fails.
			return owned.removeIf(p -> p.contains("\"" + purchaseToken + "\"")) ? OK : ITEM_NOT_OWNED;
		}
	}

	InAppBillingPlugin plugin = InAppBillingPlugin.getInstance();
	MainActivity activity;

	void init(PlayBillingStandIn play) {
		activity = Device.start(play);
		InAppBillingPlugin.setReceiver("Shop");
		plugin.init();
		// Runs setup's reply so that billingSupported is sent before each test's calls.
		Device.idle();
	}

	@After
	public void end() {
		plugin.unbindService();
	}

	@Test
	public void initReportsBillingSupported() {
		init(new PlayBillingStandIn());
		assertEquals("Shop.billingSupported(true)", Device.lastSent());
	}

	@Test
	public void querySkuDetailsInTheOrderAsked() {
		init(new PlayBillingStandIn());
		plugin.querySkuDetails(new String[] {"gem_500", "gem_100"});
		Device.idle();
		// The details come back in the order the ids were asked.
		assertEquals("Shop.querySkuDetailsSucceeded([{\"productId\":\"gem_500\",\"type\":\"inapp\"},{\"productId\":\"gem_100\",\"type\":\"inapp\"}])", Device.lastSent());
	}

	@Test
	public void unpaidOwnsNothingAndPurchaseIsCancelled() {
		init(new PlayBillingStandIn());
		plugin.queryInventory(new String[] {"gem_100"});
		Device.idle();
		assertEquals("Shop.queryInventorySucceeded([])", Device.lastSent());
		plugin.purchaseProduct("gem_100", "extra");
		// Reported at once without an activity result, so the buy-intent call itself refused with
		// response 1.
		assertEquals("Shop.purchaseFailed({\"response\":1,\"message\":\"Purchase of gem_100 failed\"})", Device.lastSent());
	}

	@Test
	public void paidPurchaseIsConsumedOnceAndInventoryListsWhatIsOwned() {
		PaidPlayStandIn play = new PaidPlayStandIn();
		init(play);
		plugin.purchaseProduct("gem_100", "extra");
		// The purchase screen was launched, so its result can be fed back.
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", play.owned.get(1)).putExtra("INAPP_DATA_SIGNATURE", "sig");
		// 10001 must equal the request code the plugin launched with, or MainActivity would pass
		// the result on to Unity's activity.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, data);
		// The purchase JSON travels as an escaped string inside the message's JSON.
		assertEquals("Shop.purchaseSucceeded({\"purchaseData\":\"" + play.owned.get(1).replace("\"", "\\\"") + "\",\"signature\":\"sig\"})", Device.lastSent());

		plugin.consumeProduct("gem_100");
		Device.idle();
		assertTrue(Device.lastSent().startsWith("Shop.consumePurchaseSucceeded({\"purchaseData\":"));
		plugin.consumeProduct("gem_100");
		// The second consume fails without any idling, so it is refused before any worker call.
		assertEquals("Shop.consumePurchaseFailed()", Device.lastSent());

		plugin.queryInventory(new String[] {"gem_100", "gem_500"});
		Device.idle();
		// gem_100 was consumed, so only gem_500 with t0 remains.
		assertEquals("Shop.queryInventorySucceeded([{\"purchaseData\":\"{\\\"productId\\\":\\\"gem_500\\\",\\\"purchaseToken\\\":\\\"t0\\\"}\",\"signature\":\"sig\"}])", Device.lastSent());
	}

	@Test
	public void callsFailWithEmptyTextBeforeInitAndAfterUnbindAndConsumeNeedsACachedPurchase() {
		InAppBillingPlugin.setReceiver("Shop");
		// Round 0 runs before any init and round 1 after unbindService; in both, every call must
		// fail with empty text.
		for (int round = 0; round < 2; round++) {
			ShadowLog.reset();
			plugin.querySkuDetails(new String[] {"gem_100"});
			plugin.queryInventory(new String[] {"gem_100"});
			plugin.purchaseProduct("gem_100", "");
			plugin.consumeProduct("gem_100");
			assertEquals(List.of("Shop.querySkuDetailsFailed()", "Shop.queryInventoryFailed()", "Shop.purchaseFailed()", "Shop.consumePurchaseFailed()"), Device.sent());
			init(new PlayBillingStandIn());
			// No purchase of gem_500 is cached, so the consume fails at once.
			plugin.consumeProduct("gem_500");
			assertEquals("Shop.consumePurchaseFailed()", Device.lastSent());
			plugin.unbindService();
		}
	}

	@Test
	public void loggingOnlyWhenEnabled() {
		init(new PlayBillingStandIn());
		plugin.queryInventory(new String[] {"gem_100"});
		Device.idle();
		// Logging is off by default, so neither the plugin nor the helper logs anything.
		assertEquals(0, ShadowLog.getLogsForTag("InAppBillingPlugin").size() + ShadowLog.getLogsForTag("IabHelper").size());
		plugin.enableLogging(true);
		plugin.queryInventory(new String[] {"gem_100"});
		Device.idle();
		assertFalse(ShadowLog.getLogsForTag("InAppBillingPlugin").isEmpty());
		assertEquals("IabResult: Inventory refresh succeeded (response: 0)", ShadowLog.getLogsForTag("IabHelper").get(0).msg);
		// Turned off again because the plugin is shared across tests.
		plugin.enableLogging(false);
	}
}
