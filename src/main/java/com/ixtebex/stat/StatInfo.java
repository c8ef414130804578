/*
 * Collects device and app identity values (the Ethernet or Wi-Fi MAC address, app version name and
 * code, firmware build string and a manifest channel) and joins them into a build-number string.
 * All state is static. init stores the application context that the version, channel and package
 * lookups read, and several values are cached in static fields after their first non-empty result.
 * getEBN and getEBT pass the joined string or the firmware string through EncryptUtil with the
 * fixed key and cache the output, while getEnc does the same for any caller string without
 * caching.
 */
package com.ixtebex.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class StatInfo {

    public static final String TAG = "StatInfo";

    /**
     * Set only by init. Until then the version lookups fail quietly and return their defaults,
     * while getBN dereferences it directly.
     */
    private static Context sAppCtx = null;

    /**
     * Cache for getEthernetMac. It stays empty, and the lookup is retried, until an eth interface
     * yields a MAC.
     */
    private static String sEthMac = "";

    private static String sVersionName = "";

    /**
     * Zero or below means not yet loaded, so ensureVerNameAndVerCode queries the package manager
     * again.
     */
    private static int sVersionCode = 0;

    private static final String ENCRYPT_KEY = "CHANGEME";

    private static String sEBN = null;

    private static String sEBT = null;

    /**
     * 初始化设置Application Context
     */
    public static void init(Context ctx) {
        // Keeps the application context rather than the one passed in, so the static field does
        // not hold on to an Activity.
        sAppCtx = ctx.getApplicationContext();
        // Warms the Ethernet MAC cache; the returned value is not needed here.
        getEthernetMac();
    }

    /**
     * 获取App版本名字
     */
    public static String getVersionName() {
        ensureVerNameAndVerCode();
        return sVersionName;
    }

    /**
     * 获取App版本号
     */
    public static int getVersionCode() {
        ensureVerNameAndVerCode();
        return sVersionCode;
    }

    /**
     * 获取系统版本
     */
    public static String getFirmwareVersion() {
        return Build.DISPLAY;
    }

    /**
     * 获取funbox渠道
     */
    public static String getIxtebexChannel() {
        // Returns an empty string when the context is unset, the manifest has no meta-data or the
        // key is absent, because getStringMetaData maps null to "".
        return getStringMetaData(sAppCtx, "IXTEBEX_CHANNEL");
    }

    /**
     * 拼接bn
     */
    public static String getBN() {
        StringBuilder sb = new StringBuilder();
        // Joins the fields with dashes in the order MAC, channel, version code, version name,
        // package. A null MAC appends the text "null", so with no MAC, no channel, code 3 and name
        // "1.0" the result starts "null--3-1.0-".
        sb.append(getMacAddress())
                .append("-").append(getIxtebexChannel())
                .append("-").append(String.valueOf(getVersionCode()))
                .append("-").append(getVersionName())
                .append("-").append(sAppCtx.getPackageName());
        return sb.toString();
    }

    /**
     * 获取以太网mac地址
     */
    public static String getEthernetMac() {
        // Only the first interface whose name starts with "eth" is read. If it has no hardware
        // address the cache stays empty and the next call scans again.
        if (TextUtils.isEmpty(sEthMac)) {
            String macStr = null;
            try {
                List<NetworkInterface> niList = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface ni : niList) {
                    if (ni != null) {
                        String name = ni.getName();
                        if (!TextUtils.isEmpty(name)
                                && name.startsWith("eth")) {
                            macStr = macString(ni);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while listing interfaces leaves macStr null, so the cached value is
                // kept unchanged.
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(macStr)) {
                sEthMac = macStr;
            }
        }
        return sEthMac;
    }

    /**
     * 获取手机网卡mac地址如果eth0获取不到获取wlan0mac地址
     */
    public static String getMacAddress() {
        String wlanMac = null;
        String ethMac = null;
        try {
            List<NetworkInterface> niList = Collections.list(NetworkInterface.getNetworkInterfaces());
            // The loop never breaks, so when several interfaces share a prefix the last one listed
            // wins.
            for (NetworkInterface ni : niList) {
                if (ni != null) {
                    String name = ni.getName();
                    if (!TextUtils.isEmpty(name)) {
                        if (name.startsWith("wlan")) {
                            wlanMac = macString(ni);
                        } else if (name.startsWith("eth")) {
                            ethMac = macString(ni);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ethernet takes priority. Wi-Fi is used only when no eth address was found, and null is
        // returned when neither was.
        if (TextUtils.isEmpty(ethMac)) {
            if (TextUtils.isEmpty(wlanMac)) {
                ethMac = null;
            } else {
                ethMac = wlanMac;
            }
        }

        return ethMac;
    }

    /**
     * Formats a hardware address as upper-case hex pairs joined by colons. Returns null when the
     * interface has no address or the address has zero bytes.
     */
    private static String macString(NetworkInterface ni) {
        byte[] macBytes = null;
        String mac = "";
        try {
            macBytes = ni.getHardwareAddress();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (macBytes == null) {
            return null;
        }

        int len = macBytes.length;
        for (int i = 0; i < len; i++) {
            // Negative bytes sign-extend, so -85 gives "ffffffab" and keeping the last two
            // characters yields "ab". A byte of 5 gives "5", which is padded to "05".
            String hex = Integer.toHexString(macBytes[i]);
            if (hex != null) {

                int hexLen = hex.length();
                if (hexLen >= 2) {
                    hex = hex.substring(hexLen - 2, hexLen);
                } else if (hexLen == 1) {
                    hex = "0" + hex;
                } else {
                    hex = "00";
                }

                if (i != len - 1) {
                    mac = mac + hex + ":";
                } else {
                    mac = mac + hex;
                }
                if (i == len - 1) {
                    // The string is returned as soon as the last byte is appended, so bytes {0x00,
                    // 0x1A, 0xAB} become "00:1A:AB".
                    return mac.toUpperCase();
                }
            }
        }
        return null;
    }

    private static void ensureVerNameAndVerCode() {
        // Retries on every call until both a non-empty name and a positive code have been read.
        // Any failure, including a missing context before init, leaves the previous values in
        // place.
        if (TextUtils.isEmpty(sVersionName) || sVersionCode <= 0) {
            try {
                PackageInfo pkgInfo = sAppCtx.getPackageManager().getPackageInfo(sAppCtx.getPackageName(), 0);
                if (pkgInfo != null) {
                    sVersionName = pkgInfo.versionName;
                    sVersionCode = pkgInfo.versionCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static int getIntMetaData(Context context, String key) {
        Bundle metaData = getMetaData(context);
        int value = 0;
        if (metaData != null) {
            value = metaData.getInt(key);
        }
        return value;
    }

    private static String getStringMetaData(Context context, String key) {
        Bundle metaData = getMetaData(context);
        String value = null;
        if (metaData != null) {
            value = metaData.getString(key);
        }
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Reads the application's manifest meta-data bundle. Returns null for a null context, an
     * unknown package or an app without meta-data.
     */
    private static Bundle getMetaData(Context context) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            Bundle metaData = null;
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (null != appInfo) {
                    metaData = appInfo.metaData;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return metaData;
        }
        return null;
    }

    public static String getEBN() {
        // The encrypted value is cached only when non-empty, so an empty result is attempted again
        // on the next call.
        if (TextUtils.isEmpty(sEBN)) {
            String bn = getBN();
            Log.d(TAG, "bn=" + bn);
            String ebn = EncryptUtil.encrypt(bn, ENCRYPT_KEY);
            Log.d(TAG, "ebn=" + ebn);
            if (!TextUtils.isEmpty(ebn)) {
                Log.d(TAG, "dec ebn=" + EncryptUtil.decrypt(ebn, ENCRYPT_KEY));
                sEBN = ebn;
            }
        }
        return sEBN;
    }

    public static String getEBT() {
        if (TextUtils.isEmpty(sEBT)) {
            // Same caching rule as getEBN, applied to the firmware display string.
            String bt = getFirmwareVersion();
            Log.d(TAG, "bt=" + bt);
            String ebt = EncryptUtil.encrypt(bt, ENCRYPT_KEY);
            Log.d(TAG, "ebt=" + ebt);
            if (!TextUtils.isEmpty(ebt)) {
                Log.d(TAG, "dec ebt=" + EncryptUtil.decrypt(ebt, ENCRYPT_KEY));
                sEBT = ebt;
            }
        }
        return sEBT;
    }

    public static String getEnc(String s) {
        // Null or empty input, or an exception from the encryption, yields an empty string.
        if (!TextUtils.isEmpty(s)) {
            try {
                return EncryptUtil.encrypt(s, ENCRYPT_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
