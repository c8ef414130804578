/*
 * Holds tag data for one package version: package name, version code, id, creation and
 * modification times, description and a total. The class is serializable, and parse builds it from
 * a JSON object.
 */
package com.sollevik.store;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class TagInfo implements Serializable {
	static String TAG = "TagInfo";
	private String mId;
	private int mtotal;
	private int mVersionCode;
	private String mPackageName;
	private long mCreateTime;
	private long mModifyTime;
	private String mDescription;
	
	public TagInfo(String packageName, int versionCode) {
		this.mPackageName = packageName;
		this.mVersionCode = versionCode;
	}
	/**
	 * Returns null for null input. It also returns null when packageName is absent, because
	 * getString throws before the object is built; the exception is printed and the raw JSON is
	 * logged. The other fields use opt readers, so a missing number becomes 0 and a missing string
	 * becomes empty.
	 */
	public static TagInfo parse(JSONObject data) {
        TagInfo obj = null;
        try {
            if (data != null) {
            	int total = data.optInt("total");
            	String packageName = data.getString("packageName");
            	int versionCode = data.optInt("versionCode");
            	String id = data.optString("id");
            	String description = data.optString("description");
            	obj = new TagInfo(packageName, versionCode);
            	obj.setmId(id);
            	obj.setmModifyTime(data.optLong("modifyTime"));
            	obj.setmCreateTime(data.optLong("createTime"));
            	obj.setmDescription(description);
            	obj.setMversionCode(versionCode);
            	obj.setMtotal(total);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, data.toString());
        }

        return obj;
    }
	@Override
	public String toString() {
		// The total is not included in this text.
		return "TagInfo [mId=" + mId + ", mversionCode=" + mVersionCode + ", mPackageName=" + mPackageName
				+ ", mCreateTime=" + mCreateTime + ", mModifyTime=" + mModifyTime + ", mDescription=" + mDescription
				+ "]";
	}
	public String getmId() {
		return mId;
	}
	public void setmId(String mId) {
		this.mId = mId;
	}
	public int getMversionCode() {
		return mVersionCode;
	}
	public void setMversionCode(int mversionCode) {
		this.mVersionCode = mversionCode;
	}
	public String getmPackageName() {
		return mPackageName;
	}
	public void setmPackageName(String mPackageName) {
		this.mPackageName = mPackageName;
	}
	public long getmCreateTime() {
		return mCreateTime;
	}
	public void setmCreateTime(long mCreateTime) {
		this.mCreateTime = mCreateTime;
	}
	public long getmModifyTime() {
		return mModifyTime;
	}
	public void setmModifyTime(long mModifyTime) {
		this.mModifyTime = mModifyTime;
	}
	public String getmDescription() {
		return mDescription;
	}
	public void setmDescription(String mDescription) {
		this.mDescription = mDescription;
	}
	public int getMtotal() {
		return mtotal;
	}
	public void setMtotal(int mtotal) {
		this.mtotal = mtotal;
	}
	
}
