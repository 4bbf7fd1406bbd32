/*
 * Paints a new 48 by 24 bitmap on every call: a two-pixel outline, a tip on the right, then a fill
 * whose width follows the clamped fraction and whose colour follows the charge.
 */
package com.evvivo.ibraceletplus.hamafit.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws the battery icon: a white outline with a tip, filled to the charge, red at 20 % and below.
 */
public class DrawCG {
	private static final int WIDTH = 48;
	private static final int HEIGHT = 24;
	private static final int TIP = 4;

	/** The icon for the charge fraction, 0.0 to 1.0. */
	public Bitmap drawRect(double fraction) {
		// The clamp keeps the fill inside the outline, so 1.5 draws a full bar and -0.3 draws
		// none.
		fraction = Math.max(0.0, Math.min(1.0, fraction));
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		// The outline runs from x 1 to 43, leaving the last four pixels for the tip.
		canvas.drawRect(1, 1, WIDTH - TIP - 1, HEIGHT - 1, paint);
		paint.setStyle(Paint.Style.FILL);
		// The tip covers x 44 to 48 and y 8 to 16, the middle third of the height.
		canvas.drawRect(WIDTH - TIP, HEIGHT / 3, WIDTH, HEIGHT * 2 / 3, paint);
		paint.setColor(fraction <= 0.2 ? Color.RED : Color.GREEN);
		// The fill spans at most 38 pixels (48 - 4 - 6), so 0.5 fills x 3 to 22. Exactly 0.2 is
		// still drawn red.
		canvas.drawRect(3, 3, 3 + (float) ((WIDTH - TIP - 6) * fraction), HEIGHT - 3, paint);
		return bitmap;
	}
}
