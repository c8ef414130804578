/*
 * Sends the client's incDownloadCount call for a package off the UI thread. The Boolean result
 * goes to an optional Callback on the UI thread. Callers pass an id and then a package name, and
 * only the package name reaches the client.
 */
package com.sollevik.store.work;

import android.os.AsyncTask;

import com.lorrotra.store.family.AppsMarket;
import com.sollevik.core.Debug;

// 更新下载次数+1
public class ATDownloadPlus extends AsyncTask<String, Integer, Boolean> {

	/** 日志标记 */
	public static final String TAG = "download-plus";

	private Callback	callback	= null;

	public ATDownloadPlus(Callback callback) {
		this.callback = callback;
	}

	public ATDownloadPlus() {
		this(null);
	}

	/**
	 * Exceptions thrown by the callback are logged here, so they never escape onPostExecute.
	 */
	private void fireCallback(Boolean result) {
		if (this.callback != null) {
			try {
				this.callback.onDownloadPlusReturn(result);
			} catch (Exception e) {
				Debug.w(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String id = params[0];
		String packageName = params[1];
		return AppsMarket.app.client().incDownloadCount(packageName);
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		this.fireCallback(isSuccess);
	}

	public static interface Callback {
		public void onDownloadPlusReturn(Boolean isSuccess) throws Exception;
	}

}
