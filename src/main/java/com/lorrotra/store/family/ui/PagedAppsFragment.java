/*
 * Shows one page of store apps in a grid of twelve slots and opens the detail screen for a tapped
 * slot. A caller sets the page size and position, then calls load, which passes them to an
 * ATLoadPagedAppList bound to this fragment as its DataView. setData, the loader callback, or a
 * direct fill replaces mAppEntries and marks the page loaded. refresh then binds the entries into
 * the inflated layout, and each update-icon broadcast re-judges the corner badge of every bound
 * slot.
 */
package com.lorrotra.store.family.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.sollevik.store.AppStatus;
import com.sollevik.store.PageDto;
import com.sollevik.store.work.ATLoadPagedAppList;
import com.sollevik.store.work.DataView;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Shows one page of up to twelve apps. Entry i is drawn into slot mIds[i] with background i of the
 * shuffled list, so entries past the number of slots in mIds are not shown.
 */
public class PagedAppsFragment extends Fragment implements View.OnClickListener, DataView {
	/**
	 * Registered in onCreateView and unregistered in onDestroy; a matching broadcast only re-runs
	 * the corner check through updateCorner.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCorner();
		}
	};
	/**
	 * Twelve backgrounds, one per slot in mIds; the list needs the same length because refresh
	 * reads mBackgroundIdsList.get(i) for every slot it fills.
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
	 * Slot view ids in page order; index i here is both the entry index bound by refresh and the
	 * index onClick maps a tapped view back to.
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
	/**
	 * Fetched once when the class loads and used for install checks, download-map checks and the
	 * image loader.
	 */
	private static  AppsMarket SOLLEVIK=AppsMarket.getInstance();
	
	private String mId;
	private int mPageSize;
	private int mPos;
	/**
	 * False from construction until setData or fill runs, and cleared again by load and by any
	 * setter that changes a value.
	 */
	private boolean mLoaded;
	private List<AppInfo> mAppEntries;
	/**
	 * Created once in the constructor with this fragment as its DataView and reused by every call
	 * to load.
	 */
	private ATLoadPagedAppList mLoader;
	/**
	 * Arrays.asList is backed by the static mBackgroundIds array, so the constructor's shuffle
	 * reorders that shared array, and every instance sees the order left by the latest
	 * construction.
	 */
	private List<Integer> mBackgroundIdsList = Arrays.asList(mBackgroundIds);
	private View mView;
	/**
	 * Last slot bound by refresh; updateCorner treats a non-null value as a sign that the slots
	 * were bound at least once.
	 */
	private ProgressBarFrameLayout root;

	/**
	 * Everything load and refresh rely on is set up here, so load can be called before the view
	 * exists.
	 */
	public PagedAppsFragment() {
		mId = UUID.randomUUID().toString();
		Collections.shuffle(mBackgroundIdsList);
		mAppEntries = new LinkedList<AppInfo>();
		mLoader = new ATLoadPagedAppList(this);
	}

	/**
	 * mLoaded is cleared before the request starts, so isLoaded reads false until the loader
	 * reports back. The position is passed plus one, so position 0 is requested as 1.
	 */
	public void load() {
		mLoaded = false;
		mLoader.execute(mPageSize, mPos + 1);
	}

	public int getPageSize() {
		return mPageSize;
	}

	public int getPos() {
		return mPos;
	}

	/**
	 * Only a real change clears mLoaded; setting the current size again keeps the loaded entries,
	 * so a caller can use isLoaded to decide whether load is needed.
	 */
	public void setPageSize(int pageSize) {
		if(mPageSize != pageSize) {
			mPageSize = pageSize;
			mLoaded = false;
		}
	}

	/**
	 * Same rule as setPageSize: setPos(2) after setPos(2) leaves mLoaded as it was, while
	 * setPos(3) clears it.
	 */
	public void setPos(int pos) {
		if(mPos != pos) {
			mPos = pos;
			mLoaded = false;
		}
	}

	public boolean isLoaded() {
		return mLoaded;
	}
	
	/**
	 * Loader callback. A parsed page replaces the existing entries, as fill does.
	 */
	@Override
	public void setData(JSONObject data) {
		// A null page, such as a response that does not parse, keeps the previous entries, yet the
		// page is still marked loaded and redrawn below.
		PageDto page = PageDto.parse(data);
		if(page != null) {
			for (AppInfo app : page) {
				// The status is set on each parsed AppInfo before the entries are copied, so a
				// slot already sees INSTALL_SUCCEEDED when refresh binds it.
				if(SOLLEVIK.isInstalled(app.getPackageName()) && !SOLLEVIK.isInDownloadingMap(app.getPackageName())) { 
					//如果应用已经安装且不再下载列表中，则设置为安装成功
					app.setAppStatus(AppStatus.INSTALL_SUCCEEDED);
				}
			}
			mAppEntries.clear();
			mAppEntries.addAll(page.getData());
			
		}
		mLoaded = true;
		refresh();
	}
	
