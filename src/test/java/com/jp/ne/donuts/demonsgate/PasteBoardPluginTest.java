/*
 * Checks PasteBoardPlugin's static clipboard calls and the fields that Unity's side reads: Set and
 * Get report completion through isSetFinished and isGetFinished, and Get leaves the text in
 * strGetClip.
 */
package com.jp.ne.donuts.demonsgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;

import jp.co.belmerel.pasteboardplugin.PasteBoardPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasteBoardPluginTest {
	@Before
	public void start() {
		Device.start(new PlayBillingStandIn());
	}

	@Test
	public void setThenGet() {
		assertTrue(PasteBoardPlugin.Set("x"));
		assertTrue(PasteBoardPlugin.isSetFinished);
		PasteBoardPlugin.Get();
		assertTrue(PasteBoardPlugin.isGetFinished);
		assertEquals("x", PasteBoardPlugin.strGetClip);

		// Polled becomes the running activity; the previous Get left isGetFinished true, so the
		// flag must be cleared before the clipboard is fetched.
		Robolectric.buildActivity(Polled.class).setup();
		PasteBoardPlugin.Get();
		assertFalse(Polled.early);
	}

	/** Unity's thread polls isGetFinished while the UI thread takes the clipboard. */
	public static class Polled extends MainActivity {
		static boolean early;

		@Override
		public Object getSystemService(String name) {
			early |= CLIPBOARD_SERVICE.equals(name) && PasteBoardPlugin.isGetFinished;
			return super.getSystemService(name);
		}
	}

	@Test
	public void getGivesEmptyTextWithoutText() {
		// A stale value must give way to empty text when the clipboard holds no text.
		PasteBoardPlugin.strGetClip = "old";
		PasteBoardPlugin.Get();
		assertEquals("", PasteBoardPlugin.strGetClip);

		ClipboardManager clipboard = (ClipboardManager) Device.app().getSystemService(Context.CLIPBOARD_SERVICE);
		// A clip holding only an intent has no text, yet Get still finishes, with empty text.
		clipboard.setPrimaryClip(ClipData.newIntent("intent", new Intent("x")));
		PasteBoardPlugin.Get();
		assertTrue(PasteBoardPlugin.isGetFinished);
		assertEquals("", PasteBoardPlugin.strGetClip);
	}
}
