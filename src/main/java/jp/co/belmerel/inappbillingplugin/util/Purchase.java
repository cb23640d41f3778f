/*
 * Parses Google Play's purchase JSON once. The product id keys IabHelper's inventory and the
 * purchase token is used to consume; the JSON and signature are kept as given and handed on
 * unchanged.
 */
package jp.co.belmerel.inappbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, as Google Play's JSON and its signature.
 */
public class Purchase {
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
