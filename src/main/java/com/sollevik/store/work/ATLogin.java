/*
 * Posts a session id, MAC address and serial number as a login form, then reports the parsed reply
 * to an optional LoginListener on the UI thread. Success needs both session and success to be
 * true. Otherwise onLoginFailure gets the server's JSON, or an object holding only msg when there
 * was no reply or it failed to parse.
 */
package com.sollevik.store.work;

import android.os.AsyncTask;

import com.sollevik.core.Debug;
import com.sollevik.http.HTTPClient;
import com.sollevik.http.HTTPRequest;
import com.sollevik.http.HTTPResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class ATLogin extends AsyncTask<String, Integer, String> {

	private LoginListener	listener	= null;

	public ATLogin(LoginListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		String result = null;

		// Execute arguments must come in this order: session id, MAC address, serial number.
		String sid = params[0];
		String k_mac = params[1];
		String k_sn = params[2];

		HTTPRequest req = new HTTPRequest("");
		req.setMethod("POST");
		req.addHeader("Content-Type", "application/x-www-form-urlencoded");
		req.addParameter("sid", sid);
		req.addParameter("k_mac", k_mac);
		req.addParameter("k_sn", k_sn);
		req.addParameter("app_id", null);
		req.addParameter("token_id", null);

		HTTPResponse res = null;
		try {
			res = new HTTPClient().send(req);
		} catch (Exception e) {
			Debug.w("login", "服务器响应异常!", e);
		}

		if (res == null) {
			Debug.w("login", "服务器响应异常!2");
		} else {
			result = res.getContentString();
			Debug.i("login", "login-result: " + result);
		}
		return result;
	}

	@Override
	protected void onPostExecute(String response) {
		if (response == null) {
			this.fireFailure((String) null);
			return;
		}
		try {
			JSONObject result = new JSONObject(response);

			// getBoolean throws JSONException when the field is missing or not boolean, so that
			// case ends in the catch below as a failure carrying the parser message.
			boolean bSession = result.getBoolean("session");
			if (!bSession) {
				this.fireFailure(result);
			} else {
				boolean bSuccess = result.getBoolean("success");
				if (!bSuccess) {
					this.fireFailure(result);
				} else {
					this.fireSuccess(result);
				}
			}

		} catch (JSONException e) {
			Debug.w("login", e.getMessage(), e);
			fireFailure(e.getMessage());
		}
	}

	private void fireFailure(String errMsg) {
		JSONObject result = new JSONObject();
		try {
			// A null message becomes an empty msg so the listener always finds the key.
			result.put("msg", (errMsg == null ? "" : errMsg));
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.fireFailure(result);
	}

	private void fireFailure(JSONObject result) {
		if (this.listener != null) {
			this.listener.onLoginFailure(result);
		}
	}

	private void fireSuccess(JSONObject result) {
		if (this.listener != null) {
			this.listener.onLoginSuccess(result);
		}
	}

}
