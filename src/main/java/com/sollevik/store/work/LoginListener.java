/*
 * ATLogin reports each finished login through one of these two methods.
 */
package com.sollevik.store.work;

import org.json.JSONObject;

public interface LoginListener {

	public void onLoginSuccess(JSONObject result);

	public void onLoginFailure(JSONObject result);

}
