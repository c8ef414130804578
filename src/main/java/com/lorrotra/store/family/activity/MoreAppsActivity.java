/*
 * Shows apps in a ViewPager under two data tabs: an all-apps tab filled from one remote paged
 * listing, and an installed tab built from local launchers merged with remote purchases. Loads go
 * through the app's request queues, and their results rebuild an adapter that is set on the pager.
 * Each load then sends a message to mHandler, whose handler updates the loading view, the total
 * count and the page label. A USB broadcast receiver and a package-change observer both call
 * updateUI to reload whichever tab is checked. onCreate registers both of them, and onDestroy
 * unregisters them.
 */
package com.lorrotra.store.family.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.adapter.InstallAppsAdapter;
import com.lorrotra.store.family.adapter.PagedAppsAdapter;
import com.lorrotra.store.family.adapter.UsbAppsAdapter;
import com.lorrotra.store.family.entity.FAppInfoManager;
import com.lorrotra.store.family.entity.FLoadInstalledAppsCallBack;
import com.sollevik.core.Debug;
import com.sollevik.request.Request;
import com.sollevik.store.AppInfo;
import com.sollevik.store.AppStatus;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreAppsActivity extends BaseFragmentActivity
	implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener, AppsMarket.PackageChangeObserver{
	/**
	 * 更新安装界面
	 */
	public static final int WHAT_UPDATE_INSTALL = 0;
	/**
	 * 更新全部应用界面
	 */
	public static final int WHAT_UPDATE_PAGED = 1;
	
	/**
	 * Created in onCreate, so it handles messages on that thread's looper; the two WHAT_ codes are
	 * routed to fireInstallLoadComplete and firePagedLoadComplete.
	 */
	private Handler mHandler;
	
	private ViewPager mViewPager;
	private PagedAppsAdapter mAllAdapter;
	private InstallAppsAdapter mInstallAdapter;
	private  UsbAppsAdapter mUsbAppsAdapter;
	private RadioButton mAllApps;
	private RadioButton mUsbApps;
	private RadioButton mInstall;
	private TextView mAppsNum;
	private TextView mNumPage;
	private RadioButton mRadioButton;
	private View mLoadingView;	
	/**
	 * The same list object is cleared and refilled on each load and is handed to the new adapter,
	 * so objects merged into it later show up on the next notify.
	 */
	private List<AppInfo> mInstallList;
	private List<AppInfo> mAllList;
	private View mUSB_us;
	private View mUSB_unus;
	private View mIxtebex_use;
	private View mIxtebex_unuse;
	private View mUSBLayout;
	public static final String OFFSET = "offset";
	/**
	 * 栏目名称键
	 */
	public static final String CATEGORY_NAME = "category_name";
	/**
	 * 栏目内容的URL键
	 */
	public static final String CONTENT_URL = "content_url";
	/**
	 * The same object as AppsMarket.app; the code uses both spellings interchangeably.
	 */
	private AppsMarket SOLLEVIK = AppsMarket.app;
	/**
	 * Only read by getOffset; nothing in this class assigns it after declaration, so it stays 0.
	 */
	private int mOffset = 0;
	/**
	 * setCancelable(false) means the back key cannot dismiss the dialog. The negative button only
	 * closes the dialog, while the positive button also finishes this activity.
	 */
	public void gotoMain() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\u63d0\u793a").setMessage("\u53d1\u73b0\u65b0\u8bfe\u7a0b")
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
				finish();
			}				
		});
        Dialog dialog = builder.create();
		 dialog.setCancelable(false);
        dialog.show();
	}
	/**
	 * Handles the three USB actions registered in onCreate. checkedUsb and outUsb reload the
	 * current tab and swap the USB/ixtebex icons; hasUsb shows the gotoMain dialog first.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.lorrotra.store.checkedUsb")) {
				updateUI();
				mUSB_us.setVisibility(View.VISIBLE);
				mUSB_unus.setVisibility(View.GONE);
				mIxtebex_unuse.setVisibility(View.VISIBLE);
				mIxtebex_use.setVisibility(View.GONE);
			}else if (action.equals("com.lorrotra.store.outUsb")) {
				updateUI();
				mUSB_us.setVisibility(View.GONE);
				mUSB_unus.setVisibility(View.GONE);
				mIxtebex_use.setVisibility(View.VISIBLE);
				mIxtebex_unuse.setVisibility(View.GONE);
			}else if (action.equals("com.lorrotra.store.hasUsb")) {
				
				gotoMain();
				mUSB_unus.setVisibility(View.VISIBLE);
				mUSB_us.setVisibility(View.GONE);
				mIxtebex_use.setVisibility(View.VISIBLE);
			}
			
		}
	};
	
	/**
	 * Reloads only the two data tabs. When the USB button was clicked last, neither tab is checked
	 * and nothing happens.
	 */
	public void updateUI(){
		if (mAllApps.isChecked()) {			
			mLoadingView.setVisibility(View.VISIBLE);
			mViewPager.setAdapter(mAllAdapter);
			mAllAdapter.notifyDataSetChanged();
			loadData() ;
		}else if (mInstall.isChecked()) {
			mViewPager.setAdapter(mInstallAdapter);
			mInstallAdapter.notifyDataSetChanged();
			mLoadingView.setVisibility(View.VISIBLE);
			loadPurchasedList();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passes a fresh empty Bundle rather than savedInstanceState, so the superclass never
		// receives the saved state to restore.
		super.onCreate(new Bundle());
		setContentView(R.layout.more_apps);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorrotra.store.checkedUsb");
		filter.addAction("com.lorrotra.store.outUsb");
		filter.addAction("com.lorrotra.store.hasUsb");
		// Unregistered in onDestroy; a second registration without that would leak the receiver.
		registerReceiver(mBroadcastReceiver, filter);

		mInstallList = new LinkedList<AppInfo>();
		mAllList = new LinkedList<AppInfo>();
		mHandler = new MyHandler(this);
		mUSBLayout = this.findViewById(R.id.more_usb_linear);
		mUSBLayout.setVisibility(View.INVISIBLE);
		mNumPage = (TextView) findViewById(R.id.app_page);
		mUSB_us = this.findViewById(R.id.use_usb);
		mUSB_unus = this.findViewById(R.id.unuse_usb);
		mIxtebex_unuse = this.findViewById(R.id.unuse_ixtebex);
		mIxtebex_use = this.findViewById(R.id.using_ixtebex);
		// Both data adapters start with a null list. loadLocalData and firePagedLoadComplete
		// replace them with adapters over the loaded lists.
		mAllAdapter = new PagedAppsAdapter(getSupportFragmentManager(), null);
		mUsbAppsAdapter = new UsbAppsAdapter(getSupportFragmentManager(), null);
		mInstallAdapter = new InstallAppsAdapter(getSupportFragmentManager(), null);
		mViewPager = (ViewPager)findViewById(R.id.more_apps_view_pager);
		mViewPager.setAdapter(mInstallAdapter);
		mViewPager.setOnPageChangeListener(this);
		// ViewPager raises limits below 1 to 1, so one neighbouring page on each side is still
		// kept.
		mViewPager.setOffscreenPageLimit(0);

		mAllApps = (RadioButton)findViewById(R.id.radioAll);
		mUsbApps=(RadioButton)findViewById(R.id.radioUsb);
		mInstall = (RadioButton)findViewById(R.id.radioMyContent);
		
		mUsbApps.setOnClickListener(this);
		mAllApps.setOnClickListener(this);
		mInstall.setOnClickListener(this);
		// 默认选中【已安装】按钮
		mInstall.requestFocus();
		// Checking the install tab here matches the loadPurchasedList call at the end of onCreate,
		// so the first content shown is the installed list.
		mInstall.setChecked(true);
		
		mLoadingView = findViewById(R.id.loading_content);
		mAppsNum = (TextView)findViewById(R.id.app_number);
		
		mRadioButton = (RadioButton) LayoutInflater.from(this).
				inflate(R.layout.custom_radio_button, null);
		mRadioButton.setId(0);
		// Registers for package changes so onDeletePackage can refresh the screen; onDestroy
		// unregisters.
		AppsMarket.app.addObserver(this);
		loadPurchasedList();
	}
	
	/**
	 * Sets the icons from AppsMarket.hasUsbDevice and isLocalPath(). Without a device, both USB icons
	 * are hidden and the ixtebex "use" icon is shown.
	 */
	public void showUSBicon()
	{
		if(AppsMarket.hasUsbDevice)
		{
			if(!AppsMarket.app.isLocalPath())
			{
				mUSB_us.setVisibility(View.VISIBLE);
				mIxtebex_unuse.setVisibility(View.VISIBLE);
				mIxtebex_use.setVisibility(View.GONE);
			}else{
				mUSB_unus.setVisibility(View.VISIBLE);
				mIxtebex_use.setVisibility(View.VISIBLE);
				mIxtebex_unuse.setVisibility(View.GONE);
			}
		}else{
			mIxtebex_use.setVisibility(View.VISIBLE);
			mIxtebex_unuse.setVisibility(View.GONE);
			mUSB_us.setVisibility(View.GONE);
			mUSB_unus.setVisibility(View.GONE);
			}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		
	}
	
	/**
	 * The label is the 1-based page over ceil(total / 12). For example, 25 apps on page index 1
	 * gives "2/3". A total of 0 gives a page count of 0.
	 */
	@Override
	public void onPageSelected(int position) {
		
		if (mAllApps.isChecked()) {
			mNumPage.setText((position+1)+"/"+ (int)Math.ceil(
					mAllAdapter.getTotal()/12.0f));
		
		}else if (mInstall.isChecked()) {
			mNumPage.setText((position+1)+"/"+ (int)Math.ceil(
					mInstallAdapter.getTotal()/12.0f));
		}
	}
	/**
	 * Can run many times per load: once after loadLocalData, and again for each remote detail
	 * merged or background detail added. Each run resets the label to page 1 of N, whatever page
	 * is showing.
	 */
	private void fireInstallLoadComplete(){
		mLoadingView.setVisibility(View.GONE);
		mInstallAdapter.notifyDataSetChanged();
		mAppsNum.setText("总共: "+mInstallAdapter.getTotal() + " 个应用");
		mAppsNum.setVisibility(View.VISIBLE);
		mNumPage.setText("1/"+ (int)Math.ceil(
				mInstallAdapter.getTotal()/12.0f));
	}
	
	/**
	 * Removes the pages that the two tabs' adapters added to the pager (FragmentPagerAdapter tags
	 * them "android:switcher:<pager id>:<position>"), so the next adapter set on the same pager
	 * builds its own pages instead of re-attaching these. A tab click has already set its own
	 * adapter, so the pages of the other tab's adapter are counted too.
	 */
	private void removePagerFragments(FragmentManager fm) {
		FragmentTransaction ft = fm.beginTransaction();
		// Bounding by the larger of the two counts covers the pages of whichever adapter the pager
		// last held.
		for (int pos = 0; pos < Math.max(mAllAdapter.getCount(), mInstallAdapter.getCount()); pos++) {
			Fragment f = fm.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + pos);
			if (f != null) ft.remove(f);
		}
		// commitAllowingStateLoss lets this run even after state is saved.
		// executePendingTransactions applies the removal now, before the new adapter looks up the
		// same tags.
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}

	/**
	 * Unlike the install path, this replaces the adapter only when the load completes, over the
	 * refilled mAllList.
	 */
	private void firePagedLoadComplete(){
		mLoadingView.setVisibility(View.GONE);
		FragmentManager fm = getSupportFragmentManager();
		removePagerFragments(fm);
		mAllAdapter = new PagedAppsAdapter(fm,mAllList);
		mViewPager.setAdapter(mAllAdapter);
		mAllAdapter.notifyDataSetChanged();
		mAppsNum.setText("总共: "+mAllAdapter.getTotal() + " 个应用");
		mAppsNum.setVisibility(View.VISIBLE);
		mNumPage.setText("1/"+ (int)Math.ceil(
				mAllAdapter.getTotal()/12.0f));
	}
	
	
	@Override
	public void onClick(View v) {
		// Each data button unchecks the other one and shows the loading view before reloading. The
		// USB button only unchecks both, which leaves updateUI and onPageSelected inert.
		if (v.equals(mAllApps)) {
			mInstall.setChecked(false);
			mLoadingView.setVisibility(View.VISIBLE);
			mViewPager.setAdapter(mAllAdapter);
			mAllAdapter.notifyDataSetChanged();
			
			loadData() ;
		}else if (v.equals(mInstall )) {
			mAllApps.setChecked(false);
			mLoadingView.setVisibility(View.VISIBLE);
			mViewPager.setAdapter(mInstallAdapter);
			mInstallAdapter.notifyDataSetChanged();
			loadPurchasedList();
		}else if (v.equals(mUsbApps)) {
			mInstall.setChecked(false);
			mAllApps.setChecked(false);
		}
	}
	
	
	public void sendEmptyMessage(int code) {
		mHandler.sendEmptyMessage(code);
	}
	
	@Override
	public void onAddPackage(AppInfo info) {
	}

	@Override
	public void onDeletePackage(String packageName) {
		// Reloads only for packages that isLuncher accepts; other removals leave the screen as it
		// is.
		if (SOLLEVIK.getAppInfoManager().isLuncher(packageName)) {
			updateUI();
		}
	}
	
	
	public int getOffset() {
		return mOffset;
	}

	/**
	 * Holds the activity weakly, so pending messages do not keep a destroyed activity alive;
	 * messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler{//避免内存溢出
		
		WeakReference<MoreAppsActivity> ref;
		
		public MyHandler(MoreAppsActivity activity){
			ref = new WeakReference<MoreAppsActivity>(activity);
		}
	
		@Override
		public void handleMessage(Message msg) {
			MoreAppsActivity activity = ref.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case WHAT_UPDATE_INSTALL:
				activity.fireInstallLoadComplete();
				break;
			case WHAT_UPDATE_PAGED:
				activity.firePagedLoadComplete();
				break;
			default:
				break;
			}
			
		};
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		AppsMarket.app.deleteObserver(this);
	}
	
	/**
	 * Last step of the purchased-list chain. It rebuilds the install adapter from freshly loaded
	 * launchers followed by the merged purchases that are not among them, then requests remote
	 * details for each one.
	 */
	private void loadLocalData(final Collection<AppInfo> purchased) {
		// Loads launchers a second time, after the purchase merge, so the list reflects installs
		// that happened while the remote calls ran.
		AppsMarket.app.getAppInfoManager().loadInstalledLaunchers(new FLoadInstalledAppsCallBack() {
			
			@Override
			public void onLoadFinish(List<AppInfo> appsLocal) {
				mInstallList.clear();
				Debug.e("test", "appsLocal : " + appsLocal.toString());
				FragmentManager fm = getSupportFragmentManager();				
				removePagerFragments(fm);
				// Launchers come first and purchases are appended only if List.contains, which
				// relies on AppInfo.equals, finds no equal entry already there.
				mInstallList.addAll(appsLocal);
				for (AppInfo v : purchased) {
					if (!mInstallList.contains(v)) {
						mInstallList.add(v);
					}
				}
				
				// The adapter receives mInstallList itself, so merges done later by
				// loadInstalledInfoOfRemote appear when the next update message notifies it.
				mInstallAdapter = new InstallAppsAdapter(fm,mInstallList);
				mViewPager.setAdapter(mInstallAdapter);
				mInstallAdapter.notifyDataSetChanged();
				
				mHandler.sendEmptyMessage(WHAT_UPDATE_INSTALL);
				loadInstalledInfoOfRemote();
			}
		});
	}

	private void loadInstalledInfoOfRemote() {
		// Network is checked once; when it is down, no detail requests are queued and the list
		// keeps its local data.
		if (AppsMarket.app.isNetworkAvailable()) {
			// One detail request per list entry. Each non-null parse is merged into that same
			// AppInfo and triggers its own refresh, so N entries can cause up to N refreshes.
			for(final AppInfo apps : mInstallList) {
		        AppsMarket.app.getRequestQueue().put(new Request<JSONObject>(){

		            @Override
		            public JSONObject execute() {
		                return AppsMarket.app.client().getDetail(apps.getPackageName());
		            }

		            @Override
		            public void callback(JSONObject result) {
		                AppInfo mDetail = AppInfo.parse(result);
		                if (mDetail != null && apps != null) {
		                	apps.merge(mDetail);
		                	mHandler.sendEmptyMessage(WHAT_UPDATE_INSTALL);
		                }
		            }
		            
		          },true);
			}
		}
	}

	private void loadData() {
		
		AppsMarket.app.getRequestQueue().put(new Request<List<AppInfo>>() {
			@Override
			public List<AppInfo> execute() {
				// A LinkedHashMap keyed by package keeps server order and lets a later row replace
				// an earlier one with the same package. For example, rows A, B, A' give A', B.
				Map<String, AppInfo> remote = new LinkedHashMap<String, AppInfo>();
				// Only this single call is made; rows beyond what it returns are never fetched.
				JSONObject data = AppsMarket.app.client().getPaged(60, 1);
				if(data!=null) {
					JSONArray rows = data.optJSONArray("rows");
					if (rows != null && rows.length() > 0) {
						for (int i = 0; i < rows.length(); i++) {
							JSONObject v = rows.optJSONObject(i);
							AppInfo app = AppInfo.parse(v);
							if (app != null) {
								String pkg = app.getPackageName();
								// Packages still in the downloading map keep their parsed status
								// instead.
								if (SOLLEVIK.isInstalled(pkg)
										&& !SOLLEVIK
												.isInDownloadingMap(pkg)) {
									app.setAppStatus(AppStatus.DELETE_SUCCEEDED);
								}
								remote.put(pkg, app);
								
							}
						}
					}
				}
				List<AppInfo> result = new LinkedList<AppInfo>();
				result.addAll(remote.values());
				return result;
			}
			
			@Override
			public void callback(List<AppInfo> result) {
				mAllList.clear();
				mAllList.addAll(result);
				mHandler.sendEmptyMessage(WHAT_UPDATE_PAGED);
			}
			
		}, true);
		
	}
	
	private void  loadPurchasedList() {
		// Runs step 0 from the request queue rather than on the caller, which starts the chain 0 →
		// 1 → loadLocalData.
		SOLLEVIK.getRequestQueue().put(new Runnable() {

			@Override
			public void run() {
				loadPurchasedList_0_loadLocalInstalledLaunchers();
			}
		});
	}
	
	private void loadPurchasedList_0_loadLocalInstalledLaunchers() {
		SOLLEVIK.getAppInfoManager().loadInstalledLaunchers(new FLoadInstalledAppsCallBack() {

			@Override
			public void onLoadFinish(List<AppInfo> apps) {
				loadPurchasedList_1_loadRemote(apps);
			}
			
		});
	}
	
	private void loadPurchasedList_1_loadRemote(final List<AppInfo> listInstalledLaunchers) {
		// Network state is sampled once, before queuing, and that same value drives both sync
		// steps.
		final boolean isNetworkAvailable = SOLLEVIK.isNetworkAvailable();
		SOLLEVIK.getRequestQueue().put(new Request<LoadPurchasedResult>(){

			@Override
			public LoadPurchasedResult execute() {
				Map<String, AppInfo> remoteResult =new HashMap<String, AppInfo>();
				// The success flag is carried in the result, but callback reads only finalResult.
				boolean reqRemoteSuccess = syncLoadRemote (isNetworkAvailable, remoteResult);
				Map<String, AppInfo> finalResult =  syncMergeLoaclAndRemove(listInstalledLaunchers, remoteResult, isNetworkAvailable );
				return new LoadPurchasedResult(reqRemoteSuccess, finalResult);
			}

			@Override
			public void callback(LoadPurchasedResult result) {
				loadLocalData(result.finalResult.values());
			}}, true);
	}
	
	/**
	 * Returns false only when online and the response is null. An empty response, or one without
	 * "success", counts as success but adds nothing. Each listed package costs a synchronous
	 * detail call. An app is kept only if its store id is empty or equals store_id(). A kept app
	 * is added to the manager, marked purchased, and set to INSTALL_SUCCEEDED when installed.
	 */
	private boolean syncLoadRemote(boolean isNetworkAvailable,Map<String, AppInfo> remoteResult) {
		boolean reqRemoteSuccess = true;
		if (isNetworkAvailable) {
			JSONObject res = SOLLEVIK.client().getBuyPag();
			if (res == null) {
				reqRemoteSuccess = false;
			} else if (res.length() >= 1) {
				FAppInfoManager aim = SOLLEVIK.getAppInfoManager();
				if (res.optBoolean("success")) {
					JSONArray apps = res.optJSONArray("data");
					if (apps != null) {
						for (int i = 0; i < apps.length(); i++) {
							String packageName = apps.optJSONObject(i)
									.optString("packageName");
							JSONObject j = SOLLEVIK.client().getDetail(
									packageName);
							AppInfo tmp = AppInfo.parse(j);
							if (tmp != null) {
		                        if (TextUtils.isEmpty(tmp.getStoreId())
		                                || SOLLEVIK.store_id().equals(
		                                        tmp.getStoreId())) {
		                        	remoteResult.put(tmp
											.getPackageName(), tmp);
									AppInfo app = aim.add(tmp,
											4);
									aim.markAsPurchased(app
											.getPackageName());
									if (aim.isInstalled(app
											.getPackageName())) {
										app.setAppStatus(AppStatus.INSTALL_SUCCEEDED);
									}
		                        }
							}
						}
					}
				}
			}
		}
		return reqRemoteSuccess;
	}
	
	/**
	 * Builds the final map in three rules. An empty remote result falls back to the stored
	 * purchased map. Otherwise, stored purchases missing from the remote result are removed. Then
	 * each launcher is merged into an existing entry or added. Example: remote {A,B}, stored
	 * {A,C}, launchers {B,D} removes C and yields {A,B,D}, with B merged.
	 */
	private Map<String, AppInfo> syncMergeLoaclAndRemove(List<AppInfo> listInstalledLaunchers, Map<String, AppInfo> remoteResult, boolean isNetworkAvailable) {
		Map<String, AppInfo> finalResult = new HashMap<String, AppInfo>();
		if (remoteResult != null) {
			finalResult.putAll(remoteResult);
		}

		FAppInfoManager aim = SOLLEVIK.getAppInfoManager();
		Map<String, AppInfo> oldPurchasedMap = aim.getPurchasedMap();

		if (finalResult.isEmpty()) {
			finalResult.putAll(oldPurchasedMap);
		} else {
			for (String v : oldPurchasedMap.keySet()) {
				if (!finalResult.containsKey(v)) {
					aim.removePurchased(v);
				}
			}
		}

		for (AppInfo v : listInstalledLaunchers) {
			AppInfo exist = finalResult.get(v.getPackageName());
			if (exist != null) {
				exist.merge(v);
			} else {
				finalResult.put(v.getPackageName(), v);
				// Only newly added launchers get a background detail fetch, and only when the
				// network was available.
				if (isNetworkAvailable) {
					updateLocalInstalled(v);
				}
			}
		}
		return finalResult;
	}
	private void updateLocalInstalled(final AppInfo v) {
		// Uses the back queue, so these fetches are queued separately from the main requests, and
		// each success triggers another install refresh.
		SOLLEVIK.getBackRequestQueue().put(new Request<JSONObject>() {
			@Override
			public JSONObject execute() {
				return SOLLEVIK.client().getDetail(
						v.getPackageName());
			}

			@Override
			public void callback(JSONObject result) {
				if (result != null) {
					AppInfo detail = AppInfo.parse(result);
					if (detail != null) {
						SOLLEVIK.getAppInfoManager().add(detail,
								1);
						mHandler.sendEmptyMessage(WHAT_UPDATE_INSTALL);
					}
				}
			}
		});
	}
	public void __refresh() {
		
	}
	/**
	 * Lets execute hand both values to callback as one object.
	 */
	static class LoadPurchasedResult{
		boolean reqRemoteSuccess;
		Map<String, AppInfo> finalResult;
		LoadPurchasedResult(boolean reqRemoteSuccess, Map<String, AppInfo> finalResult) {
			this.reqRemoteSuccess = reqRemoteSuccess;
			this.finalResult = finalResult;
		}
	}
	
}
