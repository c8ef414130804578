/*
 * Shows the detail screen for one store item, named by the packageName or DownPkgName extra, and
 * drives its buy, download, install, update, launch, cancel and uninstall buttons. onCreate binds
 * the views and subscribes to package and download events. It then queues a detail request, and
 * the request's callback fills the screen through setData. Download callbacks, package add or
 * delete events and purchase polling all end in updateButtonVisibility and updateProgress, mostly
 * posted through MyHandler so they run on the main thread. Install, download and update state is
 * shared through the AppsMarket singleton SOLLEVIK. Purchases go either through a QR-code dialog
 * that tick polls, or through a chain of third-party login, store login, order and pay.
 */
package com.lorrotra.store.family.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.downloads.DownloadInfo;
import com.lorrotra.store.family.downloads.DownloadInfoObserver;
import com.lorrotra.store.family.fragment.ScreenShotThumbnails;
import com.lorrotra.store.family.install.Template;
import com.lorrotra.store.family.sdk.SolleVikSDK;
import com.lorrotra.store.family.sdk.ThirdPartySdk;
import com.lorrotra.store.family.update.FUpdateTask;
import com.lorrotra.store.family.update.FUpdaterHelper;
import com.lorrotra.store.family.util.CustomNetworkImageView;
import com.lorrotra.store.family.util.Utils;
import com.lorrotra.store.family.view.MarqueeView;
import com.sollevik.core.Debug;
import com.sollevik.core.SolleVik;
import com.sollevik.core.Tickable;
import com.sollevik.core.Trigger;
import com.sollevik.provider.AuthUser;
import com.sollevik.request.Request;
import com.sollevik.store.AppInfo;
import com.sollevik.store.work.ATDownloadPlus;
import com.sollevik.store.work.ATLoadChildAppList;
import com.sollevik.store.work.ATUpdateRelation;
import com.sollevik.util.SolleVikPak;
import com.sollevik.util.ImageUtil;
import com.sollevik.util.XTools;
import com.sollevik.util.XUtil;
import com.sollevik.x.XPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import shine.download.XDownload;
import shine.download.XDownloadTask;

/**
 * The activity is its own listener for pager pages, download progress, package add or delete, the
 * download-plus result, dialog dismissal, button clicks and ticks, so every callback works on the
 * same fields.
 */
