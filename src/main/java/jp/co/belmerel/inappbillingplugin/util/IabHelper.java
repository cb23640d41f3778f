/*
 * Wraps Google Play's bound in-app billing service for one-time ("inapp") items. startSetup binds
 * the service and tells its listener whether billing is supported; the other calls need that
 * connection, held in mService. Inventory queries and consumes run on a private HandlerThread and
 * post their listener back to the main looper. launchPurchaseFlow runs on the caller's thread and
 * stores the request code and listener that handleActivityResult later matches and clears. Every
 * listener gets an IabResult built by result(), which logs it when debug logging is on.
 */
package jp.co.belmerel.inappbillingplugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3). The async calls run on a worker thread and
 * call their listener on the UI thread.
 */
public class IabHelper {
	/**
	 * Response codes as the billing service returns them; 0 is success, which IabResult.isSuccess
	 * compares against.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/**
	 * Item type passed to each service call that takes one, so only one-time products are queried,
	 * bought and consumed.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	boolean mDebugLog = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Worker for the async queries and consumes; started in the constructor and quit by dispose.
	 */
	HandlerThread mThread = new HandlerThread("IabHelper");
	Handler mWorker;
	/**
	 * Brings listener calls back to the main thread, whichever thread the helper was built on.
	 */
	Handler mUiHandler = new Handler(Looper.getMainLooper());
	/**
	 * The purchase in flight: handleActivityResult claims a result only when its code matches and
	 * the listener is still set.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	/** base64PublicKey is not used: purchases go to the game with their signature, unchecked. */
	public IabHelper(Context ctx, String base64PublicKey) {
		// Binding and unbinding go through the application context, not the caller's activity.
		mContext = ctx.getApplicationContext();
		mThread.start();
		mWorker = new Handler(mThread.getLooper());
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Asks whether API version 3 supports one-time items; a RemoteException counts
					// as error 6.
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				// ServiceConnection callbacks arrive on the main thread, so the setup listener is
				// called there.
				listener.onIabSetupFinished(result(response, "Setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Drops the stub when the connection to the service is lost.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The package makes the intent explicit; newer Android refuses to bind implicit service
		// intents.
		intent.setPackage("com.android.vending");
		// bindService returns false when no such service can be bound; setup then fails at once
		// with 3, and the connection is dropped so dispose does not unbind it.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(result(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Setup"));
		}
	}

	public void dispose() {
		// Unbinds only when setup bound successfully, since unbinding a connection that was never
		// bound throws.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		// Quitting discards tasks still queued on the worker.
		mThread.quit();
		mServiceConn = null;
		mService = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(null, listener);
	}

	/** The purchases owned and, unless moreSkus is null, the details of those ids. */
	public void queryInventoryAsync(final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Runs on the worker because the service calls block; the result and inventory are built
		// there and then handed to the UI thread.
		mWorker.post(() -> {
			Inventory inv = new Inventory();
			int response;
			try {
				response = queryPurchases(inv);
				// Details are fetched only when the purchase query succeeded; otherwise that
				// query's code is what gets reported.
				if (response == BILLING_RESPONSE_RESULT_OK && moreSkus != null) {
					response = querySkuDetails(moreSkus, inv);
				}
			} catch (RemoteException | JSONException e) {
				// A service failure and malformed purchase or details JSON alike become error 6.
				response = BILLING_RESPONSE_RESULT_ERROR;
			}
			IabResult result = result(response, "Inventory refresh");
			// The listener gets inv even on failure, then empty or partly filled.
			mUiHandler.post(() -> listener.onQueryInventoryFinished(result, inv));
		});
	}

	/**
	 * Pages through owned purchases: the first call passes a null token, each later one the
	 * continuation token of the page before, and the loop stops at a page without one. A non-OK
	 * page returns its code at once, leaving earlier pages' purchases in inv.
	 */
	int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String token = null;
		do {
			Bundle b = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
			int response = b.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel: entry i of each belongs to the same purchase.
			for (int i = 0; i < data.size(); i++) {
				Purchase p = new Purchase(data.get(i), signatures.get(i));
				// Keyed by product id, so a later entry for the same id replaces an earlier one.
				inv.mPurchaseMap.put(p.getSku(), p);
			}
			token = b.getString("INAPP_CONTINUATION_TOKEN");
		} while (token != null);
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Asks for the details of all ids in one call and keys each by its productId.
	 */
	int querySkuDetails(List<String> skus, Inventory inv) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle b = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = b.getInt(RESPONSE_CODE);
		if (response == BILLING_RESPONSE_RESULT_OK) {
			// Details are read only on success; on failure inv gets none and the code is returned.
			for (String json : b.getStringArrayList("DETAILS_LIST")) {
				SkuDetails d = new SkuDetails(json);
				inv.mSkuMap.put(d.mSku, d);
			}
		}
		return response;
	}

	/** Starts Google Play's purchase screen; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// extraData is sent as the developer payload of the purchase.
			Bundle b = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = b.getInt(RESPONSE_CODE);
			// A refusal is reported at once with a null purchase, and no flow is recorded.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(result(response, "Purchase of " + sku), null);
				return;
			}
			PendingIntent buyIntent = b.getParcelable("BUY_INTENT");
			// Recorded before the screen starts so the result can be matched; a second launch
			// before the first finishes overwrites both.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			// Clears the listener so a later result with this request code is not claimed.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(result(BILLING_RESPONSE_RESULT_ERROR, "Purchase of " + sku), null);
		}
	}

	/** Answers whether the result was the purchase's, and if so hands it to the purchase's listener. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Unclaimed results go back to the caller, which in MainActivity hands them to Unity's
		// activity.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each flow is reported once, even if the listener
		// starts another purchase.
		mPurchaseListener = null;
		// A non-OK activity result counts as user cancel (1); on RESULT_OK the code comes from the
		// data's RESPONSE_CODE, defaulting to 0, and missing data counts as 6. Example: RESULT_OK
		// with RESPONSE_CODE 0 and purchase JSON gives success with that purchase.
		int response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		if (resultCode == Activity.RESULT_OK) {
			response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		}
		Purchase purchase = null;
		if (response == BILLING_RESPONSE_RESULT_OK) {
			try {
				// Malformed purchase JSON turns the success into error 6 with a null purchase.
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			} catch (JSONException e) {
				response = BILLING_RESPONSE_RESULT_ERROR;
			}
		}
		listener.onIabPurchaseFinished(result(response, "Purchase"), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mWorker.post(() -> {
			int response;
			try {
				// Consumes by the purchase's token; the message names its product id.
				response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
			} catch (RemoteException e) {
				response = BILLING_RESPONSE_RESULT_ERROR;
			}
			IabResult result = result(response, "Consume of " + purchase.getSku());
			// Runs on the UI thread with the same purchase object that was passed in.
			mUiHandler.post(() -> listener.onConsumeFinished(purchase, result));
		});
	}

	/**
	 * Builds the message from the action: "Inventory refresh" with 0 gives "Inventory refresh
	 * succeeded", any other code "Inventory refresh failed". It is logged under tag IabHelper only
	 * when debug logging is on.
	 */
	IabResult result(int response, String what) {
		IabResult r = new IabResult(response, what + (response == BILLING_RESPONSE_RESULT_OK ? " succeeded" : " failed"));
		if (mDebugLog) {
			Log.d("IabHelper", r.toString());
		}
		return r;
	}
}
