/*
 * Shows a text overlay of app, device, download and memory details. Constructing the view adds it
 * to the WindowManager as a full-screen window that takes no touch or focus. update() gathers app,
 * device, account, download, package and update lines into a reusable XLineBuf and copies them
 * into cacheTop. It then gathers memory figures into cacheMem and posts a repaint. onDraw renders
 * cacheTop down the left, the getEthMac() value at the bottom right and cacheMem at the top right,
 * but only while the market's debug flag is set.
 */
package com.lorrotra.store.family.view;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.update.FUpdateManager;
import com.lorrotra.store.family.update.FUpdateTask;
import com.sollevik.core.Debug;
import com.sollevik.core.SolleVik;
import com.sollevik.graphics.ColorString;
import com.sollevik.util.CycleCache;
import com.sollevik.util.XLineBuf;
import com.sollevik.util.XTools;
import com.sollevik.util.XUtil;

import java.util.List;
import java.util.Map;

import shine.download.XDownloadManager;
import shine.download.XDownloadTask;

public class Console extends View {
	private static final String TAG = "console";

	private WindowManager wm;
	private WindowManager.LayoutParams wmParams;

	private Paint paint;
	private Paint debug;
	private Paint shadow;
	private Paint paintClear;
	private ActivityManager am;
	private ActivityManager.MemoryInfo memInfo;
	private Runtime runtime;
	private AppsMarket market;
	private String packageName;
	private String versionName;
	private int versionCode;
	private int apiLevel;
	private String apiName;
	private String platformVersion;
	private String ip;
	private int densityDpi;
	private int screenWidth;
	private int screenHeight;
	private int dpWidth;
	private int dpHeight;

	private int cpuNum;
	private String model;
	private String imei;
	private String mac;
	private String sn;
	private String deviceId;
	private String deviceId32;

	private long memFree;
	private long memTotal;
	private long memMax;
	private long memAvailable;

	/**
	 * Scratch buffer used twice per update: it is filled for the top block and copied out, then
	 * reset and filled again for the memory block.
	 */
	private XLineBuf info;
	private CycleCache<String> cacheTop;
	/**
	 * Created with 4, matching the four memory lines that update writes.
	 */
	private CycleCache<String> cacheMem;
	/**
	 * Set when debug turns off, so cacheTop is cleared and repainted only once on that transition.
	 * It is reset to false whenever debug is on.
	 */
	private boolean isClear;

	public Console(Context context) {
		super(context);
		init(context);
	}

