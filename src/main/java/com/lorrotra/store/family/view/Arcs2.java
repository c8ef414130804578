/*
 * Draws a progress indicator made of a white ring and a yellow pie wedge inside it, with a
 * percentage label, sized as a fraction of the clip bounds. setProgress clamps progress, computes
 * a 0..100 target and an end time, and onDraw moves the drawn value toward the target while
 * requesting new frames. Nothing is drawn while the target is 0, and then no further frames are
 * requested. Ring and wedge rectangles are computed on the first draw and kept for later draws, as
 * nothing in this class clears them.
 */
package com.lorrotra.store.family.view;

import android.content.Context;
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

public class Arcs2 extends View {

    /**
     * mCircle bounds the outer white ring and mArc the smaller filled wedge; both are null until
     * the first draw.
     */
    private RectF mCircle;
    private RectF mArc;
    /**
     * Derived from the indicator size in onDraw; the second width is 2.2 times the first.
     */
    private float mStrokeWidth1;
    private float mStrokeWidth2;

    private long mMax = 100;
    private long mProgress = 0;
    private Paint mPaintCircle;
    private Paint mPaintClear;
    private Paint mPaintArc;

    private String mText;
    private Rect mTextBounds;
    private Paint mPaintText;

    private float mPercent;
    private float mPercentFrom;

    private long mPercentFromTime;
    private long mPercentToTime;

    //1/10
    public static final int FAST_FULL_TIME = 2718;
    //1/1
    public static final int FULL_TIME = 27182;

    // 矩形
    private Rect mClipBounds;

    public Arcs2(Context context) {
        super(context);
        init(context);
    }

    public Arcs2(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        mMax = 100;
        mProgress = 0;

        mPercent = 0;// 0 - 100
        mPercentFrom = 0;
        mPercentFromTime = System.currentTimeMillis();
        mPercentToTime = System.currentTimeMillis();

        mText = "";

        setFocusable(true);
        // Mirrors the parent's drawable state so drawableStateChanged redraws when the parent's
        // state changes.
        setDuplicateParentStateEnabled(true);

        mPaintClear = new Paint();
        mPaintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // framework
        mPaintCircle = new Paint();
        mPaintCircle.setAntiAlias(true);
        mPaintCircle.setColor(Color.WHITE);
        mPaintCircle.setStyle(Paint.Style.STROKE);
        mPaintCircle.setStrokeCap(Paint.Cap.SQUARE);
        mPaintCircle.setStrokeJoin(Paint.Join.BEVEL);

        // framework
        mPaintArc = new Paint();
        mPaintArc.setAntiAlias(true);
        mPaintArc.setColor(Color.YELLOW);
        // FILL style together with drawArc's useCenter set to true paints a solid pie wedge, so
        // the stroke width set later does not change the wedge.
        mPaintArc.setStyle(Paint.Style.FILL);
        mPaintArc.setStrokeCap(Paint.Cap.SQUARE);
        mPaintArc.setStrokeJoin(Paint.Join.BEVEL);

        // framework
        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setColor(Color.WHITE);
        mPaintText.setTextSize(context.getResources().getDimension(R.dimen.progress_text_size));
        mPaintText.setShadowLayer(2, 0, 3, context.getResources().getColor(R.color.progress_text_color));
        mPaintText.setShadowLayer(2, 0, 3, Color.BLACK);

        mTextBounds = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mClipBounds == null) {
            mClipBounds = new Rect();
            canvas.getClipBounds(mClipBounds);
        }
        if (mCircle == null || mArc == null) {
            // The indicator takes 0.618 of the smaller side. Example: clip 200 by 100 gives width
            // 123.6, height 61.8 and size 61.8, so stroke widths of 6.18 and 13.596.
            float width = mClipBounds.width() * 0.618f;
            float height = mClipBounds.height() * 0.618f;
            float size = Math.min(width, height);

            mStrokeWidth1 = 0.1f * size;
            mStrokeWidth2 = mStrokeWidth1 * 2f + mStrokeWidth1 * 0.2f;

            mPaintCircle.setStrokeWidth(mStrokeWidth1);
            mPaintArc.setStrokeWidth(mStrokeWidth2);

            // Both rectangles centre a size-by-size square in the clip bounds; the ring is inset
            // by the first stroke width and the wedge by the larger second one, so the wedge sits
            // inside the ring. In the example the square spans 69.1..130.9 horizontally and the
            // ring 75.28..124.72.
            mCircle = new RectF(
                    mClipBounds.left + (mClipBounds.width() - size) / 2f + mStrokeWidth1,
                    mClipBounds.top + (mClipBounds.height() - size) / 2f + mStrokeWidth1,
                    mClipBounds.right - (mClipBounds.width() - size) / 2f - mStrokeWidth1,
                    mClipBounds.bottom - (mClipBounds.height() - size) / 2f - mStrokeWidth1);

            mArc = new RectF(
                    mClipBounds.left + (mClipBounds.width() - size) / 2f + mStrokeWidth2,
                    mClipBounds.top + (mClipBounds.height() - size) / 2f + mStrokeWidth2,
                    mClipBounds.right - (mClipBounds.width() - size) / 2f - mStrokeWidth2,
                    mClipBounds.bottom - (mClipBounds.height() - size) / 2f - mStrokeWidth2);
        }

