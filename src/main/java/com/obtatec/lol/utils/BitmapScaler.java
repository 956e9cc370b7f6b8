package com.obtatec.lol.utils;

import android.graphics.Bitmap;

/**
 * 縮放圖片.
 */
public class BitmapScaler {

	/**
	 * Returns a copy of bitmap scaled to fit inside width x height, keeping its aspect ratio. The
	 * input is left as it is (not recycled); a bitmap that already fits exactly is returned itself.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
		if (newWidth == bitmap.getWidth() && newHeight == bitmap.getHeight()) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
}
