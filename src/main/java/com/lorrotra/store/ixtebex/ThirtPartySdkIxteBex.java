package com.lorrotra.store.ixtebex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lorrotra.store.family.sdk.ThirdPartySdk;

import java.util.Map;

/**
 * Adapter of type "ixtebex". Login, logout, pay and result handling do nothing, and identity
 * getters return null, so callers get null values and callbacks that never fire.
 */
public class ThirtPartySdkIxteBex extends ThirdPartySdk {

	public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";

	/**
	 * Never set in this class, so isLogin() always returns false.
	 */
	private boolean login;
	
	@Override
	public String getType() {
		return "ixtebex";
	}

	@Override
	public String getAppId() {
		return APP_ID;
	}

	@Override
	public String getAppKey() {
		return APP_KEY;
	}
	
	@Override
	public String getAppSecret() {
		return SECRET_KEY;
	}

	@Override
	public String getSid() {
		return null;
	}

	@Override
	public String getToken() {
		return null;
	}

	@Override
	public String getUsername() {
		return null;
	}

	@Override
	public String getNickname() {
		return null;
	}

	@Override
	public void init(Application application) {
		// NOOP
	}

	@Override
	public void login(Activity activity, LoginCallback callback) {
		// NOOP
	}

	@Override
	public void logout() {
		// NOOP
	}

	@Override
	public void pay(Activity activity, Map<String, String> params, PayCallback callback) {
		// NOOP
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// NOOP
	}

	@Override
	public boolean isLogin() {
		return login;
	}

}
