/*
 * Draws a circular progress indicator: a translucent dark overlay with a thin ring and a thicker
 * progress arc cut out of it, plus a centred label. setProgress clamps its input, turns it into a
 * percent and a label, and sets a time window whose length grows with the size of the change. Each
 * onDraw then moves the displayed percent toward the target by the elapsed fraction of that
 * window. The ring and arc rectangles and the mask bitmap are built on the first draw from that
 * draw's clip bounds, then reused. While the percent is non-zero, each draw calls invalidate
 * again, so the view redraws every frame.
 */
package com.lorrotra.store.family.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lorrotra.store.family.R;
import com.sollevik.util.XTools;

public class Arcs3 extends View {
	/**
	 * Milliseconds the animation takes for a full 0 to 100 sweep. FAST_FULL_TIME is its integer
	 * tenth, 2718 ms, and is used when the displayed percent starts at 0.
	 */
	public static final int FULL_TIME = 27182;
	public static final int FAST_FULL_TIME = FULL_TIME/10;

	private Paint mPaintClear;
	private Paint mPaintCircle;
	private Paint mPaintArc;
	private Paint mPaintText;
	private Rect mClipBounds;
	private RectF mCircle;
	private RectF mArc;
	private String mText;
	private Rect mTextBounds;
	private Bitmap mMaskBitmap;
	private Canvas mMaskCanvas;

	private long mMax = 100L;
	private long mProgress = 0L;
	
	/**
	 * Target percent set by setProgress. A value of 0 makes onDraw clear the view instead of
	 * drawing the mask.
	 */
	private float mPercent = 0;
	/**
	 * Percent currently shown. onDraw advances it toward mPercent, and setProgress measures the
	 * next animation's length from it.
	 */
	private float mPercentFrom = 0;
	private float mStrokeWidth1;
	private float mStrokeWidth2;
	/**
	 * Start and end of the current animation window in wall-clock ms. Both start out equal, so the
	 * first draw uses t = 1.
	 */
	private long mPercentFromTime = System.currentTimeMillis();
	private long mPercentToTime = System.currentTimeMillis();

	public Arcs3(Context context) {
		super(context);
		init(context);
	}