	public Console(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		Debug.i(TAG, "console init....");
		
		setFocusable(false);
		setClickable(true);

		info = new XLineBuf();
		cacheTop = new CycleCache<String>(40);
		cacheMem = new CycleCache<String>(4);
		isClear = false;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(12);
		paint.setColor(0xffff0000);
		paint.setTypeface(Typeface.create("Courier New", Typeface.NORMAL));
		paint.setShadowLayer(3, 0, 0, 0xaa666666);

		debug = new Paint();
		debug.setAntiAlias(true);
		debug.setTextSize(12);
		debug.setColor(0xff00ff00);
		debug.setTypeface(Typeface.create("Courier New", Typeface.NORMAL));
		debug.setShadowLayer(3, 0, 0, 0xaa666666);

		shadow = new Paint();
		shadow.setAntiAlias(true);
		shadow.setTextSize(12);
		shadow.setStyle(Paint.Style.STROKE);
		shadow.setStrokeWidth(2);
		shadow.setColor(0xaaaaaaaa);
		shadow.setTypeface(Typeface.create("Courier New", Typeface.NORMAL));

		paintClear = new Paint();
		paintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		runtime = Runtime.getRuntime();
		memInfo = new ActivityManager.MemoryInfo();
		market = AppsMarket.app;

		packageName = SolleVik.getPackageName();
		versionName = SolleVik.getVersionName();
		versionCode = SolleVik.getVersionCode();
		apiLevel = SolleVik.getApiLevel();
		apiName = SolleVik.getApiName();
		platformVersion = SolleVik.getPlatformVersion();
		cpuNum = SolleVik.getCpuCount();
		ip = XUtil.getLocalIpAddress();
		densityDpi = SolleVik.getDensityDpi();
		screenWidth = SolleVik.getScreenWidth();
		// The height used for the window and for the bottom line is the screen height minus 200
		// px.
		screenHeight = SolleVik.getScreenHeight() - 200;
		// Converts pixels to dp as px × 160 / dpi; for example, 1920 px at 320 dpi is 960 dp.
		dpWidth = (int)(screenWidth * 160f / densityDpi);
		dpHeight = (int)(screenHeight * 160f / densityDpi);

		model = SolleVik.getModel();
		imei = SolleVik.getIMEI();
		mac = SolleVik.getMacAddress();
		sn = SolleVik.getSN();
		deviceId = SolleVik.getDeviceId();
		deviceId32 = SolleVik.getDeviceId32();

		// 设置window type
		wmParams = new WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		wmParams.format = PixelFormat.TRANSLUCENT; // 半透明
		// NOT_TOUCHABLE and NOT_FOCUSABLE let input reach the windows underneath.
		wmParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.width = screenWidth;
		wmParams.height = screenHeight;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; // 横屏
		// The view attaches itself here, so each constructed Console adds one more overlay window.
		wm.addView(this, wmParams);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Lines step down 20 px from y = 20 at x = 10. The bracketed colour tags inside each line
		// are handled by ColorString.
		int offsetY = 20;

		if (market.isDebug() == true) {
			for (String line : cacheTop.elements()) {
				ColorString.valueOf(line).draw(canvas, 10, offsetY, paint);
				offsetY += 20;
			}
			
			// The label is right-aligned by summing its per-character widths and subtracting the
			// total from screenWidth.
			String text = "[" + SolleVik.getEthMac() + "] ";
			float[] widths = new float[text.length()];
			paint.getTextWidths(text, widths);
			float textWidth = 0;
			for (int i = 0; i < widths.length; i++) {
				textWidth += widths[i];
			}
			float offsetX = screenWidth - textWidth;
			float offsetY1 = screenHeight - 20;
			ColorString.valueOf(text).draw(canvas, offsetX, offsetY1, paint);
			
			// The memory column starts the width of 30 'X' characters in from the right edge, so
			// it stays in place as the values change length.
			text = XTools.repeat("X", 30);
			widths = new float[text.length()];
			paint.getTextWidths(text, widths);
			textWidth = 0;
			for (int i = 0; i < widths.length; i++) {
				textWidth += widths[i];
			}
			offsetX = screenWidth - textWidth;
			offsetY1 = 20;
			for (String line : cacheMem.elements()) {
				ColorString.valueOf(line).draw(canvas, offsetX, offsetY1, paint);
				offsetY1 += 20;
			}
		}
	}