@SuppressWarnings("deprecation")
public class AppDetailActivity extends BaseFragmentActivity implements
		ViewPager.OnPageChangeListener, DownloadInfoObserver, AppsMarket.PackageChangeObserver,
		ATDownloadPlus.Callback, DialogInterface.OnDismissListener, View.OnClickListener, Tickable {
	public final static String TAG = "detail";

	/**
	 * Intent extra keys. A caller passes PACKAGE_NAME, or DOWN_PACKAGE_NAME, which also switches
	 * the screen to lesson depth, and optionally VERSION_CODE.
	 */
	public final static String PACKAGE_NAME = "packageName";
	public final static String DOWN_PACKAGE_NAME = "DownPkgName";
	public final static String VERSION_CODE = "versionCode";

	/**
	 * Message codes for MyHandler. UPDATE_BUTTON has no break, so it also runs the UPDATE_PROGRESS
	 * work and refreshes both the buttons and the title.
	 */
	private static final int MSG_SHOW_NOTICE = 100;
	private static final int MSG_START_APP = 101;

	private static final int UPDATE_BUTTON = 47;
	private static final int UPDATE_PROGRESS = 48;

	/**
	 * Holds the version code from the intent, or Integer.MIN_VALUE when the extra is absent;
	 * hasNewVersion compares the installed version against it.
	 */
	private int mVersionCode;
	/**
	 * Zero unless the screen was opened with DOWN_PACKAGE_NAME. Any positive value removes the
	 * launch button, and checkCourseUpdate acts only at DEPTH_COURSE.
	 */
	private int mDepth;
	private String mPackageName;

	/**
	 * Holds every action button in a fixed order; updateButtonVisibility walks this list and hides
	 * each button that the current state does not choose.
	 */
	private List<View> mBtnList;

	private View mBtnBuy;
	private View mBtnDownload;
	private View mBtnInstall;
	private View mBtnUninstall;
	private View mBtnLaunch;
	private View mBtnUpdate;
	private View mBtnCancel;
	private View mBtnRetry;
	private View mBtnReturn;
	/**
	 * Posts refresh and start messages to the main thread; MyHandler refers back to this activity
	 * only weakly.
	 */
	private Handler mHandler = new MyHandler(this);

	private CustomNetworkImageView mIcon;
	private View mIconScore;
	private MarqueeView marqueeView;

	private TextView mAppName;

	private TextView mTagCategory;
	private TextView mSize;

	private View mEmptyView;
	private TextView mScore;
	private TextView mDownloadCount;
	private TextView mModifyTime;
	private TextView mPublishText;
	private TextView mAgeText;
	private TextView mLessonText;
	private TextView vDescriptionText;
	private View mTagsContainer;

	private Button mBtnDescription;
	private Button mBtnScreenShot;

	private View mLeftNavigation;
	private View mRightNavigation;
	private ViewPager mViewPager;

	private ScreenShotThumbAdapter mAdapter;

	private PackageManager mPm;
	private View mLoadingView;

	/**
	 * Holds the server detail parsed in the request callback; it stays null until that callback
	 * runs, or when the response is null.
	 */
	private AppInfo mDetail;
	/**
	 * Holds the locally installed record, set in onCreate or onAddPackage; it is null while the
	 * package is not installed.
	 */
	private AppInfo mAppInfo;

	private DownloadInitReceiver mDownloadInitReceiver;

	private String mId;
	private String mIconUrl;
	private String mDownloadUrl;
	private String mFileName;
	private String mName;

	/**
	 * Free space a download needs: the reported byte size plus a 300 MiB margin, set in setData
	 * and checked in doActionDownload.
	 */
	private long mInfoBytes;
	/**
	 * Latest progress from onDownloadProgressUpdate; updateProgress shows a percentage only while
	 * mTotalBytes is positive.
	 */
	private long mCurBytes;
	private long mTotalBytes;
	/**
	 * Long.MIN_VALUE means no download id is known yet; doActionCancel does nothing while the
	 * field still holds it.
	 */
	private long mDownloadId = Long.MIN_VALUE;

	/**
	 * Time of the last accepted download press, in milliseconds, used for the 1500 ms guard;
	 * onDownloadPlusReturn resets it to 0.
	 */
	private long mDownloadPressed;

	private XPreferences wPrefs = AppsMarket.app.prefs();
	// 支付宝二维码
	public ImageView aliPayQrCode;
	// 微信二维码
	public ImageView weixinQrCode;

	private static AppsMarket SOLLEVIK = AppsMarket.getInstance();

	// 支付结果轮询的计时器
	Trigger tri = new Trigger(2000);
	/**
	 * Counts accepted polling rounds in tick; after 15 the QR dialog is closed and the count
	 * starts again.
	 */
	int i = 0;

	private BufferedReader bf;

	/**
	 * Private preferences file named test; under the key marked it keeps the favourites as one
	 * comma-separated string of package names.
	 */
	private SharedPreferences mySharedPreferences;
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化收藏记录
		mySharedPreferences = getSharedPreferences("test", MODE_PRIVATE);
        editor = mySharedPreferences.edit();

		setContentView(R.layout.activity_app_detail);

		Intent intent = getIntent();
		// PACKAGE_NAME wins when both extras are present; only the DOWN_PACKAGE_NAME path changes
		// mDepth.
		if (intent.hasExtra(PACKAGE_NAME)) {
			mPackageName = intent.getStringExtra(PACKAGE_NAME);
		} else if (intent.hasExtra(DOWN_PACKAGE_NAME)) {
			mPackageName = intent.getStringExtra(DOWN_PACKAGE_NAME);
			mDepth = AppInfo.DEPTH_LESSON;
		} else {
			Debug.e(TAG, "no parameter package_name/DownPkgName pass!");
		}
		mVersionCode = intent.getIntExtra(VERSION_CODE, Integer.MIN_VALUE);
		// Without a package name nothing can be looked up, so the screen closes before any view is
		// bound or any observer is registered.
		if (TextUtils.isEmpty(mPackageName)) {
			finish();
			return;
		}

		mIcon = (CustomNetworkImageView) findViewById(R.id.icon_app_detail);
		mAppName = (TextView) findViewById(R.id.app_detail_name);
		mTagCategory = (TextView) findViewById(R.id.app_detail_tag_category);
		mSize = (TextView) findViewById(R.id.app_detail_tag_apk_size);

		mDownloadCount = (TextView) findViewById(R.id.app_detail_tag_download_count);
		mModifyTime = (TextView) findViewById(R.id.app_detail_tag_modify_time);
		mScore = (TextView) findViewById(R.id.app_detail_score_text);
		mLeftNavigation = findViewById(R.id.screen_shot_navigation_left);
		mRightNavigation = findViewById(R.id.screen_shot_navigation_right);
		mViewPager = (ViewPager) findViewById(R.id.screen_shot_view_pager);

		// Keeps key focus off the pager, so that focus stays on the tab and action buttons.
		mViewPager.setFocusable(false);
		mViewPager.setFocusableInTouchMode(false);

		// The adapter reports zero pages until setData hands it screenshot URLs.
		mAdapter = new ScreenShotThumbAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);

		mPublishText = (TextView) findViewById(R.id.app_detail_publish_text);
		mAgeText = (TextView) findViewById(R.id.app_detail_age_text);
		mLessonText = (TextView) findViewById(R.id.app_detail_lesson_text);
		vDescriptionText = (TextView) findViewById(R.id.app_detail_description_text);
		mBtnList = new LinkedList<View>();

		mBtnList.add(mBtnBuy = (Button) findViewById(R.id.app_detail_action_buy));
		mBtnList.add(mBtnDownload = (Button) findViewById(R.id.app_detail_action_download));
		mBtnList.add(mBtnInstall = (Button) findViewById(R.id.app_detail_action_install));

		mBtnList.add(mBtnUpdate = (Button) findViewById(R.id.app_detail_action_update));
		mBtnList.add(mBtnRetry = (Button) findViewById(R.id.app_detail_action_retry));
		mBtnList.add(mBtnLaunch = (Button) findViewById(R.id.app_detail_action_launch));
		mBtnList.add(mBtnCancel = (Button) findViewById(R.id.app_detail_action_cancel));
		mBtnList.add(mBtnUninstall = (Button) findViewById(R.id.app_detail_action_uninstall));
		mBtnList.add(mBtnReturn = (Button) findViewById(R.id.app_detail_action_return));
		// All action buttons share onClick, which dispatches on the identity of the clicked view.
		for (View v : mBtnList) {
			v.setOnClickListener(this);
		}

		marqueeView = (MarqueeView) findViewById(R.id.app_detail_marquee);

		mBtnScreenShot = (Button) findViewById(R.id.app_detail_screen_shot_btn);
		// The screenshot tab starts dimmed; viewChanger raises the active tab to full opacity.
		mBtnScreenShot.setAlpha(0.5f);
		// Focus alone switches the visible panel without marking the tab selected; a click also
		// sets the selected state.
		mBtnScreenShot.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				viewChanger(view, true, false);
			}
		});
		mBtnScreenShot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewChanger(view, true, true);
			}
		});

		mBtnDescription = (Button) findViewById(R.id.app_detail_description_btn);
		mBtnDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				viewChanger(view, false, false);
			}
		});
		mBtnDescription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewChanger(view, false, true);
			}
		});

		mTagsContainer = findViewById(R.id.app_detail_tags);
		mEmptyView = findViewById(R.id.empty_view);
		mIconScore = findViewById(R.id.icon_app_score);

		mPm = getPackageManager();

		mLoadingView = findViewById(R.id.loading_content);

		// Registers for package add and delete events; onDestroy removes this observer again.
		SOLLEVIK.addObserver(this);
		// When no download info exists yet, a receiver waits for the DOWNLOAD_TASK_RESTORED
		// broadcast and then tries the registration again.
		if (!registerDownloadingObserver()) {
			mDownloadInitReceiver = new DownloadInitReceiver(this);
		}
		DownloadInfo di = SOLLEVIK.getDownloadInfo(mPackageName);
		if (di != null && !SOLLEVIK.isInstallFailed(mPackageName)) {
			// 如果正在下载中也看到下载状态
			mDownloadId = di.getDownloadId();
			di.addObserver(this);
		}

		if (SOLLEVIK.isInstalled(mPackageName)) {
			mAppInfo = SOLLEVIK.getInstalled(mPackageName);
		}

		// Draws a first button set from local state before the server detail arrives.
		mHandler.sendEmptyMessage(UPDATE_BUTTON);
		initLetvSdk();
		SOLLEVIK.initSolleVikSDK(this);
		// The request fetches the detail off the UI path in execute; callback then receives the
		// JSON, or null.
		SOLLEVIK.getRequestQueue().put(new Request<JSONObject>() {
			@Override
			public JSONObject execute() {
				return SOLLEVIK.client().getDetail(mPackageName);
			}

			@Override
			public void callback(JSONObject result) {
				mLoadingView.setVisibility(View.GONE);
				if (result != null) {
					mDetail = AppInfo.parse(result);
				}

				// Falls back to the installed record when the server gave nothing. If both are
				// null, setData throws at the first access to detail, and the catch shows the
				// empty view.
				AppInfo detail = mDetail != null ? mDetail : mAppInfo;
				try {
					setData(detail);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateButtonVisibility();
						}
					});
					// Runs after setData so that the parent-child course relation is stored even
					// when the server detail is missing but the local record exists.
					checkRelation();
				} catch (Exception e) {
					Debug.e(TAG, "setData() failed!", e);
					mEmptyView.setVisibility(View.VISIBLE);
				}
			}
		}, true);
	}

	/**
	 * 初始化跑马灯view
	 */
	private void initMarqueeView(AppInfo detail) {
		// Any non-null short description other than controller selects the camera text. A null
		// description leaves the text empty, but the marquee still starts.
		if (detail != null) {
			String controller = this.getResources().getString(
					R.string.app_detail_support_controller);
			String camera = this.getResources().getString(
					R.string.app_detail_support_camera);
			String text = "";
			if (detail.getShortDescription() != null) {
				if (detail.getShortDescription().equals("controller")) {
					text = controller;
				} else {
					text = camera;
				}
			}

			TextView textView = new TextView(this);
			textView.setText(text);
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this
					.getResources().getDimension(R.dimen.dp24));

			marqueeView.addViewInQueue(textView);

			marqueeView.setScrollSpeed(100);
			marqueeView.setViewMargin(15);
			marqueeView.setScrollDirection(MarqueeView.SCROLL_RIGHT_TO_LEFT);
			marqueeView.startScroll();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Detaches every observer and the receiver registered in onCreate, so later events do not
		// reach a destroyed screen.
		SOLLEVIK.deleteObserver(this);
		DownloadInfo di = SOLLEVIK.getDownloadInfo(mPackageName);
		if (di != null) {
			di.deleteObserver(this);
		}
		if (mDownloadInitReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mDownloadInitReceiver);
			mDownloadInitReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Switches between the screenshot pager and the description text. Both tabs are dimmed to 0.5
	 * and the given view is raised to 1.0.
	 */
	private void viewChanger(View view, boolean isShowScreen, boolean setSelected) {
		mBtnDescription.setAlpha(0.5f);
		mBtnScreenShot.setAlpha(0.5f);
		view.setAlpha(1.0f);

		mBtnDescription.setSelected(false);
		mBtnScreenShot.setSelected(false);
		view.setSelected(setSelected);

		if (isShowScreen) {
			mViewPager.setVisibility(View.VISIBLE);
			vDescriptionText.setVisibility(View.GONE);
			// The right arrow shows only when there is more than one page, for example 4 or more
			// screenshots at 3 per page; the left arrow is not changed here.
			if (mAdapter.getCount() > 1) {
				mRightNavigation.setVisibility(View.VISIBLE);
			} else {
				mRightNavigation.setVisibility(View.INVISIBLE);
			}
		} else {
			mViewPager.setVisibility(View.GONE);
			vDescriptionText.setVisibility(View.VISIBLE);
			mRightNavigation.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mBtnBuy)) {
			// Buy reacts only when the store id equals this literal, and then it opens the QR-code
			// flow in doActionBuyF.
			if (SOLLEVIK.store_id().equals("ixtebex"))
				doActionBuyF(v);
		} else if (v.equals(mBtnDownload)) {
			doActionDownload(v);
		} else if (v.equals(mBtnInstall)) {
			doActionInstall(v);
		} else if (v.equals(mBtnUpdate)) {
			doActionUpdate(v);
		} else if (v.equals(mBtnRetry)) {
			doActionRetry(v);
		} else if (v.equals(mBtnLaunch)) {
			doActionLaunch(v);
		} else if (v.equals(mBtnCancel)) {
			doActionCancel(v);
		} else if (v.equals(mBtnUninstall)) {
			doActionUninstall(v);
		} else if (v.equals(mBtnReturn)) {
			doActionReturn(v);
		}
	}

	/**
	 * Stores the parent-child course relation when the database lists no children for this package
	 * yet.
	 */
	private void checkRelation() {
		if (!TextUtils.isEmpty(mPackageName)) {
			List<String> children = SOLLEVIK.db().getChildren(mPackageName);// 查询出这个项目Hpk原来下载的子课程列表
			if (children == null || children.isEmpty()) {
				// 子课程关系未入库
				new ATUpdateRelation(mPackageName).call();
			}
		}
	}

	/**
	 * Picks the buttons for the current state, shows those and hides the rest, and then moves
	 * focus when nothing useful holds it.
	 */
	private void updateButtonVisibility() {
		List<View> display = new LinkedList<View>();

		// Installed: update appears only when hasNewVersion reports one, and launch and uninstall
		// always appear.
		if (SOLLEVIK.isInstalled(mPackageName)) {
			if (hasNewVersion()) {
				display.add(mBtnUpdate);
			}
			display.add(mBtnLaunch);
			display.add(mBtnUninstall);
		} else {
			// A download record exists: install appears once the task is complete, cancel appears
			// always, and retry appears after a failure.
			DownloadInfo di = SOLLEVIK.getDownloadInfo(mPackageName);
			if (di != null) {
				XDownloadTask task = SOLLEVIK.getDownloadManager().lookup(
						di.getDownloadId());
				if (task != null && task.state() == XDownload.STATE_COMPLETE) {
					// 下载完成了
					display.add(mBtnInstall);
				}
				display.add(mBtnCancel);
				if (di.isFailed()) {
					display.add(mBtnRetry);
				}
			} else {
				Debug.e(TAG, "updateButtonVisibility--3");
				// No download record, but the last install failed: offer retry and cancel.
				if (SOLLEVIK.isInstallFailed(mPackageName)) {
					display.add(mBtnRetry);
					display.add(mBtnCancel);
				} else {
					Debug.e(TAG, "updateButtonVisibility--4");
					// Priced and not yet bought shows buy; bought or free shows download. Without
					// server detail neither appears.
					if (mDetail != null) {
						if (mDetail.getPrice() > 0) {
							Debug.e(TAG,
									"updateButtonVisibility--5"
											+ mDetail.getPrice());
							if (!SOLLEVIK.getAppInfoManager().isPurchased(
									mPackageName)) {
								// 还需要支付
								display.add(mBtnBuy);
							} else {
								display.add(mBtnDownload);
								Debug.e(TAG, "[" + mPackageName
										+ "] is purchased!");
							}
						} else {
							// 免费的
							display.add(mBtnDownload);
						}
					} else {
						Debug.e(TAG,
								"mDetail is null, can't add button mBtnBuy or mBtnDownload!");
					}
				}

			}
		}

		// Return is always added here, but the clear below can still remove it.
		display.add(mBtnReturn);

		// A positive depth, such as lesson depth, never offers launch.
		if (mDepth > 0) {
			display.remove(mBtnLaunch);
		}

		// With neither a local record nor server detail every button is hidden, including return.
		if (mAppInfo == null && mDetail == null) {
			display.clear();
		}

		View curFocused = null;

		// Only a button that was already visible can count as focused; buttons made visible in
		// this pass are not checked for focus.
		for (View btn : mBtnList) {
			if (display.contains(btn)) {
				if (btn.getVisibility() != View.VISIBLE) {
					btn.setVisibility(View.VISIBLE);
				} else {
					if (btn.hasFocus()) {
						curFocused = btn;
					}
				}
			} else {
				btn.setVisibility(View.GONE);
			}
		}

		if (mBtnDescription.hasFocus()) {
			curFocused = mBtnDescription;
		}

		if (mBtnScreenShot.hasFocus()) {
			curFocused = mBtnScreenShot;
		}

		// Focus is moved only when nothing holds it or return holds it. The first shown button in
		// the order buy, update, download, retry, install, launch gets it, otherwise return.
		if (curFocused == null || curFocused == mBtnReturn) {
			View willFocused = mBtnReturn;
			if (display.contains(mBtnBuy)) {
				willFocused = mBtnBuy;
			} else if (display.contains(mBtnUpdate)) {
				willFocused = mBtnUpdate;
			} else if (display.contains(mBtnDownload)) {
				willFocused = mBtnDownload;
			} else if (display.contains(mBtnRetry)) {
				willFocused = mBtnRetry;
			} else if (display.contains(mBtnInstall)) {
				willFocused = mBtnInstall;
			} else if (display.contains(mBtnLaunch)) {
				willFocused = mBtnLaunch;
			}
			// requestFocusFromTouch also takes the view out of touch mode, so the focus highlight
			// shows on key-driven devices.
			willFocused.requestFocusFromTouch();
			willFocused.requestFocus();
		}
	}

	/**
	 * At course depth, an update task past the pending state that has not finished hands the
	 * screen over to CourseUpdateActivity and closes this one.
	 */
	private void checkCourseUpdate() {
		if (mPackageName != null && !mPackageName.isEmpty() && mDepth == AppInfo.DEPTH_COURSE) {
			FUpdateTask updateTask = SOLLEVIK.getUpdateManager().lookup(mPackageName);
			if (updateTask != null && updateTask.getState() > FUpdateTask.STATE_PENDING
					&& !updateTask.isFinish()) {
				Intent intent = new Intent(this, CourseUpdateActivity.class);
				intent.putExtra(PACKAGE_NAME, mPackageName);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Fills every detail view from one AppInfo. Any exception it throws is caught in the request
	 * callback, which shows the empty view.
	 */
	private void setData(AppInfo detail) throws Exception {

		// 设置自动滚动的标语
		initMarqueeView(detail);

		checkCourseUpdate();

		Drawable icon = null;
		// The installed app's own icon becomes the error image shown when the remote icon fails to
		// load.
		if (mAppInfo != null) {
			icon = SOLLEVIK.loadIcon(mAppInfo.getPackageName());
		}
		if (null != icon) {
			mIcon.setErrorImageDrawable(icon);
		}

		mIconUrl = detail.getIconUrl();

		// A local icon replaces the remote one only when the detail has no icon URL; otherwise the
		// URL is always handed to the Volley image loader.
		if (TextUtils.isEmpty(mIconUrl) && icon != null) {
			Bitmap bitmap = ImageUtil.toBitmap(SOLLEVIK.loadIcon(detail
					.getPackageName()));
			mIcon.setBackground(ImageUtil.toDrawable(bitmap));
		} else {
			mIcon.setImageUrl(mIconUrl, SOLLEVIK.getVolley().getImageLoader());
		}

		mName = detail.getName();
		mAppName.setText(mName);

		if (detail.getPrice() <= 0) {
			mTagCategory.setText(R.string.free);
		} else {
			// Price is in cents: 990 shows as 9.9 followed by the currency string.
			mTagCategory.setText(detail.getPrice() / 100f + getString(R.string.yuan));
		}
		// For example, a 50 MiB package needs 350 MiB free in each checked directory.
		mInfoBytes = detail.getByteSize() + 300 * 1024 * 1024;
		mSize.setText(Formatter.formatFileSize(this, detail.getByteSize()));
		// Clamps the display count to the range 0 to Integer.MAX_VALUE, so a negative count shows
		// as 0.
		mDownloadCount
				.setText(getString(R.string.app_detail_download_count_text,
						XTools.clamp(detail.getDisplayCount(), 0,
								Integer.MAX_VALUE)));
		mModifyTime.setText(getString(R.string.app_detail_modify_time,
				DateFormat.format("yyyy-MM-dd", detail.getModifyTime())));

		mTagsContainer.setVisibility(View.VISIBLE);
		vDescriptionText.setText(detail.getDescription());
		vDescriptionText.setMovementMethod(ScrollingMovementMethod
				.getInstance());
		mPublishText.setText(getString(R.string.app_detail_publish_text)
				+ " : " + detail.getDeveloperName());
		mAgeText.setText(getString(R.string.app_detail_age_text) + " : "
				+ detail.getAgeBegin() + "-" + detail.getAgeEnd()
				+ getString(R.string.app_detail_years_old));
		mLessonText.setText(getString(R.string.app_detail_lesson_text) + " : "
				+ detail.getScaleBegin() + "-" + detail.getScaleEnd());
		mScore.setText(getString(R.string.app_score, detail.getScore()));
		mIconScore.setVisibility(View.VISIBLE);

		mId = detail.getId();
		mFileName = detail.getFileName();
		mDownloadUrl = detail.getDownloadUrl();

		List<String> screens = detail.getScreens();
		// Without screenshots the empty view is shown and the pager keeps its zero pages.
		if (screens != null && screens.size() > 0) {
			String[] screenShots = screens.toArray(new String[screens.size()]);
			mAdapter.setData(screenShots);
		} else {
			mEmptyView.setVisibility(View.VISIBLE);
		}

		// 检查是否有子课程更新
		if (mAppInfo != null
				&& !AppsMarket.checkedChildUpdateSet.contains(mPackageName)) {
			// The set is static, so the child-course update check runs at most once per package
			// for as long as the process lives.
			AppsMarket.checkedChildUpdateSet.add(mPackageName);
			new ATLoadChildAppList(this, mPackageName, SOLLEVIK.store_id()).call();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Arrow rules: the first page hides left, the last page hides right, and middle pages show
		// both. With a single page, position 0 is also the last, so both arrows are hidden.
		int count = mAdapter.getCount();
		if (position == 0) {
			mLeftNavigation.setVisibility(View.INVISIBLE);
			if (count > 1 && mRightNavigation.getVisibility() != View.VISIBLE) {
				mRightNavigation.setVisibility(View.VISIBLE);
			}
		}
		if (position == count - 1) {
			mRightNavigation.setVisibility(View.INVISIBLE);
			if (count > 1 && mLeftNavigation.getVisibility() != View.VISIBLE) {
				mLeftNavigation.setVisibility(View.VISIBLE);
			}
		}
		if (position > 0 && position < count - 1) {
			if (mLeftNavigation.getVisibility() != View.VISIBLE) {
				mLeftNavigation.setVisibility(View.VISIBLE);
			}

			if (mRightNavigation.getVisibility() != View.VISIBLE) {
				mRightNavigation.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Pages screenshot URLs three at a time; each page is a ScreenShotThumbnails fragment that
	 * holds its slice.
	 */
	public static class ScreenShotThumbAdapter extends FragmentPagerAdapter {
		private String[] mScreenShots;
		private final Object mLock = new Object();
		private static final int NUM_ONE_PAGE = 3;
		private int mCount = 0;

		public ScreenShotThumbAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Page count is the ceiling of length divided by 3, so 7 URLs give 3 pages and an empty
		 * array gives 0.
		 */
		public void setData(String[] data) {
			synchronized (mLock) {
				mScreenShots = data;
				mCount = (int) Math.ceil(data.length * 1.0f / NUM_ONE_PAGE);
			}
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			ScreenShotThumbnails fragment = new ScreenShotThumbnails();
			fragment.setScreenShotsUrl(generateSubScreenShots(position));
			return fragment;
		}

		/**
		 * Copies one page's slice: for position 2 with 7 URLs, the start is 6 and the end is
		 * min(9, 7) = 7, so the page gets one URL.
		 */
		private String[] generateSubScreenShots(int position) {
			int startIndex = position * NUM_ONE_PAGE;
			int size = mScreenShots.length;
			int endIndex = (position + 1) * NUM_ONE_PAGE < size ? (position + 1)
					* NUM_ONE_PAGE : size;

			String[] subScreenShots = new String[endIndex - startIndex];
			for (int i = 0; startIndex + i < endIndex; i++) {
				subScreenShots[i] = mScreenShots[startIndex + i];
			}

			return subScreenShots;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		/**
		 * POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so new data
		 * replaces the old thumbnails.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * The superclass may hand back an existing fragment for this position, so its URLs are set
		 * again to match the current data.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ScreenShotThumbnails fragment = (ScreenShotThumbnails) super
					.instantiateItem(container, position);
			fragment.setScreenShotsUrl(generateSubScreenShots(position));
			return fragment;
		}
	}

	/**
	 * Writes the app name plus a download-state suffix into the title view; the name alone is
	 * shown when no download record or task exists.
	 */
	private void updateProgress() {
		if (mAppName == null) {
			return;
		}
		String t_name;
		// 优先使用已保存的名称
		if (TextUtils.isEmpty(mName) && mAppInfo != null) {
			t_name = mAppInfo.getName();
		} else {
			t_name = mName;
		}
		// The suffix follows the live task state from the download manager rather than the last
		// observer callback.
		DownloadInfo di = SOLLEVIK.getDownloadInfo(mPackageName);
		if (di != null) {
			XDownloadTask task = SOLLEVIK.getDownloadManager().lookup(
					di.getDownloadId());
			if (task != null) {
				switch (task.state()) {
				case XDownload.STATE_DEFAULT:
					t_name = t_name + " - 准备下载";
					break;
				case XDownload.STATE_PENDING:
					t_name = t_name + " - 等待下载";
					break;
				case XDownload.STATE_DOWNLOADING:
					if (mTotalBytes <= 0) {
						t_name = t_name + " - 下载中";
					} else {
						// Integer percent from longs: 26214400 of 104857600 bytes gives 2621440000
						// / 104857600 = 25, shown as name - 25%(26214400/104857600).
						t_name = t_name + " - " + (mCurBytes * 100)
								/ mTotalBytes + "%(" + mCurBytes + "/"
								+ mTotalBytes + ")";
					}
					break;
				case XDownload.STATE_PAUSED:
					t_name = t_name + "";
					break;
				case XDownload.STATE_COMPLETE:
					t_name = t_name + " - 下载完成";
					break;
				case XDownload.STATE_ERROR:
					t_name = t_name + " - 下载失败";
					break;
				}
			}
		}
		mAppName.setText(t_name);
	}

	/**
	 * Result of ATDownloadPlus. Null and false each show an error toast, and true starts the real
	 * download.
	 */
	@Override
	public void onDownloadPlusReturn(Boolean result) throws Exception {

		if (result == null) {
			Toast.makeText(this, "服务器异常", Toast.LENGTH_LONG).show();
		} else if (!result) {
			Toast.makeText(this, "服务器返回结果异常", Toast.LENGTH_LONG).show();
		} else {
			int type = 1; // 默认hpk
			mDownloadUrl = mDetail.getDownloadUrl();
			// The type follows the URL suffix alone: a URL ending in .apk is fetched as an APK,
			// and anything else as an HPK.
			if (mDownloadUrl.endsWith(".apk")) {
				type = 0;
			}

			if (type == 0) {
				// apk 类型
				mDownloadId = Utils.downloadApkAndShowProgress(getApplication(),
						mDownloadUrl, mIconUrl, mAppName.getText().toString(),
						mPackageName, mFileName, mDetail.getVersionCode());
			} else {
				mDownloadId = Utils.downloadHpkAndShowProgress(getApplication(),
						mDownloadUrl, mIconUrl, mAppName.getText().toString(),
						mPackageName, mFileName, mDetail.getVersionCode());
			}

			// Attaches the observer to the newly created download record so that progress starts
			// to arrive.
			registerDownloadingObserver();
		}
		// Clears the press time in every case, so the next press is never held back by the 1500 ms
		// guard.
		mDownloadPressed = 0;
	}

	/**
	 * Attaches this screen to the package's download record and requests a title refresh. It
	 * returns false when no record exists or the last install failed.
	 */
	private boolean registerDownloadingObserver() {
		boolean result = false;

		DownloadInfo di = SOLLEVIK.getDownloadInfo(mPackageName);

		if (di != null && !SOLLEVIK.isInstallFailed(mPackageName)) {
			mDownloadId = di.getDownloadId();
			di.addObserver(this);
			mHandler.sendEmptyMessage(UPDATE_PROGRESS);
			result = true;
		}

		return result;
	}

	/**
	 * Registers itself with the local broadcast manager in its constructor; onDestroy unregisters
	 * it.
	 */
	private class DownloadInitReceiver extends BroadcastReceiver {
		public DownloadInitReceiver(Context context) {
			IntentFilter filter = new IntentFilter(
					"com.sollevik.store.DOWNLOAD_TASK_RESTORED");
			LocalBroadcastManager.getInstance(context).registerReceiver(this,
					filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Downloads have been restored, so the download record may exist now.
			registerDownloadingObserver();
		}
	}

	/**
	 * Reads data.url from a JSON string; a parse error or a missing data object is printed and
	 * gives null.
	 */
	public String parseJsonMulti(String strResult) {
		JSONObject jsonObjectAll;
		String url = null;
		try {
			jsonObjectAll = new JSONObject(strResult);
			JSONObject jsonObject = jsonObjectAll.getJSONObject("data");
			url = (String) jsonObject.get("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Appends a newline and then the text to abc.txt in the Market folder of external storage;
	 * failures are only printed.
	 */
	public void pushWriter(String info) {
		BufferedWriter bw = null;
		try {

			File file = new File(Environment.getExternalStorageDirectory()
					+ "/Market", "abc.txt");

			// true = append file
			bw = new BufferedWriter(new FileWriter(file, true));
			bw.newLine();
			bw.write(info);
			bw.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bw != null)
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

	}

	public void Reader(String info) {

		try {

			String path = Environment.getExternalStorageDirectory()
					+ "/Market/abc.txt";
			FileReader fr = new FileReader(path);

			bf = new BufferedReader(fr);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bf != null)
				try {
					bf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * True when the store reports a newer version, or when the installed version code is below the
	 * one passed in. With no VERSION_CODE extra the passed value is Integer.MIN_VALUE, so that
	 * second check never succeeds.
	 */
	public boolean hasNewVersion() {
		boolean result = false;
		if (!TextUtils.isEmpty(mPackageName) && null != mAppInfo) {
			if (SOLLEVIK.hasNewVersion(mPackageName)) {
				return true;
			}

			// 检测远端版本号与本地安装的版本号差别
			AppInfo ai = SOLLEVIK.getInstalled(mPackageName);
			if (ai != null) {
				int oldVersionCode = FUpdaterHelper.getCurVersionCode(
						ai.getPackageName(), ai.getType());
				if (oldVersionCode < mVersionCode) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 显示启动hpk应用的弹框
	 */
	private Dialog dialog;

	/**
	 * Builds and shows the notice only while none exists; later calls leave the existing dialog as
	 * it is.
	 */
	private void showHandsUpDialog() {
		if (dialog == null) {
			dialog = new Dialog(this, R.style.Dialog_FS);
			dialog.setContentView(R.layout.activity_check_new_device);
			dialog.setOnDismissListener(this);
			dialog.show();
		}
	}

	/**
	 * Launches an APK through the system, or anything else through the launcher, and closes the
	 * screen only when the start succeeded.
	 */
	private void startApp() {
		if (TextUtils.isEmpty(mPackageName)) {
			Debug.e(TAG, "startApp: mPackageName is null");
			return;
		}

		AppInfo app = mAppInfo != null ? mAppInfo : mDetail;
		if (app == null) {
			Debug.e(TAG, "startApp: both mAppInfo and mDetail are null");
			return;
		}

		if (app.getType() == AppInfo.TYPE_APK) {
			if (!XUtil.startApplication(this, mPackageName)) {
				Debug.e(TAG, "start apk failed! [" + mPackageName + "]");
				return;
			}
		} else if (!AppsMarket.startSolleVikLauncher(this, mPackageName)) {
			Debug.e(TAG, "start hpk failed! [" + mPackageName + "]");
			return;
		}

		finish();
	}

	/**
	 * Only the notice dialog uses this listener; the QR dialog has its own, so closing the notice
	 * always leads to startApp.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		mHandler.sendEmptyMessage(MSG_START_APP);
	}

	/**
	 * Static, and it keeps only a weak reference, so queued messages do not keep a destroyed
	 * activity alive. Messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<AppDetailActivity> ref;

		public MyHandler(AppDetailActivity activity) {
			ref = new WeakReference<AppDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AppDetailActivity activity = ref.get();
			if (activity != null) {
				switch (msg.what) {
				// No break on purpose or not, a button refresh here always continues into a
				// progress refresh.
				case UPDATE_BUTTON:
					activity.updateButtonVisibility();
				case UPDATE_PROGRESS:
					activity.updateProgress();
					break;
				case MSG_SHOW_NOTICE:
					activity.showHandsUpDialog();
					break;
				case MSG_START_APP:
					activity.startApp();
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}

	}

	/**
	 * Adds the package to the favourites string, for example "a,b" becomes "a,b,c" and an empty
	 * value becomes "c".
	 */
	public void addCollection(View view) {

		String value = mySharedPreferences.getString("marked", "");
		if (!value.isEmpty()) {
			String[] packages = value.split(",");
			boolean bFound = false;
			for (String v : packages) {
				if (v.equals(mPackageName)) {
					bFound = true;
					break;
				}
			}
			// A package already in the list closes the screen without writing anything.
			if (bFound) {
				finish();
				return;
			}
			StringBuilder s = new StringBuilder();
			for (String v : packages) {
				s.append(v + ",");
			}
			s.append(mPackageName);
			editor.putString("marked", s.toString());
			editor.commit();
		} else {
			editor.putString("marked", mPackageName);
			editor.commit();
		}
	}

	/**
	 * Rebuilds the list without this package. Each kept entry gets a leading comma and the first
	 * character is cut, so "a,b,c" minus b becomes ",a,c" and then "a,c".
	 */
	public void reCollection(View view) {
		String value = mySharedPreferences.getString("marked", "");
		if (!value.isEmpty()) {
			String[] packages = value.split(",");
			StringBuilder s = new StringBuilder();
			for (String v : packages) {
				if (!v.equals(mPackageName)) {
					s.append("," + v);
				}
			}
			editor.putString("marked", s.length() > 0 ? s.substring(1) : "");
			editor.commit();
		}
	}

	Dialog dia;
	/**
	 * Written by the QR request callback and read by the polling thread in tick, hence volatile.
	 */
	private volatile String mTradeNo;

	/**
	 * Opens the QR payment dialog, requests the codes for this package, and starts polling for the
	 * payment result once they are drawn.
	 */
	public void doActionBuyF(View view) {
		dia = new Dialog(this, R.style.AlertDialog_AppCompat);
		dia.setContentView(R.layout.activity_qrcode);
		dia.show();
		// Closing the dialog in any way ends the polling by removing the tickable registered as
		// detail.
		dia.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				AppsMarket.app.getTickableManager()
						.removeTickable("detail");
			}
		});
		weixinQrCode = (ImageView) dia.findViewById(R.id.weixin_qr_code);
		aliPayQrCode = (ImageView) dia.findViewById(R.id.aliPay_qr_code);
		SOLLEVIK.getRequestQueue().put(new Request<JSONObject>() {

			@Override
			public JSONObject execute() {
				return SOLLEVIK.client().getQrCode(mPackageName);
			}

			@Override
			public void callback(JSONObject result) {
				String weixinUrl = result.optString("weixin");
				String aliPayUrl = result.optString("aliPay");
				// The trade number identifies this order for the polls in tick.
				mTradeNo = result.optString("tradeNo");
				Bitmap code = ImageUtil.genQRCode(weixinUrl,
						weixinQrCode.getWidth(), weixinQrCode.getHeight());
				Bitmap aliPayCode = ImageUtil.genQRCode(aliPayUrl,
						aliPayQrCode.getWidth(), aliPayQrCode.getHeight());
				// The QR bitmaps are sized from the image views' current width and height.
				weixinQrCode.setBackgroundDrawable(new BitmapDrawable(code));
				aliPayQrCode
						.setBackgroundDrawable(new BitmapDrawable(aliPayCode));

				// 开始轮询支付结果
				AppsMarket.app.getTickableManager().addTickable("detail",
						AppDetailActivity.this);
			}
		}, true);

		dia.setCanceledOnTouchOutside(false);
		Window w = dia.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		lp.y = 40;

		// Clicking the weixin code closes the dialog and so stops the polling.
		weixinQrCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dia.dismiss();
			}
		});

	}

	@Override
	public void tick(long now, long dt) throws Exception {
		// Runs the body only on the rounds that tri accepts for the elapsed dt.
		if (tri.test(dt)) {
			Debug.e(TAG, "tick---------[" + mPackageName + "]-----" + i);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// A non-null pay result counts as paid. The network call runs on its own
					// thread, and the button refresh goes back to the UI thread.
					if (SOLLEVIK.client().getPayResult(mTradeNo) != null) {
						dia.dismiss();
						wPrefs.put("purchased." + mPackageName, "yes");
						SOLLEVIK.getAppInfoManager().markAsPurchased(mPackageName);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateButtonVisibility();
							}
						});
					}
				}
			}).start();
			i++;
			// After 15 accepted rounds with no result the dialog closes, and its dismiss listener
			// removes this tickable.
			if (i == 15) {
				dia.dismiss();
				i = 0;
			}
		}
	}

	/**
	 * 官方商城的购买按钮事件
	 */
	public void doActionBuy(View view) {
		// Login chain: without a third-party login, loginLeTV runs first. Its success calls
		// doSolleVikLogin, whose success calls this method again, and that time it reaches
		// addOrder.
		if (SOLLEVIK.sdk == null) {
			Debug.e(TAG, "sollevik sdk not init!");
		} else if (!SOLLEVIK.thirdPartySdk.isLogin()) {
			Debug.e(TAG, "loginLeTV...");
			loginLeTV();
		} else {
			Debug.e(TAG, "ssoUid      : " + SOLLEVIK.thirdPartySdk.getSid());
			Debug.e(TAG, "username    : " + SOLLEVIK.thirdPartySdk.getNickname());

			if (!SOLLEVIK.sdk.isLogin()) {
				Debug.e(TAG, "doSolleVikLogin...");

				doSolleVikLogin(SOLLEVIK.thirdPartySdk.getSid(),
						SOLLEVIK.thirdPartySdk.getNickname(),
						SOLLEVIK.thirdPartySdk.getToken());
			} else {
				// Disabled while the order is pending, so a second order cannot start; failure
				// paths enable it again.
				mBtnBuy.setEnabled(false);
				Debug.e(TAG, "you want to buy " + "[" + mPackageName + "]?");
				SOLLEVIK.sdk.addOrder(mPackageName,
						new SolleVikSDK.AddOrderCallback() {
							@Override
							public void onAddOrderResult(JSONObject result) {
								if (result != null) {
									if (result.optBoolean("success")) {
										final JSONObject data = result
												.optJSONObject("data");
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												pay(data);
											}
										});

									} else {
										final String errCode = result
												.optString("code");
										final String errMsg = result
												.optString("message");

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mBtnBuy.setEnabled(true);
												Toast.makeText(
														AppDetailActivity.this,
														errCode + ": " + errMsg,
														Toast.LENGTH_LONG)
														.show();

												// This key contains the store uid, unlike the
												// purchased keys written elsewhere, which contain
												// only the package name.
												if ("HAS_BEEN_PAID"
														.equals(errCode)) {
													wPrefs.put(
															"purchased."
																	+ SOLLEVIK.sdk.uid
																	+ "."
																	+ mPackageName,
															"yes");
												}

												AlertDialog.Builder builer = new AlertDialog.Builder(
														AppDetailActivity.this);
												// 添加标题
												builer.setTitle(errCode);
												// 添加内容
												builer.setMessage(errMsg);
												// 添加确定按钮
												builer.setPositiveButton("OK",
														null);
												// 显示
												builer.show();
												// The screen closes right after the alert is shown
												// on any order error.
												finish();

											}
										});
										Debug.e(TAG, "==addOrder: failed==");
										Debug.e(TAG, result.toString());
									}
								} else {
									mBtnBuy.setEnabled(true);
									Debug.e(TAG,
											"==addOrder: result is null==");
								}
							}
						});
			}
		}
	}

	/**
	 * Initialises the third-party SDK; a failure is only logged, and later calls still go through
	 * thirdPartySdk.
	 */
	private void initLetvSdk() {
		Debug.e(TAG, "init ThirdPartySdk");
		try {
			SOLLEVIK.thirdPartySdk.init(getApplication());
		} catch (Exception e) {
			Debug.e(TAG, "init ThirdPartySdk failed!", e);
		}
	}

	/**
	 * Starts the third-party login. On success the store login runs on the UI thread with the
	 * returned sid, username and token.
	 */
	private void loginLeTV() {
		Debug.e(TAG, "loginLeTV");
		SOLLEVIK.thirdPartySdk.login(this, new ThirdPartySdk.LoginCallback() {
			@Override
			public void onSuccess() {
				final String ssoUid = SOLLEVIK.thirdPartySdk.getSid();
				final String username = SOLLEVIK.thirdPartySdk.getUsername();
				final String access_token = SOLLEVIK.thirdPartySdk.getToken();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doSolleVikLogin(ssoUid, username, access_token);
					}
				});
			}

			@Override
			public void onFailed() {
				Toast.makeText(AppDetailActivity.this, "登录失败", Toast.LENGTH_LONG)
						.show();
				Debug.e(TAG, "login failed");
			}

			@Override
			public void onLogout() {
			}
		});
	}

	/**
	 * Stores the third-party identity in SOLLEVIK fields and logs in to the store. On success it
	 * saves an AuthUser, reloads purchases and retries doActionBuy.
	 */
	private void doSolleVikLogin(String ssoUid, String username, String access_token) {
		SOLLEVIK.m_type = "letv";
		SOLLEVIK.m_uid = "" + ssoUid;
		SOLLEVIK.m_username = "" + username;
		SOLLEVIK.m_token = access_token;

		SOLLEVIK.sdk.login(SOLLEVIK.m_type, SOLLEVIK.m_uid, SOLLEVIK.m_username,
				SOLLEVIK.m_token, new SolleVikSDK.LoginCallback() {
					@Override
					public void onLoginResult(JSONObject result) {
						if (result != null) {
							if (result.optBoolean("success")) {
								JSONObject data = result.optJSONObject("data");
								SOLLEVIK.uid = data.optString("uid");
								SOLLEVIK.token = data.optString("token");

								AuthUser user = new AuthUser();
								user.setStoreId(SOLLEVIK.store_id());
								user.setVersionType("family");
								user.setUid(SOLLEVIK.uid);
								user.setToken(SOLLEVIK.token);
								user.setDevice(SolleVik.getDeviceId32());
								user.setState(1);
								user.setLoginTime(System.currentTimeMillis());
								SOLLEVIK.getAuthManager().setAuthUser(user);

								Toast.makeText(AppDetailActivity.this,
										"==嗨哈世界登陆成功==", Toast.LENGTH_LONG)
										.show();
								Debug.i(TAG, "==sollevik login ok==");
								Debug.i(TAG, "uid=" + SOLLEVIK.uid);

								Debug.e(TAG, "call doSolleVikLoadPurchased");
								SOLLEVIK.sdk.loadPurchased(null);
								doActionBuy(mBtnBuy);
							} else {
								Debug.i(TAG, "==sollevik login failed==");
								Debug.i(TAG, result.toString());
							}
						} else {
							Debug.i(TAG, "==sollevik login null result==");
						}
					}
				});
	}

	/**
	 * Turns the order data into the pay parameter map. Price goes from cents to units, for example
	 * 1990 becomes "19.9".
	 */
	private void pay(JSONObject data) {
		Debug.e(TAG, "==pay(data): start==" + data.optString("iconUrl"));
		String product_urls = data.optString("iconUrl"); // 产品（海报）URL
		String orderId = data.optString("orderId"); // 订单号
		String notify_url = data.optString("notifyUrl");
		String price = String.valueOf(data.optInt("price") / 100.0f);
		String product_name = data.optString("name");
		String product_id = data.optString("packageName");

		Map<String, String> payParams = new HashMap<String, String>();

		payParams.put("product_urls", product_urls);
		payParams.put("orderId", orderId);
		payParams.put("notify_url", notify_url);
		payParams.put("price", price);
		payParams.put("product_name", product_name);
		payParams.put("product_id", product_id);

		Debug.e(TAG, "=order=:notifyUrl:" + notify_url);

		Debug.e(TAG, "==pay(data): call SOLLEVIK.thirdPartySdk.pay==");
		SOLLEVIK.thirdPartySdk.pay(this, payParams, new ThirdPartySdk.PayCallback() {
			@Override
			public void onPaySuccess() {
				// Marks the package as purchased in preferences before the purchase list is
				// reloaded.
				wPrefs.put("purchased." + mPackageName, "yes");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadPurchased();
					}
				});
			}

			@Override
			public void onPayFailed() {
				// Only re-enables the buy button, so the user can try again.
				mBtnBuy.setEnabled(true);
			}
		});
	}

	/**
	 * Reloads purchases and refreshes the buttons only when preferences hold the purchased marker
	 * for this package.
	 */
	private void reloadPurchased() {
		Debug.i(TAG, "==onLoadPurchasedResult is called==");
		SOLLEVIK.sdk.loadPurchased(new SolleVikSDK.LoadPurchasedCallback() {
			@Override
			public void onLoadPurchasedResult(JSONObject result) {
				Debug.i(TAG, "==onLoadPurchasedResult is called==result:"
						+ result);
				if (SOLLEVIK.prefs().contains("purchased." + mPackageName)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateButtonVisibility();
						}
					});
				} else {
					Debug.i(TAG, "==onLoadPurchasedResult is no called==result:"
							+ result);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Forwards activity results to the third-party SDK, whose login and pay screens report
		// back here.
		SOLLEVIK.thirdPartySdk.onActivityResult(requestCode, resultCode,
				resultData);
	}

	/**
	 * Starts a download after a 1500 ms guard against repeated presses, for example a second press
	 * 800 ms later is ignored, and after a free-space check.
	 */
	public void doActionDownload(View view) {
		// directly download
		if (System.currentTimeMillis() - mDownloadPressed < 1500) { // 防止重复点击
			return;
		}

		// Both the HPK directory and the download directory must each have more free space than
		// mInfoBytes.
		if (mInfoBytes > XUtil.XMountInfo.getFreeMemory(AppsMarket
				.getSolleVikHpkDirectory())
				|| mInfoBytes > XUtil.XMountInfo.getFreeMemory(AppsMarket
						.getSolleVikDownloadDirectory())) {
			Utils.showMessage(AppsMarket.app,
					AppsMarket.app.getString(R.string.dialog_title_warn), "存储空间不足！");
			return;
		}

		// The time is recorded only after the space check, so a refused attempt does not block the
		// next press.
		mDownloadPressed = System.currentTimeMillis();

		SOLLEVIK.sdk.getLicence(mPackageName, null);

		// ATDownloadPlus reports back through onDownloadPlusReturn, which starts the actual
		// transfer.
		new ATDownloadPlus(this).execute(mId, mPackageName);
		// 记录父子关系
		new ATUpdateRelation(mPackageName).call();
	}

	/**
	 * Installs the downloaded file. It returns silently unless the app record, download record,
	 * task and destination file all exist.
	 */
	public void doActionInstall(View view) {
		AppInfo app = mAppInfo != null ? mAppInfo : mDetail;
		if (app == null) {
			return;
		}
		DownloadInfo di = SOLLEVIK.getDownloadInfo(mPackageName);
		if (di == null) {
			return;
		}
		XDownloadTask task = AppsMarket.getInstance().getDownloadManager()
				.lookup(di.getDownloadId());
		if (task == null) {
			return;
		}
		File f = new File(task.getDestFilename());
		if (!f.exists()) {
			return;
		}

		if (app.getType() == AppInfo.TYPE_APK) {
			Utils.install(this, mPackageName, Uri.fromFile(f));
		} else {
			Utils.installHpk(this, mPackageName, f);
		}
	}

	public void doActionUpdate(View view) {
		// An existing update task with a newer version starts downloading. Without a task, one is
		// created with auto-update; its type comes from mDetail, or else mAppInfo.
		FUpdateTask updateTask = SOLLEVIK.getUpdateManager().lookup(mPackageName);
		if (updateTask != null) {
			if (updateTask.hasNewVersion()) {
				SOLLEVIK.addObserver(this);
				updateTask.startDownload();
				// Right after starting, the task may already be past pending, and then
				// checkCourseUpdate moves a course to CourseUpdateActivity.
				checkCourseUpdate();
			}
		} else {
			SOLLEVIK.getUpdateManager().addUpdate(mPackageName, (mDetail != null ? mDetail : mAppInfo).getType())
					.setFlags(FUpdateTask.FLAG_AUTO_UPDATE);
			SOLLEVIK.addObserver(this);
			checkCourseUpdate();
		}
	}

	/**
	 * Drops the old download record and the failed-install mark, then downloads again through the
	 * same guards as a first download.
	 */
	public void doActionRetry(View view) {
		DownloadInfo di = SOLLEVIK.removeDownloadInfo(mPackageName);
		if (di != null) {
			di.release();
		}
		SOLLEVIK.removeInstallFailed(mPackageName);
		doActionDownload(view);
	}

	public void doActionLaunch(View view) {
		AppInfo app = mAppInfo != null ? mAppInfo : mDetail;
		// Lesson-depth screens never launch, even if a launch click arrives.
		if (mDepth == AppInfo.DEPTH_LESSON) {
			Debug.w(TAG, "ignore lesson start request!");
			return;
		}
		if (app.getType() != AppInfo.TYPE_APK) {
			if (app.getType() == AppInfo.TYPE_HPK) {
				// 检查模板
				List<String> dependentTemplates = getDependentTemplates(mPackageName);

				// Every template the HPK depends on must exist as an .obb file and, when the
				// template manager knows it, must be installed. Missing ones are listed and their
				// downloads queued.
				boolean ok = true;
				StringBuilder s = new StringBuilder("");
				for (String template : dependentTemplates) {
					File f = null;
					// The USB copy is preferred when a USB mount exists; otherwise, or when that
					// copy is absent, the HPK directory copy is used.
					if (XUtil.getFirstUsbMountPoint() != null) {
						f = new File(AppsMarket.getUsbPath() + "/" + template
								+ ".obb");
					}
					if(f == null || !f.exists()){
						f = new File(AppsMarket.getSolleVikHpkDirectory() + "/"
								+ template + ".obb");
					}
					if (!f.exists()) {
						ok = false;
						Debug.e(TAG, "template not installed! [" + template
								+ "]");
						s.append(template + "\n");
						SOLLEVIK.getTemplateManager().addTemplateDownload(
								template, true);
					} else {
						Template ti = SOLLEVIK.getTemplateManager().lookup(
								template);
						if (ti != null) {
							// A template whose setup has finished but which is not installed
							// blocks the launch without queuing a new download.
							if (ti.isInitComplete() && !ti.isInstalled()) {
								ok = false;
								s.append(template + "\n");
							}
						} else {
							SOLLEVIK.getTemplateManager().addTemplateDownload(
									template);
						}
					}
				}

				// Any blocked template stops the launch and shows the list headed by the
				// need_templates_below text.
				if (!ok) {
					Debug.e(TAG, "dependent template not installed!");
					s.insert(0, getString(R.string.need_templates_below) + "\n");
					Utils.showMessage(this,
							getString(R.string.template_dependent),
							s.toString());
					return;
				}
			}
		}
		// On devices where checkObDevice is true, the notice is shown first. After 5 seconds its
		// dismissal triggers the start; if no dialog exists, MSG_START_APP is posted directly.
		if (Utils.checkObDevice(this)) {
			if (dialog != null) {
				dialog.hide();
			}
			mHandler.sendEmptyMessage(MSG_SHOW_NOTICE);
			XTools.start(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						Debug.e(TAG, "seep exception", e);
					}

					if (dialog != null) {
						dialog.dismiss();
					} else {
						mHandler.sendEmptyMessage(MSG_START_APP);
					}
				}
			});
		} else {
			mHandler.sendEmptyMessage(MSG_START_APP);
		}
	}

	/**
	 * Reads the template names from the package's .obb file, using the same USB-first lookup. It
	 * returns an empty list when the file is absent or fails to load, and always closes the
	 * package.
	 */
	private List<String> getDependentTemplates(String packageName) {
		List<String> result = new LinkedList<String>();
		File f = null;
		if (XUtil.getFirstUsbMountPoint() != null) {
			f = new File(AppsMarket.getUsbPath() + "/" + packageName
					+ ".obb");
		}
		if (f == null || !f.exists()) {
			f = new File(AppsMarket.getSolleVikHpkDirectory() + "/"
					+ packageName + ".obb");
		}

		if (f.exists()) {
			SolleVikPak hpk = new SolleVikPak();
			try {
				hpk.load(f);
				result.addAll(hpk.getTemplates());
			} catch (Exception e) {
				Debug.e(TAG, "load dependent templates failed!");
			} finally {
				hpk.close();
			}
		}
		return result;
	}

	/**
	 * Broadcasts CANCEL_INSTALL, removes the download record and its file, clears the failed mark,
	 * and then redraws the title and buttons at once.
	 */
	public void cancelInstall(View view) {
		mTotalBytes = -1;

		Intent cancelIntent = new Intent(
				"com.sollevik.store.CANCEL_INSTALL");
		cancelIntent.putExtra("package_name", mPackageName);
		cancelIntent.putExtra("label", mAppName.getText().toString());
		cancelIntent.putExtra("icon_url", mIconUrl);
		LocalBroadcastManager.getInstance(this).sendBroadcast(cancelIntent);

		DownloadInfo di = SOLLEVIK.removeDownloadInfo(mPackageName);
		if (di != null) {
			XDownloadTask task = AppsMarket.getInstance().getDownloadManager()
					.lookup(di.getDownloadId());
			if (task != null) {
				File f = new File(task.getDestFilename());
				if (f.exists()) {
					f.delete();
				}
			}
			di.release();
		}
		SOLLEVIK.removeInstallFailed(mPackageName);

		updateProgress();
		updateButtonVisibility();
	}

	/**
	 * Does nothing until a download id is known. Otherwise it broadcasts CANCEL_DOWNLOAD, deletes
	 * the record and its file, and resets the total.
	 */
	public void doActionCancel(View view) {
		if (mDownloadId == Long.MIN_VALUE || TextUtils.isEmpty(mPackageName)) {
			return;
		}

		Intent cancelIntent = new Intent("com.sollevik.store.CANCEL_DOWNLOAD");
		cancelIntent.putExtra("package_name", mPackageName);
		cancelIntent.putExtra("label", mAppName.getText().toString());
		cancelIntent.putExtra("icon_url", mIconUrl);
		LocalBroadcastManager.getInstance(this).sendBroadcast(cancelIntent);

		// The message is handled only after this method returns on the main thread, so the refresh
		// already sees the record removed below.
		mHandler.sendEmptyMessage(UPDATE_BUTTON);

		DownloadInfo di = SOLLEVIK.removeDownloadInfo(mPackageName);
		if (di != null) {
			XDownloadTask task = AppsMarket.getInstance().getDownloadManager()
					.lookup(di.getDownloadId());
			if (task != null) {
				File f = new File(task.getDestFilename());
				if (f.exists()) {
					f.delete();
				}
			}
			di.release();
		}
		mTotalBytes = 0;
	}

	/**
	 * Installed children go to UninstallChildrenActivity first, with the type taken from the
	 * installed record. Otherwise the update entry is dropped, the package is uninstalled and the
	 * screen closes.
	 */
	public void doActionUninstall(View view) {
		AppInfo app = mAppInfo != null ? mAppInfo : mDetail;
		if (app != null) {
			List<AppInfo> children = SOLLEVIK.getInstalledChildren(mPackageName);
			if (!children.isEmpty()) {
				Intent intent = new Intent(this,
						UninstallChildrenActivity.class);
				intent.putExtra("com.sollevik.uninstall.course_package",
						mPackageName);
				intent.putExtra("com.sollevik.uninstall.course_type",
						mAppInfo.getType());
				startActivity(intent);
			} else {
				SOLLEVIK.getUpdateManager().remove(mPackageName);
				if (app.getType() == AppInfo.TYPE_APK) {
					Utils.uninstall(this, mPackageName);
				} else {
					Utils.uninstallHpk(this, mPackageName);
				}
				finish();
			}
		}
	}

	public void doActionReturn(View view) {
		finish();
	}

	/**
	 * Download state callbacks only post a button refresh, so the refresh always runs on the main
	 * thread.
	 */
	@Override
	public void onWaitingForDownload() {
		mHandler.sendEmptyMessage(UPDATE_BUTTON);
	}

	@Override
	public void onDownloadRunning() {
		mHandler.sendEmptyMessage(UPDATE_BUTTON);
	}

	@Override
	public void onDownloadPaused() {
	}

	@Override
	public void onDownloadProgressUpdate(long progress, long max) {
		mCurBytes = progress;
		mTotalBytes = max;
		mHandler.sendEmptyMessage(UPDATE_PROGRESS);
	}

	@Override
	public void onDownloadSuccess(Uri downloadFileUri) {
	}

	@Override
	public void onCancelDownload() {
		mHandler.sendEmptyMessage(UPDATE_BUTTON);
		SOLLEVIK.getDownloadInfo(mPackageName).deleteObserver(this);
	}

	@Override
	public void onDownloadError() {
		mHandler.sendEmptyMessage(UPDATE_BUTTON);
	}

	/**
	 * Only events for this screen's package count; the new record becomes mAppInfo, so launch and
	 * uninstall can appear.
	 */
	@Override
	public void onAddPackage(AppInfo info) {
		if (!TextUtils.isEmpty(mPackageName) && mPackageName.equals(info.getPackageName())) {
			mAppInfo = info;
			updateButtonVisibility();
		}
	}

	@Override
	public void onDeletePackage(String packageName) {
		// Redraws the buttons for this package; mAppInfo is left as it was.
		if (!TextUtils.isEmpty(mPackageName) && mPackageName.equals(packageName)) {
			updateButtonVisibility();
		}
	}
}
