/*
 * Renders the decor view into a bitmap, stores the bitmap through MediaStore and opens an
 * ACTION_SEND chooser. If storing fails, the chooser still opens with the text alone.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.evvivo.ibraceletplus.hamafit.R;

/**
 * Shares a picture of the screen.
 */
public class ScreenShot {
	/**
	 * Draws the activity's window into a picture, puts it in the phone's pictures and opens the
	 * share chooser with it and text.
	 */
	public static void share(Activity activity, String text) {
		View view = activity.getWindow().getDecorView();
		// Width and height are kept at least 1, because createBitmap throws for zero, which a view
		// that is not yet laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		String uri = null;
		try {
			// The title carries the current time, so repeated shares store separately titled
			// pictures. A null return and an exception both lead to the text-only branch below.
			uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
					"screenshot" + System.currentTimeMillis(), text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (uri != null) {
			intent.setType("image/jpeg"); // insertImage stores a JPEG
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
		} else {
			intent.setType("text/plain");
		}
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.screenshot_share_title)));
	}
}
