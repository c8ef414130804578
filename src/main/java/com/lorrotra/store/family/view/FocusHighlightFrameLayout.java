/*
 * Zooms this frame in and out as focus changes, and shows a reflecting-light child only while the
 * frame has focus. onFinishInflate finds that child by its id, and the focus listener then toggles
 * its visibility. A drawable read from the foregroundDrawable attribute follows this view's
 * drawable state and is painted in onDraw across the current clip bounds.
 */
package com.lorrotra.store.family.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.lorrotra.store.family.R;

public class FocusHighlightFrameLayout extends FrameLayout {

	protected OnFocusChangeListener mFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// mLight stays null when no child has the ic_reflecting_light id; the zoom still
				// runs without the light.
				if (mLight != null) {
					mLight.setVisibility(VISIBLE);
				}
				v.bringToFront();
				v.startAnimation(mZoomIn);
			} else {
				if (mLight != null) {
					mLight.setVisibility(INVISIBLE);
				}
				v.startAnimation(mZoomOut);
			}
		}
	};

	private Rect mCacheBounds = new Rect();
	private Drawable mForegroundDrawable;
	/**
	 * Public, so code outside this class can replace the view that the listener shows and hides.
	 */
	public View mLight;

	private Animation mZoomIn = AnimationUtils.loadAnimation(getContext(),
			R.anim.zoom_in);
	private Animation mZoomOut = AnimationUtils.loadAnimation(getContext(),
			R.anim.zoom_out);

	
	public FocusHighlightFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FocusHighlightFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setOnFocusChangeListener(mFocusChangeListener);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.FocusHighlightFrameLayout);
		mForegroundDrawable = array.getDrawable(R.styleable.FocusHighlightFrameLayout_foregroundDrawable);

		array.recycle();
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (mForegroundDrawable != null) {
			if (mForegroundDrawable.isStateful()) {
				mForegroundDrawable.setState(getDrawableState());
			}
			invalidate();
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childId = child.getId();
			 if(childId == R.id.ic_reflecting_light){
				 mLight = child; 
				 // Only the first child with the matching id is kept.
				 break;
			 }
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mForegroundDrawable != null) {
			// The rectangle is reused on every draw to avoid allocating. Because onDraw runs
			// before the children are drawn, the drawable lies over this frame's background but
			// under its children.
			canvas.getClipBounds(mCacheBounds);
			mForegroundDrawable.setBounds(mCacheBounds);
			mForegroundDrawable.draw(canvas);
		}
	}
}
