/*
 * Fetches the companion apps of one package in the background and registers each parsed entry as
 * an owned app on the shared AppsMarket instance. Entries that are installed and not in the
 * downloading map are marked INSTALL_SUCCEEDED. For each entry, the server version code is then
 * compared with the installed one, and a download with progress starts when the server's is
 * higher. Start the task with call(), which executes with no arguments; the package name comes
 * from the constructor.
 */
package com.sollevik.store.work;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;
import com.sollevik.store.AppInfo;
import com.sollevik.store.AppStatus;

import org.json.JSONArray;
import org.json.JSONObject;

// 获得伴侣应用列表
public class ATLoadChildAppList extends AsyncTask<String, Integer, JSONObject> {

	/** 日志标记 */
	public static final String	TAG			= "child";

	private static AppsMarket	SOLLEVIK		= AppsMarket.getInstance();

	private String				packageName	= null;

	private String				storeId		= null;

	private Context				context		= null;

	public ATLoadChildAppList(Context context, String packageName, String storeId) {
		this.context = context;
		// A null or empty storeId falls back to SOLLEVIK.store_id().
		this.storeId = (storeId == null || storeId.isEmpty()) ? SOLLEVIK.store_id() : storeId;
		this.packageName = packageName;
	}

	public ATLoadChildAppList call() {
		// execute returns the task itself, so the cast only restores the concrete type for
		// chaining.
		return (ATLoadChildAppList) this.execute();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		return AppsMarket.app.client().getChildren(packageName);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result != null) {
			JSONArray page = result.optJSONArray("apps");
			if (page != null) {
				int len = page.length();
				// Entries that AppInfo.parse turns into null are skipped, and a missing or empty
				// apps array does nothing.
				if (len >= 1) {
					for (int i = 0; i < len; i++) {
						AppInfo child = AppInfo.parse(page.optJSONObject(i));
						if (child != null) {
							SOLLEVIK.putOwnedAppInfo(child.getPackageName(), child);
							// 判断状态
							if (SOLLEVIK.isInstalled(child.getPackageName())
									&& (!AppsMarket.app.isInDownloadingMap(child.getPackageName()))) {
								// 已安装
								child.setAppStatus(AppStatus.INSTALL_SUCCEEDED);
							}
							String apkUrl = child.getDownloadUrl();
							int versionCode = child.getVersionCode();
							checkChildUpdate(child, versionCode, apkUrl);
						}
					}
				}
			}
		}
	}

	/**
	 * 自动检查更新
	 * 
	 * @param child
	 *            child
	 */
	public void checkChildUpdate(AppInfo child, int newVersionCode, String url) {
		PackageInfo pi = null;
		try {
			pi = SOLLEVIK.getPackageManager().getPackageInfo(child.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// 未安装
			Debug.d(TAG, "[" + child.getPackageName() + "]:child not installed, no need to update!");
			return; // 未找到，return
		}

		int childVersionCode = pi.versionCode;
		// Example: server code 12 against installed 11 starts a download, while a server code of
		// 11 or lower returns here.
		if (newVersionCode <= childVersionCode) {
			// 已是最新版本
			Debug.d(TAG, "[" + child.getPackageName() + "]:is latest version, no need to update!");
			return;
		}

		Utils.downloadApkAndShowProgress(context, url, child.getIconUrl(), child.getName(), child.getPackageName(), getFileName(url), newVersionCode);
	}

	/**
	 * Takes the text after the last slash, so a/b/app.apk gives app.apk. A URL without a slash is
	 * returned whole.
	 */
	private String getFileName(String url) {
		int p = url.lastIndexOf('/');
		if (p != -1) {
			return url.substring(p + 1);
		}

		return url;
	}

}
