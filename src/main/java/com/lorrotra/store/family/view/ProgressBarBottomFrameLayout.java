/*
 * Extends the bottom-highlight frame to show download progress through the DownloadInfoObserver
 * callbacks. When waiting starts, it cancels any zoom, removes the inherited focus listener and
 * adds a centred Arcs child. Progress updates go to that child. Success, cancel and error put the
 * focus listener back and hide the child. Progress and success use the child without a null check,
 * so onWaitingForDownload must run before them.
 */
package com.lorrotra.store.family.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.lorrotra.store.family.downloads.DownloadInfoObserver;

public class ProgressBarBottomFrameLayout extends FocusHighlightBottomFrameLayout implements DownloadInfoObserver {
	
	private Arcs mProgressBar;

	public ProgressBarBottomFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ProgressBarBottomFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onWaitingForDownload() {
		// Cancels any zoom animation still running on this view.
		clearAnimation();
		// Focus no longer zooms this frame while a download is pending.
		setOnFocusChangeListener(null);
		// Each call adds a new Arcs child, and the field points at the newest one.
		mProgressBar = new Arcs(getContext());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		addView(mProgressBar, layoutParams);
	}
	
	/**
	 * Paused and running leave the progress bar showing its last value.
	 */
	@Override
	public void onDownloadPaused() {
	}

	@Override
	public void onDownloadRunning() {
	}

	@Override
	public void onDownloadProgressUpdate(long downloadedbytes, long totalbytes) {
		mProgressBar.setProgress(downloadedbytes, totalbytes);
	}

	@Override
	public void onDownloadSuccess(Uri downloadFileUri) {
		setOnFocusChangeListener(mFocusChangeListener);
		// The bar is hidden, not removed, so it stays among this frame's children.
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void onCancelDownload() {
		setOnFocusChangeListener(mFocusChangeListener);
		// The null check lets cancel and error arrive before onWaitingForDownload has created the
		// bar.
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDownloadError() {
		setOnFocusChangeListener(mFocusChangeListener);
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}
}
