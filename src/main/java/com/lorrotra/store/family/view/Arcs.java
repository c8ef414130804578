/*
 * Draws a circular progress ring: a background fill, a stroke drawable centred in the view, an arc
 * that grows clockwise from twelve o'clock, a centred text label and a stateful foreground on top.
 * setProgress turns progress and max into a percentage from 0 to 100 and sets an end time; onDraw
 * moves the drawn percentage toward it frame by frame and calls invalidate on every frame, so the
 * view keeps redrawing while shown. Layout rectangles are cached on the first draw and dropped in
 * onSizeChanged. The foreground follows the parent's pressed and focused state.
 */
package com.lorrotra.store.family.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lorrotra.store.family.R;
import com.sollevik.util.XTools;

public class Arcs extends View {

    private RectF mOval;
    private Rect mTextBounds;

    private int mStrokeShadowWidth;
    private int mStrokeWidth;
    private int mStrokeHeight;

    /**
     * Raw values as clamped by setProgress; progress is kept within 0..mMax.
     */
    private long mMax = 100;
    private long mProgress = 0;
    private TextPaint mTextPaint;

    private Paint mPaint;
    private Paint mBackgroundPaint;
    private Drawable mStrokeDrawable;
    private Drawable mForegroundDrawable;
    private String mText;
    private int mStrokeColor;

    /**
     * mPercent is the target percentage (0 to 100); mPercentFrom is the value last drawn and the
     * starting point of each animation frame.
     */
    private float mPercent;
    private float mPercentFrom;

    /**
     * Start and end of the current animation in milliseconds; the end lies after the start by a
     * duration scaled from the percentage distance.
     */
    private long mPercentFromTime;
    private long mPercentToTime;

    //1/10
    public static final int FAST_FULL_TIME = 2718;
    //1/1
    public static final int FULL_TIME = 27182;

    // 矩形
    private Rect mClipBounds;

    private Rect mStrokeRect;

    public Arcs(Context context) {
        super(context);
        init(context);
    }

