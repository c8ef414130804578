/*
 * Reusable builder for scale animations: setAttributs stores the scales and a duration, and each
 * createAnimation call returns a new animation built from the stored values.
 */
package com.lorrotra.store.family.animation;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Builds the focus zoom: a scale animation about the view's centre that keeps its end size.
 */
public class ScaleAnimEffect {
	/**
	 * Scale factors where 1 is the view's own size; they are all 0 until setAttributs is called.
	 */
	private float fromXScale;
	private float toXScale;
	private float fromYScale;
	private float toYScale;
	private long duration;

	/**
	 * Sets the scales and the duration in milliseconds used by the next createAnimation().
	 */
	public void setAttributs(float fromXScale, float toXScale, float fromYScale, float toYScale, long duration) {
		this.fromXScale = fromXScale;
		this.toXScale = toXScale;
		this.fromYScale = fromYScale;
		this.toYScale = toYScale;
		this.duration = duration;
	}

	public Animation createAnimation() {
		// Pivots of 0.5 relative to the view itself keep its centre fixed, so 1 to 1.1 grows it by
		// 10% evenly on every side.
		ScaleAnimation anim = new ScaleAnimation(fromXScale, toXScale, fromYScale, toYScale,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Without this the view snaps back to its original size when the animation ends.
		anim.setFillAfter(true);
		anim.setDuration(duration);
		return anim;
	}
}
