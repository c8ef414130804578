/*
 * Collects device, build, network, version and screen facts once into static fields and exposes
 * them through getters, a dump listing and an encrypted summary string. init must run before
 * anything else is read. It stores the application context that the private helpers use, then
 * fills fields in an order where later values depend on earlier ones, such as the device id built
 * from model, IMEI and the chosen MAC. Before init the getters return their initial nulls, zeros
 * and -1. MAC addresses are cached in a map shared by init, getAllMacAddress and dump.
 */
package com.sollevik.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.sollevik.util.XLineBuf;
import com.sollevik.util.XTools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SolleVik {
	
	private SolleVik() {
	}
	
	public static final String TAG = "SOLLEVIK";
	
	private static Context sContext = null;
	private static String sPackageName = null;
	
	private static int sApiLevel = 0; 
	private static String sApiName = "";
	private static String sPlatformVersion = "";
	
	private static String sModel = null;
	private static String sSN = null;
	private static String sIMEI = null;
	private static String sAndroidId = null;
	private static String sEthMac = null;
	private static String sMac = null;
	private static String sDeviceId = null;
	private static String sDeviceId32 = null;
	private static int sCpuCount = 0;
	
	private static String sVersionName = null;
	private static int sVersionCode = -1;
	
	private static int sScreenWidth = 0;		// pixel
	private static int sScreenHeight = 0;		// pixel
	private static int sDensityDpi = 0;
	
	/**
	 * Only the first call does any work; later calls, even with another context, are ignored.
	 * Storing the application context keeps the stored reference from being tied to ctx's lifetime
	 * when ctx is an activity.
	 */
	public static synchronized void init(Context ctx) {
		if(sContext == null) {
			sContext = ctx.getApplicationContext();
			
			sPackageName = sContext.getPackageName();
			
			sApiLevel = android.os.Build.VERSION.SDK_INT;
			sApiName = initApiName();
			sPlatformVersion = "Android " + android.os.Build.VERSION.RELEASE;
			
			sModel = android.os.Build.MODEL;
			sSN = android.os.Build.SERIAL;
			sIMEI = getImeiNumber();
			sAndroidId = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			sEthMac = getEthernetMacAddress();
			sMac = getMacAddress0();
			
			// Joins model, IMEI and MAC with '@', so model "X1", an empty IMEI and MAC
			// "0011223344AA" give "X1@@0011223344AA"; sDeviceId32 is derived from this text by
			// XTools.MD5 with UTF-8.
			sDeviceId = sModel + "@" + sIMEI + "@" + sMac;
			sDeviceId32 = XTools.MD5(sDeviceId, Charset.forName("UTF-8"));
			
			sCpuCount = Runtime.getRuntime().availableProcessors();
			
			initVersionInfo();
			initScreenResolution();
		}
	}
	
	/**
	 * Builds a query-string style list of the collected fields and passes it to AES.encrypt with
	 * sDeviceId32 as the key. The fields are read as they stand, so before init the text holds
	 * "null" and zeros.
	 */
	public static String getCI() {
		StringBuilder s = new StringBuilder();
		s.append("device=" + sDeviceId32);
		s.append("&package=" + sPackageName);
		s.append("&model=" + sModel);
		s.append("&sn=" + sSN);
		s.append("&imei=" + sIMEI);
		s.append("&android_id=" + sAndroidId);
		s.append("&cpu=" + sCpuCount);
		s.append("&eth_mac=" + sEthMac);
		s.append("&mac=" + sMac);
		
		s.append("&version_name=" + sVersionName);
		s.append("&version_code=" + sVersionCode);
		
		s.append("&screen_width=" + sScreenWidth);
		s.append("&screen_height=" + sScreenHeight);
		s.append("&density_dpi=" + sDensityDpi);
		
		String result = AES.encrypt(s.toString(), sDeviceId32);
		return result;
	}
	
	public static String getPackageName() {
		return sPackageName;
	}
	
	public static String getEthMac() {
		return sEthMac;
	}
	
	public static String getModel() {
		return sModel;
	}

	public static String getSN() {
		return sSN;
	}

	public static String getAndroidId() {
		return sAndroidId;
	}

	public static String getIMEI() {
		return sIMEI;
	}
	
	public static String getMacAddress() {
		return sMac;
	}

	public static String getDeviceId() {
		return sDeviceId;
	}
	
	public static String getDeviceId32() {
		return sDeviceId32;
	}
	
	public static String getVersionName() {
		return sVersionName;
	}
	
	public static int getVersionCode() {
		return sVersionCode;
	}

	public static int getCpuCount() {
		return sCpuCount;
	}

	public static int getApiLevel() {
		return sApiLevel;
	}
	
	public static String getApiName() {
		return sApiName;
	}

	public static String getPlatformVersion() {
		return sPlatformVersion;
	}

	public static int getScreenWidth() {
		return sScreenWidth;
	}
	
	public static int getScreenHeight() {
		return sScreenHeight;
	}
	
	public static int getDensityDpi() {
		return sDensityDpi;
	}
	
	/**
	 * Converts pixels to dp as px * 160 / dpi, so 1080 px at 480 dpi gives 360 dp. Before init
	 * both values are 0, and the float division yields NaN.
	 */
	public static float getDpScreenWidth() {
		return sScreenWidth * 160.0f / sDensityDpi;
	}
	
	public static float getDpScreenHeight() {
		return sScreenHeight * 160.0f / sDensityDpi;
	}
	
	private static void initVersionInfo() {
		
		// The null and -1 pair marks info not yet loaded, so a successful load is not repeated;
		// after a failure both keep those markers.
		if (sVersionName == null && sVersionCode == -1) {
			try {
				PackageInfo pi = sContext.getPackageManager().getPackageInfo(sPackageName, 0);
				if (pi != null) {
					sVersionName = pi.versionName;
					sVersionCode = pi.versionCode;
				}
			} catch (Exception e) {
				Log.e(TAG, "init version info failed!", e);
			}
		}
	}
	
	private static void initScreenResolution() {
		WindowManager wm = (WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // Below API 17 only getMetrics is used. From API 17 on, getRealMetrics is called by
        // reflection so the size covers the whole display, and getMetrics is the fallback if that
        // call fails.
        if (sApiLevel < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	display.getMetrics(dm);
		} else if(Build.VERSION_CODES.JELLY_BEAN_MR1 <= sApiLevel){
			try {
				Method method = Display.class.getMethod("getRealMetrics", DisplayMetrics.class);
	            method.invoke(display, dm);
			} catch (Exception e) {
				Log.e(TAG, "init screen resolution failed!");
				display.getMetrics(dm);
			}
        }
        
        sDensityDpi = dm.densityDpi;
        sScreenWidth = dm.widthPixels;
        sScreenHeight = dm.heightPixels;
	}
	
	private static String initApiName() {
		try {
			// Returns the name of the first VERSION_CODES constant whose value equals the running
			// SDK level; a level with no such constant yields a name like "UNKNOWN_99".
			Field[] fields = Build.VERSION_CODES.class.getDeclaredFields();
			for (Field f : fields) {
				if (f.getInt(null) == Build.VERSION.SDK_INT) {
					return f.getName();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "init api name fialed!");
		}
		
		return "UNKNOWN_" + Build.VERSION.SDK_INT;
	}
	
	/**
	 * Never returns null: a missing telephony service and a null device id both give an empty
	 * string, which then shows up as the empty middle part of sDeviceId.
	 */
	private static String getImeiNumber() {
		String result = null;
		TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getDeviceId();
		}

		if (result == null) {
			result = "";
		}

		return result;
	}

	/**
	 * Considers only interfaces with 6-byte hardware addresses. When there are several eth or wlan
	 * interfaces, the last one enumerated wins, and eth beats wlan. Returns the uppercased
	 * Bytes2Hex text, or an empty string when neither kind is found.
	 */
	private static String getEthernetMacAddress() {
		String mac_eth = null;
		String mac_wlan = null;
		try {
			Enumeration<NetworkInterface> nie = NetworkInterface.getNetworkInterfaces();
			while (nie.hasMoreElements()) {
				NetworkInterface ni = nie.nextElement();
				byte[] mac = ni.getHardwareAddress();
				if (mac != null && mac.length == 6) {
					if (ni.getName().toLowerCase(Locale.ENGLISH).startsWith("eth")) {
						mac_eth = XTools.Bytes2Hex(mac);
					}

					if (ni.getName().toLowerCase(Locale.ENGLISH).startsWith("wlan")) {
						mac_wlan = XTools.Bytes2Hex(mac);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mac_eth != null ? mac_eth.toUpperCase(Locale.ENGLISH) : (mac_wlan != null ? mac_wlan.toUpperCase(Locale.ENGLISH) : "");
	}
	
	/**
	 * Filled by the first getAllMacAddress call that finds any address, and read and written only
	 * under that method's class lock.
	 */
	private static Map<String, String> sAllMacAddress = new LinkedHashMap<String, String>();
	
	/**
	 * Returns a copy so callers cannot change the cache. When enumeration finds nothing or fails,
	 * the cache stays empty and the next call scans again. Entries are gathered in a HashMap
	 * first, so the cache follows that map's iteration order rather than the enumeration order.
	 */
	public synchronized static Map<String, String> getAllMacAddress() {
		if(!sAllMacAddress.isEmpty()) {
			return new LinkedHashMap<String, String>(sAllMacAddress);
		} else {
			Map<String, String> macs = new HashMap<String, String>();
			try {
				Enumeration<NetworkInterface> nie = NetworkInterface.getNetworkInterfaces();
				while (nie.hasMoreElements()) {
					NetworkInterface ni = nie.nextElement();
					if(ni.getName() == null || ni.getName().isEmpty()) {
						continue;
					}
					byte[] mac = ni.getHardwareAddress();
					if (mac != null && mac.length == 6) {
						macs.put(ni.getName(), XTools.Bytes2Hex(mac).toUpperCase(Locale.ENGLISH));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			sAllMacAddress.putAll(macs);
			return new LinkedHashMap<String, String>(sAllMacAddress);
		}
	}
	
	// Prefers eth, then wlan, then p2p interfaces; falls back to the first name in sorted order.
	private static String getMacAddress0() {
		String result = "";
		Map<String, String> map = getAllMacAddress();
		if(map.isEmpty()) {
			return result;
		}
		
		// Sorting makes the pick independent of map order: wlan0, eth1 and eth0 sort to eth0,
		// eth1, wlan0, and eth0's address is returned.
		List<String> keys = new ArrayList<String>(map.keySet());
		if(keys.size() > 1) {
			Collections.sort(keys);
		}
		
		for(String key : keys) {
			if(XTools.startsWithIgnoreCase(key, "eth")) {
				return map.get(key);
			}
		}
		
		for(String key : keys) {
			if(XTools.startsWithIgnoreCase(key, "wlan")) {
				return map.get(key);
			}
		}
		
		for(String key : keys) {
			if(XTools.startsWithIgnoreCase(key, "p2p")) {
				return map.get(key);
			}
		}
		
		// No preferred prefix matched, so the alphabetically first name wins, such as dummy0 over
		// rmnet0.
		result = map.get(keys.get(0));
			
		return result != null ? result : "";
	}
	
	/**
	 * Appends one line per stored value and one per cached MAC, then returns the same buffer so
	 * calls can be chained; the lines show whatever init has stored so far.
	 */
	public static XLineBuf dump(XLineBuf s) {
		s.add(" PackageName: " + SolleVik.getPackageName());
		s.add("    ApiLevel: " + SolleVik.getApiLevel());
		s.add("     ApiName: " + SolleVik.getApiName());
		s.add("    Platform: " + SolleVik.getPlatformVersion());
		s.add("       Model: " + SolleVik.getModel());
		s.add("          SN: " + SolleVik.getSN());
		s.add("        IMEI: " + SolleVik.getIMEI());
		s.add("    DeviceId: " + SolleVik.getDeviceId());
		s.add("  DeviceId32: " + SolleVik.getDeviceId32());
		s.add("    CpuCount: " + SolleVik.getCpuCount());
		s.add("      EthMac: " + SolleVik.getEthMac());
		s.add(" VersionName: " + SolleVik.getVersionName());
		s.add(" VersionCode: " + SolleVik.getVersionCode());
		s.add(" ScreenWidth: " + SolleVik.getScreenWidth());
		s.add("ScreenHeight: " + SolleVik.getScreenHeight());
		s.add("  DensityDpi: " + SolleVik.getDensityDpi());
		s.add("     dpWidth: " + SolleVik.getDpScreenWidth());
		s.add("    dpHeight: " + SolleVik.getDpScreenHeight());
		
		Map<String, String> macs = SolleVik.getAllMacAddress();
		for(Map.Entry<String, String> entry : macs.entrySet()) {
			s.add("  MacAddress: [" + entry.getKey() + ": " + entry.getValue() + "]");
		}
		
		return s;
	}
	
	public static String dump() {
		return dump(new XLineBuf()).toString();
	}

}
