/*
 * Draws a spinning loading ring. On the first draw, and on the first draw after a size change,
 * prepare renders a 335-degree gradient arc into a bitmap the size of the clip bounds. Each onDraw
 * then rotates that cached bitmap 10 degrees further about the centre and posts an invalidate 55
 * ms later, so the ring keeps turning while the view keeps drawing. The ring colour comes from a
 * ColorDrawable background, which is then cleared to transparent; otherwise it is red.
 */
package com.lorrotra.store.family.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class LoadingView extends View {

	public static final long UPDATE_PERIOD = 55;
	public static final long ROTATE_PERIOD_TIME = 2 * 1000;

	private Paint mPaint;
	private int mColor;
	private Bitmap mCycle;
	private Rect mClipBounds;
	private RectF mOval;
	private Matrix mMatrix;
	private int mDegrees;
	private Runnable mUpdateFunction;

	public LoadingView(Context context, AttributeSet attr) {
		super(context, attr);
		setFocusable(true);
		// The view takes its pressed and focused state from its parent.
		setDuplicateParentStateEnabled(true);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mColor = Color.RED;
		Drawable background = getBackground();
		// A plain colour background becomes the arc colour instead of filling the view.
		if (background instanceof ColorDrawable) {
			mColor = ((ColorDrawable) background).getColor();
			setBackgroundColor(Color.TRANSPARENT);
		}
		mCycle = null;
		mClipBounds = new Rect();
		mOval = new RectF();
		mMatrix = new Matrix();
		mDegrees = 0;
		mUpdateFunction = new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		};
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Emptying the bounds makes isEmpty() true, so the next draw rebuilds the bitmap at the
		// new size.
		mClipBounds.set(0, 0, 0, 0);
		mOval.set(0, 0, 0, 0);
	}

	private void prepare(Canvas canvas) {
		if (mClipBounds.isEmpty()) {
			canvas.getClipBounds(mClipBounds);
			// For example, a 100x80 clip gives size 80, stroke 8 and a 64x64 oval. The radius is
			// 32, so the oval is offset by (50-32, 40-32) = (18, 8), and the stroke fits inside
			// the view.
			float size = Math.min(mClipBounds.width(), mClipBounds.height());
			float scaleSize = 0.1f;
			float strokeWidth = size * scaleSize;
			float padLoadingSize = size - 2 * strokeWidth;
			float radius = padLoadingSize * 0.5f;
			mOval.set(0, 0, padLoadingSize, padLoadingSize);
			mOval.offset(mClipBounds.centerX() - radius, mClipBounds.centerY()
					- radius);
			// The start colour keeps the RGB with alpha 0 and the end colour forces alpha to 255,
			// so the arc fades from transparent to solid along its sweep.
			int colorStart = mColor & 0x00FFFFFF;
			int colorEnd = mColor | 0xFF000000;
			Drawable background = getBackground();
			if (background != null && background instanceof ColorDrawable) {
				setBackgroundColor(Color.TRANSPARENT);
			}
			mPaint.setStrokeWidth(strokeWidth);
			mPaint.setShader(new SweepGradient(radius, radius, colorStart, colorEnd));
			mCycle = Bitmap.createBitmap(mClipBounds.width(), mClipBounds.height(), Bitmap.Config.ARGB_8888);
			Canvas cacheCanvas = new Canvas(mCycle);
			// The arc starts at the 3 o'clock angle and leaves a 25-degree gap, which shows the
			// rotation.
			cacheCanvas.drawArc(mOval, 0, 335, false, mPaint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		prepare(canvas);
		// With 36 steps of 10 degrees and 55 ms between frames, one full turn takes about 1.98
		// seconds.
		mDegrees = (mDegrees + 10) % 360;
		mMatrix.setRotate(mDegrees, mClipBounds.centerX(), mClipBounds.centerY());
		canvas.drawBitmap(mCycle, mMatrix, null);
		// Each draw schedules the next one.
		postDelayed(mUpdateFunction, UPDATE_PERIOD);
	}
}
