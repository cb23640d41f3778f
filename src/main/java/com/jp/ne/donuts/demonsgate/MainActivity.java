/*
 * Gives each activity result to the in-app billing helper first, and passes it on to Unity's
 * player activity only when no helper exists or the helper does not claim it.
 */
package com.jp.ne.donuts.demonsgate;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import jp.co.belmerel.inappbillingplugin.InAppBillingPlugin;
import jp.co.belmerel.inappbillingplugin.util.IabHelper;

/**
 * The game's activity. Hands a purchase's result to the billing helper.
 */
public class MainActivity extends UnityPlayerActivity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IabHelper helper = InAppBillingPlugin.getHelper();
		if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
