/*
 * Extends Volley's NetworkImageView with a Drawable error image and a change listener. The error
 * drawable is registered with Volley under a reserved resource id, setImageResource swaps that id
 * for the drawable, and every path that sets an image ends in notifyDrawableChange.
 */
package com.lorrotra.store.family.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that can show a Drawable (not only a resource) when the URL load fails, and
 * reports each non-null image it is given.
 */
public class CustomNetworkImageView extends NetworkImageView {

	/**
	 * Told of every non-null drawable the view shows: the loaded image, the error drawable or a
	 * resource.
	 */
	public interface DrawableChangeListener {
		void onDrawableChange(Drawable d);
	}

	/**
	 * Volley keeps its error id private and shows it through setImageResource, so this id, which
	 * no resource has, stands for the error drawable there.
	 */
	private static final int ERROR_DRAWABLE_ID = -1;

	private Drawable mErrorDrawable;
	private DrawableChangeListener mDrawableChangeListener;

	public CustomNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The drawable shown when the image URL fails to load; null shows nothing then.
	 */
	public void setErrorImageDrawable(Drawable drawable) {
		mErrorDrawable = drawable;
		// Volley shows no error image for id 0, so a null drawable makes a failed load show
		// nothing.
		setErrorImageResId(drawable != null ? ERROR_DRAWABLE_ID : 0);
	}

	public void setDrawableChangeListener(DrawableChangeListener listener) {
		mDrawableChangeListener = listener;
	}

	@Override
	public void setImageResource(int resId) {
		if (resId == ERROR_DRAWABLE_ID) {
			setImageDrawable(mErrorDrawable);
			// setImageDrawable already notifies, so returning here keeps the listener from being
			// told twice.
			return;
		}
		super.setImageResource(resId);
		// Resource 0 clears the image, so there is nothing to report; for any other id the
		// listener gets the drawable the resource resolved to.
		if (resId != 0) {
			notifyDrawableChange(getDrawable());
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		notifyDrawableChange(drawable);
	}

	// setImageBitmap(null), which Volley uses to clear the view, passes a BitmapDrawable holding
	// no bitmap; that counts as no image.
	private void notifyDrawableChange(Drawable drawable) {
		// Without a listener every change is ignored; a null drawable means the view was cleared.
		if (drawable == null || mDrawableChangeListener == null) {
			return;
		}
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == null) {
			return;
		}
		mDrawableChangeListener.onDrawableChange(drawable);
	}
}
