/*
 * Exposes Google Play in-app billing to Unity through a lazily created singleton. Calls from Unity
 * start work on a shared static IabHelper, which init creates and sets up. Results come back
 * asynchronously through listeners that send messages to the Unity object named by setReceiver.
 * The query, purchase and consume methods report failure at once when no helper exists, so init
 * comes first. Purchases returned by an inventory query or a finished purchase are cached so
 * consumeProduct can find them by SKU, and a successful consume removes them again.
 */
package jp.co.belmerel.inappbillingplugin;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.co.belmerel.inappbillingplugin.util.IabHelper;
import jp.co.belmerel.inappbillingplugin.util.IabResult;
import jp.co.belmerel.inappbillingplugin.util.Inventory;
import jp.co.belmerel.inappbillingplugin.util.Purchase;
import jp.co.belmerel.inappbillingplugin.util.SkuDetails;

public class InAppBillingPlugin {
	
	/**
	 * Clears the shared static helper and logging flag; getInstance creates only one instance, so
	 * through that path this runs once.
	 */
	public InAppBillingPlugin() {
		helper = null;
		bLogging = false;
	}
	
	/**
	 * Synchronized so that concurrent first calls still create a single shared instance.
	 */
	public static synchronized InAppBillingPlugin getInstance() { 
		if(_instance == null) {
			_instance = new InAppBillingPlugin();
		}
		return _instance;
	}
	
	/*
	 * データメンバ
	 */
	private static InAppBillingPlugin _instance;
	private static IabHelper helper = null;
	private static boolean bLogging = false;
	/**
	 * Request code passed to launchPurchaseFlow to tag the purchase flow's activity result.
	 */
	final static int RC_REQUEST = 10001; // 任意の数
	String mDebugTag = "InAppBillingPlugin";
	/**
	 * Purchases held as owned, filled by inventory queries and completed purchases and searched by
	 * consumeProduct; init replaces it with an empty list.
	 */
	private static List<Purchase> cachedPurchases = new ArrayList<Purchase>();

	/**
	 * SKUs of the latest querySkuDetails call; mGotSkuDetailsListener walks them in this order to
	 * build its reply.
	 */
	private String[] strSkuDetails;
	/**
	 * SKUs of the latest queryInventory call; mGotInventoryListener uses them to pick which owned
	 * purchases to report.
	 */
	private String[] strCheckInventorys;
	/**
	 * Name of the Unity GameObject that receives every UnitySendMessage; it is read at send time
	 * and is empty until setReceiver is called.
	 */
	private static String strReceiver = "";
	