	public synchronized void update() {
		// With debug off only cacheTop is cleared. cacheMem keeps its lines, but onDraw draws
		// neither cache.
		if (AppsMarket.app.isDebug() == false) {
			if (!isClear) {
				isClear = true;
				cacheTop.reset();
				notifyRepaint();
			}
		} else {
			isClear = false;

			// The IP read at construction may be missing, so it is fetched again on each update
			// until one is found.
			if (ip == null || ip.isEmpty()) {
				ip = XUtil.getLocalIpAddress();
			}
			
			info.reset();

			info.add("[[#CYAN]FAMILY[-]][" + packageName + "] " + versionName + " (" + versionCode + ") - " + market.store_id() + " - " + market.host_prefix);
			info.add("API level " + apiLevel + " [#MAGENTA]" + apiName + "[-] (" + platformVersion + ") " + screenWidth + "x" + screenHeight + " " + densityDpi + "dpi (" + dpWidth + "x" + dpHeight + " dp)");
			info.add("device: cpus=" + cpuNum + ", ip=" + ip + ", model=" + model + ", imei=" + imei + ", mac=" + mac + ", sn=" + sn + ", device=" + deviceId32 + " (" + deviceId + ")");
			info.add(" sollevik: client_id=" + market.client_id + ", uid=" + market.uid + ", token=" + market.token);
			
			StringBuilder macs = new StringBuilder();
			for (Map.Entry<String, String> entry : SolleVik.getAllMacAddress().entrySet()) {
				macs.append("[" + entry.getKey() + ":" + entry.getValue() + "] ");
			}
			info.add("  macs: " + macs.toString());
			info.add("   usb: " + AppsMarket.usbRootDir);

			// Decodes the bitmask into names. A value with the SYSTEM and UPDATED_SYSTEM bits
			// prints as the number followed by "( SYSTEM UPDATED_SYSTEM )".
			int tAppType = XUtil.getAppInstallType(market, packageName);
			StringBuilder sAppType = new StringBuilder();
			sAppType.append(tAppType);
			sAppType.append(" (");
			if ((tAppType & XUtil.APP_INSTALL_TYPE_USER) != 0) {
				sAppType.append(" USER");
			}
			if ((tAppType & XUtil.APP_INSTALL_TYPE_SYSTEM) != 0) {
				sAppType.append(" SYSTEM");
			}
			if ((tAppType & XUtil.APP_INSTALL_TYPE_UPDATED_SYSTEM) != 0) {
				sAppType.append(" UPDATED_SYSTEM");
			}
			sAppType.append(" )");

			info.add("  type: %s", sAppType.toString());
			info.add("  self: %s", market.getSelfUpdater().getStateName());

			info.add("---- [#CYAN]download task info[-] ----");
			XDownloadManager xdm = market.getDownloadManager();

			info.add("start time: " + XTools.format(xdm.getStartTime()));
			info.add("total recv: " + XTools.toHRSize(xdm.getRecvBytes()) + "(" + xdm.getRecvBytes() + ")");
			info.add("     speed: " + XTools.toHRSize(xdm.getSpeed()) + "/s");

			List<XDownloadTask> tasks = xdm.elements();
			// One AccessInfo object is refilled for each task, and null entries in the list are
			// skipped.
			XDownloadTask.AccessInfo accessInfo = new XDownloadTask.AccessInfo();
			for (XDownloadTask task : tasks) {
				if (task != null) {
					task.getAccessInfo(accessInfo);
					info.add("[" + accessInfo.extraPackage + "] " + accessInfo.extra + " " + accessInfo.getProcessInfo() + " > " + accessInfo.url);
				}
			}

			info.add("---- [#CYAN]current package info[-] ([#Lime]Installed[-], [#Blue]Non-Installed[-]) ----");
			if (AppsMarket.curPackageName != null) {
				// 当前执行的 package
				List<String> children = market.getDBManager().getChildren(AppsMarket.curPackageName);
				int idx = 0;
				int iMax = children.size();
				StringBuilder cs = new StringBuilder();
				// Lime marks an installed package and Blue one that is not installed, matching the
				// legend line above.
				String color = market.isInstalled(AppsMarket.curPackageName) ? "#Lime" : "#Blue";

				// 当前行, 遍历时候要同步显示
				info.add("[[" + color + "]" + AppsMarket.curPackageName + "[-] (" + iMax + ")] ");
				for (String child : children) {
					String shortName = child;
					if (child.startsWith("com.sollevik.ed.SolleVik.")) {
						// 19 is the length of "com.sollevik.ed.SolleVik.", and 9 below is the length of
						// "com.lorrotra.".
						shortName = child.substring(19);
					} else if (child.startsWith("com.lorrotra.")) {
						shortName = child.substring(9);
					}

					color = market.isInstalled(child) ? "#Lime" : "#Blue";
					cs.append("[" + color + "]" + shortName + "[-] ");
					idx++;
					// Children are packed 16 per line, and the remainder is flushed after the last
					// one. For example, 35 children give lines of 16, 16 and 3; with none, only
					// the header line appears.
					if (idx % 16 == 0 || idx >= iMax) {
						info.add("  " + cs.toString());
						cs.delete(0, cs.length());
					}
				}
			}

			info.add("---- [#CYAN]update info[-] ----");
			// Each queued update name is looked up and printed through its toString.
			if (market.getUpdateManager().size() > 0) {
				FUpdateManager xum = market.getUpdateManager();

				List<String> packageNames = xum.elements();
				for (String name : packageNames) {
					FUpdateTask task = xum.lookup(name);
					info.add("[ff0000ff]" + task.toString());
				}
			}
			
			// The reset before putAll leaves the cache holding only this pass's lines.
			cacheTop.reset();
			cacheTop.putAll(info.lines());

			info.reset();
			am.getMemoryInfo(memInfo);

			// free, total and max describe this process's Java heap, taken from Runtime. availMem
			// is the system-wide figure filled in by ActivityManager.
			memFree = runtime.freeMemory();
			memTotal = runtime.totalMemory();
			memMax = runtime.maxMemory();
			memAvailable = memInfo.availMem;
			// %12d right-aligns the raw byte count in 12 columns, ahead of the human-readable
			// size.
			info.add("    free: %12d %s", memFree, XTools.toHRSize(memFree));
			info.add("   total: %12d %s", memTotal, XTools.toHRSize(memTotal));
			info.add("     max: %12d %s", memMax, XTools.toHRSize(memMax));
			info.add("availMem: %12d %s", memAvailable, XTools.toHRSize(memAvailable));

			cacheMem.reset();
			cacheMem.putAll(info.lines());

			notifyRepaint();
		}
	}

	private void notifyRepaint() {
		// Posting makes invalidate run on the view's UI thread, so update itself can run off that
		// thread.
		post(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key and touch events are only logged. Returning false leaves them unhandled by this
		// view.
		Debug.e(TAG, "0--dispatchKeyEvent: " + event);
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Debug.e(TAG, "1--dispatchTouchEvent: " + event);
		return false;
	}

}
