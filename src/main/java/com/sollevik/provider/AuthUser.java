/*
 * Carries one row of the provider's user table as a plain bean: each column has a field with a
 * getter and a setter, except _id and usbPath, which can only be set. Nothing here reads from or
 * writes to the provider; callers fill the fields and read them back through the getters. dump is
 * the one method with behavior: it writes every field as a labeled line into an XLineBuf. No
 * setter checks its input, so each field holds whatever the caller stores.
 */
package com.sollevik.provider;

import android.net.Uri;

import com.sollevik.util.XLineBuf;

/**
 * 登录用户, AuthProvider中user表的一行
 */
public class AuthUser {

	/**
	 * Parsed once when the class is initialized and shared by every instance.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.sollevik.store.auth/user");

	/**
	 * Row id; it has a setter but no getter, so dump is the only place it is read back.
	 */
	private int _id;
	private int state;	// 1: 已登录, 0: 已注销
	private long loginTime;
	private String storeId;
	private String versionType;
	private String uid;
	private String token;
	private String username;
	private String device;
	private String mobile;
	private String email;
	private String schoolSid;
	private String schoolAppId;
	private String schoolTokenId;
	private String schoolKMac;
	private String schoolKSn;
	private String schoolGartenId;
	private String schoolGartenName;
	private String schoolClassId;
	private String schoolClassName;
	private String schoolFacePlusPlusApiKey;
	private String schoolFacePlusPlusApiSecret;
	private String schoolFacePlusPlusApiUrl;
	/**
	 * Like _id, it can only be set, and dump is its only reader.
	 */
	private String usbPath;

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getState() {
		return state;
	}

	/**
	 * Stores the value unchecked, so dump prints whatever was set, including values other than 1
	 * or 0.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getVersionType() {
		return versionType;
	}

	public void setVersionType(String versionType) {
		this.versionType = versionType;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSchoolSid() {
		return schoolSid;
	}

	public void setSchoolSid(String schoolSid) {
		this.schoolSid = schoolSid;
	}

	public String getSchoolAppId() {
		return schoolAppId;
	}

	public void setSchoolAppId(String schoolAppId) {
		this.schoolAppId = schoolAppId;
	}

	public String getSchoolTokenId() {
		return schoolTokenId;
	}

	public void setSchoolTokenId(String schoolTokenId) {
		this.schoolTokenId = schoolTokenId;
	}

	public String getSchoolKMac() {
		return schoolKMac;
	}

	public void setSchoolKMac(String schoolKMac) {
		this.schoolKMac = schoolKMac;
	}

	public String getSchoolKSn() {
		return schoolKSn;
	}

	public void setSchoolKSn(String schoolKSn) {
		this.schoolKSn = schoolKSn;
	}

	public String getSchoolGartenId() {
		return schoolGartenId;
	}

	public void setSchoolGartenId(String schoolGartenId) {
		this.schoolGartenId = schoolGartenId;
	}

	public String getSchoolGartenName() {
		return schoolGartenName;
	}

	public void setSchoolGartenName(String schoolGartenName) {
		this.schoolGartenName = schoolGartenName;
	}

	public String getSchoolClassId() {
		return schoolClassId;
	}

	public void setSchoolClassId(String schoolClassId) {
		this.schoolClassId = schoolClassId;
	}

	public String getSchoolClassName() {
		return schoolClassName;
	}

	public void setSchoolClassName(String schoolClassName) {
		this.schoolClassName = schoolClassName;
	}

	public String getSchoolFacePlusPlusApiKey() {
		return schoolFacePlusPlusApiKey;
	}

	public void setSchoolFacePlusPlusApiKey(String schoolFacePlusPlusApiKey) {
		this.schoolFacePlusPlusApiKey = schoolFacePlusPlusApiKey;
	}

	public String getSchoolFacePlusPlusApiSecret() {
		return schoolFacePlusPlusApiSecret;
	}

	public void setSchoolFacePlusPlusApiSecret(String schoolFacePlusPlusApiSecret) {
		this.schoolFacePlusPlusApiSecret = schoolFacePlusPlusApiSecret;
	}

	public String getSchoolFacePlusPlusApiUrl() {
		return schoolFacePlusPlusApiUrl;
	}

	public void setSchoolFacePlusPlusApiUrl(String schoolFacePlusPlusApiUrl) {
		this.schoolFacePlusPlusApiUrl = schoolFacePlusPlusApiUrl;
	}

	public void setUsbPath(String usbPath) {
		this.usbPath = usbPath;
	}

	/**
	 * Appends one "label : value" line per field, in declaration order, to the given buffer and
	 * returns that same buffer so calls can chain. Null fields print as the text "null" through
	 * string concatenation, and every value prints as stored, with no shortening. Labels are
	 * padded to sixteen characters so the colons line up, except for the three longest field
	 * names, which run past that width.
	 */
	public XLineBuf dump(XLineBuf buf) {
		buf.add("_id             : " + _id);
		buf.add("state           : " + state);
		buf.add("loginTime       : " + loginTime);
		buf.add("storeId         : " + storeId);
		buf.add("versionType     : " + versionType);
		buf.add("uid             : " + uid);
		buf.add("token           : " + token);
		buf.add("username        : " + username);
		buf.add("device          : " + device);
		buf.add("mobile          : " + mobile);
		buf.add("email           : " + email);
		buf.add("schoolSid       : " + schoolSid);
		buf.add("schoolAppId     : " + schoolAppId);
		buf.add("schoolTokenId   : " + schoolTokenId);
		buf.add("schoolKMac      : " + schoolKMac);
		buf.add("schoolKSn       : " + schoolKSn);
		buf.add("schoolGartenId  : " + schoolGartenId);
		buf.add("schoolGartenName: " + schoolGartenName);
		buf.add("schoolClassId   : " + schoolClassId);
		buf.add("schoolClassName : " + schoolClassName);
		buf.add("schoolFacePlusPlusApiKey: " + schoolFacePlusPlusApiKey);
		buf.add("schoolFacePlusPlusApiSecret: " + schoolFacePlusPlusApiSecret);
		buf.add("schoolFacePlusPlusApiUrl: " + schoolFacePlusPlusApiUrl);
		buf.add("usbPath         : " + usbPath);
		return buf;
	}
}
