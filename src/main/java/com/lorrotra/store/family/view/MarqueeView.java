/*
 * A self-driving horizontal ticker. A Runnable reposts itself every 20 ms, and each step moves the
 * scroll offset on by speed × 20 / 1000 pixels, wrapping to 0 once the row has passed. The row's
 * padding equals the view's width on both sides and is set on the first step that knows the width.
 * startScroll restarts the loop and detaching stops it.
 */
package com.lorrotra.store.family.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A ticker: the queued views sit in one row that scrolls from right to left through the view,
 * entering at the right edge and starting again once it has left at the left edge.
 */
public class MarqueeView extends HorizontalScrollView {

	/** The only direction: the row moves from right to left. */
	public static final int SCROLL_RIGHT_TO_LEFT = 4993;

	/**
	 * The frame interval, giving 50 frames a second.
	 */
	private static final int FRAME_MS = 20;

	private final LinearLayout mRow;
	private int mSpeed = 50;
	private int mViewMargin;
	/**
	 * Kept as a float so that speeds below 50 px/s, which move less than one pixel a frame, still
	 * add up.
	 */
	private float mOffset;

	private final Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			step();
			// Reposts itself until stopScroll removes it.
			postDelayed(this, FRAME_MS);
		}
	};

	public MarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A ticker takes no D-pad focus (HorizontalScrollView makes itself focusable).
		setFocusable(false);
		setHorizontalScrollBarEnabled(false);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		// The row is the scroll view's only child, as HorizontalScrollView accepts just one.
		addView(mRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Appends a view to the scrolling row, followed by the view margin.
	 */
	public void addViewInQueue(View view) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Uses the margin in force when the view is added; setViewMargin updates the views already
		// in the row.
		lp.rightMargin = mViewMargin;
		mRow.addView(view, lp);
	}

	/**
	 * Speed in pixels per second.
	 */
	public void setScrollSpeed(int speed) {
		mSpeed = speed;
	}

	/**
	 * Space in pixels after each queued view, also applied to the views already queued.
	 */
	public void setViewMargin(int margin) {
		mViewMargin = margin;
		for (int i = 0; i < mRow.getChildCount(); i++) {
			((LinearLayout.LayoutParams) mRow.getChildAt(i).getLayoutParams()).rightMargin = margin;
		}
		mRow.requestLayout();
	}

	/**
	 * Only SCROLL_RIGHT_TO_LEFT exists; any other value scrolls the same way.
	 */
	public void setScrollDirection(int direction) {
	}

	/**
	 * Starts (or restarts) the row from the right edge.
	 */
	public void startScroll() {
		// Removing first keeps exactly one ticker running, however often this is called.
		stopScroll();
		mOffset = 0;
		post(mTicker);
	}

	private void stopScroll() {
		removeCallbacks(mTicker);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Ends the repost loop, which would otherwise keep running for a detached view.
		stopScroll();
		super.onDetachedFromWindow();
	}

	// The row is padded by the view's width on both sides, so scroll 0 shows it just off the
	// right edge and the largest scroll shows it just off the left edge.
	private void step() {
		int width = getWidth();
		if (width <= 0) {
			// Before layout the width is 0, so the step does nothing and the ticker tries again
			// next frame.
			return;
		}
		if (mRow.getPaddingLeft() != width) {
			// Reapplied whenever the view's width changes, not only once.
			mRow.setPadding(width, 0, width, 0);
		}

		int max = mRow.getWidth() - width;
		// Example: at the default 50 px/s each frame adds 50 × 20 / 1000 = 1 px.
		mOffset += mSpeed * FRAME_MS / 1000f;
		// max is the content width plus the view width; wrapping happens only once the row has
		// been laid out wider than the view.
		if (max > 0 && mOffset > max) {
			mOffset = 0;
		}
		scrollTo((int) mOffset, 0);
	}
}
