/*
 * Posts the class id, MAC address, app id and token id from the shared AppsMarket instance as a
 * form request. The parsed reply then goes to a DataView on the UI thread. The view receives the
 * JSON only when both session and success are true. A network failure, an unparsable reply or
 * either flag being false gives it null.
 */
package com.sollevik.store.work;

import android.os.AsyncTask;

import com.lorrotra.store.family.AppsMarket;
import com.sollevik.http.HTTPClient;
import com.sollevik.http.HTTPRequest;
import com.sollevik.http.HTTPResponse;

import org.json.JSONObject;

// 加载应用列表
public class ATLoadAppList extends AsyncTask<String, Integer, String> {

	private static AppsMarket	SOLLEVIK	= AppsMarket.getInstance();
	private DataView			view;

	public ATLoadAppList(DataView view) {
		this.view = view;
	}

	@Override
	protected String doInBackground(String... params) {
		HTTPRequest req = new HTTPRequest("");
		req.setMethod("POST");
		req.addHeader("Content-Type", "application/x-www-form-urlencoded");
		req.addParameter("class_id", SOLLEVIK.getClassId());
		req.addParameter("k_mac", SOLLEVIK.getMacAddress());
		req.addParameter("app_id", SOLLEVIK.getAppId());
		req.addParameter("token_id", SOLLEVIK.getTokenId());

		HTTPResponse res = null;
		try {
			// A send failure is only printed; res stays null and the method returns null.
			res = new HTTPClient().send(req);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res == null ? null : res.getContentString();
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			this.view.setData(null);
		} else {
			try {
				JSONObject json = new JSONObject(result);

				boolean bsession = json.optBoolean("session");
				// optBoolean yields false for a missing or non-boolean field, so a reply without
				// "session" counts as an ended session and clears SOLLEVIK.
				if (!bsession) {
					this.view.setData(null);
					SOLLEVIK.clear();
				} else {
					// Reached only with an active session, so a reply with success false leaves
					// SOLLEVIK untouched.
					boolean bsuccess = json.optBoolean("success");
					if (!bsuccess) {
						this.view.setData(null);
					} else {
						this.view.setData(json);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.view.setData(null);
			}
		}
	}

}
