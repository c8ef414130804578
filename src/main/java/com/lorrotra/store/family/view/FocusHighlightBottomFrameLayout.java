/*
 * Zooms this frame in when it gains focus and out when it loses focus, and paints a styled
 * drawable as the background of one tagged child. The constructor reads the foregroundDrawable
 * attribute and attaches the focus listener to this view itself. onFinishInflate then picks
 * children out by their string tags "3", "1" and "2". drawableStateChanged keeps the drawable's
 * state in step with this view and forces a redraw, and each onDraw pushes the drawable onto the
 * child tagged "3". onDraw therefore relies on onFinishInflate having already found that child.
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
import android.widget.ImageView;

import com.lorrotra.store.family.R;
import com.sollevik.core.Debug;

public class FocusHighlightBottomFrameLayout extends FrameLayout {

	/**
	 * Protected so that a subclass can detach this listener and later re-attach the same instance.
	 */
	protected OnFocusChangeListener mFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// Moves the focused view to the end of its parent's child order, so its zoomed
				// size is drawn over its neighbours.
				v.bringToFront();
				v.startAnimation(mZoomIn);
			} else {
				v.startAnimation(mZoomOut);
			}
		}
	};

	private Rect mCacheBounds = new Rect();
	private Drawable mBackgroundDrawable;
	private ImageView mBackground;
	private ImageView mInverted;
	private FrameLayout mContent;
	

	/**
	 * Field initializers run after the super constructor has returned, so getContext() already has
	 * a value here and the animations exist before the listener can fire.
	 */
	private Animation mZoomIn = AnimationUtils.loadAnimation(getContext(),
			R.anim.zoom_in);
	private Animation mZoomOut = AnimationUtils.loadAnimation(getContext(),
			R.anim.zoom_out);

	
	public FocusHighlightBottomFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FocusHighlightBottomFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setOnFocusChangeListener(mFocusChangeListener);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.FocusHighlightBottomFrameLayout);
		// Null when the attribute is absent; drawableStateChanged and onDraw then do nothing
		// extra.
		mBackgroundDrawable = array.getDrawable(R.styleable.FocusHighlightBottomFrameLayout_foregroundDrawable);

		// The TypedArray must be recycled once its values have been read.
		array.recycle();
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (mBackgroundDrawable != null) {
			if (mBackgroundDrawable.isStateful()) {
				// A stateful drawable, such as a selector, then shows the same focused or pressed
				// state as this frame.
				mBackgroundDrawable.setState(getDrawableState());
			}
			invalidate();
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childId ;
			// Untagged children are skipped. A tag must be a String holding an integer, or the
			// cast or Integer.valueOf throws. For example, tag "2" gives childId 2, so that child
			// must be a FrameLayout.
			if(child.getTag()!=null){
				Debug.i("hu", "ttttt=="+child.getTag());
				 childId = Integer.valueOf((String)child.getTag());
				 if(childId==3){
					 mBackground = (ImageView) child; 
				 }
				 if(childId==1){
					 mInverted = (ImageView) child;
				 }
				 if(childId==2){
					 mContent = (FrameLayout) child;  
				 }
			} 
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBackgroundDrawable != null) {
			// The drawable is set again on every draw, so the child picks up the latest state
			// applied in drawableStateChanged.
			mBackground.setBackground(mBackgroundDrawable);
		}
	}
}
