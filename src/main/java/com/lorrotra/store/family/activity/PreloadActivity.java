/*
 * Runs a startup screen that brings a fixed list of packages up to date before opening the main
 * app activity. onCreate builds the PreloadInfo list, starts each entry's version lookup and the
 * checker, and registers for package change callbacks. From then on heartbeat drives the work: it
 * checks network and version state, starts and polls downloads, installs one package at a time,
 * rotates the poster image and redraws progress. Install progress is a small state machine held in
 * mCurInstall and mFlags. updateInstall advances it, and so do the onAddPackage and
 * onDeletePackage callbacks. Once no entry needs an update, or the network is down and everything
 * is installed, the screen moves to MainAppActivity and the loop stops.
 */
package com.lorrotra.store.family.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.preload.Preload;
import com.lorrotra.store.family.preload.PreloadChecker;
import com.lorrotra.store.family.preload.PreloadInfo;
import com.lorrotra.store.family.update.FUpdaterHelper;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;
import com.sollevik.core.SolleVik;
import com.sollevik.core.Trigger;
import com.sollevik.request.Request;
import com.sollevik.store.AppInfo;
import com.sollevik.util.Flag32;
import com.sollevik.util.ImageUtil;
import com.sollevik.util.XTools;
import com.sollevik.util.XUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import shine.download.XDownload;
import shine.download.XDownloadManager;
import shine.download.XDownloadTask;

/**
 *
 *
 *The App Preloader.
 *
 */

