/*
 * Keeps an item's details JSON as given, plus the productId read from it, which keys Inventory's
 * details map.
 */
package jp.co.belmerel.inappbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details, as Google Play's JSON.
 */
public class SkuDetails {
	String mSku;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		mSku = new JSONObject(jsonSkuDetails).optString("productId");
	}

	public String getOriginalJson() {
		return mJson;
	}
}