	public Arcs3(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setFocusable(true);
		setDuplicateParentStateEnabled(true);
		
		mPaintClear = new Paint();
		mPaintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		mPaintCircle = new Paint();
		mPaintCircle.setAntiAlias(true);
		mPaintCircle.setColor(0xff0000ff);
		mPaintCircle.setStyle(Paint.Style.STROKE);
		mPaintCircle.setStrokeCap(Paint.Cap.SQUARE);
		mPaintCircle.setStrokeJoin(Paint.Join.BEVEL);
		
		mPaintArc = new Paint();
		mPaintArc.setAntiAlias(true);
		mPaintArc.setColor(0xffff00ff);
		mPaintArc.setStyle(Paint.Style.STROKE);
		mPaintArc.setStrokeCap(Paint.Cap.SQUARE);
		mPaintArc.setStrokeJoin(Paint.Join.BEVEL);
		
		mPaintText = new Paint();
		mPaintText.setAntiAlias(true);
		mPaintText.setColor(0xffffffff);
		mPaintText.setTextSize(context.getResources().getDimension(R.dimen.progress_text_size));
		mPaintText.setShadowLayer(2, 0, 3, context.getResources().getColor(R.color.progress_text_color));
		// This second setShadowLayer call replaces the first, so the label's shadow ends up opaque
		// black.
		mPaintText.setShadowLayer(2, 0, 3, 0xff000000);

		mTextBounds = new Rect();
		mText = "";
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (null == mClipBounds) {
			mClipBounds = new Rect();
			canvas.getClipBounds(mClipBounds);
		}
		if (null == mCircle || null == mArc) {
			float pad_pct = 0.618f;
			// The ring spans 0.618 of the smaller side. For example, a 200x100 clip gives 61.8 px,
			// a ring stroke of 1.236 px and an arc stroke of 3.09 px.
			float minWidthHeight = Math.min(mClipBounds.width() * pad_pct, mClipBounds.height() * pad_pct);
			mStrokeWidth1 = minWidthHeight * 0.02f;
			mStrokeWidth2 = minWidthHeight * 0.05f;
			mPaintCircle.setStrokeWidth(mStrokeWidth1);
			// DST_OUT makes the ring and arc erase the mask's alpha, so they show as holes through
			// the dark fill rather than as painted colour.
			mPaintCircle.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			mPaintArc.setStrokeWidth(mStrokeWidth2);
			mPaintArc.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			// A square of side minWidthHeight centred in the clip and inset by the stroke width.
			// The arc's square uses the larger inset.
			mCircle = new RectF(
				mClipBounds.left + (mClipBounds.width() - minWidthHeight) / 2.0f + mStrokeWidth1,
				mClipBounds.top + (mClipBounds.height() - minWidthHeight) / 2.0f + mStrokeWidth1,
				mClipBounds.right - (mClipBounds.width() - minWidthHeight) / 2.0f - mStrokeWidth1,
				mClipBounds.bottom - (mClipBounds.height() - minWidthHeight) / 2.0f - mStrokeWidth1
			);
			mArc = new RectF(
				mClipBounds.left + (mClipBounds.width() - minWidthHeight) / 2.0f + mStrokeWidth2,
				mClipBounds.top + (mClipBounds.height() - minWidthHeight) / 2.0f + mStrokeWidth2,
				mClipBounds.right - (mClipBounds.width() - minWidthHeight) / 2.0f - mStrokeWidth2,
				mClipBounds.bottom - (mClipBounds.height() - minWidthHeight) / 2.0f - mStrokeWidth2
			);
			
			mMaskBitmap = Bitmap.createBitmap(mClipBounds.width(), mClipBounds.height(), Bitmap.Config.ARGB_8888);
			mMaskCanvas = new Canvas(mMaskBitmap);
		}
		if (0 == mPercent) {
			// At 0 percent the whole view is cleared to transparent and no invalidate follows,
			// which ends the frame loop.
			canvas.drawPaint(mPaintClear);
			canvas.drawColor(Color.TRANSPARENT);
		} else {
			// The mask is wiped and refilled at alpha 0xcc on every frame, before the cut-outs are
			// drawn.
			mMaskCanvas.drawPaint(mPaintClear);
			mMaskCanvas.drawColor(0xcc000000);
			mMaskCanvas.drawArc(mCircle, -90.0f, 360.0f, false, mPaintCircle);
			
			long dt_now = System.currentTimeMillis() - mPercentFromTime;
			long dt_max = mPercentToTime - mPercentFromTime;
			// t is the elapsed fraction of the window, capped at 1. When the window length is zero
			// or negative (percent unchanged or falling), dt_now is never below it, so t is 1 and
			// no division by zero happens.
			double t = dt_now < dt_max ? (double)dt_now / dt_max : 1.0f;
			mPercentFrom = (float) XTools.lerp(mPercentFrom, mPercent, t);
			// Converts percent to degrees, measured clockwise from 12 o'clock; for example, 25
			// gives 90 degrees.
			float sweepangle = mPercentFrom / 100.0f * 360.0f;
			
			mMaskCanvas.drawArc(mArc, -90.0f, sweepangle, false, mPaintArc);
			
			mPaintText.getTextBounds(mText, 0, mText.length(), mTextBounds);
			// The label is centred horizontally in the arc box. Its baseline sits half the text
			// height below the box's vertical centre, which centres the glyph bounds.
			mMaskCanvas.drawText(
				mText, 
				mArc.left + (mArc.width() - mTextBounds.width()) * 0.5f, 
				mArc.bottom - (mArc.height() - mTextBounds.height()) * 0.5f, 
				mPaintText
			);
			
			canvas.drawBitmap(mMaskBitmap, 0, 0, null);
			invalidate();
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}
	
	public synchronized void setProgress(long progress, long max) {
		if (mProgress != progress || mMax != max) {
			mPercentFromTime = System.currentTimeMillis();
			
			// Negative values become 0, and progress is capped at max. For example, (30, 200)
			// gives 15% and the label "15%".
			mProgress = progress < 0 ? 0 : progress;
			mMax = max < 0 ? 0 : max;
			if (mProgress > mMax) {
				mProgress = mMax;
			}
			if (mMax > 0) {
				mPercent = (float)(((double)mProgress / mMax) * 100.0);
				// Any non-zero progress shows at least 1%; 1 of 1000 would otherwise be 0.1%.
				if (mPercent < 1 && mProgress > 0) {
					mPercent = 1;
				}
			} else {
				mPercent = 0;
			}
			// The cast truncates, so 99.9 shows "99%". This line also replaces any label set by
			// setText.
			mText = (int)mPercent + "%";
			
			float dt_percent = (mPercent - mPercentFrom) / 100.0f;
			// Duration is proportional to the change. Going from 0 to 15 takes 0.15 × 2718 = 407
			// ms; going from 15 to 40 takes 0.25 × 27182 = 6795 ms.
			long dt_ms = (long) (dt_percent * (mPercentFrom == 0 ? FAST_FULL_TIME : FULL_TIME));
			
			mPercentToTime = mPercentFromTime + dt_ms;
			invalidate();
		}
	}
	
	public synchronized void setText(CharSequence text) {
		// Null or empty text is ignored, and a later setProgress that changes the values
		// overwrites the label.
		if (!TextUtils.isEmpty(text)) {
			mText = text.toString();
			invalidate();
		}
	}

}
