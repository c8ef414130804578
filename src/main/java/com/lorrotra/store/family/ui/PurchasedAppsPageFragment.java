/*
 * Shows purchased apps in the same twelve-slot layout as the store pages and opens the detail
 * screen for a tapped slot. The caller passes the list through setData before the view is created,
 * and onCreateView then binds entry i to slot i once, with a shuffled background, a network icon,
 * the label and the purchased-tab corner. Later setData calls change what onClick resolves but do
 * not redraw the slots.
 */
package com.lorrotra.store.family.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.activity.AppDetailActivity;
import com.lorrotra.store.family.util.BitmapUtil;
import com.lorrotra.store.family.util.CustomNetworkImageView;
import com.lorrotra.store.family.view.ProgressBarFrameLayout;
import com.sollevik.store.AppInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PurchasedAppsPageFragment extends Fragment implements View.OnClickListener {
	/**
	 * One background per slot, picked by the slot's position in onCreateView.
	 */
	private static final Integer[] mBackgroundIds = {
			R.drawable.bg_store_apps_0,
			R.drawable.bg_store_apps_1,
			R.drawable.bg_store_apps_2,
			R.drawable.bg_store_apps_3,
			R.drawable.bg_store_apps_4,
			R.drawable.bg_store_apps_5,
			R.drawable.bg_store_apps_6,
			R.drawable.bg_store_apps_7,
			R.drawable.bg_store_apps_8,
			R.drawable.bg_store_apps_9,
			R.drawable.bg_store_apps_10,
			R.drawable.bg_store_apps_1,
	};
	
	/**
	 * Slot ids in order; onCreateView binds entry i to mIds[i], and onClick maps a view id back to
	 * i.
	 */
	private static final int[] mIds = {
			R.id.first_store_apps,
			R.id.second_store_apps,
			R.id.third_store_apps, 
			R.id.fourth_store_apps,
			R.id.fifth_store_apps,
			R.id.sixth_store_apps,
			R.id.seventh_store_apps,
			R.id.eighth_store_apps,
			R.id.ninth_store_apps,
			R.id.tenth_store_apps,
			R.id.eleventh_store_apps,
			R.id.twelfth_store_apps,
	};
	
	private List<AppInfo> mAppEntries;
	/**
	 * Backed by the static array, so the constructor's shuffle reorders the array shared by every
	 * instance of this class.
	 */
	private List<Integer> mBackgroundIdsList = Arrays.asList(mBackgroundIds);

	public PurchasedAppsPageFragment() {
		Collections.shuffle(mBackgroundIdsList);
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to it show in onClick
	 * and in the next onCreateView.
	 */
	public void setData(List<AppInfo> data) {
		mAppEntries = data;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_store_apps, container, false);
		// The reflection sizes are final so the per-slot listener can capture them.
		final int reflectingViewWidth =  getResources().getDimensionPixelSize(R.dimen.store_icon_reflecting_width);
		final int reflectingViewHeight =  getResources().getDimensionPixelSize(R.dimen.icon_reflecting_height);
		
		// With no data set, the layout is returned with its slots as inflated.
		if(mAppEntries != null) {
			for(int i = 0; i < mAppEntries.size(); i++) {
				ProgressBarFrameLayout root=(ProgressBarFrameLayout)v.findViewById(mIds[i]);
				final ImageView reflectingView = (ImageView) root.findViewById(R.id.ic_reflecting);
				final View contentContainer  =  root.findViewById(R.id.content_container);
				final View defaultContent  =  root.findViewById(R.id.default_content);
				final ImageView background = (ImageView) root.findViewById(R.id.bg_store_apps);
				final CustomNetworkImageView icon = (CustomNetworkImageView) root.findViewById(R.id.icon_store_app);
				final TextView label = (TextView) root.findViewById(R.id.label_store_app);
				AppInfo appEntry = mAppEntries.get(i);
				background.setImageResource(mBackgroundIdsList.get(i));
				// On each drawable change the background is shown, the placeholder is hidden, and
				// the reflection is rebuilt from a snapshot of contentContainer, so the mirror
				// shows the new icon.
				icon.setDrawableChangeListener(new CustomNetworkImageView.DrawableChangeListener() {
					@Override
					public void onDrawableChange(Drawable drawable) {
						background.setVisibility(View.VISIBLE);
						defaultContent.setVisibility(View.GONE);
						if(reflectingView != null) {
							Bitmap b = BitmapUtil.convertViewToBitmap(contentContainer);
							Bitmap rb = BitmapUtil.createReflectedBitmap(b, reflectingViewWidth, reflectingViewHeight);
							reflectingView.setImageBitmap(rb);
						}
					}
				});
				// The icon is always loaded from its URL through the shared Volley image loader;
				// unlike the paged store fragment, there is no local-icon fallback here.
				icon.setImageUrl(appEntry.getIconUrl(), AppsMarket.app.getVolley().getImageLoader());
				label.setText(appEntry.getName());
				// Marks the slot as part of the purchased tab; its corner is judged with
				// judgeCornerPurchased at the end of binding.
				root.setPurchasedTab(true);
				root.addDownloadInfoObserverIfNecessary(appEntry.getPackageName());
				root.setVisibility(View.VISIBLE);
				// All slots share this fragment as their listener and are told apart by id in
				// onClick.
				root.setOnClickListener(this);
				root.setVersionCode(appEntry.getVersionCode());
				root.judgeCornerPurchased();
			}
		}
		
		return v;
	}
	
	@Override
	public void onClick(View v) {
		String packageName = null;
		// MIN_VALUE means no entry was found; it and an empty package name each block the launch.
		int versionCode = Integer.MIN_VALUE;
		int vId = v.getId();
		AppInfo app = null;
		// Looks up the tapped slot's index; an id not in mIds leaves app null and opens nothing.
		for(int i = 0; i < mIds.length; i++) {
			if(vId == mIds[i]) {
				app = mAppEntries.get(i);
				break;
			}
		}
		if(app != null) {
			packageName = app.getPackageName();
			versionCode = app.getVersionCode();
		}
		if(!TextUtils.isEmpty(packageName) && versionCode != Integer.MIN_VALUE) {
			Intent intent = new Intent(getActivity(), AppDetailActivity.class);
			intent.putExtra("packageName", packageName);
			intent.putExtra("versionCode", versionCode);
			getActivity().startActivity(intent);
		}
		
	}
}