        // A zero target skips all drawing, the ring included, and also the invalidate, so an idle
        // view at 0 stops redrawing; the invalidate in setProgress starts frames again.
        if (mPercent != 0) {
            canvas.drawArc(mCircle, -90f, 360f, false, mPaintCircle);

            long dtNow = System.currentTimeMillis() - mPercentFromTime;
            long dtMax = mPercentToTime - mPercentFromTime;
            // r is the elapsed share of the animation and becomes 1 immediately when the end time
            // is not after the start, as for a falling target.
            double r = dtNow < dtMax ? (double) dtNow / dtMax : 1f;

            float percent = (float) (XTools.lerp(mPercentFrom, mPercent, r));
            // Keeping the drawn value makes the next frame continue from it.
            mPercentFrom = percent;

            float rr = percent / 100;
            // Sweeps clockwise from the top; 50 percent fills the right half of the wedge circle.
            canvas.drawArc(mArc, -90f, 360f * rr, true, mPaintArc);

            mPaintText.getTextBounds(mText, 0, mText.length(), mTextBounds);
            // The label is centred horizontally on the wedge rectangle, with the baseline placed
            // so the measured text height is centred vertically.
            canvas.drawText(
                    mText,
                    mArc.left + (mArc.width() - mTextBounds.width()) * 0.5f,
                    mArc.bottom - (mArc.height() - mTextBounds.height()) * 0.5f,
                    mPaintText);

            invalidate();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        invalidate();
    }

    public synchronized void setProgress(long progress, long max) {
        // Unchanged values skip the update; progress is clamped to 0..max and a nonzero progress
        // under 1 percent shows as 1, e.g. 2 of 500 gives 1 percent.
        if (mProgress != progress || mMax != max) {
            mPercentFromTime = System.currentTimeMillis();

            mProgress = progress;
            if (mProgress < 0)
                mProgress = 0;
            mMax = max;
            if (mMax < 0)
                mMax = 0;

            if (mProgress > mMax)
                mProgress = mMax;

            if (mMax > 0) {
                mPercent = (float) ((double) mProgress / (double) mMax * 100f);
                if (mPercent < 1f && mProgress > 0)
                    mPercent = 1f;
            } else {
                mPercent = 0f;
            }
            // Truncated label, e.g. 66.7 percent shows "66%".
            mText = (int) mPercent + "%";

            float steps = (mPercent - mPercentFrom) / 100f;
            // Duration is the percentage distance times 2718 ms when the last drawn value is 0,
            // else times 27182 ms; 0 to 40 takes about 1087 ms.
            long dt = (long) ((mPercentFrom == 0 ? FAST_FULL_TIME : FULL_TIME) * steps);
            mPercentToTime = mPercentFromTime + dt;

            invalidate();
        }
    }

    public synchronized void setText(CharSequence text) {
        // Null or empty text is ignored; a later setProgress that changes the values replaces the
        // label.
        if (!TextUtils.isEmpty(text)) {
            mText = text.toString();

            invalidate();
        }
    }
}