	/**
	 * Unlike setData, fill neither redraws nor marks installed apps; the new entries appear the
	 * next time refresh runs, for example from onCreateView.
	 */
	public synchronized void fill(List<AppInfo> data) {
		mAppEntries.clear();
		mAppEntries.addAll(data);
		mLoaded = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Listens for the update-icon action so corner badges can be re-judged while the page is
		// shown.
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.lorrotra.store.updateicon");
		this.getActivity().registerReceiver(mBroadcastReceiver, filter);
		mView = inflater.inflate(R.layout.fragment_store_apps, container, false);
		// mAppEntries is only assigned in the constructor, so this draws whatever entries are
		// present, including none.
		if(mAppEntries != null) {
			refresh();
		}
		return mView;
	}

	/**
	 * Does nothing before mView is inflated or once the fragment is removed; onCreateView draws
	 * the entries then. Binds entry i to slot i; slots past the entry count are left as they are.
	 */
	private void refresh() {
		if(mAppEntries != null && mView != null && isAdded())
		{
			// Sizes of the reflection strip, read once per refresh and captured by every slot's
			// listener.
			int reflectingViewWidth =  getResources().getDimensionPixelSize(R.dimen.store_icon_reflecting_width);
			int reflectingViewHeight =  getResources().getDimensionPixelSize(R.dimen.icon_reflecting_height);
			for(int i=0;i<mAppEntries.size() && i<mIds.length;i++)
			{
				root=(ProgressBarFrameLayout)mView.findViewById(mIds[i]);
				final ImageView reflectingView = (ImageView) root.findViewById(R.id.ic_reflecting);
				final View contentContainer  =  root.findViewById(R.id.content_container);
				final View defaultContent  =  root.findViewById(R.id.default_content);
				
				final ImageView background = (ImageView) root.findViewById(R.id.bg_store_apps);
				background.setImageResource(mBackgroundIdsList.get(i));
				AppInfo appEntry = mAppEntries.get(i);
				final CustomNetworkImageView icon = (CustomNetworkImageView) root.findViewById(R.id.icon_store_app);
				// Runs whenever the icon's drawable changes, for example when a network image
				// arrives: the background is shown, the placeholder is hidden, and the reflection
				// is rebuilt from a snapshot of contentContainer so it matches the new icon.
				icon.setDrawableChangeListener(new CustomNetworkImageView.DrawableChangeListener() {
					@Override
					public void onDrawableChange(Drawable drawable) {
						background.setVisibility(View.VISIBLE);
						defaultContent.setVisibility(View.GONE);
						if(reflectingView != null) {
							reflectingView.setImageBitmap(BitmapUtil.createReflectedBitmap(BitmapUtil.convertViewToBitmap(contentContainer), reflectingViewWidth, reflectingViewHeight));
						}
					}
				});

				// A locally available icon is set as the view background first, so the slot shows
				// something before, or without, a network image.
				if(AppsMarket.app.loadIcon(appEntry.getPackageName())!=null){
					icon.setBackground(AppsMarket.app.loadIcon(appEntry.getPackageName()));
				}
				// A non-empty icon URL wins and is fetched through the shared Volley image loader;
				// only when the URL is null or empty does an installed app fall back to its local
				// icon again.
				if(appEntry.getIconUrl()!=null&&!appEntry.getIconUrl().isEmpty()) {
					icon.setImageUrl(appEntry.getIconUrl(), SOLLEVIK.getVolley().getImageLoader());

				}else if(SOLLEVIK.isInstalled(appEntry.getPackageName())){
					icon.setBackground(AppsMarket.app.loadIcon(appEntry.getPackageName()));
				}
				final TextView label = (TextView) root.findViewById(R.id.label_store_app);
				label.setText(appEntry.getName());
				root.addDownloadInfoObserverIfNecessary(appEntry.getPackageName());
				root.setVisibility(View.VISIBLE);
				// Every bound slot shares this fragment as its listener; onClick tells them apart
				// by view id.
				root.setOnClickListener(this);
				root.setVersionCode(appEntry.getVersionCode());
				root.judgeCorner();
			}
		}
	}

	/**
	 * Skipped until refresh has bound a slot; after that it re-judges the corner of each slot that
	 * has an entry, up to twelve. For example, five entries re-judge slots 0 to 4.
	 */
	public void updateCorner() {
		if(root!=null) {
			for(int i=0;i<mAppEntries.size() && i<mIds.length;i++) {
				((ProgressBarFrameLayout)mView.findViewById(mIds[i])).judgeCorner();
			}
		}
	}

	@Override
	public void onClick(View v) {
		String packageName = null;
		// MIN_VALUE marks "no slot matched", which blocks the detail launch. A slot bound for a
		// longer list keeps this listener after a shorter one replaces it, so i is checked.
		int versionCode = Integer.MIN_VALUE;
		int vId = v.getId();
		AppInfo app = null;
		// Finds the slot's index by id; a view whose id is not in mIds leaves app null and starts
		// nothing.
		for(int i = 0; i < mIds.length; i++) {
			if(vId == mIds[i]) {
				app = i < mAppEntries.size() ? mAppEntries.get(i) : null;
				break;
			}
		}
		if(app != null) {
			packageName = app.getPackageName();
			versionCode = app.getVersionCode();
		}
		// An entry with a null or empty package name also opens nothing.
		if(!TextUtils.isEmpty(packageName) && versionCode != Integer.MIN_VALUE) {
			Intent intent = new Intent(getActivity(), AppDetailActivity.class);
			intent.putExtra("packageName", packageName);
			intent.putExtra("versionCode", versionCode);
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreateView.
		this.getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	
}