    public Arcs(Context context, AttributeSet attrs) {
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

        mStrokeDrawable = null;
        mStrokeColor = Color.BLUE;

        mText = "";

        setFocusable(true);
        // Takes its drawable state from the parent, so drawableStateChanged sees the parent's
        // pressed and focused state.
        setDuplicateParentStateEnabled(true);

        mStrokeDrawable = context.getResources().getDrawable(R.drawable.bg_progress_arc_stroke);
        mStrokeColor = context.getResources().getColor(R.color.progress_stroke_color);

        // framework
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mStrokeColor);
        mPaint.setStyle(Paint.Style.STROKE);
        // Arc and text share one colour; the arc's thickness comes from the progress_stroke_width
        // dimension.
        mPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.progress_stroke_width));

        // framework
        mTextPaint = new TextPaint();
        mTextPaint.setColor(mStrokeColor);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(context.getResources().getDimension(R.dimen.progress_text_size));
        mTextPaint.setShadowLayer(2, 0, 3, context.getResources().getColor(R.color.progress_text_color));

        mTextBounds = new Rect();

        mStrokeShadowWidth = context.getResources().getDimensionPixelSize(R.dimen.progress_stroke_shadow_width);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(context.getResources().getColor(R.color.can_not_animated_background));

        mForegroundDrawable = context.getResources().getDrawable(R.drawable.item_no_padding_foreground);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The stroke drawable's minimum size fixes the ring's size regardless of the measured view
        // size.
        mStrokeWidth = mStrokeDrawable.getMinimumWidth();
        mStrokeHeight = mStrokeDrawable.getMinimumHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The next draw computes the bounds again for the new size.
        mClipBounds = null;
        mStrokeRect = null;
        mOval = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clip bounds, stroke rectangle and oval are computed on the first draw after each size
        // change and reused for the later frames.
        if (mClipBounds == null) {
            mClipBounds = new Rect();
            canvas.getClipBounds(mClipBounds);
        }
        if (mStrokeRect == null) {
            // Centres a rectangle of the drawable's minimum size in the clip bounds. Example: clip
            // 0,0,200,200 and a 120 by 120 drawable give left 40, top 40, right 160, bottom 160.
            mStrokeRect = new Rect(
                    (int) (mClipBounds.left + (mClipBounds.width() - mStrokeWidth) * 0.5f),
                    (int) (mClipBounds.top + (mClipBounds.height() - mStrokeHeight) * 0.5f),
                    (int) (mClipBounds.right - (mClipBounds.width() - mStrokeWidth) * 0.5f),
                    (int) (mClipBounds.bottom - (mClipBounds.height() - mStrokeHeight) * 0.5f));
        }
        if (mOval == null) {
            mOval = new RectF(mStrokeRect);
            // The arc's oval is inset by the shadow width on every side; a shadow width of 8 turns
            // 40..160 into 48..152.
            mOval.set(mOval.left + mStrokeShadowWidth, mOval.top + mStrokeShadowWidth, mOval.right - mStrokeShadowWidth, mOval.bottom - mStrokeShadowWidth);
        }

        canvas.drawRect(mClipBounds, mBackgroundPaint);

        mStrokeDrawable.setBounds(mStrokeRect);
        mStrokeDrawable.draw(canvas);

        long dtNow = System.currentTimeMillis() - mPercentFromTime;
        long dtMax = mPercentToTime - mPercentFromTime;
        // r is the elapsed fraction of the animation, 1 once time has run out; when the end time
        // is not after the start, as for an unchanged or falling percentage, dtMax is at most 0, r
        // is 1 at once and the arc jumps straight to the target.
        double r = dtNow < dtMax ? (double) dtNow / dtMax : 1f;

        float percent = (float) (XTools.lerp(mPercentFrom, mPercent, r));
        // Storing the drawn value makes each frame start from where the last one ended, while r
        // keeps growing from the fixed start time.
        mPercentFrom = percent;

        float rr = percent / 100;
        // A sweep of 360 times the fraction from -90 degrees starts at the top and runs clockwise;
        // 25 percent draws a quarter ring ending at three o'clock.
        canvas.drawArc(mOval, -90f, 360f * rr, false, mPaint);

        mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        // x centres the text width on the stroke rectangle; the baseline sits half the spare
        // height above its bottom, so the measured text height is centred vertically.
        canvas.drawText(
                mText,
                mStrokeRect.left + (mStrokeRect.width() - mTextBounds.width()) * 0.5f,
                mStrokeRect.bottom - (mStrokeRect.height() - mTextBounds.height()) * 0.5f,
                mTextPaint);

        mForegroundDrawable.setBounds(mClipBounds);
        mForegroundDrawable.draw(canvas);

        // Requesting another frame unconditionally keeps the animation running and also redraws
        // while idle.
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful foreground, such as a selector that highlights on focus, gets the new
        // state.
        if (mForegroundDrawable.isStateful()) {
            mForegroundDrawable.setState(getDrawableState());
        }

        invalidate();
    }

    public synchronized void setProgress(long progress, long max) {
        // Calls with unchanged values return without restarting the animation.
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
                // Example: progress 3 of 1000 gives 0.3 percent, raised to 1 so any nonzero
                // progress shows; progress 0 or max 0 gives 0.
                mPercent = (float) ((double) mProgress / (double) mMax * 100f);
                if (mPercent < 1f && mProgress > 0)
                    mPercent = 1f;
            } else {
                mPercent = 0f;
            }
            // The label is the truncated percentage, so 99.9 shows "99%"; it replaces any text set
            // by setText.
            mText = (int) mPercent + "%";

            float steps = (mPercent - mPercentFrom) / 100f;
            // Duration scales with the distance: from a drawn 20 to 50 takes 0.3 times 27182,
            // about 8154 ms, while from 0 to 50 takes 0.5 times 2718, about 1359 ms; a falling
            // target gives a negative duration.
            long dt = (long) ((mPercentFrom == 0 ? FAST_FULL_TIME : FULL_TIME) * steps);
            mPercentToTime = mPercentFromTime + dt;

            invalidate();
        }
    }

    public synchronized void setText(CharSequence text) {
        // Null or empty text is ignored; the next setProgress call that changes the values
        // overwrites this label.
        if (!TextUtils.isEmpty(text)) {
            mText = text.toString();

            invalidate();
        }
    }
}
