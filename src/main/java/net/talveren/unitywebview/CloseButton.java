/*
 * Draws a round close button: a half-transparent black circle with a white X on a transparent
 * background. Contains hit-tests a screen-coordinate point against the button's on-screen bounds.
 */
package net.talveren.unitywebview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.Button;

public class CloseButton extends Button {

	public CloseButton(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setARGB(128, 0, 0, 0);
		paint.setAntiAlias(true);

		float r = getWidth()/2f;
		// For width 60, r is 30 and p is 10, so the X runs from 20 to 40 around the centre at 30.
		// It is vertically centred only when height equals width.
		float p = r/3f;
		float l = 2;

		float x = getWidth()/2f;
		float y = getHeight()/2f;
		canvas.drawCircle(x, y, r, paint);

		paint.setARGB(255, 255, 255, 255);
		paint.setStrokeWidth(l);
		canvas.drawLine(p*2f, p*2f, p*4f, p*4f, paint);
		canvas.drawLine(p*2f, p*4f, p*4f, p*2f, paint);
	}

	public boolean Contains(float x, float y) {
		int[] location = new int[2];
		// Screen coordinates, so the x and y passed in must be raw screen positions; both edges
		// count as inside.
		getLocationOnScreen(location);
		
		return x >= location[0] && x <= location[0]+getWidth() &&
			y >= location[1] && y <= location[1]+getHeight();
	}

}
