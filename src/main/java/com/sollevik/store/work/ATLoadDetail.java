/*
 * Loads the detail JSON for one package and gives it to a DataView on the UI thread. When the
 * client returns nothing, it logs a warning and passes null.
 */
package com.sollevik.store.work;

import android.os.AsyncTask;

import com.lorrotra.store.family.AppsMarket;
import com.sollevik.core.Debug;

import org.json.JSONObject;

// 应用详情页面
public class ATLoadDetail extends AsyncTask<String, Integer, JSONObject> {

	/** 日志标记 */
	public static final String	TAG		= "detail";

	private String				packageName	= null;
	private DataView			view	= null;

	public ATLoadDetail(DataView view) {
		this.view = view;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		// Kept in a field so onPostExecute can name the package in its log.
		this.packageName = params[0];
		return AppsMarket.app.client().getDetail(packageName);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (null == result) {
			Debug.w(TAG, "result is null! packageName=" + this.packageName);
			this.view.setData(null);
		} else {
			this.view.setData(result);
		}
	}

}
