/*
 * Builds ARGB_8888 bitmaps from QR content, drawables, views and other bitmaps, and wraps a bitmap
 * back into a drawable. Each method stands alone, with no shared state. Null input gives null
 * output throughout, and the bitmap-to-bitmap methods only read their source and draw into a fresh
 * bitmap.
 */
package com.sollevik.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorrotra.store.family.AppsMarket;
import com.sollevik.core.Debug;

import java.util.EnumMap;
import java.util.Map;

/**
 * Static bitmap helpers: QR codes, drawable and view snapshots, gray copies, reflections and a
 * horizontal progress cut.
 */
public class ImageUtil {
	private static final String TAG = "ImageUtil";

	/** Side used for a QR code when the requested width or height is not positive. */
	private static final int QR_DEFAULT_SIZE = 300;

	/** Opacity at the top edge of a reflection; it fades to 0 at the bottom. */
	private static final int REFLECTION_ALPHA = 0x60;

	private ImageUtil() {
	}

	/**
	 * Encodes content (UTF-8) as a black-on-white QR code of w x h pixels. Returns null for empty
	 * content or when encoding fails.
	 */
	public static Bitmap genQRCode(String content, int w, int h) {
		if (content == null || content.isEmpty()) {
			return null;
		}
		// The defaults apply after the content check, so a 0 x 0 request still yields a 300 x 300
		// code.
		if (w <= 0) {
			w = QR_DEFAULT_SIZE;
		}
		if (h <= 0) {
			h = QR_DEFAULT_SIZE;
		}

		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// MARGIN is the quiet zone counted in QR modules; 1 keeps the white border narrow.
		hints.put(EncodeHintType.MARGIN, 1);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints);
			// The bitmap takes the matrix's own size, which decides the output instead of w and h.
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Row-major order: pixel (x, y) sits at y * width + x, as createBitmap
					// expects.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			Debug.e(TAG, "genQRCode failed! [" + content + "]", e);
			return null;
		}
	}

	/**
	 * A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size
	 * (at least 1 x 1). Null gives null.
	 */
	public static Bitmap toBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		// The drawable's own bitmap is returned, not copied, so changing or recycling it also
		// affects the drawable. A BitmapDrawable without a bitmap is drawn like any other
		// drawable.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		// A drawable with no intrinsic size reports -1, hence the floor of 1.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The old bounds are saved and restored so that drawing here does not move the drawable
		// where it is shown elsewhere.
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		drawable.setBounds(bounds);
		return bitmap;
	}

	/**
	 * Draws the view into a bitmap of its size. A view not laid out yet is first measured at its
	 * natural size and laid out. Null, or a view that still has no size, gives null.
	 */
	public static Bitmap toBitmap(View view) {
		if (view == null) {
			return null;
		}
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			// UNSPECIFIED with size 0 lets the view take its natural size. The measure and layout
			// change the view itself and remain in effect afterwards.
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(spec, spec);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}

		int w = view.getWidth();
		int h = view.getHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * A gray (saturation 0) copy of the bitmap; null gives null.
	 */
	public static Bitmap gray(Bitmap src) {
		if (src == null) {
			return null;
		}
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 maps each pixel to its luminance and keeps alpha.
		cm.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));

		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(src, 0, 0, paint);
		return result;
	}

	/**
	 * A w x h reflection to put under the image: the source, scaled to width w, is mirrored upside
	 * down so its bottom edge is at the top, and fades out towards the bottom. Null or a
	 * non-positive size gives null.
	 */
	public static Bitmap reflect(Bitmap src, int w, int h) {
		if (src == null || src.getWidth() <= 0 || w <= 0 || h <= 0) {
			return null;
		}
		float scale = (float) w / src.getWidth();
		Matrix matrix = new Matrix();
		// Worked case: a 200 x 100 source with w = 100 gives scale 0.5. The negative y scale flips
		// it into y -50..0, and the translate moves it to 0..50, bottom row first. With h = 80 the
		// lower 30 rows stay transparent; with h = 30 the top of the source is cut off.
		matrix.setScale(scale, -scale);
		matrix.postTranslate(0, src.getHeight() * scale);

		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// FILTER_BITMAP_FLAG smooths the scaled pixels.
		canvas.drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, 0, 0, h, Color.argb(REFLECTION_ALPHA, 255, 255, 255),
				Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP));
		// DST_IN keeps the drawn reflection and multiplies its alpha by the gradient's alpha, from
		// 0x60 at the top to 0 at the bottom; the gradient's white color itself is discarded.
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, 0, w, h, fade);
		return result;
	}

	/**
	 * A copy of the bitmap, same size, that keeps only the left part (progress 0..1 of the width,
	 * clamped) and is transparent on the right: a horizontal progress bar. Null gives null.
	 */
	public static Bitmap progressH(Bitmap src, float progress) {
		if (src == null) {
			return null;
		}
		float f = Math.max(0f, Math.min(1f, progress));
		int w = src.getWidth();
		int h = src.getHeight();

		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// Worked case: w = 200 with progress 0.37 clips to columns 0..74; 1.5 clamps to the full
		// width and -0.2 to nothing.
		canvas.clipRect(0, 0, Math.round(w * f), h);
		canvas.drawBitmap(src, 0, 0, null);
		return result;
	}

	/**
	 * A BitmapDrawable with the application's resources; null gives null.
	 */
	public static Drawable toDrawable(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// Before AppsMarket.app is set, the drawable is built with null resources.
		Resources res = AppsMarket.app != null ? AppsMarket.app.getResources() : null;
		return new BitmapDrawable(res, bitmap);
	}
}