	/*
	 * メソッド
	 */
	public void init() {

		// Clears the cache on every call, even when the helper already exists, so consumeProduct
		// fails until a query or purchase refills it.
		cachedPurchases = new ArrayList<Purchase>();
	
		// Only the first init, or the first after unbindService, creates and sets up a helper;
		// later calls send no billingSupported message.
		if (helper == null) {
			helper = new IabHelper(UnityPlayer.currentActivity,"");
			// セットアップ開始(初期化
			helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					logDebug("Setup finished.");
					logDebug("call " + strReceiver + ".billingSupported(" + (result.isSuccess() ? "true" : "false") + ")");
					UnityPlayer.UnitySendMessage(strReceiver, "billingSupported", result.isSuccess() ? "true" : "false");
				}
			});
		}
	}

	public void unbindService() {
		// Clearing the field lets the next init build and set up a fresh helper.
		if(helper != null) helper.dispose();
		helper = null;
	}

	public void enableLogging(final boolean isEnableLogging) {
		bLogging = isEnableLogging;
		// Only an existing helper receives the flag, and init does not pass it on, so call this
		// after init to get helper output too.
		if (helper != null) helper.enableDebugLogging(isEnableLogging);
	}
	
	public void querySkuDetails(String[] tempSkuDetails) {
		if (helper == null) {
			logDebug("call " + strReceiver + ".querySkuDetailsFailed()");
			UnityPlayer.UnitySendMessage(strReceiver, "querySkuDetailsFailed", "");
			return;
		}

		strSkuDetails = tempSkuDetails;
		
		// The same array is kept in strSkuDetails so the listener can order its reply.
		final List<String> skuList = new ArrayList<String>();
		for (int i = 0; i < strSkuDetails.length; i++) {
			skuList.add(tempSkuDetails[i]);
		}
	
		final Activity activity = UnityPlayer.currentActivity;
		// The query is posted to the activity's UI thread; its result arrives later in
		// mGotSkuDetailsListener.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				helper.queryInventoryAsync(skuList, mGotSkuDetailsListener);
			}
		});
	}

	/**
	 * 各商品の在庫情報を取得 
	 * @param tempCheckInventorys
	 */
	public void queryInventory(String[] tempCheckInventorys) {

		if (helper == null) {
			logDebug("call " + strReceiver + ".queryInventoryFailed()");
			UnityPlayer.UnitySendMessage(strReceiver, "queryInventoryFailed", "");
			return;
		}

		strCheckInventorys = tempCheckInventorys;
		
		for (int i = 0; i < strCheckInventorys.length; i++)
			logDebug("strCheckInventorys[" + i + "]: " + strCheckInventorys[i]);

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Queries every owned item; the requested SKUs only filter the reply in
				// mGotInventoryListener.
				helper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/*
	 * 購入開始処理
	 */
	public void purchaseProduct(String productID, String unitySideExtraData) {

		if (helper == null) {
			logDebug("call " + strReceiver + ".purchaseFailed()");
			UnityPlayer.UnitySendMessage(strReceiver, "purchaseFailed", "");
		} else {	
			// The extra data from Unity is passed into the purchase flow; the outcome arrives in
			// mPurchaseFinishedListener.
			getHelper().launchPurchaseFlow(UnityPlayer.currentActivity, productID, RC_REQUEST, mPurchaseFinishedListener, unitySideExtraData);
		}
	}

	/**
	 * アプリ内で管理しているアイテムを消費
	 * @param productID
	 */
	public void consumeProduct(String productID) {
		
		if (helper != null) {
		
			Purchase tmpPurchase = null;

			// Takes the first cached purchase whose SKU matches and skips null entries. Example:
			// cache [A, B] and productID B selects B.
			for (int i = 0; i < cachedPurchases.size(); i++) {
				Purchase p = cachedPurchases.get(i);
				if (p != null && p.getSku().equals(productID)) {
					tmpPurchase = p;
					break;
				}
			}
			
			// No cached purchase for this SKU, so no consume request is made.
			if (tmpPurchase == null) {
				logDebug("call " + strReceiver + ".consumePurchaseFailed()");
				UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseFailed", "");
				return;
			}

			// Copied to a final local so the Runnable can capture it.
			final Purchase tmpPurchaseTemp = tmpPurchase;
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					helper.consumeAsync(tmpPurchaseTemp, mConsumeFinishedListener);
				}
			});

		} else {
			logDebug("call " + strReceiver + ".consumePurchaseFailed()");
			UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseFailed", "");
		}

	}
	
	/**
	 * Log出力
	 * @param msg
	 */
	public void logDebug(String msg) {
		// The flag is static, so logging is on or off for all instances together.
		if (bLogging)
			Log.d(mDebugTag, msg);
	}
	
	/*
	 * ListenerClass
	 */

	// callback for in-app apps query finished
	IabHelper.QueryInventoryFinishedListener mGotSkuDetailsListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			logDebug("Query SkuDetails finished.");

			// result.isFailure() true:失敗 false:成功
			if (result.isFailure()) {
				// The failure payload is a JSON object holding the numeric response code and the
				// message in quotes.
				String jsonStr = "{\"response\":" + result.getResponse() + ",\"message\":" + "\"" + result.getMessage() + "\"" + "}";
				logDebug("call " + strReceiver + ".queryInventoryFailed(" + jsonStr + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "querySkuDetailsFailed", jsonStr);
			} else {
				
				String jsonStr = "[";
				
				logDebug("querySkuDetails was successful.");
	
				int itemCount = 0;
				logDebug("strCheckInventorys.Length: " + strSkuDetails.length);
				for (int i = 0; i < strSkuDetails.length; i++) {
					// nullの場合はjsonに追加しないようにしています。
					SkuDetails temp = inventory.getSkuDetails(strSkuDetails[i]);
					if (temp != null){
						// json形式の文字列を連結させてUnity側にメッセージを送ります
						itemCount++;
						// A comma goes before each entry after the first. Example: SKUs [a, b, c]
						// where b has no details give [detailsA,detailsC].
						if (itemCount > 1) jsonStr += ",";

						// Each entry is the SKU details JSON as received, so the reply is a JSON
						// array of objects.
						jsonStr += temp.getOriginalJson();
					}
				}
				
				jsonStr += "]";
				logDebug("call " + strReceiver + ".querySkuDetailsSucceeded(" + jsonStr + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "querySkuDetailsSucceeded", jsonStr);
			}
		}
	};
	

	// callback for in-app apps query finished
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			logDebug("Query inventory finished.");

			// result.isFailure() true:失敗 false:成功
			if (result.isFailure()) {
				String jsonStr = "{\"response\":" + result.getResponse() + ",\"message\":" + "\"" + result.getMessage() + "\"" + "}";
				logDebug("call " + strReceiver + ".queryInventoryFailed(" + jsonStr + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "queryInventoryFailed", jsonStr);
			} else {
	
				String jsonStr = "[";
				
				logDebug("Query inventory was successful.");
	
				int itemCount = 0;
				logDebug("strCheckInventorys.Length: " + strCheckInventorys.length);
				for (int i = 0; i < strCheckInventorys.length; i++) {
					// nullの場合はjsonに追加しないようにしています。
					Purchase p = inventory.getPurchase(strCheckInventorys[i]);
	
					// Only requested SKUs shown as owned are cached and reported. A repeated query
					// appends the same purchase again, and consumeProduct takes the first match.
					if(p == null){
						logDebug("inventory.getPurchase(" + strCheckInventorys[i] + ") is null");
					} else {
						// 購入を管理しているのはアプリ側なので購入時点ではPurchaseをどこかにキャッシュする必要がある
						cachedPurchases.add(p);
						
						// JSONの作成
						itemCount++;
						if (itemCount > 1) jsonStr += ",";
						// purchaseData carries the original purchase JSON as a string with its
						// double quotes backslash-escaped. Example: {"a":1} is sent as
						// "{\"a\":1}". The signature follows unchanged.
						jsonStr += "{\"purchaseData\":\"" + (p.getOriginalJson().replace("\"", "\\\"")) + "\",\"signature\":\"" + p.getSignature() + "\"}";
					}
				}
				
				jsonStr += "]";
				logDebug("call " + strReceiver + ".queryInventorySucceeded(" + jsonStr + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "queryInventorySucceeded", jsonStr);
			}
		}
	};
	
	
	// Callback fired at the end of the purchase flow
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);

			// result.isFailure() true:失敗 false:成功
			if (result.isFailure()) {
				String jsonStr = "{\"response\":" + result.getResponse() + ",\"message\":" + "\"" + result.getMessage() + "\"" + "}";
				logDebug("call IABReceiver.purchaseFailed(" + jsonStr + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "purchaseFailed", jsonStr);
			} else {
				logDebug("Purchase successful.");

				// 購入を管理しているのはアプリ側なので購入時点ではPurchaseをどこかにキャッシュする必要がある
				addPurchaseCache(purchase);

				// Same object shape as each inventory entry, so Unity can parse both with one
				// format.
				String jsonStr = "{\"purchaseData\":\"" + (purchase.getOriginalJson().replace("\"", "\\\"")) + "\",\"signature\":\""+ purchase.getSignature() + "\"}";
				logDebug("call IABReceiver.purchaseSucceeded(" + jsonStr + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "purchaseSucceeded" ,jsonStr);
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

			// レスポンスがOKならキャッシュから削除
			if (result.isSuccess()) {
				// The consumed purchase leaves the cache before Unity is told, so a repeated
				// consume of that SKU needs another cached entry.
				removePurchaseCache(purchase);
				String jsonStr = "{\"purchaseData\":\"" + (purchase.getOriginalJson().replace("\"", "\\\"")) + "\",\"signature\":\"" + purchase.getSignature() + "\"}";
				logDebug("call " + strReceiver + ".consumePurchaseSucceeded(" + jsonStr + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseSucceeded", jsonStr);
			} else {
				String jsonStr = "{\"response\":" + result.getResponse() + ",\"message\":" + "\"" + result.getMessage() + "\"" + "}";
				logDebug("call " + strReceiver + ".consumePurchaseFailed(" + jsonStr + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseFailed", jsonStr);
			}
		}
	};

	/*
	 * GetterSetter
	 */
	public static IabHelper getHelper() {
		// Null before init and after unbindService.
		return helper;
	}
	
	public static boolean getEnableLogging() {
		return bLogging;
	}
	
	public static void addPurchaseCache(Purchase p) {
		// No duplicate check, so adding the same purchase twice keeps two entries.
		cachedPurchases.add(p);
	}
	
	public static void removePurchaseCache(Purchase p) {
		int remIndex = -1;
		for (int i = 0; i < cachedPurchases.size(); i++) {
			Purchase tmp = cachedPurchases.get(i);
			// Matches on equal toString text rather than on identity. Only the first match is
			// removed, and nothing changes when none matches.
			if (tmp != null && tmp.toString().equals(p.toString())) {
				remIndex = i;
				break;
			}
		}
		if (remIndex >= 0) {
			cachedPurchases.remove(remIndex);
		}
	}
	
	public static String getReceiver() {
		return strReceiver;
	}
	
	/**
	 * The name is read when each message is sent, so set it before init for billingSupported to
	 * reach the object.
	 */
	public static void setReceiver(String receiverName) {
		strReceiver = receiverName;
	}
}
