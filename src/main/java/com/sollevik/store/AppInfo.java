/*
 * Describes one app, either installed on the device or listed by a store, with overloaded parse
 * factories that build it from an installed package, a SolleVikPak or store JSON in one of two
 * field layouts. Equality and hashing use the package name alone, while compareTo also orders by
 * name and version code. set copies every field from another instance. merge overlays only the
 * fields the other instance actually carries, using null, -1 or 0 as "not supplied" markers. dump
 * writes every field as labelled lines for debugging.
 */
package com.sollevik.store;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.sollevik.core.Debug;
import com.sollevik.util.SolleVikPak;
import com.sollevik.util.XLineBuf;
import com.sollevik.util.XTools;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInfo implements Comparable<AppInfo> {
    private static final String TAG = "AppInfo";

    /**
     * TYPE_INVALID is only used while parsing, to mean the type could not be worked out; parsing
     * returns null rather than keep it.
     */
    public static final int TYPE_INVALID = -1;
    public static final int TYPE_APK = 0;
    public static final int TYPE_HPK = 1;

    /**
     * Within this class only COLUMN_PACKAGE_NAME is read, to choose which JSON layout to parse.
     */
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VERSION_CODE = "version_code";
    public static final String COLUMN_ICON_URL = "icon_url";
    public static final String COLUMN_TYPE = "type"; // TYPE_APK/TYPE_HPK

    public static final int DEPTH_COURSE = 0;
    public static final int DEPTH_LESSON = 1;

    /**
     * parentId equal to "0", empty or null means no parent, as hasParent shows.
     */
    private String storeId;
    private String id;
    private String parentId;
    private String name; // 应用名字
    private String packageName; // 包名
    private int type;
    private int versionCode; // 数字版本号
    private String versionName; // 版本名称
    /**
     * The -1 starting values of developerId, price, displayCount, modifyTime and score are the
     * markers merge treats as "not supplied".
     */
    private int developerId = -1; // 开发者ID
    private String developerName; // 开发者名字
    private int ageBegin; // 推荐使用起始年龄
    private int ageEnd; // 推荐使用终止年龄
    private int scaleBegin; // 推荐使用起始年级
    private int scaleEnd; // 推荐使用终止年级
    private long byteSize; // 文件大小
    private int price = -1; // 价格
    private int displayCount = -1; // 用户购买数量（or 下载量）
    /**
     * Both times are milliseconds; the snake_case JSON layout supplies seconds and is scaled when
     * parsed.
     */
    private long createTime = -1; // 创建日期
    private long modifyTime = -1; // 修改日期
    private String description; // 程序介绍
    private String shortDescription;
    private float score = -1; // 评分
    private String iconUrl; // icon
    private String fileName; // 文件名字
    private String downloadUrl; // 下载地址
    /**
     * Set to the construction time unless parsing an installed package replaces it with the real
     * install time.
     */
    public long firstInstallTime; // 首次安装时间
    private AppStatus appStatus = AppStatus.UNKNOWN;
    /**
     * Created in the constructor so set and merge can clear it and refill it in place.
     */
    private List<String> screens;

    /**
     * versionName starts as the decimal text of versionCode, so 12 gives "12" until setVersionName
     * replaces it.
     */
    public AppInfo(String packageName, String name, String iconUrl, int versionCode, int type) {
        this.packageName = packageName;
        this.type = type;
        this.name = name;
        this.iconUrl = iconUrl;
        this.versionCode = versionCode;
        this.versionName = String.valueOf(versionCode);
        this.firstInstallTime = System.currentTimeMillis();
        this.screens = new LinkedList<String>();
    }

    /**
     * Returns null for null arguments, or when the package named by the resolved activity is not
     * found by the PackageManager.
     */
    public static AppInfo parse(ResolveInfo info, PackageManager pm) {
        if (info == null || pm == null) {
            return null;
        }
        final String packageName;
        final String name;
        final int versionCode;
        final String versionName;
        final long firstInstallTime;
        try {
            packageName = info.activityInfo.packageName;
            CharSequence label = info.loadLabel(pm);
            // If there is no label, the package name is used as the display name.
            name = label != null ? label.toString() : packageName;
            PackageInfo pi;
            pi = pm.getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
            firstInstallTime = pi.firstInstallTime;
        } catch (final PackageManager.NameNotFoundException e) {
            Debug.e(TAG, "parse apk failed!", e);
            return null;
        }

        final int type = AppInfo.TYPE_APK;
        final AppInfo obj = new AppInfo(packageName, name, null, versionCode, type);
        obj.setVersionName(versionName);
        obj.firstInstallTime = firstInstallTime;
        // Built from a package the PackageManager reports, so it is marked as installed; iconUrl
        // stays null.
        obj.appStatus = AppStatus.INSTALL_SUCCEEDED;

        return obj;
    }

    /**
     * A null pak is logged and gives null; an exception from any pak getter is logged and also
     * gives null, because obj is still unset.
     */
    public static AppInfo parse(SolleVikPak hpk) {
        if (hpk == null) {
            Debug.e(TAG, "hpk is null!");
        } else {
            AppInfo obj = null;
            try {
                final String packageName = hpk.getPackageName();
                final String name = hpk.getName();
                final int versionCode = hpk.getVersionCode();
                final String versionName = hpk.getVersionName();
                final int type = AppInfo.TYPE_HPK;
                obj = new AppInfo(packageName, name, null, versionCode, type);
                obj.setVersionName(versionName);
            } catch (final Exception e) {
                Debug.e(TAG, "parse hpk failed! hpk=" + hpk.getFile(), e);
            }
            return obj;
        }
        return null;
    }

    /**
     * A "package_name" key selects the snake_case layout; any other object is read as the
     * camelCase layout.
     */
    public static AppInfo parse(JSONObject data) {
        if (data != null) {
            if (data.has(AppInfo.COLUMN_PACKAGE_NAME)) {
                return parseNanjingJson(data);
            } else {
                return parseBeijingJson(data);
            }
        }
        return null;
    }

    /**
     * package_name and name are required: getString throws when either is missing, the exception
     * is caught below, and null is returned. All other fields fall back to defaults.
     */
    private static AppInfo parseNanjingJson(JSONObject data) {
        if (data == null) {
            return null;
        }
        AppInfo obj = null;
        try {
            final String packageName = data.getString("package_name");
            final String name = data.getString("name");
            final String iconUrl = data.optString("icon_url");
            final int versionCode = data.optInt("version_code");
            final String versionName = data.optString("version_name");

            int type = TYPE_INVALID;
            // The type comes from the file name's suffix, or from the download URL if there is no
            // file name, compared in lower case: "Game.APK" gives TYPE_APK and "game.hpk" gives
            // TYPE_HPK. If neither key is present the object is rejected.
            if (data.has("file_name")) {
                String fileName = data.optString("file_name").toLowerCase(Locale.ENGLISH);
                if (fileName.endsWith(".apk")) {
                    type = TYPE_APK;
                } else {
                    type = TYPE_HPK;
                }
            } else if (data.has("download_url")) {
                String downloadUrl = data.optString("download_url").toLowerCase(Locale.ENGLISH);
                if (downloadUrl.endsWith(".apk")) {
                    type = TYPE_APK;
                } else {
                    type = TYPE_HPK;
                }
            }
            if (type == TYPE_INVALID) {
                Debug.e(TAG, "parseNanjingJson(): can not determine the app type!\n"
                        + data.toString());
                return null;
            }

            String storeId = data.optString("store_id");
            String id = data.optString("id");
            String parentId = data.optString("pid");

            obj = new AppInfo(packageName, name, iconUrl, versionCode, type);
            obj.setVersionName(versionName);
            obj.setStoreId(storeId);
            obj.setId(id);
            obj.setParentId(parentId);
            obj.setType(type);
            obj.setDeveloperId(data.optInt("co_id", -1));
            obj.setDeveloperName(data.optString("co_name"));
            // Absent age and grade fields default to 3–6 and 0–100.
            obj.setAgeBegin(data.optInt("age_begin", 3)); // 推荐使用起始年龄
            obj.setAgeEnd(data.optInt("age_end", 6)); // 推荐使用终止年龄
            obj.setScaleBegin(data.optInt("scale_begin", 0)); // 推荐使用起始年级
            obj.setScaleEnd(data.optInt("scale_end", 100)); // 推荐使用终止年级
            obj.setByteSize(data.optLong("byte_size"));
            obj.setPrice(data.optInt("price", -1));
            obj.setDisplayCount(data.optInt("display_count", -1)); // 用户购买数
            // Seconds become milliseconds: 1500000000 gives 1500000000000. An absent value gives
            // 0, not the -1 marker, so a later merge still copies it.
            obj.setCreateTime(data.optLong("create_datetime", 0) * 1000);
            obj.setModifyTime(data.optLong("update_datetime", 0) * 1000);
            obj.setDescription(data.optString("remark"));
            obj.setScore((float) data.optDouble("score", -1));
            obj.setFileName(data.optString("file_name"));
            obj.setDownloadUrl(data.optString("download_url"));

            // optString gives "" for a missing key, so the empty check skips it. Each
            // comma-separated URL is trimmed and its spaces become %20: "a b.png, c.png" gives
            // "a%20b.png" and "c.png". An empty piece, as in "a,,b", is added as "".
            String screenUrls = data.optString("screen_url");
            if (screenUrls != null && !screenUrls.isEmpty()) {
                String [] arr = screenUrls.split(",");
                for (String screen : arr) {
                    screen = screen.trim();
                    screen = screen.replaceAll(" ", "%20");
                    obj.addScreen(screen);
                }
            }
        } catch (final Exception e) {
            Debug.e(TAG, data.toString(), e);
        }
        return obj;
    }

    /**
     * Only packageName is required here; name falls back to "" when absent.
     */
    private static AppInfo parseBeijingJson(JSONObject data) {
        if (data == null) {
            return null;
        }
        AppInfo obj = null;
        try {
            final String packageName = data.getString("packageName");
            final String name = data.optString("name");
            final String iconUrl = data.optString("iconUrl");
            final int versionCode = data.optInt("versionCode");
            final String versionName = data.optString("versionName");

            int type = TYPE_INVALID;
            // An explicit "type" number is taken as it is, so a value of -1 still rejects the
            // object.
            if (data.has("type")) {
                type = data.optInt("type");
            } else if (data.has("fileName")) {
                String fileName = data.optString("fileName");
                // Unlike the snake_case layout, this suffix test keeps letter case: "game.APK"
                // gives TYPE_HPK.
                if (fileName.endsWith(".apk")) {
                    type = TYPE_APK;
                } else {
                    type = TYPE_HPK;
                }
            }
            if (type == TYPE_INVALID) {
                Debug.e(TAG, "parseBeijingJson(): can not determine the app type!\n"
                        + data.toString());
                return null;
            }

            // This layout has no store or parent ids; the empty parentId makes hasParent false.
            String storeId = "";
            String id = data.optString("id");
            String parentId = "";

            obj = new AppInfo(packageName, name, iconUrl, versionCode, type);
            obj.setVersionName(versionName);
            obj.setStoreId(storeId);
            obj.setId(id);
            obj.setParentId(parentId);
            obj.setType(type);
            obj.setDeveloperId(data.optInt("developerId", -1));
            obj.setDeveloperName(data.optString("developerName"));
            obj.setAgeBegin(data.optInt("ageBegin", 3)); // 推荐使用起始年龄
            obj.setAgeEnd(data.optInt("ageEnd", 6)); // 推荐使用终止年龄
            obj.setScaleBegin(data.optInt("scaleBegin", 0)); // 推荐使用起始年级
            obj.setScaleEnd(data.optInt("scaleEnd", 100)); // 推荐使用终止年级
            obj.setByteSize(data.optLong("byteSize"));
            obj.setPrice(data.optInt("price", -1));
            obj.setDisplayCount(data.optInt("displayCount", -1)); // 用户购买数
            // Times are taken as given, with no seconds-to-milliseconds scaling.
            obj.setCreateTime(data.optLong("createTime", 0));
            obj.setModifyTime(data.optLong("modifyTime", 0));
            obj.setDescription(data.optString("description"));
            obj.setShortDescription(data.optString("shortDescription"));
            obj.setScore((float) data.optDouble("score", -1));
            obj.setFileName(data.optString("fileName"));
            obj.setDownloadUrl(data.optString("downloadUrl"));
            // screens is an array of objects with a "url" field. A bad element is logged and
            // skipped on its own, so it does not abort the whole parse; empty URLs are not added.
            JSONArray arr = data.optJSONArray("screens");
            if (arr != null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    String screen = null;
                    try {
                        screen = arr.optJSONObject(i).optString("url").replaceAll(" ", "%20");
                    } catch (final Exception e) {
                        Debug.e(TAG, "parse screens failed! :" + arr.optJSONObject(i), e);
                    }
                    if (screen != null && !screen.isEmpty()) {
                        obj.addScreen(screen);
                    }
                }
            }
        } catch (final Exception e) {
            Debug.e(TAG, data.toString(), e);
        }
        return obj;
    }

    /**
     * Copies every field, status and install time included. Screens are copied into this object's
     * own list, so the two instances don't share one. A null argument throws NullPointerException.
     */
    public void set(AppInfo o) {
        this.storeId = o.storeId;
        this.id = o.id;
        this.parentId = o.parentId;
        this.name = o.name;
        this.packageName = o.packageName;
        this.type = o.type;
        this.versionCode = o.versionCode;
        this.versionName = o.versionName;
        this.developerId = o.developerId;
        this.developerName = o.developerName;
        this.ageBegin = o.ageBegin;
        this.ageEnd = o.ageEnd;
        this.scaleBegin = o.scaleBegin;
        this.scaleEnd = o.scaleEnd;
        this.byteSize = o.byteSize;
        this.price = o.price;
        this.displayCount = o.displayCount;
        this.createTime = o.createTime;
        this.modifyTime = o.modifyTime;
        this.description = o.description;
        this.shortDescription = o.shortDescription;
        this.score = o.score;
        this.fileName = o.fileName;
        this.downloadUrl = o.downloadUrl;
        this.screens.clear();
        this.screens.addAll(o.screens);
        this.firstInstallTime = o.firstInstallTime;
        this.appStatus = o.appStatus;
        this.iconUrl = o.iconUrl;
    }

    /**
     * Does nothing unless both package names are equal, and throws if this packageName is null.
     * Each field is overwritten only when the other value differs from its "not supplied" marker:
     * null for strings, -1 for developerId, price, displayCount, modifyTime and score, and 0 for
     * ages, grades, versionCode and byteSize. name, type, versionName, storeId, createTime,
     * shortDescription, status and install time are never merged.
     */
    public synchronized void merge(AppInfo o) {
        if (packageName.equals(o.packageName)) {
            // Only null is skipped, so an empty id from optString still overwrites.
            if (o.id != null) {
                id = o.id;
            }
            if (o.parentId != null && !o.parentId.isEmpty()) {
                parentId = o.parentId;
            }
            if (o.developerId != -1) {
                developerId = o.developerId;
            }
            if (o.developerName != null) {
                developerName = o.developerName;
            }
            if (o.ageBegin != 0) {
                ageBegin = o.ageBegin;
            }
            if (o.ageEnd != 0) {
                ageEnd = o.ageEnd;
            }
            if (o.scaleBegin != 0) {
                scaleBegin = o.scaleBegin;
            }
            if (o.scaleEnd != 0) {
                scaleEnd = o.scaleEnd;
            }
            if (o.iconUrl != null) {
                iconUrl = o.iconUrl;
            }
            if (o.downloadUrl != null) {
                downloadUrl = o.downloadUrl;
            }
            if (o.versionCode != 0) {
                versionCode = o.versionCode;
            }
            if (o.fileName != null) {
                fileName = o.fileName;
            }
            if (o.description != null) {
                description = o.description;
            }
            if (o.byteSize != 0) {
                byteSize = o.byteSize;
            }
            if (o.price != -1) {
                price = o.price;
            }
            if (o.displayCount != -1) {
                displayCount = o.displayCount;
            }
            if (o.modifyTime != -1) {
                modifyTime = o.modifyTime;
            }
            if (o.score != -1) {
                score = o.score;
            }
            // A non-empty screen list replaces the current one with duplicates dropped:
            // ["a","b","a"] gives ["a","b"].
            if (!o.screens.isEmpty()) {
                screens.clear();
                for (String screen : o.screens) {
                    if (!screens.contains(screen)) {
                        screens.add(screen);
                    }
                }
            }
        }
    }

    public boolean hasParent() {
        // The "0" check runs after trimming, so " 0 " also means no parent, while "12" gives true.
        return parentId != null && !parentId.isEmpty() && !parentId.trim().equals("0");
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public AppStatus getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(AppStatus appStatus) {
        this.appStatus = appStatus;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public long getByteSize() {
        return byteSize;
    }

    public void setByteSize(long byteSize) {
        this.byteSize = byteSize;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public void setDisplayCount(int displayCount) {
        this.displayCount = displayCount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * The live list is returned, so changes made by the caller change this object.
     */
    public List<String> getScreens() {
        return screens;
    }

    /**
     * Joins with commas and no trailing comma: ["a","b"] gives "a,b", and an empty list gives "".
     */
    public String getScreensString() {
        if (screens.size() < 1) {
            return "";
        } else {
            StringBuilder s = new StringBuilder();
            int iMax = this.screens.size() - 1;
            for (int i = 0; i <= iMax; i++) {
                s.append(this.screens.get(i));
                if (i == iMax) {
                    break;
                }
                s.append(",");
            }
            return s.toString();
        }
    }

    /**
     * The entries are copied into this object's own list; passing null leaves it empty.
     */
    public void setScreens(List<String> screens) {
        if (this.screens == null) {
            this.screens = new LinkedList<String>();
        } else {
            this.screens.clear();
        }
        if (screens != null) {
            this.screens.addAll(screens);
        }
    }

    public void addScreen(String screen) {
        if (screens == null) {
            screens = new LinkedList<String>();
        }
        screens.add(screen);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getDeveloperId() {
        return developerId;
    }

    public void setDeveloperId(int developerId) {
        this.developerId = developerId;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public void setDeveloperName(String developerName) {
        this.developerName = developerName;
    }

    public int getAgeBegin() {
        return ageBegin;
    }

    public void setAgeBegin(int ageBegin) {
        this.ageBegin = ageBegin;
    }

    public int getAgeEnd() {
        return ageEnd;
    }

    public void setAgeEnd(int ageEnd) {
        this.ageEnd = ageEnd;
    }

    public int getScaleBegin() {
        return scaleBegin;
    }

    public void setScaleBegin(int scaleBegin) {
        this.scaleBegin = scaleBegin;
    }

    public int getScaleEnd() {
        return scaleEnd;
    }

    public void setScaleEnd(int scaleEnd) {
        this.scaleEnd = scaleEnd;
    }

    /**
     * Unknown codes are shown by number: 5 gives "type_5" and -1 gives "type_-1".
     */
    public static String toTypeName(int type) {
        if (type == TYPE_APK) {
            return "apk";
        } else if (type == TYPE_HPK) {
            return "hpk";
        }
        return "type_" + type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "AppInfo{" +
                "packageName='" + packageName + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * Only the package name counts, so two versions of one package are equal even though compareTo
     * orders them by version code.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AppInfo appInfo = (AppInfo) o;

        if (packageName != null ? !packageName.equals(appInfo.packageName)
                : appInfo.packageName != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal objects hash alike.
        return packageName != null ? packageName.hashCode() : 0;
    }

    private static String encodeUrl(String str) {
        int pos = str.lastIndexOf('/');
        if (pos != -1) {
            String prefix = str.substring(0, pos);
            String suffix = str.substring(pos + 1);
            try {
                suffix = URLEncoder.encode(suffix, "utf-8");
                suffix = suffix.replaceAll("\\+", "%20");
            } catch (Exception e) {
                e.printStackTrace();
            }
            str = prefix + "/" + suffix;
        }
        return str;
    }

    /**
     * Orders by package name, then display name, then version code. A null argument sorts after
     * this object, and a null packageName or name on either side throws NullPointerException.
     */
    @Override
    public int compareTo(AppInfo another) {
        int result = 0;
        if (this == another) {
            result = 0;
        } else if (another == null) {
            result = -1;
        } else {
            result = packageName.compareTo(another.packageName);
            if (result == 0) {
                result = name.compareTo(another.name);
                if (result == 0) {
                    if (this.versionCode < another.versionCode) {
                        result = -1;
                    } else if (this.versionCode > another.versionCode) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Negative times are clamped to 0 before formatting, so an unset -1 prints as the formatted
     * zero time. The same buffer is returned so calls can be chained.
     */
    public XLineBuf dump(XLineBuf buf) {
        buf.add("storeId         : " + storeId);
        buf.add("packageName     : " + packageName);
        buf.add("type            : " + type + "(" + toTypeName(type) + ")");
        buf.add("name            : " + name);
        buf.add("versionCode     : " + versionCode);
        buf.add("versionName     : " + versionName);
        buf.add("developerId     : " + developerId);
        buf.add("developerName   : " + developerName);
        buf.add("ageBegin        : " + ageBegin);
        buf.add("ageEnd          : " + ageEnd);
        buf.add("scaleBegin      : " + scaleBegin);
        buf.add("scaleEnd        : " + scaleEnd);
        buf.add("byteSize        : " + byteSize);
        buf.add("price           : " + price);
        buf.add("displayCount    : " + displayCount);
        buf.add("createTime      : " + createTime
                + "(" + XTools.format(XTools.min_limit(createTime, 0L)) + ")");
        buf.add("modifyTime      : " + modifyTime
                + "(" + XTools.format(XTools.min_limit(modifyTime, 0L)) + ")");
        buf.add("description     : " + description);
        buf.add("score           : " + score);
        buf.add("fileName        : " + fileName);
        buf.add("downloadUrl     : " + downloadUrl);
        buf.add("iconUrl         : " + iconUrl);
        buf.add("screens         : " + screens.toString());
        buf.add("firstInstallTime: " + firstInstallTime);
        buf.add("appStatus       : " + appStatus);
        return buf;
    }

}
