/*
 * Meant to animate a marquee text and a container when focus changes on this layout. On focus it
 * moves the text down and zooms the container; on focus loss it reverses both. When the move
 * animations finish, their listeners rebuild the text's layout params, because a view Animation
 * only changes how the view is drawn, not where it is laid out. Each target is animated only when
 * its field is non-null.
 */
package com.lorrotra.store.family.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrotra.store.family.R;

public class FocusHighlightLinearLayout extends LinearLayout {
	
	private View mContainer;
	private TextView mMarqueeText;
	private Animation mZoomIn;
	private Animation mZoomOut;
	private Animation mMoveUp;
	private Animation mMoveDown;
	/**
	 * The text's base top margin; the move-up listener restores it exactly.
	 */
	private int mMarqueeTextMarginTop;
	/**
	 * The fraction by which the top margin shrinks once the move-down animation ends.
	 */
	private float mScale = 0.15f;

	private OnFocusChangeListener mFocusChangeListener = new OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if (null != mMarqueeText) {

				if (hasFocus) {

					mMarqueeText.startAnimation(mMoveDown);
				} else {

					mMarqueeText.startAnimation(mMoveUp);
				}
			}

			if (null != mContainer) {
				if (hasFocus) {

					// Only brought to front when a container exists to zoom.
					v.bringToFront();
					mContainer.startAnimation(mZoomIn);
				} else {

					mContainer.startAnimation(mZoomOut);
				}
			}
		}
	};
	
	public FocusHighlightLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// In the layout editor no animations are loaded and no focus listener is attached, so
		// previews show no focus behaviour.
		if (!isInEditMode()) {
			mZoomIn = AnimationUtils.loadAnimation(getContext(),
					R.anim.zoom_in);
			mZoomOut = AnimationUtils.loadAnimation(getContext(),
					R.anim.zoom_out);
			
			// mMoveDown and mMoveUp have no animation to load, so a listener is set only on one
			// that is present.
			if (mMoveDown != null)
			mMoveDown.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Fresh params replace whatever the text had, wrap_content and horizontally
					// centred, so only the top margin carries the moved position.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
																		ViewGroup.LayoutParams.WRAP_CONTENT,
																		ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
					// For example, a base margin of 100 is multiplied by 1 - 0.15, giving about 85
					// after the int cast truncates.
					layoutParams.topMargin = (int) (mMarqueeTextMarginTop * (1 - mScale));
					mMarqueeText.setLayoutParams(layoutParams);
				}
			});
			
			if (mMoveUp != null)
			mMoveUp.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
																		ViewGroup.LayoutParams.WRAP_CONTENT,
																		ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
					// Puts the text back at its unscaled base margin.
					layoutParams.topMargin = mMarqueeTextMarginTop;
					mMarqueeText.setLayoutParams(layoutParams);
				}
			});

			setOnFocusChangeListener(mFocusChangeListener);
		}
	}

	/**
	 * Inflation from XML calls this two-argument form, which passes a defStyle of 0.
	 */
	public FocusHighlightLinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.getId();
		}
	}
}
