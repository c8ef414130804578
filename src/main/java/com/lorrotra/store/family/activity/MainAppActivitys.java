/*
 * Shows the installed and downloading apps as a paged grid in a ViewPager, where the first page
 * holds ten entries and each later page holds twelve. The nested adapter owns the app list. Two
 * local broadcast receivers and the application's package-change callbacks feed it through addData
 * and removeData, and each change recomputes the page count and forces every page to rebuild. When
 * a download starts, the app's info is kept so that a later install event can reuse its icon URL.
 * The back key exits only on a second press within three seconds, logging out first and then
 * ending the process.
 */
package com.lorrotra.store.family.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.sdk.SolleVikSDK;
import com.lorrotra.store.family.ui.InstalledAppFragment;
import com.lorrotra.store.family.ui.InstalledAppFragmentFirstPage;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;
import com.sollevik.core.SolleVik;
import com.sollevik.store.AppInfo;
import com.sollevik.util.XTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainAppActivitys extends BaseFragmentActivity implements
		ViewPager.OnPageChangeListener, AppsMarket.PackageChangeObserver {

	private static final String TAG = "MainAppActivity";
	private AppsMarket SOLLEVIK = AppsMarket.getInstance();
	private static final String REQ_PACKAGE_NAMES = "pkgs";
	private View mLoadingView;

	/**
	 * Orders apps by first install time, oldest first. Comparing with less-than instead of
	 * subtracting the two longs avoids overflow when the times are far apart.
	 */
	public static final Comparator<AppInfo> INSTALL_TIME_COMPARATOR = new Comparator<AppInfo>() {

		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			long l = lhs.firstInstallTime;
			long r = rhs.firstInstallTime;
			return l < r ? -1 : (l == r ? 0 : 1);
		}
	};

	private ViewPager mViewPager;
	private InstalledAppsPageAdapter mAdapter;
	private List<AppInfo> mAppsInfoList = new ArrayList<>();
	private RadioButton mRadioButton;
	private Map<String, AppInfo> mDownloadAppsInfo = new HashMap<>();
	private static final int NUM_ONE_PAGE = 12;
	private static final int NUM_ONE_PAGE_FIRST = 10;

	private DownloadReceiver mDownloadObserver;
	private CancelInstallReceiver mCancelInstallObserver;

	/**
	 * Loaded lazily by filter and cached once it parses. While it is null or empty, filter uses
	 * the built-in resource blacklist instead.
	 */
	private JSONArray mResponseBlacklist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Debug.e(TAG, "onCreate: " + System.currentTimeMillis());
		mViewPager = (ViewPager) findViewById(R.id.installed_apps_view_pager);
		mAdapter = new InstalledAppsPageAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mDownloadObserver = new DownloadReceiver(this);
		mCancelInstallObserver = new CancelInstallReceiver(this);
		mRadioButton = (RadioButton) LayoutInflater.from(this).inflate(
				R.layout.custom_radio_button, null);
		mRadioButton.setId(0);
		mViewPager.setOnPageChangeListener(this);
		mLoadingView = findViewById(R.id.loading_content);
		// refresh hides mLoadingView and notifies mAdapter, so both must already be assigned when
		// it runs.
		refresh();
		((AppsMarket) getApplication()).addObserver(this);

		// When Utils.notCamera returns false, CheckDeviceActivity is opened. Otherwise
		// Utils.checkCamera is called in place.
		if (!Utils.notCamera(MainAppActivitys.this)) {
			Intent intent = new Intent(MainAppActivitys.this,
					CheckDeviceActivity.class);
			startActivity(intent);
		} else {
			Utils.checkCamera(MainAppActivitys.this);
		}
		mViewPager.requestFocus();
	}

	/**
	 * Clears the local list and asks the pager to redraw. The adapter keeps its own list, so what
	 * it shows only changes through setData, addData or removeData.
	 */
	protected void refresh() {
		mLoadingView.setVisibility(View.GONE);
		mAppsInfoList.clear();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Debug.e(TAG, "onResume: " + System.currentTimeMillis());
	}

	/**
	 * A non-empty value becomes a fixed-size list backed by the split array, so callers cannot add
	 * to or remove from it. An empty value gives a growable LinkedList. For "a,b" the result is
	 * [a, b].
	 */
	public List<String> getMarkedPackages() {
		SharedPreferences sp = getSharedPreferences("test", Context.MODE_PRIVATE);
		String s = sp.getString("marked", "");
		List<String> result;
		// Stored as a comma-separated list of package names
		if (s.isEmpty()) {
			result = new LinkedList<String>();
		} else {
			String[] strings = s.split(",");
			result = Arrays.asList(strings);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Debug.e(TAG, "onDestroy: " + System.currentTimeMillis());
		if (mDownloadObserver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mDownloadObserver);
			mDownloadObserver = null;
		}
		if (mCancelInstallObserver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mCancelInstallObserver);
			mCancelInstallObserver = null;
		}
		((AppsMarket) getApplication()).deleteObserver(this);
	}

	/**
	 * Builds a body such as {"pkgs":["com.x","com.y"]}. If the put fails, the trace is printed and
	 * an empty object is returned.
	 */
	private JSONObject generateRequestContent(List<AppInfo> data) {
		final JSONArray packages = new JSONArray();
		for (final AppInfo ai : data) {
			packages.put(ai.getPackageName());
		}
		final JSONObject requestContent = new JSONObject();
		try {
			requestContent.put(REQ_PACKAGE_NAMES, packages);
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return requestContent;
	}

	/**
	 * Overwrites each app's icon URL in place with the response value keyed by its package name.
	 * optString yields an empty string for a missing key, so apps absent from the response lose
	 * any earlier URL. The same list is returned.
	 */
	private List<AppInfo> populateIconUrl(List<AppInfo> source,
			JSONObject response) {
		final int size = source.size();
		for (int i = 0; i < size; i++) {
			final AppInfo ai = source.get(i);
			final String packageName = ai.getPackageName();
			ai.setIconUrl(response.optString(packageName));
		}

		return source;
	}

	/**
	 * Mutates and returns the given map. This app's own package is always removed first, and then
	 * either the cached cloud blacklist or the resource blacklist is applied, never both.
	 */
	private Map<String, AppInfo> filter(Map<String, AppInfo> source) {
		source.remove(getPackageName());
		if (mResponseBlacklist == null) {
			try {
				// If the stored text is not a valid JSON array, the exception is swallowed and the
				// field stays null. The parse is then retried on the next call.
				mResponseBlacklist = new JSONArray(getSharedPreferences(
						"sollevik_cloud_pref", Context.MODE_PRIVATE).getString(
						"sollevik_black_list", ""));
			} catch (final JSONException e) {
			}
		}
		if (mResponseBlacklist == null || mResponseBlacklist.length() <= 0) {
			final String[] blacklist = getResources().getStringArray(
					R.array.blacklist);
			for (final String name : blacklist) {
				source.remove(name);
			}
		} else {
			for (int i = 0; i < mResponseBlacklist.length(); i++) {
				try {
					// Each array element is itself a JSON object string carrying packageName. An
					// element that fails to parse is skipped, and the rest of the entries are
					// still applied.
					final JSONObject o = new JSONObject(mResponseBlacklist
							.optString(i));
					final String k = o.optString("packageName");
					source.remove(k);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}

		return source;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Registers itself with the local broadcast manager as soon as it is built. onDestroy
	 * unregisters it.
	 */
	private class CancelInstallReceiver extends BroadcastReceiver {
		public CancelInstallReceiver(Context context) {
			final IntentFilter filter = new IntentFilter(
					"com.sollevik.store.CANCEL_INSTALL");
			LocalBroadcastManager.getInstance(context).registerReceiver(this,
					filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.removeData(new AppInfo(intent
					.getStringExtra("package_name"), intent
					.getStringExtra("label"), intent
					.getStringExtra("icon_url"), intent
					.getIntExtra("version_code",
							Integer.MIN_VALUE), intent.getIntExtra(
					"type", Integer.MIN_VALUE)));
		}
	}

	private class DownloadReceiver extends BroadcastReceiver {
		public DownloadReceiver(Context context) {
			final IntentFilter filter = new IntentFilter(
					"com.sollevik.store.DOWNLOAD_START");
			filter.addAction("com.sollevik.store.CANCEL_DOWNLOAD");
			filter.addAction("com.sollevik.store.REINSTALL");
			LocalBroadcastManager.getInstance(context).registerReceiver(this,
					filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.sollevik.store.DOWNLOAD_START".equals(action)
					|| "com.sollevik.store.REINSTALL".equals(action)) {
				// Integer extras that are missing default to Integer.MIN_VALUE rather than zero.
				final AppInfo appInfo = new AppInfo(intent
						.getStringExtra("package_name"),
						intent.getStringExtra("label"),
						intent.getStringExtra("icon_url"),
						intent.getIntExtra("version_code",
								Integer.MIN_VALUE), intent.getIntExtra(
								"type", Integer.MIN_VALUE));
				// Kept by package name so that onAddPackage can reuse the download's icon URL once
				// the install arrives.
				mDownloadAppsInfo.put(
						intent.getStringExtra("package_name"),
						appInfo);
				mAdapter.addData(appInfo);
			} else if ("com.sollevik.store.CANCEL_DOWNLOAD".equals(action)) {
				mAdapter.removeData(new AppInfo(intent
						.getStringExtra("package_name"),
						intent.getStringExtra("label"),
						intent.getStringExtra("icon_url"),
						intent.getIntExtra("version_code",
								Integer.MIN_VALUE), intent.getIntExtra(
								"type", Integer.MIN_VALUE)));
			}
		}
	}

	/**
	 * Holds the shared app list and slices it into pages. Both addData and removeData do nothing
	 * until setData has supplied a list.
	 */
	public static class InstalledAppsPageAdapter extends FragmentPagerAdapter {
		/**
		 * Guards mAppsInfo and mCount so that list edits and count updates happen together.
		 */
		private final Object mLock = new Object();
		private List<AppInfo> mAppsInfo = null;
		private int mCount = 0;
		private static final int NUM_ONE_PAGE = 12;
		private static final int NUM_ONE_PAGE_FIRST = 10;
		/**
		 * Page n above zero starts at index n*12-2, which makes up for the two entries the
		 * ten-slot first page lacks. Page 1 therefore starts at index 10.
		 */
		private static final int OFFSET = 2;

		public InstalledAppsPageAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setData(List<AppInfo> data) {
			synchronized (mLock) {
				mAppsInfo = data;
				mCount = computeCount(mAppsInfo.size());
			}
			notifyDataSetChanged();
		}

		public void addData(AppInfo data) {
			synchronized (mLock) {
				if (mAppsInfo == null) {
					return;
				}
				// Removing the entry first moves it to the end of the list instead of duplicating
				// it.
				if (mAppsInfo.contains(data)) {
					mAppsInfo.remove(data);
				}
				mAppsInfo.add(data);
				mCount = computeCount(mAppsInfo.size());
				notifyDataSetChanged();
			}
		}

		public void removeData(AppInfo data) {
			synchronized (mLock) {
				if (mAppsInfo == null) {
					return;
				}
				if (!mAppsInfo.remove(data)) {
					return;
				}
				mCount = computeCount(mAppsInfo.size());
				notifyDataSetChanged();
			}
		}

		/**
		 * Fewer than ten apps fit on one page. For 23 apps the result is ceil((23-10)/12)+1 = 2+1
		 * = 3 pages.
		 */
		private int computeCount(int sourceSize) {
			return sourceSize < NUM_ONE_PAGE_FIRST ? 1 : (int) Math
					.ceil((sourceSize - NUM_ONE_PAGE_FIRST) * 1.0f / NUM_ONE_PAGE)
					+ 1;
		}

		@Override
		public Fragment getItem(int position) {
			final Fragment fragment;
			if (position == 0) {
				final InstalledAppFragmentFirstPage firstPageFragment = new InstalledAppFragmentFirstPage();
				fragment = firstPageFragment;
				firstPageFragment.setAppEntries(generateSubAppEntries(position));
			} else {
				final InstalledAppFragment commonFragment = new InstalledAppFragment();
				fragment = commonFragment;
				commonFragment.setAppEntries(generateSubAppEntries(position));
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Reports at least one page so that the pager always has a first-page fragment to
			// show, even before any data arrives.
			return mCount > 0 ? mCount : 1;
		}

		@Override
		public int getItemPosition(Object object) {
			// Forces ViewPager to refresh every positions.
			return POSITION_NONE;
		}

		/**
		 * FragmentPagerAdapter reuses fragments it already holds without calling getItem again.
		 * The entries are therefore pushed here on every instantiation so that reused pages pick
		 * up the current data.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Fragment fragment;
			if (position == 0) {
				final InstalledAppFragmentFirstPage item = (InstalledAppFragmentFirstPage) super
						.instantiateItem(container, position);
				fragment = item;
				item.setAppEntries(generateSubAppEntries(position));
			} else {
				final InstalledAppFragment item = (InstalledAppFragment) super
						.instantiateItem(container, position);
				fragment = item;
				item.setAppEntries(generateSubAppEntries(position));
			}
			return fragment;
		}

		/**
		 * Returns null before setData has been called. With 23 apps, page 0 gets indices 0–9, page
		 * 1 gets 10–21 and page 2 gets 22. A page beyond the data gets an empty list.
		 */
		private List<AppInfo> generateSubAppEntries(int position) {
			final List<AppInfo> result;
			if (mAppsInfo == null) {
				result = null;
			} else {
				final int size = mAppsInfo.size();
				final int start;
				final int end;
				if (position == 0) {
					start = 0;
					end = (NUM_ONE_PAGE_FIRST < size ? NUM_ONE_PAGE_FIRST
							: size);
				} else {
					start = position * NUM_ONE_PAGE - OFFSET;
					end = ((position + 1) * NUM_ONE_PAGE - OFFSET < size
							? (position + 1) * NUM_ONE_PAGE - OFFSET
							: size);
				}
				result = new ArrayList<>();
				for (int i = 0; start + i < end; i++) {
					result.add(mAppsInfo.get(start + i));
				}
			}
			return result;
		}
	}

	@Override
	public void onAddPackage(AppInfo info) {
		if (mAdapter != null) {
			// The installed package's info carries no download icon, so the URL recorded by
			// DownloadReceiver is copied over before the app is added.
			if (mDownloadAppsInfo.containsKey(info.getPackageName())) {
				info.setIconUrl(mDownloadAppsInfo.get(info.getPackageName())
						.getIconUrl());
			}
			mAdapter.addData(info);
		}
	}

	@Override
	public void onDeletePackage(String packageName) {
		if (mAdapter != null) {
			// Only the package name is known here, so removal relies on AppInfo equality matching
			// this otherwise empty object.
			mAdapter.removeData(new AppInfo(packageName, null, null, 0, 0));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppsMarket.app.clearInstallFailedAll();
		BaseFragmentActivity.setWallpaperChanged(false);
	}

	// 记录上一次点击了返回键的系统时间
	long exitTime = 0;

	// 如果在3秒钟之内连续点击了两次返回键，则退出程序
	// 如果两次点击的事件间隔超过了3秒钟则重新计时
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back-key event is consumed here, and only ACTION_DOWN counts toward the double
		// press.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				final long tmnow = System.currentTimeMillis();
				if (exitTime == 0) {
					exitTime = tmnow;
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
				} else if (tmnow - exitTime < 3000) {
					// The second logout runs only when the third-party SDK was logged in, and its
					// callback result is ignored.
					if (SOLLEVIK.thirdPartySdk != null
							&& SOLLEVIK.thirdPartySdk.isLogin()) {
						SOLLEVIK.thirdPartySdk.logout();
						if (SOLLEVIK.sdk.isLogin()) {
							SOLLEVIK.sdk
									.logout(new SolleVikSDK.LogoutCallback() {
										@Override
										public void onLogoutResult(
												JSONObject result) {
										}
									});
						}
					}

					this.quit();
				} else {
					exitTime = tmnow;
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void quit() {
		// The model prefix is compared case-insensitively. On a match, the home screen is launched
		// before the activity finishes.
		if (XTools.startsWithIgnoreCase(SolleVik.getModel(), "letv")) {
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addCategory(Intent.CATEGORY_HOME);
			this.startActivity(intent);
		} else if (XTools.startsWithIgnoreCase(SolleVik.getModel(), "ixtebex")) {

		}
		this.finish();
		// Ends the whole process right after finish is requested, instead of leaving it to the
		// system.
		System.exit(0);
	}

}
