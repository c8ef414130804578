/*
 * Reads and writes one stored login record through the ContentResolver, at the URI taken from
 * AuthUser. Each write puts named columns into a ContentValues and calls update with no selection,
 * so the provider decides which rows change. Reads query and map only the first row returned.
 * Every method checks the resolver for null and catches exceptions, so callers get false, null or
 * no effect instead of an exception.
 */
package com.sollevik.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class AuthManager {

	private static final String TAG = "AuthUserManager";

	private static final Uri baseUri = AuthUser.CONTENT_URI;
	/**
	 * May be null; every method checks it before use and then returns false or null, or does
	 * nothing.
	 */
	ContentResolver resolver;

	public AuthManager(ContentResolver resolver) {
		this.resolver = resolver;
	}

	//添加用户
	public boolean setAuthUser(AuthUser user) {
		// Copies every user column except _id and usb_path, so a stored usb_path is kept. Returns
		// true only when update reports at least one changed row; if the provider has no matching
		// row, it returns false.
		ContentValues values = new ContentValues();
		values.put("store_id", user.getStoreId());
		values.put("version_type", user.getVersionType());
		values.put("uid", user.getUid());
		values.put("token", user.getToken());
		values.put("username", user.getUsername());
		values.put("device", user.getDevice());
		values.put("mobile", user.getMobile());
		values.put("email", user.getEmail());
		values.put("state", user.getState());
		values.put("login_time", user.getLoginTime());
		values.put("s_sid", user.getSchoolSid());
		values.put("s_app_id", user.getSchoolAppId());
		values.put("s_token_id", user.getSchoolTokenId());
		values.put("s_k_mac", user.getSchoolKMac());
		values.put("s_k_sn", user.getSchoolKSn());
		values.put("s_garten_id", user.getSchoolGartenId());
		values.put("s_garten_name", user.getSchoolGartenName());
		values.put("s_class_id", user.getSchoolClassId());
		values.put("s_class_name", user.getSchoolClassName());
		values.put("s_fpp_api_key", user.getSchoolFacePlusPlusApiKey());
		values.put("s_fpp_api_secret", user.getSchoolFacePlusPlusApiSecret());
		values.put("s_fpp_api_url", user.getSchoolFacePlusPlusApiUrl());
		if (resolver != null) {
			try {
				int num = resolver.update(baseUri, values, null, null);
				if (num > 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	//更新用户班级信息
	public boolean setClassInfo(String classId, String className, String gartenId, String gartenName) {
		// Only the four class and garten columns are listed, so update leaves every other column
		// of the record unchanged.
		ContentValues cv = new ContentValues();
		cv.put("s_class_id", classId);
		cv.put("s_class_name", className);
		cv.put("s_garten_id", gartenId);
		cv.put("s_garten_name", gartenName);
		if (resolver != null) {
			try {
				int num = resolver.update(baseUri, cv, null, null);
				if (num > 0) {
					return true;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return false;
	}


	//更新用户U盘路径
	public boolean setUsbPath(String usbPath) {
		ContentValues cv = new ContentValues();
		// Touches only usb_path, which is why setAuthUser can rewrite the user without losing the
		// path.
		cv.put("usb_path", usbPath);
		if (resolver != null) {
			try {
				int num = resolver.update(baseUri, cv, null, null);
				if (num > 0) {
					return true;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return false;
	}

	//是否存在登录用户
	public boolean isLogin() {
		// The user is logged in only when the first row's state is exactly 1. State 0 after clear,
		// an empty cursor, a missing column or a thrown exception all give false.
		if (resolver != null) {
			Cursor cursor = null;
			try {
				cursor = resolver.query(baseUri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// If the state column is missing, getColumnIndex gives -1 and getInt throws;
					// the catch below turns that into false.
					int state = cursor.getInt(cursor.getColumnIndex("state"));
					if (state == 1) {
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early return, so the cursor is always closed
				// once it is opened.
				if (cursor != null)
					cursor.close();
			}
		}
		return false;
	}

	//获取登录用户
	public AuthUser getAuthUser() {
		// Returns null when there is no resolver, when the query yields no row, or when any read
		// throws; otherwise it maps every column of the first row.
		if (resolver != null) {
			Cursor cursor = null;
			try {
				cursor = resolver.query(baseUri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					AuthUser user = new AuthUser();
					// Reads _id directly rather than through getInt, so a missing _id column
					// throws and the method returns null, whereas the helpers below tolerate
					// missing columns.
					user.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
					user.setStoreId(getString(cursor, "store_id"));
					user.setVersionType(getString(cursor, "version_type"));
					user.setUid(getString(cursor, "uid"));
					user.setToken(getString(cursor, "token"));
					user.setUsername(getString(cursor, "username"));
					user.setDevice(getString(cursor, "device"));
					user.setMobile(getString(cursor, "mobile"));
					user.setEmail(getString(cursor, "email"));
					// A missing column gives -1 here, which isLogin would not treat as logged in.
					user.setState(getInt(cursor, "state"));
					user.setLoginTime(getLong(cursor, "login_time"));
					user.setSchoolSid(getString(cursor, "s_sid"));
					user.setSchoolAppId(getString(cursor, "s_app_id"));
					user.setSchoolTokenId(getString(cursor, "s_token_id"));
					user.setSchoolKMac(getString(cursor, "s_k_mac"));
					user.setSchoolKSn(getString(cursor, "s_k_sn"));
					user.setSchoolGartenId(getString(cursor, "s_garten_id"));
					user.setSchoolGartenName(getString(cursor, "s_garten_name"));
					user.setSchoolClassId(getString(cursor, "s_class_id"));
					user.setSchoolClassName(getString(cursor, "s_class_name"));
					user.setSchoolFacePlusPlusApiKey(getString(cursor, "s_fpp_api_key"));
					user.setSchoolFacePlusPlusApiSecret(getString(cursor, "s_fpp_api_secret"));
					user.setSchoolFacePlusPlusApiUrl(getString(cursor, "s_fpp_api_url"));
					// A SQL NULL, as on a row where setUsbPath was never called, becomes "" so
					// callers never receive a null path.
					if (getString(cursor, "usb_path") == null) {
						user.setUsbPath("");
					} else {
						user.setUsbPath(getString(cursor, "usb_path"));
					}
					return user;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns -1 both for null arguments and for a column the cursor lacks, so -1 cannot be told
	 * apart from a stored -1.
	 */
	private static int getInt(Cursor cursor, String columnName) {
		if (cursor != null && columnName != null) {
			int columnIndex = cursor.getColumnIndex(columnName);
			return (columnIndex == -1) ? -1 : cursor.getInt(columnIndex);
		}
		return -1;
	}

	private static long getLong(Cursor cursor, String columnName) {
		if (cursor != null && columnName != null) {
			int columnIndex = cursor.getColumnIndex(columnName);
			return (columnIndex == -1) ? -1 : cursor.getLong(columnIndex);
		}
		return -1;
	}

	/**
	 * Same contract as getInt, but it returns null instead of -1 for a missing column or null
	 * arguments.
	 */
	private static String getString(Cursor cursor, String columnName) {
		if (cursor != null && columnName != null) {
			int columnIndex = cursor.getColumnIndex(columnName);
			return (columnIndex == -1) ? null : cursor.getString(columnIndex);
		}
		return null;
	}

	//注销
	public void clear() {
		// Logs out by blanking store_id and version_type and zeroing state and login_time; uid,
		// token, school fields and usb_path stay stored. The update count is ignored, and failures
		// are only logged.
		if (resolver != null) {
			ContentValues values = new ContentValues();
			values.put("store_id", "");
			values.put("version_type", "");
			values.put("state", 0);
			values.put("login_time", 0L);

			try {
				resolver.update(baseUri, values, null, null);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
}
