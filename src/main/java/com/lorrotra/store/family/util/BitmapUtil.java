/*
 * Static bitmap helpers. Two of them pass straight to ImageUtil, and createReflectedImageByHeight
 * crops the source, has ImageUtil reflect it, then shifts the result down by a transparent gap.
 */
package com.lorrotra.store.family.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sollevik.util.ImageUtil;

/**
 * Tile snapshot and reflection helpers under the names the fragments use; the work is done by
 * ImageUtil.
 */
public class BitmapUtil {

	private BitmapUtil() {
	}

	/**
	 * Same as ImageUtil.toBitmap(View).
	 */
	public static Bitmap convertViewToBitmap(View view) {
		return ImageUtil.toBitmap(view);
	}

	/**
	 * Same as ImageUtil.reflect(Bitmap, int, int): a width x height faded mirror image.
	 */
	public static Bitmap createReflectedBitmap(Bitmap src, int width, int height) {
		return ImageUtil.reflect(src, width, height);
	}

	/**
	 * A reflection h pixels high of the source mirrored at row startY (the rows above it; the
	 * whole source when startY is not inside it), below gap transparent rows.
	 */
	public static Bitmap createReflectedImageByHeight(Bitmap src, int gap, int startY, int h) {
		if (src == null) {
			return null;
		}
		Bitmap part = src;
		// Example: a 200-row source with startY 150 reflects its top 150 rows; startY 0 or 200
		// reflects all 200.
		if (startY > 0 && startY < src.getHeight()) {
			part = Bitmap.createBitmap(src, 0, 0, src.getWidth(), startY);
		}
		Bitmap reflection = ImageUtil.reflect(part, src.getWidth(), h);
		if (reflection == null || gap <= 0) {
			return reflection;
		}

		// Example: gap 10 and h 60 give a 70-row bitmap whose rows 0 to 9 stay transparent, since
		// a new ARGB_8888 bitmap starts transparent; the reflection is drawn from y 10.
		Bitmap result = Bitmap.createBitmap(reflection.getWidth(), gap + h, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(reflection, 0, gap, null);
		return result;
	}
}
