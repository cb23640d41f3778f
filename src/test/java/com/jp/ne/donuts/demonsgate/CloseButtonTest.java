/*
 * Checks how CloseButton draws and hit-tests under Robolectric, with native graphics so that real
 * pixels can be read. One test renders a 60×60 button into a bitmap and samples its centre, a
 * point above the cross and a corner. The other places the button at a margin in the started
 * activity and probes the edges of its on-screen bounds.
 */
package com.jp.ne.donuts.demonsgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.android.vending.billing.PlayBillingStandIn;

import net.talveren.unitywebview.CloseButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloseButtonTest {
	CloseButton button = new CloseButton(Device.app());

	@Test
	public void drawsTranslucentCircleAndWhiteCross() {
		button.layout(0, 0, 60, 60);
		Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(bitmap));
		assertEquals(Color.WHITE, bitmap.getPixel(30, 30));
		// Half-opaque black, alpha 128, fills the circle above the cross's centre.
		assertEquals(Color.argb(128, 0, 0, 0), bitmap.getPixel(30, 8));
		assertEquals(0, Color.alpha(bitmap.getPixel(2, 2)));
	}

	@Test
	public void containsOnScreenCoordinatesWithEdges() {
		MainActivity activity = Device.start(new PlayBillingStandIn());
		button = new CloseButton(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(60, 60);
		params.setMargins(100, 200, 0, 0);
		activity.addContentView(button, params);
		// Runs the queued layout so that getLocationOnScreen includes the margins.
		Device.idle();
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		assertTrue(button.Contains(at[0], at[1]));
		// Edges are inclusive: +60 on a 60-pixel button still hits, while one pixel past either
		// side misses.
		assertTrue(button.Contains(at[0] + 60, at[1] + 60));
		assertFalse(button.Contains(at[0] - 1, at[1] + 30));
		assertFalse(button.Contains(at[0] + 30, at[1] + 61));
	}
}
