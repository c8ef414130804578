/*
 * Shows up to three screenshot thumbnails. setScreenShotsUrl must store the URLs before the view
 * is created; onCreateView then loads each URL into its slot's NetworkImageView through the app's
 * Volley image loader and makes only the filled slots visible.
 */
package com.lorrotra.store.family.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

public class ScreenShotThumbnails extends Fragment {
	/**
	 * Slot ids in display order; their count caps how many URLs are shown, so a fourth URL is
	 * ignored.
	 */
	static int[] sIds = new int[] {R.id.first_thumb,R.id.second_thumb,R.id.third_thumb};
	private String[] mScreenShots;

	public void setScreenShotsUrl(String[] data) {
		mScreenShots = data;		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_screen_shot_thumbnails, container, false);
		// With null or empty URLs the inflated layout is returned without changes.
		if (mScreenShots != null && mScreenShots.length > 0) {
			// only as many screenshots as there are thumbnail slots
			for (int i = 0; i < mScreenShots.length && i < sIds.length; i++) {
			View root = v.findViewById(sIds[i]);
			NetworkImageView screenShot = (NetworkImageView) root.findViewById(R.id.screen_shot_thumbnails);
			// A default drawable sits behind the image in each filled slot.
			screenShot.setBackgroundResource(R.drawable.default_content);
			screenShot.setImageUrl(mScreenShots[i], AppsMarket.app.getVolley().getImageLoader());
			root.setVisibility(View.VISIBLE);
			}
		}
		return v;
	}
}
