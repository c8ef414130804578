/*
 * Requests one page of apps from the client and hands the result, null included, to a DataView on
 * the UI thread.
 */
package com.sollevik.store.work;

import android.os.AsyncTask;

import com.lorrotra.store.family.AppsMarket;

import org.json.JSONObject;

// 获得应用的分页数据
public class ATLoadPagedAppList extends AsyncTask<Integer, Integer, JSONObject> {

	/** 日志标记 */
	public static final String	TAG		= "paged";

	private DataView			view	= null;

	public ATLoadPagedAppList(DataView view) {
		this.view = view;
	}

	@Override
	protected JSONObject doInBackground(Integer... params) {
		// Arguments are ordered page size first, then page number.
		int pageSize = params[0];
		int pageNum = params[1];
		return AppsMarket.app.client().getPaged(pageSize, pageNum);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		this.view.setData(result);
	}

}