public class PreloadActivity extends BaseFragmentActivity implements Preload,
		ViewSwitcher.ViewFactory, AppsMarket.PackageChangeObserver {
	/**
	 * Bits kept in mFlags for the package in mCurInstall: uninstall requested, old version gone,
	 * and install issued. They are cleared together whenever a new package is picked or an install
	 * finishes.
	 */
	public static final int FLAG_START_UNINSTALL = (1);
	public static final int FLAG_UNINSTALLED = (1 << 1);
	public static final int FLAG_START_INSTALL = (1 << 2);

	private static AppsMarket SOLLEVIK = AppsMarket.getInstance();

	private XDownloadManager xdm;
	private TextView mShowPro;
	private ImageSwitcher mImageSwitcher;
	private TextView mPleaseWait;
	private ImageView mProgress;
	private TextView mProgressText;
	private List<PreloadInfo> mPreloadList;
	/**
	 * Gate for heartbeat. It is set false when leaving for the main activity and in onDestroy, so
	 * no further download or install steps run afterwards.
	 */
	private boolean mRunning;
	private Trigger triProgress;
	private Trigger triSwitchImage;
	private Trigger triInstall;
	private PreloadInfo mCurInstall; // package currently being installed
	private Flag32 mFlags;
	private PreloadChecker mChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(new Bundle());

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorrotra.store.detectUsb");
		registerReceiver(mBroadcastReceiver, filter);

		setContentView(R.layout.activity_preload);
		xdm = AppsMarket.app.getDownloadManager();
		mImageSwitcher = (ImageSwitcher) findViewById(R.id.ds_switch);
		mImageSwitcher.setFactory(this);
		mImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		mImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
		mImageSwitcher.setImageResource(imageResIds[imageIdx]);
		mProgress = (ImageView) findViewById(R.id.ds_progress);
		mPleaseWait = (TextView) findViewById(R.id.ds_please_wait);
		mShowPro = (TextView) findViewById(R.id.ds_show_prograss);
		mProgressText = (TextView) findViewById(R.id.ap_show_prograss);
		mPreloadList = new ArrayList<PreloadInfo>();

		// The service entry depends on what is installed. An installed standard variant wins, then
		// an installed ob variant, and only if neither is present do the device checks choose. If
		// no check matches, no service entry is added.
		boolean hasService = XUtil.isInstalled(this, "com.sollevik.heyhaservice");
		boolean hasServiceOb = XUtil.isInstalled(this,
				"com.sollevik.heyhaservice.ob");
		if (hasService) {
			mPreloadList.add(new PreloadInfo(this, "com.sollevik.heyhaservice",
					"SolleVikService_LeTV.apk", "\u563f\u54c8\u4f53\u611f\u7ec4\u4ef6-1"
							, 0));
		} else if (hasServiceOb) {
			mPreloadList.add(new PreloadInfo(this,
					"com.sollevik.heyhaservice.ob", "SolleVikService_ob.apk",
					"\u563f\u54c8\u4f53\u611f\u7ec4\u4ef6-1", 0));
		} else {
			if (Utils.checkObDevice(this)) {
				mPreloadList.add(new PreloadInfo(this,
						"com.sollevik.heyhaservice.ob", "SolleVikService_ob.apk",
						"\u563f\u54c8\u4f53\u611f\u7ec4\u4ef6-1", 0));
			} else if (Utils.checkDevice(this)) {
				mPreloadList.add(new PreloadInfo(this,
						"com.sollevik.heyhaservice", "SolleVikService_LeTV.apk",
						"\u563f\u54c8\u4f53\u611f\u7ec4\u4ef6-1", 0));
			}
		}
		// These four entries are added on every start, after the optional service entry, so the
		// list holds four or five entries. List order is also the install order and the
		// request-code order.
		mPreloadList.add(new PreloadInfo(this, "com.SolleVik.SolleVikNewWorld",
				"SolleVikNewWorld.apk", "\u563f\u54c8\u7cfb\u7edf\u7ec4\u4ef6-1", 0));
		mPreloadList.add(new PreloadInfo(this,
				"com.sollevik.ed.SolleVik.Launcher", "Launcher.obb",
				"\u563f\u54c8\u7cfb\u7edf\u7ec4\u4ef6-2", 1));
		mPreloadList.add(new PreloadInfo(this, "com.sollevik.ed.Engine",
				"Engine.obb", "\u563f\u54c8\u7cfb\u7edf\u7ec4\u4ef6-3", 1));
		mPreloadList.add(new PreloadInfo(this, "com.sollevik.ed.common",
				"Common.obb", "\u563f\u54c8\u7cfb\u7edf\u7ec4\u4ef6-4", 1));

		mCurInstall = null;
		mFlags = new Flag32();
		mChecker = new PreloadChecker(this);
		mRunning = true;
		// The three triggers pace progress redraws, poster changes and install retries; heartbeat
		// passes its dt to their test calls.
		triProgress = new Trigger(3000);
		triSwitchImage = new Trigger(7000);
		triInstall = new Trigger(3000, 20000);

		// Each entry is initialised and started before the checker, so version lookups are already
		// under way when heartbeat first reads them.
		for (PreloadInfo v : mPreloadList) {
			v.init();
			v.start();
		}
		mChecker.start();
		// Registering as an observer is what lets onAddPackage and onDeletePackage advance the
		// install state machine.
		SOLLEVIK.addObserver(this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		mRunning = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mBroadcastReceiver);
		mRunning = false;
		if (mChecker != null)
			mChecker.shutdown();

	}

	@Override
	public View makeView() {
		// Factory for the ImageSwitcher's child views. Each one fills the switcher, keeps the
		// poster's aspect ratio through FIT_CENTER and has no padding, so the two faded views line
		// up.
		ImageView iv = new ImageView(this);
		iv.setBackgroundColor(Color.TRANSPARENT);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new ImageSwitcher.LayoutParams(
				ImageSwitcher.LayoutParams.MATCH_PARENT,
				ImageSwitcher.LayoutParams.MATCH_PARENT));
		iv.setPadding(0, 0, 0, 0);
		return iv;
	}

	private static int[] imageResIds = {
			R.drawable.loading_shop_001,
			R.drawable.loading_shop_002,
			R.drawable.loading_shop_003,
			R.drawable.loading_shop_004,
			R.drawable.loading_shop_005,
			R.drawable.loading_shop_006,
	};

	private int imageIdx;

	public void _SwitchLoadingImage() {
		// Wraps around: with six images, index 5 goes to (5 + 1) % 6 = 0.
		imageIdx = (imageIdx + 1) % imageResIds.length;
		mImageSwitcher.setImageResource(imageResIds[imageIdx]);
	}

	public void _UpdateProgress() {
		mShowPro.setText(genDisplayText());
		// The percentage is truncated, not rounded, so a total of 0.2667 shows 26.
		mProgressText.setText("已下载：" + (int)(getTotalProgress()*100) + "%");
		Bitmap ori = ImageUtil.toBitmap(getResources().getDrawable(
				R.drawable.bg_loading_front));
		// The bar bitmap is rebuilt from the front drawable on every redraw, using the same total
		// fraction as the text.
		Bitmap dst = ImageUtil.progressH(ori, getTotalProgress());
		mProgress.setImageDrawable(ImageUtil.toDrawable(dst));
	}

	private void gotoMainAppActivity() {
		// Clearing mRunning first stops heartbeat from running another download or install pass
		// while the activity finishes.
		mRunning = false;
		Debug.e("PRELOAD", "gotoMainAppActivity: " + System.currentTimeMillis());
		Intent intent = new Intent(this, MainAppActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		this.startActivity(intent);
		this.finish();
	}

	public void retryGetNewVersion() {
		// Only entries whose lookup failed are reset to VC_DEFAULT and restarted. Entries that
		// have a result or are still pending are left alone, so calling this on every tick does
		// not restart successful lookups.
		for (PreloadInfo v : mPreloadList) {
			if (v.getNewVersionCode() != Preload.VC_GET_FAILED)
				continue;
			v.setNewVersionCode(Preload.VC_DEFAULT);
			v.start();
		}
	}

	public boolean isAllLatestVersionCodeGot() {
		for (PreloadInfo v : mPreloadList) {
			if (!v.isLatestVersionCodeGot()) {
				return false;
			}
		}
		return true;
	}

	public boolean hasFailedOfGetLatestVersionCode() {
		for (PreloadInfo v : mPreloadList) {
			if (v.getNewVersionCode() == Preload.VC_GET_FAILED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only APK and HPK entries are checked, each with its own test; entries of any other type are
	 * skipped. The first entry that is not installed ends the scan with false, and an empty list
	 * counts as installed.
	 */
	public boolean isAllInstalled() {
		boolean isFinish = false;

		for (PreloadInfo v : mPreloadList) {
			if (v.getType() == AppInfo.TYPE_HPK) {
				isFinish = v.isInstalledOBB();
				if (!isFinish) {
					return isFinish;
				} 
			} else {
				if (v.getType() == AppInfo.TYPE_APK) {
					isFinish = v.isInstalledAPK();
					if (!isFinish) {
						return isFinish;
					}  
				}
			}
		}

		isFinish = true;
		return isFinish;
	}

	public boolean isAllAssetsUnpacked() {
		for (PreloadInfo v : mPreloadList) {
			if (!v.isAssetsUnpacked()) {
				return false;
			}
		}
		return true;
	}

	public void unpackAllAssetsApk() {
		for (PreloadInfo v : mPreloadList) {
			if (!v.isInstall()) {
				v.unpackAssets();
			}
		}
	}

	public boolean allVersionIsLatest() {
		for (PreloadInfo v : mPreloadList) {
			if (v.isNeedUpdate()) {
				return false;
			}
		}
		return true;
	}

	public void removeAllNeedlessDownloadTask() {
		// Uses the download manager from SOLLEVIK rather than xdm. Every entry whose id is not -1
		// has its task removed before the jump to the main activity.
		XDownloadManager xdm = SOLLEVIK.getDownloadManager();
		for (PreloadInfo v : mPreloadList) {
			if (v.getDownloadId() != -1) {
				xdm.remove(v.getDownloadId());
			}
		}
	}

	public void installAssetsApk() {
		// Request codes are the list index plus one, so onActivityResult can map a code back to
		// its entry by subtracting one.
		for (int i = 0; i < mPreloadList.size(); ++i) {
			PreloadInfo v = mPreloadList.get(i);
			if (!v.isInstall()) {
				int reqcode = i + 1;
				installAssetsApk(v, reqcode);
			}
		}
	}

	public void installAssetsApk(PreloadInfo v, int reqCode) {
		String apkFileName = v.getAssetsApkFile();
		Debug.i("PRELOAD", "install assets apk [" + apkFileName + "]");

		// The file is expected in the public Downloads directory under the entry's assets file
		// name; nothing in this method copies it there.
		Uri uri = Uri.parse("file://"
				+ Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DOWNLOADS)
						.getAbsolutePath() + "/" + apkFileName);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivityForResult(intent, reqCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes outside 1..size are ignored. If the entry is still not installed when the
		// installer returns, the same install is started again, so the prompt repeats until the
		// package installs.
		int idx = requestCode - 1;
		if (idx >= 0 && idx < mPreloadList.size()) {
			PreloadInfo v = mPreloadList.get(idx);
			if (!v.isInstall()) {
				installAssetsApk(v, requestCode);
			}
		}
	}

	public String calcPercent(long cur, long max) {
		// Uses integer arithmetic: cur 50 of max 200 gives 100*50/200 = 25, shown as 25%. A max of
		// 0 gives "-" instead of dividing by zero.
		return max == 0 ? "-" : cur == 0 ? ("0%") : (100 * cur / max + "%");
	}

	/**
	 * Builds the debug text shown in mShowPro. It starts with the raw total fraction times 100,
	 * then adds one line per entry with its package name, + or - for FLAG_IN_PROGRESS, and a
	 * status chosen from install, update and download state.
	 */
	public String genDisplayText() {
		StringBuilder s = new StringBuilder();
		s.append("progress: " + getTotalProgress() * 100 + "%");
		s.append("\n");
		for (PreloadInfo v : mPreloadList) {

			s.append(v.getPackageName());
			s.append(":[" + (v.isset(Preload.FLAG_IN_PROGRESS) ? "+" : "-") + "]");
			s.append(": ");
			// For installed entries, init runs again on every redraw before isNeedUpdate is read.
			if (v.isInstall()) {
				// ==> installed before
				v.init();
				// check update
				if (v.isNeedUpdate()) {
					// ==> need update
					if (v.getDownloadId() == 0) {
						// A download id of 0 means no download has started yet; this text reports
						// it the same way as an install in progress.
						s.append("安装中...");
					} else if (v.isDownload()) {
						// ==> download ok and install...
						s.append("安装中...");
					} else {
						s.append("下载中 " +
								v.getCurBytes() + "/" + v.getTotalBytes());

					}
				} else {
					// ==> no need to update
					s.append("已安装!");
				}
			} else
			// NOT installed
			{
				if (v.getDownloadId() == 0) {
					s.append("安装中...");
				} else if (v.isDownload()) {
					// ==> download ok
					s.append("安装中...");
				} else if (v.getTotalBytes() > 0) {
					// Per-entry percent uses integer division, so 512 of 2048 bytes prints
					// 25%(512/2048).
					s.append(v.getCurBytes() * 100 / v.getTotalBytes());
					s.append("%");
					s.append("(");
					s.append(v.getCurBytes());
					s.append("/");
					s.append(v.getTotalBytes());
					s.append(")");
				} else {
					// Before a byte total is known, the task state name from the download manager
					// is shown. If the task cannot be found, a plain downloading label is shown
					// instead.
					XDownloadTask task = xdm.lookup(v.getDownloadId());
					if (task != null) {
						s.append("下载中(" + XDownloadTask.toStateName(task.state())
								+ ")...");
					} else {
						s.append("下载中...");
					}
				}
			}
			s.append("\n");
		}
		return s.toString();
	}

	/**
	 * Sums only entries flagged FLAG_IN_PROGRESS that have a known total, so idle entries do not
	 * dilute the fraction. For example, 30 of 100 plus 10 of 50 gives 40 / 150 ≈ 0.267. With no
	 * such entry the result is 0.
	 */
	public float getTotalProgress() {
		long total = 0;
		long cur = 0;
		for (PreloadInfo v : mPreloadList) {
			if (v.isset(Preload.FLAG_IN_PROGRESS) && v.getTotalBytes() > 0) {
				total += v.getTotalBytes();
				cur += v.getCurBytes();
			}
		}
		return total <= 0 ? 0 : (float) ((double) cur / (double) total);
	}

	public void heartbeat(long now, long dt) {
		// All periodic work stops once mRunning is false.
		if (!mRunning)
			return;

		// Order matters within a tick: preloading may leave the activity or start downloads before
		// updateInstall looks for a downloaded package to install.
		updatePreloading(now, dt);
		updateInstall(now, dt);
		updatePoster(now, dt);
		updateProgress(now, dt);
		// The please-wait text and the status text are shown only in debug mode. Visibility is
		// changed only when it differs from the wanted state, so an unchanged state costs nothing
		// each tick.
		if (AppsMarket.app.isDebug()) {
			if (mPleaseWait.getVisibility() != View.VISIBLE) {
				mPleaseWait.setVisibility(View.VISIBLE);
				mShowPro.setVisibility(View.VISIBLE);
			}
		} else {
			if (mPleaseWait.getVisibility() != View.GONE) {
				mPleaseWait.setVisibility(View.GONE);
				mShowPro.setVisibility(View.GONE);
			}
		}
	}

	public void updatePoster(long now, long dt) {
		if (triSwitchImage.test(dt)){
			 _SwitchLoadingImage(); 
		}
	}

	public void updateProgress(long now, long dt) {
		if (triProgress.test(dt)) {
			_UpdateProgress();
		}
	}

	private void updatePreloading(long now, long dt) {

		// With no connected network, the tick goes to netWorkError, which either leaves for the
		// main activity or retries lookups; no download polling happens.
		if (isNetworkAvailable() || isWifiEnabled()){

		}else{
			netWorkError();
			return;
		}
		

		 // all preload package ready ? if yes, goto main activity
		if(hasFailedOfGetLatestVersionCode()){
			 netWorkError();
			 return;
		 }

		// Nothing is decided until every entry has a version result.
		if (!isAllLatestVersionCodeGot()){
			return;
		}

		// When nothing needs updating, leftover download tasks are removed and the main activity
		// opens. Otherwise downloads are started or polled.
		if (allVersionIsLatest()) {
			removeAllNeedlessDownloadTask();
			gotoMainAppActivity();
			Utils.showMessage(this, "提示","已更新完成，请点击确定！");
		} else {
			// 需要更新
				updateDownload(now, dt);
		}
	}

	/**
	 * Handles each entry that needs an update. An id of 0 starts a download through FUpdaterHelper
	 * and flags the entry as in progress. Otherwise, until the entry counts as downloaded, its
	 * task is polled and the task's byte counts are copied into the entry.
	 */
	public void updateDownload(long now, long dt) {
		for (PreloadInfo v : mPreloadList) {
			if (!v.isNeedUpdate())
				continue;
			if (v.getDownloadId() == 0) {
				long downloadId = FUpdaterHelper.download(v.getPackageName(),
						v.getType(), v.getNewVersionCode(),
						v.getDownloadUrl(), v.getFileName());
				v.setDownloadId(downloadId);
				v.set(Preload.FLAG_IN_PROGRESS); // need download
			} else if (!v.isDownload()) {
				XDownloadTask task = xdm.lookup(v.getDownloadId());
				// If the task has vanished, the entry is reset and the loop moves on to the next
				// entry.
				if (task == null) {
					// download task can not be found
					v.reset();
					continue;
				}
				int status = task.state();
				long curBytes = task.getCurBytes();
				long totalBytes = task.getTotalBytes();
				switch (status) {
				case XDownload.STATE_COMPLETE:
					v.setCurBytes(curBytes);
					v.setTotalBytes(totalBytes);
					v.setDstFile(task.getDestFilename());
					// Because this returns rather than continues, later entries in the list are
					// not polled until the next tick.
					if (v.isset(Preload.FLAG_START_CHECK_CRC)) {
						// file check already running: stop this pass
						return;
					} else {
						v.set(Preload.FLAG_START_CHECK_CRC);
					}
					// The queued request's execute tests the downloaded file's zip CRC. On
					// success, callback sets FLAG_DOWNLOAD, which lets updateInstall pick the
					// entry. On failure it removes the task, sets the id to -1 and clears
					// FLAG_START_CHECK_CRC, so the entry no longer counts as being checked.
					AppsMarket.app.getBackRequestQueue().put(
							new Request<Boolean>() {

								@Override
								public Boolean execute() {
									File file = new File(v.getDstFile());
									return XUtil.testZipFileCRC(file);
								}

								@Override
								public void callback(Boolean result) {
									if (result) {
										v.set(Preload.FLAG_DOWNLOAD);
									} else {
										if(!AppsMarket.getInstance().isMsgShowed()){
											Utils.showMessage(AppsMarket.app, AppsMarket.app.getString(R.string.dialog_title_error), "下载文件不完整,正在重新下载！");
										}
										xdm.remove(v.getDownloadId());
										v.setDownloadId((long) -1);
										v.unset(Preload.FLAG_START_CHECK_CRC);
									}

								}
							});

					Debug.i("PRELOAD", "DOWNLOAD OK: " + "[" + v.getPackageName()
							+ "]" + "[" + v.getDstFile() + "]");
					break;
				case XDownload.STATE_ERROR:
					xdm.remove(v.getDownloadId());
					v.reset();
					break;
				case XDownload.STATE_DOWNLOADING:
					v.setCurBytes(curBytes);
					v.setTotalBytes(totalBytes);
					break;
				case XDownload.STATE_PAUSED:
					v.setCurBytes(curBytes);
					v.setTotalBytes(totalBytes);
					break;
				}
			}
		}
	}

	private void updateChecking(long now, long dt) {
		for (PreloadInfo v : mPreloadList) {
			if (!v.isDownload())
				continue;
			if (v.isset(Preload.FLAG_START_CHECK_CRC)) {
				break;
			} else {
				v.set(Preload.FLAG_START_CHECK_CRC);
			}
			AppsMarket.app.getBackRequestQueue().put(new Request<Boolean>() {

				@Override
				public Boolean execute() {
					File file = new File(v.getDstFile());
					return XUtil.testZipFileCRC(file);
				}

				@Override
				public void callback(Boolean result) {
					if (result) {
						v.set(Preload.FLAG_CHECK_FINISH);
					} else {
						if(!AppsMarket.getInstance().isMsgShowed()){
							Utils.showMessage(AppsMarket.app, AppsMarket.app.getString(R.string.dialog_title_error), "下载文件不完整,正在重新下载！");
						}
						v.setDownloadId((long) -1);
						v.unset(Preload.FLAG_START_CHECK_CRC);
					}

				}
			});
		}
	}

	/**
	 * Installs one package at a time. With nothing current, the first entry that needs an update
	 * and is downloaded becomes mCurInstall, with flags cleared. Each tick then moves it along:
	 * request uninstall of the old APK, wait for onDeletePackage to set FLAG_UNINSTALLED, then
	 * issue the install and set FLAG_START_INSTALL. If onAddPackage has not finished it when
	 * triInstall fires, FLAG_START_INSTALL is cleared so the install is issued again.
	 */
	public void updateInstall(long now, long dt) {
		if (mCurInstall == null) {

			for (PreloadInfo v : mPreloadList) {
				if (!v.isNeedUpdate())
					continue;
				if (!v.isDownload())
					continue;
				mCurInstall = v;
				mFlags.clear();
				Debug.i("PRELOAD", "set mCurInstall [" + v.getPackageName()
						+ "]");
				break;
			}

		} else {
			if (!mFlags.isset(FLAG_UNINSTALLED)) {
				// FLAG_START_UNINSTALL makes the uninstall request happen only once. For an
				// installed APK, the state then waits for onDeletePackage.
				if (!mFlags.isset(FLAG_START_UNINSTALL)) {
					mFlags.set(FLAG_START_UNINSTALL);
					if (mCurInstall.getType() == AppInfo.TYPE_APK) {
						if (!XUtil.isInstalled(this,
								mCurInstall.getPackageName())) {
							// NOT INSTALLED: so goto UNINSTALLED FLAG
							mFlags.set(FLAG_UNINSTALLED);
						} else {
							// UNINSTALL OLD VERSION PACKAGE
							Utils.uninstall(this, mCurInstall.getPackageName());
						}
					} else if (mCurInstall.getType() == AppInfo.TYPE_HPK) {
						// HPK entries skip the uninstall step entirely.
						mFlags.set(FLAG_UNINSTALLED);
					}
				}
			} else if (mFlags.isset(FLAG_START_INSTALL)) {
				// Clearing the flag sends the next tick to the branch below, which repeats the
				// install.
				if (triInstall.test(dt)) {
					mFlags.set(FLAG_START_INSTALL, false);
				}
			} else {
				mFlags.set(FLAG_START_INSTALL);
				File dstFile = new File(mCurInstall.getDstFile());
				// A missing file drops the current package. With mCurInstall null, the next tick
				// picks a package again.
				if (!dstFile.exists()) {
					// FILE CAN NOT BE FOUND: reset current install so the
					// package is downloaded again
					xdm.remove(mCurInstall.getDownloadId());
					mCurInstall.reset();

					mCurInstall = null;

					mFlags.clear(); // re-install
				} else {
					if (mCurInstall.getType() == AppInfo.TYPE_APK) {
						if (mCurInstall.getPackageName() == "SolleVikNewWorld.apk") {
							Utils.uninstall(this, mCurInstall.getPackageName());
						}
						Debug.i("PRELOAD", "INSTALL APK: " + "["
								+ mCurInstall.getPackageName() + "]" + "["
								+ mCurInstall.getDstFile() + "]");

						Utils.install(this, mCurInstall.getPackageName(),
								Uri.fromFile(dstFile));
					} else {
						Debug.i("PRELOAD", "INSTALL HPK: " + "["
								+ mCurInstall.getPackageName() + "]" + "["
								+ mCurInstall.getDstFile() + "]");

						Utils.installHpk(this, mCurInstall.getPackageName(),
								dstFile);
					}
				}
			}
		}
	}

	@Override
	public void onAddPackage(AppInfo info) {
		Debug.i("PRELOAD", "APK/HPK INSTALLED: " + info.getPackageName());
		// An install counts as finished only while FLAG_START_INSTALL is set and the added package
		// is mCurInstall; other additions are ignored. Clearing mCurInstall and mFlags afterwards
		// lets updateInstall pick the next package.
		if (mCurInstall != null) {
			// current package install finished
			if (mFlags.isset(FLAG_START_INSTALL)
					&& mCurInstall.getPackageName()
							.equals(info.getPackageName())) {
				// apk or hpk
				// 删除安装文件
				File f = new File(mCurInstall.getDstFile());
				if (f.exists())
					f.delete();

				// 删掉 下载管理 里的下载任务
				xdm.remove(mCurInstall.getDownloadId());
				// 将本地版本设为最新版本
				mCurInstall.setVersionCode(mCurInstall.getNewVersionCode());

				mCurInstall = null;
				mFlags.clear();
			}
		}
	}

	@Override
	public void onDeletePackage(String packageName) {
		// current package deleted
		if (mCurInstall != null) {
			// A deletion advances the state only when an uninstall was requested for the current
			// package.
			if (mFlags.isset(FLAG_START_UNINSTALL)
					&& mCurInstall.getPackageName().equals(packageName)) {
				mFlags.set(FLAG_UNINSTALLED);
			}
		}
	}

	public void netWorkError() {
		// Without a network, the screen is skipped only if everything is already installed.
		// Otherwise failed lookups are restarted and the screen stays.
		if (isAllInstalled()) {
			gotoMainAppActivity();
		} else {
			retryGetNewVersion();
		}
	}

	/**
	 * Returns true if any network reports CONNECTED. A missing ConnectivityManager or a null array
	 * gives false.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
		} else {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;// 网络连接
					}
				}
			}
		}
		return false;
	}

	public boolean isWifiEnabled() {
		ConnectivityManager mgrConn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager mgrTel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((mgrConn.getActiveNetworkInfo() != null && mgrConn
				.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) || mgrTel
				.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS);
	}
	
	/**
	 * Time of the last back press, 0 until the first press; used for the double-press exit.
	 */
	long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches the superclass. A first press, or one more than 3000 ms after the
		// last, stores the time and shows a toast. A press within 3000 ms finishes the activity
		// and calls System.exit, first opening the home screen when the model name starts with the
		// first checked prefix.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				if(exitTime == 0){
					exitTime = System.currentTimeMillis();
					Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast
							.LENGTH_SHORT).show();
					return true;
				}else if(System.currentTimeMillis() - exitTime <3000){
					
					if (XTools.startsWithIgnoreCase(SolleVik.getModel(), "letv")) {
						Intent n = new Intent(Intent.ACTION_MAIN);
						n.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						n.addCategory(Intent.CATEGORY_HOME);
						startActivity(n);
					} else if (XTools.startsWithIgnoreCase(SolleVik.getModel(), "ixtebex")) {
					}
					this.finish();
					System.exit(0);
				}else{
					exitTime = System.currentTimeMillis();
					Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast
							.LENGTH_SHORT).show();
					return true;
				}
				
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On the USB detection broadcast, the download tasks of all entries are removed and
			// the activity finishes. Ids 0 and -1 are skipped because neither refers to a current
			// task.
			if (intent.getAction().equals("com.lorrotra.store.detectUsb")) {
				if(mPreloadList != null){
					for(PreloadInfo p : mPreloadList){
						if(p.getDownloadId() == 0 || p.getDownloadId() == -1)
							continue;
						AppsMarket.app.getDownloadManager().remove(p.getDownloadId());
					}
				}
				finish();
			}
		}
	};
	
	/**
	 * Copies an asset to path in 1024-byte chunks. Returns true only if the whole copy ran without
	 * an IOException; such an exception is caught and printed rather than thrown.
	 */
	public boolean copyApkFromAssets(Context context, String fileName,
			String path) {
		boolean copyIsFinish = false;
		try {
			InputStream is = context.getAssets().open(fileName);
			File file = new File(path);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] temp = new byte[1024];
			int i = 0;
			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i);
			}
			fos.close();
			is.close();
			copyIsFinish = true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return copyIsFinish;
	}
}
