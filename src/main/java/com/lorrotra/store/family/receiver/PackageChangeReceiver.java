/*
 * Keeps the application's installed-app registry and download records in step with package
 * broadcasts. These are the system APK add and remove actions and the custom install and uninstall
 * success actions for HPK packages. onReceive takes the package name from the intent data, caches
 * the application object as AppsMarket, then dispatches by action. Install handlers register
 * AppInfo entries, may mark launchers, delete the downloaded file of the matching download task,
 * release the DownloadInfo and clear the install-failed and download records. Removal handlers
 * delete the AppInfo entry, and installing or removing either service package also starts the
 * service or runs Utils.checkCamera.
 */
package com.lorrotra.store.family.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.downloads.DownloadInfo;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;
import com.sollevik.store.AppInfo;
import com.sollevik.util.SolleVikPak;

import java.io.File;
import java.util.List;

import shine.download.XDownloadTask;

public class PackageChangeReceiver extends BroadcastReceiver {
	public static final String TAG = "receiver";
	/**
	 * Application object cached on the first onReceive and reused by every handler while this
	 * receiver instance lives.
	 */
	private AppsMarket SOLLEVIK = null; 
	@Override
	public void onReceive(Context context, Intent intent) {
		// Read only by the HPK install action, where it names the directory holding the package's
		// .obb file.
		String path = intent.getStringExtra("path");
		// For a data URI such as "package:com.example.app" the scheme-specific part is
		// "com.example.app".
		String packageName = intent.getData().getSchemeSpecificPart();
		String action = intent.getAction();
		if (TextUtils.isEmpty(packageName)) {
			Debug.e(TAG, "onReceive() packageName is empty!");
			return;
		}

		// Must run before dispatch because every handler below calls through SOLLEVIK.
		if (SOLLEVIK == null)
			SOLLEVIK = (AppsMarket) context.getApplicationContext();

		// Any other action falls through all branches and is ignored.
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			Debug.i(TAG, "ACTION_PACKAGE_ADDED: [" + packageName + "]");
			onApkInstalled(context, packageName);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			Debug.i(TAG, "ACTION_PACKAGE_REMOVED: [" + packageName + "]");
			onApkRemoved(context, packageName);
		} else if ("com.sollevik.store.INSTALL_SUCCESS".equals(action)) {
			Debug.i(TAG, "HPK_INSTALL_SUCCESS: [" + packageName + "]");
			onHpkInstalled(context, packageName,path);
		} else if ("com.sollevik.store.UNINSTALL_SUCCESS".equals(action)) {
			Debug.i(TAG, "HPK_UNINSTALL_SUCCESS: [" + packageName + "]");
			onHpkRemoved(context, packageName);
		}
	}

	/**
	 * Service check first, then registry update, then download cleanup; the download record is
	 * read before it is removed at the end.
	 */
	private void onApkInstalled(Context context, String packageName) {
		checkOnSolleVikServiceInstalled(context, packageName);
		Debug.i(TAG, "onApkInstalled  -1-: [" + packageName + "]");
		// With no category set, this matches every ACTION_MAIN activity in the package, so a
		// package with two such activities adds two AppInfo entries under the same package name.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.setPackage(packageName);

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
		for (ResolveInfo info : apps) {
			AppInfo appInfo = AppInfo.parse(info, pm);
			SOLLEVIK.addAppInfo(packageName, appInfo);
			// The match is case-insensitive on "launcher", so "com.example.MyLauncher" qualifies;
			// otherwise only the listed exact names are marked.
			if (packageName.toLowerCase().contains("launcher")
					|| packageName.equals("com.lorrotra.SolleVikWayBulooF")
					|| packageName.equals("com.lorrotra.SolleVikZoo")
					|| packageName.equals("com.lorrotra.SolleVikCN")
					|| packageName.equals("com.sollevik.jingleBells")) {
				SOLLEVIK.getAppInfoManager().markAsLauncher(packageName);
			}
		}
		Debug.i(TAG, "onApkInstalled  -2-: [" + packageName + "]");
		DownloadInfo di = SOLLEVIK.getDownloadInfo(packageName);
		Debug.i(TAG, "onApkInstalled  -3-: [" + di + "]");
		// Without a download record there is no file to delete, but the install-failed and
		// download entries are still cleared below.
		if (di != null) {
			XDownloadTask task = AppsMarket.getInstance().getDownloadManager()
					.lookup(di.getDownloadId());
			if (task != null) {
				// Deletes the finished download file once the package is installed; a missing task
				// or file is skipped.
				File f = new File(task.getDestFilename());
				Debug.i(TAG, "onApkInstalled  -4-: [" + f + "]");
				if (f.exists()) {
					f.delete();
				}
			}
			// Released only after its download id has been used for the task lookup above.
			di.release();
		}
		SOLLEVIK.removeInstallFailed(packageName);
		SOLLEVIK.removeDownloadInfo(packageName);
	}

	private void onApkRemoved(Context context, String packageName) {
		checkOnSolleVikServiceRemoved(context, packageName);
		SOLLEVIK.deleteAppInfo(packageName);
	}

	/**
	 * A load or parse failure is logged and skipped, but the download cleanup below still runs, so
	 * the registry may lack the package while its download file is gone.
	 */
	private void onHpkInstalled(Context context, String packageName,String path) {
		SolleVikPak hpk = new SolleVikPak();
		try {
			// For path "/data/x" and package "a.b" the file opened is "/data/x/a.b.obb".
			hpk.load(new File(path + "/"+packageName+".obb"));
			AppInfo appInfo = AppInfo.parse(hpk);
			SOLLEVIK.addAppInfo(packageName, appInfo);
			// Course packages are marked as launchers, the HPK counterpart of the name test used
			// for APKs.
			if (hpk.isCourse()) {
				SOLLEVIK.getAppInfoManager().markAsLauncher(packageName);
			}
		} catch (Exception e) {
			Debug.e(TAG, "load installed hpk info failed! [" + packageName + "]", e);
		} finally {
			// Closed in finally so the package is released whether load and parse succeed or
			// throw.
			hpk.close();
		}
		// removeDownloadInfo returns the removed record, so lookup and removal happen in one step
		// here.
		DownloadInfo di = SOLLEVIK.removeDownloadInfo(packageName);
		if (di != null) {
			XDownloadTask task = SOLLEVIK.getDownloadManager().lookup(di.getDownloadId());
			if (task != null) {
				File f = new File(task.getDestFilename());
				if (f.exists()) {
					f.delete();
				}
			}
			di.release();
		}
		SOLLEVIK.removeInstallFailed(packageName);
	}

	private void onHpkRemoved(Context context, String packageName) {
		SOLLEVIK.deleteAppInfo(packageName);
	}

	/**
	 * Starts the service only when one of the two service package names is installed; other
	 * packages do nothing here.
	 */
	private void checkOnSolleVikServiceInstalled(Context context, String packageName) {
		if (packageName.equals("com.sollevik.heyhaservice")
				|| packageName.equals("com.sollevik.heyhaservice.ob")) {
			SOLLEVIK.startService();
		}
	}

	/**
	 * Runs the camera check only when one of the same two service packages is removed.
	 */
	private void checkOnSolleVikServiceRemoved(Context context, String packageName) {
		if (packageName.equals("com.sollevik.heyhaservice")
				|| packageName.equals("com.sollevik.heyhaservice.ob")) {
			Utils.checkCamera(context);
		}
	}
}
