/*
 * Acts as the process-wide hub of an Android app store: onCreate() builds every manager,
 * initializes them in a fixed order and starts the main loop. Once the installed launcher list has
 * loaded, it restores download records and registers launchers for update checks. Shared state
 * lives here for other code to reach through getInstance(): download records by package,
 * install-failure messages, owned apps, session ids and the current storage root. heartbeat() fans
 * periodic work out to downloads, the console, USB polling and the updaters. A USB mount switches
 * where packs and downloads are stored. Package add and remove events reach registered observers
 * through addAppInfo() and deleteAppInfo().
 */
package com.lorrotra.store.family;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lorrotra.store.family.client.FamilyClient;
import com.lorrotra.store.family.debug.DebugServer;
import com.lorrotra.store.family.downloads.DownloadInfo;
import com.lorrotra.store.family.entity.FAppInfoManager;
import com.lorrotra.store.family.entity.FLoadInstalledAppsCallBack;
import com.lorrotra.store.family.install.TemplateManager;
import com.lorrotra.store.family.sdk.ThirdPartySdk;
import com.lorrotra.store.family.update.FSelfUpdater;
import com.lorrotra.store.family.update.FUpdateManager;
import com.lorrotra.store.family.util.Utils;
import com.lorrotra.store.family.view.Console;
import com.sollevik.core.Const;
import com.sollevik.core.Debug;
import com.sollevik.core.SolleVik;
import com.sollevik.core.Trigger;
import com.sollevik.http.HTTPClient;
import com.sollevik.http.HTTPRequest;
import com.sollevik.http.HTTPResponse;
import com.sollevik.provider.AuthManager;
import com.sollevik.provider.AuthUser;
import com.sollevik.request.RequestQueue;
import com.sollevik.store.AppInfo;
import com.sollevik.store.AppStatus;
import com.sollevik.store.LoginManager;
import com.sollevik.store.db.DBManager;
import com.sollevik.util.SolleVikPak;
import com.sollevik.util.XTools;
import com.sollevik.util.XUtil;
import com.sollevik.x.XPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import shine.download.XDownload;
import shine.download.XDownloadManager;
import shine.download.XDownloadTask;

/**
 * Registers itself as the activity lifecycle listener in onCreate(), but every callback below is
 * empty.
 */
public class AppsMarket extends Application implements ActivityLifecycleCallbacks {
	public static final String TAG = "sollevik.AppsMarket";

	/**
	 * Set in the constructor, so getInstance() and the static directory helpers work only after
	 * Android has created the Application. Before that, app is null and getSolleVikDirectory()
	 * would throw.
	 */
	public static AppsMarket app;
	public static AppsMarket getInstance() { return app; }
	
	public ThirdPartySdk thirdPartySdk;

	private boolean debug = false;
	/**
	 * True selects the phone storage root and false selects the USB root. The value is loaded from
	 * and persisted to the "isLocalPath" preference.
	 */
	private boolean isLocalPath = true; //是否使用本地路径 就是是否使用手机存储
	public static Set<String> checkedChildUpdateSet = new HashSet<String>();
	public static boolean hasDevice = true;
	public static boolean openDeviceDialog = false;
	public static boolean openCamearDialog = false;
	/**
	 * Set by initialize() at startup and kept current by checkUSBDevice() on each USB poll.
	 */
	public static boolean hasUsbDevice = false; //是否检测到U盘
	/**
	 * The mount point of the first USB device, or null when none is mounted.
	 * getSolleVikDirectory() reads it only when isLocalPath is false.
	 */
	public static String usbRootDir = null;

	public static String curPackageName = null;
	
	public AppsMarket() { app = this; }

	private boolean msgShowed=false;

	/**
	 * A plain flag with no behaviour attached here; callers set it and read it back through
	 * isMsgShowed().
	 */
	public void setMsgShowed(boolean res){
		msgShowed=res;
	}
	
	public boolean isMsgShowed(){
		return msgShowed;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Debug.d(TAG, "onCreate");

		// Runs first because the logging just below already queries screen metrics from it.
		SolleVik.init(this);
		
		Debug.d(TAG, SolleVik.getScreenWidth() + "x" + SolleVik.getScreenHeight() + ", " + SolleVik.getDensityDpi());
		Debug.e(TAG, SolleVik.dump() + "----");
		
		// Must run before FamilyClient is built at the client line, which takes store_id and
		// host_prefix, and before initialize(), which compares store_id().
		loadMetaData();
		// Installed right after the metadata is read, so failures in the rest of setup reach the
		// crash handler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		observers = new ArrayList<PackageChangeObserver>();
		loginObserver=new ArrayList<>();
		ownedAppInfoMap = new LinkedHashMap<String, AppInfo>();
		ownedLock = new ReentrantLock();
		// Must exist before initialize() reads the "debug" and "isLocalPath" keys, and before
		// FSelfUpdater receives it.
		prefs = new XPreferences(this, "sollevik_prefs");
	    dbManager = new DBManager(this);
		client = new FamilyClient(this, store_id, host_prefix);
		
		requestQueue = new RequestQueue();
		backRequestQueue = new RequestQueue(8, 8);

		mVolley=new VolleyManager(this);
		appInfoManager = new FAppInfoManager(this);
		
		authManager = new AuthManager(this.getContentResolver());
		loginMgr = new LoginManager(this);
		
		downloadManager = new XDownloadManager(this, 3);
		selfUpdater = new FSelfUpdater(prefs);
		updateManager = new FUpdateManager(this);
		
		templateManager = new TemplateManager(this);
		
		tickableManager = new TickableManager();
		
		debugServer = new DebugServer();
		
		console = new Console(this);

	    triDownload = new Trigger(700);
	    triConsole = new Trigger(700);
	    triCheckUSBDevice = new Trigger(3000);
		mMainLoop = new MainLoop(this);
		
		// ----------------------
		initialize();

		// Construction and initialization are split, so every manager object exists before any of
		// them runs init().
		debugServer.start();

		dbManager.init();
		requestQueue.start();

		appInfoManager.init();

		downloadManager.init();
		selfUpdater.init();
		updateManager.init();

		templateManager.init();
		
		// Registered only after initialization, so the (empty) lifecycle callbacks never see a
		// half-built application.
		AppsMarket.this.registerActivityLifecycleCallbacks(this);
		
		// Started only after every manager has been initialized.
		mMainLoop.start();
		
		
		// Restoring download records waits for the installed list to load, because
		// restoreDownloadInfo() drops tasks whose package is already installed. The installed
		// store launchers are then registered for update checks.
		appInfoManager.loadInstalledLaunchers(new FLoadInstalledAppsCallBack() {
			@Override
			public void onLoadFinish(List<AppInfo> list) {
				restoreDownloadInfo();
				getInstalledSolleVikLaunchers();
			}
		});
		
		// A separate AuthManager used here only to log the stored user at startup; the authManager
		// field is not touched.
		AuthManager aum = new AuthManager(this.getContentResolver());
		Debug.e(TAG, "aum: " + aum + "\n");
		AuthUser au = aum.getAuthUser();
		if (au != null) {
			Debug.e(TAG, "found: uid=" + au.getUid() + 
					", state=" + au.getState() +
					"\n");
		}

		// Calls the no-argument overload defined further down, not Context.startService(Intent).
		startService();
	}
	

	/**
	 * Filled by loadMetaData(); fields stay null, or 0 for client_id, when the manifest metadata
	 * cannot be read.
	 */
	public String store_id;
	public int client_id;
	public String host_prefix;
	public String crash_server;
	
	/**
	 * Reads store_id, client_id, host_prefix and crash_server from the manifest meta-data. It
	 * then instantiates the class named by third_party_sdk through its no-argument constructor.
	 * Any failure is logged and leaves thirdPartySdk null.
	 */
	private void loadMetaData() {
		Context ctx = this.getApplicationContext();
		PackageManager pm = ctx.getPackageManager();
		if (pm != null) {
			ApplicationInfo ai = null;
			try {
				// On failure ai stays null, so none of the fields below are assigned.
				ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			}
			catch (Exception e) {
				Debug.e(TAG, "load metadata failed!", e);
			}
			
			if (ai != null) {
				store_id = ai.metaData.getString("store_id");
				client_id = ai.metaData.getInt("client_id");
				host_prefix = ai.metaData.getString("host_prefix");
				crash_server = ai.metaData.getString("crash_server");

				String className = null;
				try {
					className = ai.metaData.getString("third_party_sdk");
					// A missing "third_party_sdk" entry gives a null class name.
					// Class.forName(null) then throws, and the catch logs it.
					thirdPartySdk = (ThirdPartySdk) Class.forName(className).newInstance();
				} catch (Exception e) {
					Debug.e(TAG, "load third party sdk[" + className + "] failed!", e);
				}
			}
		}
	}

	private void initialize() {

		// Stored preferences override the field defaults only when the key exists, so a fresh
		// install keeps debug off and local path on.
		if (prefs.contains("debug")) {
			debug = prefs.getBoolean("debug", false);
		}

		if (prefs.contains("isLocalPath")) {
			isLocalPath = prefs.getBoolean("isLocalPath", false);
		}
		
		// A startup snapshot; checkUSBDevice() re-reads the mount point on each poll afterwards.
		usbRootDir = XUtil.getFirstUsbMountPoint();

		if (usbRootDir != null) {
			hasUsbDevice = true;

			// For one particular store_id, USB storage is never used even when a device is
			// mounted. heartbeat() skips USB polling for that same id.
			if (AppsMarket.getInstance().store_id().equals("letv"))
				hasUsbDevice = false;

		}
		else
			hasUsbDevice = false;
		

		// Created in order root, hpk, download. mkdirs() also creates missing parents, so a
		// failure on the root does not on its own stop the subdirectories.
		String[] dirs = {
				getSolleVikDirectory(),
				getSolleVikHpkDirectory(),
				getSolleVikDownloadDirectory(),
		};
		for (String path : dirs) {
			try {
				File f = new File(path);
				if (!f.exists())
					f.mkdirs();
			}
			catch (Exception e) {
				Debug.e(TAG, "make dirs failed! [" + path + "]");
			}
		}
		
	}

	/**
	 * Null until initSolleVikDirectory() first runs; after that it holds either the chosen root or
	 * the empty string.
	 */
	private static String sSolleVikDirectory = null;
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * External storage is preferred, else the data directory. Either way the result is cached in
	 * sSolleVikDirectory, so later local-mode calls do not probe storage again.
	 */
	private static synchronized String initSolleVikDirectory() {
		File f = null;
		
		if (isExternalStorageAvailable())
			f = Environment.getExternalStorageDirectory();
		else
			f = Environment.getDataDirectory();

		// An unusable root caches the empty string. Because that is non-null, later local-mode
		// calls return it without probing storage again.
		if ((f == null) || (!f.exists()) || (!f.canRead()) || (!f.canWrite())) {
			sSolleVikDirectory = "";
			return sSolleVikDirectory;
		}
		else {
			// For example, external root /sdcard gives /sdcard/sollevik.
			sSolleVikDirectory = XTools.path(f.getAbsolutePath(), "sollevik");
			return sSolleVikDirectory;
		}

	}
	
	private ConnectivityManager connManager;
	/**
	 * Gate for notifyObservers(): set by setChanged() and cleared when a notification is taken, so
	 * each setChanged() yields at most one delivery.
	 */
	private boolean changed = false;
	
	/**
	 * Guarded by synchronized(this) in add, delete and notify.
	 */
	private List<PackageChangeObserver> observers = new ArrayList<>();
	/**
	 * Unlike observers, this list is read and written without any lock.
	 */
	private List<LoginObserver> loginObserver = new LinkedList<>();
	
	public boolean isNetworkAvailable() {
		NetworkInfo ni = connManager.getActiveNetworkInfo();
		// False when there is no active network at all, not only when it is disconnected.
		return ni != null ? ni.isConnected() : false;
	}
	
	public interface LoginObserver {
		/**
		 * Receives the raw JSON passed to notifyLoginObservers().
		 */
		void onLoginResult(JSONObject data);
	}
	
	//包信息变化接口
	public interface  PackageChangeObserver {
		/**
		 * onAddPackage receives the AppInfo passed to notifyObservers(); onDeletePackage receives
		 * the package name string.
		 */
		void onAddPackage(AppInfo info);
		void onDeletePackage(String pkg);
	}

	public interface LoadInstalledAppsCallBack {
		void onLoadFinish(List<AppInfo> list);
	}
	
	/**
	 * In local mode this returns the cached root once one is set. In USB mode it returns <usb
	 * root>/sollevik, falling back to internal storage when no USB root is known. It dereferences
	 * app, so it is valid only after the Application exists.
	 */
	public static String getSolleVikDirectory() {
		String dir = null;
		if (app.isLocalPath) {
			dir = sSolleVikDirectory;
			if (dir != null)
				return dir;
		} else {
			if (usbRootDir != null) {
				dir = XTools.path(usbRootDir, "sollevik");
				if (dir != null)
					return dir;
			}
		}


		// Reached in local mode before the cache is set, or in USB mode with no known USB root.
		// Either way the fallback also fills the local-mode cache.
		dir = initSolleVikDirectory();
		return dir;
	}
	
	/**
	 * Resolves pathname under whichever root the current mode selects, for example "hpk" gives
	 * <root>/hpk.
	 */
	public static String getSolleVikDirectory(String pathname) {
		return XTools.path(getSolleVikDirectory(), pathname);
	}

	/**
	 * Both this and the download directory follow the current mode, so switching isLocalPath moves
	 * them on the next call.
	 */
	public static String getSolleVikHpkDirectory() {
		return XTools.path(getSolleVikDirectory(), "hpk");
	}

	public static String getSolleVikDownloadDirectory() {
		return XTools.path(getSolleVikDirectory(), "download");
	}
	
	public boolean isDebug() { return debug; }
	public void setDebug(boolean enabled) {
		// Acts only on a real change. Setting the same value neither writes the preference nor
		// broadcasts.
		if (this.debug != enabled) {
			this.debug = enabled;

			if ((app != null) && (app.prefs != null))
				app.prefs.put("debug", enabled);
			
			Intent intent = new Intent("com.sollevik.store.DEBUG_SET");
			intent.putExtra("debug", this.debug);
			// Tells other components of the new state through a system broadcast carrying the
			// "debug" extra.
			sendBroadcast(intent);
		}
	}
	
	public boolean isLocalPath() { return isLocalPath;}
	/**
	 * Only persists the mode, with no broadcast. The directory getters read isLocalPath on every
	 * call, so they follow the change right away.
	 */
	public void setLocalPath(boolean enabled) {
		if(this.isLocalPath != enabled) {
			this.isLocalPath = enabled;

			if ((app != null) && (app.prefs != null))
				app.prefs.put("isLocalPath", enabled);
		}
	}

	public void toggleDebug() { this.setDebug(!this.debug); }
	private String app_id;
	private String token_id;

	public static String getUsbRootDir() { return usbRootDir; }


	// SDK 相关
	public com.lorrotra.store.family.sdk.SolleVikSDK sdk;
	public String m_token;
	public String m_type;
	public String m_uid;
	public String m_username;
	public String token;
	public String uid;

	/**
	 * Lazily created once. Later calls with a different activity keep the first SDK instance.
	 */
	public void initSolleVikSDK(Activity activity) {
		if (sdk == null) {
			sdk = com.lorrotra.store.family.sdk.SolleVikSDK.init(activity);
		}
	}

	/**
	 * Package name to its download record. It is a plain HashMap with no locking, so it is meant
	 * to be used from one thread.
	 */
	private Map<String, DownloadInfo> downloadInfoMap = new HashMap<String, DownloadInfo>();
	/**
	 * Package name to the last install-failure message; put() replaces any earlier message for the
	 * same package.
	 */
	private Map<String, String> installFailedInfoMap = new HashMap<String, String>();

	private LoginManager loginMgr;

	private Trigger triDownload;
	private Trigger triConsole;
	private Trigger triCheckUSBDevice;

	/**
	 * Each step below decides through its own Trigger whether to run on this tick, so calling
	 * heartbeat() often is expected.
	 */
	public void heartbeat(long now, long dt) {
		
		// 处理下载进度
		this.updateDownloadProcess(now, dt);
		// 控制台 更新
		this.updateConsole(now, dt);
		
		// Same store_id exception as in initialize(): that store never polls for USB devices.
		if (!AppsMarket.getInstance().store_id().equals("letv")) {
			this.checkUSBDevice(now, dt);
		}

		selfUpdater.heartbeat(now, dt);
		updateManager.heartbeat(now, dt);
		
		templateManager.heartbeat(now, dt);
		tickableManager.heartbeat(now, dt);
	}

	private void updateConsole(long now, long dt) {
		if (triConsole.test(dt)) {
			// Failures are logged so one bad console update does not abort the rest of
			// heartbeat().
			try { console.update(); }
			catch (Exception e) { Debug.e(TAG, "call console.update() failed!", e); }
		}
	}
	
	protected void updateDownloadProcess(long now, long dt) {
		if (triDownload.test(dt)) {
			// Iterates a snapshot of the package names, so the loop is unaffected if records are
			// added or removed while progress is reported.
			List<String> keys = new LinkedList<String>(AppsMarket.getInstance().getDownloadingPackages());
			for (String key : keys) {
				DownloadInfo di = AppsMarket.getInstance().getDownloadInfo(key);
				if (di != null) {
					// A record whose task is no longer known to the download manager is skipped
					// silently.
					XDownloadTask task = downloadManager.lookup(di.getDownloadId());
					if (task != null) {
						// Caught per record, so one failing report does not stop the others.
						try { di.reportProgress(task.state(), task.getCurBytes(), task.getTotalBytes()); }
						catch (Exception e) { Debug.w(TAG, e.getMessage(), e); }
					}
				}
			}
		}
	}

	/**
	 * Compares the current mount with hasUsbDevice. On removal it clears usbRootDir, broadcasts,
	 * drops USB tasks and forces local mode. On insertion it stores the new root and broadcasts.
	 * With presence unchanged it only follows a changed mount path. Example: unplugging gives
	 * hasUsbDevice true and tUsbPath null, so the removal branch runs and hasUsbDevice becomes
	 * false.
	 */
	public void checkUSBDevice(long now, long dt) {
		if (triCheckUSBDevice.test(dt)) {
			String tUsbPath = XUtil.getFirstUsbMountPoint();
			boolean usbPresent = tUsbPath != null ? true : false;

			if (hasUsbDevice != usbPresent) {
				if (hasUsbDevice) {
					usbRootDir = null;

					sendUSBout();
					// clearUsbTasks() checks isLocalPath(), so it must run before setLocalPath(true). Otherwise
					// it would always find local mode and clear nothing.
					this.clearUsbTasks();
					AppsMarket.getInstance().setLocalPath(true);

				} else {
					usbRootDir = tUsbPath;
					sendUSBin();
				}
				hasUsbDevice = usbPresent;
			} else {
				// Presence is unchanged, but the root may be stale: it is filled in if missing,
				// replaced if the path changed (with a fresh hasUsb broadcast), or cleared if no
				// device is expected.
				if (hasUsbDevice) {
					if (usbRootDir == null) {
						usbRootDir = tUsbPath;
						removeBadHpkDownload();
					} else if (!usbRootDir.equals(tUsbPath)) {
						usbRootDir = tUsbPath;
						removeBadHpkDownload();
						sendUSBin();
					}
				} else {
					if (usbRootDir != null) {
						usbRootDir = null;
						removeBadHpkDownload();
					}
				}
			}
		}
	}

	private static void sendUSBin(){
		// Installed apps are reloaded before the broadcast, so receivers see the list for the new
		// storage.
		AppsMarket.getInstance().getAppInfoManager().reloadInstalledApps();

		Intent intent=new Intent();
		intent.setAction("com.lorrotra.store.hasUsb");
		AppsMarket.getInstance().sendBroadcast(intent);
	}

	/**
	 * Runs only when storage was on USB. It removes template downloads, pending updates, the
	 * download records and every download task, iterating a copy of the ids because remove()
	 * changes the key set.
	 */
	private void clearUsbTasks() {
		// Does nothing in local mode, since nothing was stored on USB then.
		if (!AppsMarket.getInstance().isLocalPath()) {
			AppsMarket.getInstance().getTemplateManager().removeAllTemplateDownload();

			AppsMarket.getInstance().getUpdateManager().clear();

			AppsMarket.getInstance().clearDownloadInfo();
			List<Long> ids = new LinkedList<Long>(AppsMarket.getInstance().getDownloadManager().keys());
			for (Long id : ids)
				AppsMarket.getInstance().getDownloadManager().remove(id);

			// Shows a warning dialog after the cleanup, telling the user that storage switched to
			// local.
			Utils.showMessage(AppsMarket.getInstance(), AppsMarket.getInstance().getString(R.string.dialog_title_warn), "U盘连接失败，已为您切换为本地路径。");
		}
	}

	private static void sendUSBout(){
		// Mirror of sendUSBin(): reload first, then announce the removal with the outUsb action.
		AppsMarket.getInstance().getAppInfoManager().reloadInstalledApps();

		Intent intent=new Intent();
		intent.setAction("com.lorrotra.store.outUsb");
		AppsMarket.getInstance().sendBroadcast(intent);
	}

	private void removeBadHpkDownload() {
	}

	private FSelfUpdater selfUpdater;
	private TemplateManager templateManager;
	
	private FUpdateManager updateManager;
	public FUpdateManager getUpdateManager() { return updateManager; }

	private RequestQueue requestQueue;
	private RequestQueue backRequestQueue;

	private VolleyManager mVolley;

	private XDownloadManager downloadManager;
	
	private FAppInfoManager appInfoManager;
	
	private AuthManager authManager;
	
	private FamilyClient client;

	private XPreferences prefs;
	
	private DBManager dbManager;
	
	private TickableManager tickableManager;
	
	private DebugServer debugServer;
	
	private Console console;



	public XPreferences prefs() { return prefs; }
	/**
	 * Same instance as prefs(); both names are kept for callers.
	 */
	public XPreferences getPreferences() { return prefs; }
	
	public FamilyClient client() { return client; }

	
	public DBManager db() { return dbManager; }
	/**
	 * Same instance as db().
	 */
	public DBManager getDBManager() { return dbManager; }
	

	public RequestQueue getRequestQueue() { return requestQueue; }


	public RequestQueue getBackRequestQueue() {
		return backRequestQueue;
	}

	public VolleyManager getVolley() {
		return mVolley;
	}

	public FAppInfoManager getAppInfoManager() { return appInfoManager; }
	public AuthManager getAuthManager() { return authManager; }

	public XDownloadManager getDownloadManager() { return downloadManager; }

	public FSelfUpdater getSelfUpdater() { return selfUpdater; }
	
	public TemplateManager getTemplateManager() { return templateManager; }
	public TickableManager getTickableManager() { return tickableManager; }

    public static String getUsbPath(){
        // Reads the mount point afresh on each call rather than using usbRootDir, and appends the
        // fixed sollevik/hpk subpath.
        return XUtil.getFirstUsbMountPoint() + "/sollevik/hpk";
    }



	private MainLoop mMainLoop;	


	/**
	 * Returns only the children that are installed. An apk parent lists its children from the
	 * database, while a pack parent lists them from its .obb file. The result is empty when the
	 * parent itself is not installed.
	 */
	public List<AppInfo> getInstalledChildren(String pkg)
	{
		List<AppInfo> result = new ArrayList<AppInfo>();
		AppInfo course = getInstalled(pkg);
		if (course!= null)
		{
			if (course.getType()==AppInfo.TYPE_APK)
			{
				List<String> children = AppsMarket.getInstance().getDBManager().getChildren(course.getPackageName());
				if (!children.isEmpty())
				{
					for (String childPkg : children)
					{
						AppInfo lesson = getInstalledApk(childPkg);
						if (lesson != null)
						{
							result.add(lesson);
						}
					}
				}
			}
			else
			{
				File file = null;
				// The USB copy of the pack is preferred, and the local hpk directory is the
				// fallback.
				if(AppsMarket.getUsbPath()!=null){
					file=new File(AppsMarket.getUsbPath() + "/" + pkg+".obb");
				}
				if(file==null||!file.exists()){
					file = new File(AppsMarket.getSolleVikHpkDirectory() + "/" + pkg+".obb");
				}
				if (file.exists())
				{
					SolleVikPak hpk = new SolleVikPak();
					try
					{
						// A load failure is printed and ends the scan. Children found before the
						// failure stay in the result, and the pack is always closed.
						hpk.load(file);
						List<String> children = hpk.getChildren();
						if (!children.isEmpty())
						{
							for (String childPkg : children)
							{
								AppInfo lesson = getInstalledHpk(childPkg);
								if (lesson != null)
								{
									result.add(lesson);
								}
							}
						}
						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						hpk.close();
					}
				}
			}
		}
		
		return result;
	}
	

	public boolean hasNewVersion(String packageName) {
		return updateManager.hasNewVersion(packageName);
	}
	
	public boolean isInstalled(String packageName) {
		return appInfoManager.isInstalled(packageName);
	}

	/**
	 * Checks the cache first. On a miss it asks PackageManager for a MAIN activity in that package
	 * and parses the first match. It caches the result through addAppInfo(), which also notifies
	 * package observers.
	 */
	private AppInfo getInstalledApk(String packageName) {
		AppInfo result = getInstalled(packageName);
		if (result == null) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setPackage(packageName);

			PackageManager pm = getPackageManager();
			List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);
			if (!ris.isEmpty()) {
				result = AppInfo.parse(ris.get(0), pm);
				addAppInfo(packageName, result);
			}
		}

		return result;
	}
	
	// 根据包名-查询安装包
	public AppInfo getInstalled(String packageName) {
		return appInfoManager.getInstalled(packageName);
	}

	/**
	 * Pack counterpart of getInstalledApk(): it looks for the .obb on USB first, then locally. A
	 * parsed pack is cached and announced through addAppInfo(), and load errors leave the result
	 * null.
	 */
	private AppInfo getInstalledHpk(String packageName) {
		AppInfo result = getInstalled(packageName);
		if (result == null) {
			File file = null;
			if(AppsMarket.getUsbPath()!=null){
				file=new File(AppsMarket.getUsbPath() + "/" + packageName + ".obb");
			}
			if(file==null||!file.exists()){
				file = new File(AppsMarket.getSolleVikHpkDirectory() + "/" + packageName + ".obb");
			}
			if (file.exists()) {
				SolleVikPak hpk = new SolleVikPak(file);
				try {
					hpk.load();
					result = AppInfo.parse(hpk);
					addAppInfo(packageName, result);
				}
				catch (Exception e) { e.printStackTrace(); }
				finally { hpk.close(); }
			}
		}

		return result;
	}



	public boolean isInstallFailed(String packageName) {
		return installFailedInfoMap.containsKey(packageName);
	}

	public String putInstallFailed(String packageName, String message){
		// Returns the message previously stored for the package, or null if there was none.
		return installFailedInfoMap.put(packageName, message);
	}

	public String getInstallFailed(String packageName) {
		return installFailedInfoMap.get(packageName);
	}

	// 移除安装失败记录
	public String removeInstallFailed(String packageName) {
		return installFailedInfoMap.remove(packageName);
	}

	public void clearInstallFailedAll() {
		installFailedInfoMap.clear();
	}

	/**
	 * Returns the live key set, not a copy. Callers that loop while records may change must copy
	 * it first, as updateDownloadProcess() does.
	 */
	public Collection<String> getDownloadingPackages() { return this.downloadInfoMap.keySet(); }
	public boolean isInDownloadingMap(String packageName) { return downloadInfoMap.containsKey(packageName); }

	// 存储下载对象
	public DownloadInfo putDownloadInfo(String packageName, DownloadInfo di) {
		return downloadInfoMap.put(packageName, di);
	}

	// 移除出该下载对象
	public DownloadInfo removeDownloadInfo(String packageName) {
		// Removes the record without calling release(); use releaseDownloadInfo() when the record
		// must also be released.
		return downloadInfoMap.remove(packageName);
	}

	/**
	 * True only when a record existed; that record is removed and released.
	 */
	public boolean releaseDownloadInfo(String packageName) {
		boolean result = false;
		DownloadInfo di = downloadInfoMap.remove(packageName);
		if (di != null) {
			di.release();

			result = true;
		}

		return result;
	}
	public void clearDownloadInfo() {
		// Copies the keys first because each pass removes from the map.
		List<String> pkgs = new LinkedList<String>(downloadInfoMap.keySet());
		for (String pkg: pkgs) {
			DownloadInfo di = downloadInfoMap.remove(pkg);
			if (di != null) {
				XDownloadTask task = downloadManager.lookup(di.getDownloadId());
				if (task != null) {
					// Only a completed download has its destination file deleted; unfinished tasks
					// are just removed below.
					if (task.getState() == XDownload.STATE_COMPLETE) {
						File dstFile = new File(task.getDestFilename());
						if (dstFile.exists()) {
							if (!dstFile.delete())
								Debug.e(TAG, "delete download file failed! " + dstFile);
						}
					}
				}
				downloadManager.remove(di.getDownloadId());

				di.release();
			}
        }
	}

	// 获取下载ID
	public long getDownloadId(String packageName) {
		DownloadInfo value = downloadInfoMap.get(packageName);
		// Falls back to Invalid.downloadId when the package has no record.
		return value != null ? value.getDownloadId() : Invalid.downloadId;
	}
	
	// 获取下载对象
	public DownloadInfo getDownloadInfo(String packageName) {
		return downloadInfoMap.get(packageName);
	}
	
	public void addObserver(PackageChangeObserver observer) {
		// Null observers are rejected at once, and adding the same observer twice has no effect.
		if (observer == null)
			throw new NullPointerException("observer == null");

		synchronized (this) {
			if (!observers.contains(observer))
				observers.add(observer);
		}
	}

	protected void clearChanged() {
		changed = false;
	}

	public int countObservers() {
		return observers.size();
	}
	
	public synchronized void deleteObserver(PackageChangeObserver observer) {
		observers.remove(observer);
	}

	public boolean hasChanged() {
		return changed;
	}

	public synchronized void deleteObservers() {
		observers.clear();
	}
	
	protected void setChanged() {
		changed = true;
	}
	
	/**
	 * Copies the observer list under the lock and calls back after leaving the synchronized block.
	 * When reached from the synchronized addAppInfo() or deleteAppInfo(), the callbacks still run
	 * while holding this object's monitor.
	 */
	protected void notifyObservers(Object data) {
		// An AppInfo means an add. Any other data is cast to String as a deleted package name, so
		// other types would throw ClassCastException.
		boolean addPackage = data instanceof AppInfo ? true : false;
		PackageChangeObserver[] arrays = null;
		synchronized (this) {
			// Without a preceding setChanged() nobody is notified; clearing the flag here means
			// one setChanged() gives one delivery.
			if (hasChanged()) {
				clearChanged();
				arrays = new PackageChangeObserver[observers.size()];
				observers.toArray(arrays);
			}
		}

		if (arrays != null) {
			for (PackageChangeObserver observer : arrays) {
				if (addPackage)
					observer.onAddPackage((AppInfo) data);
				else
					observer.onDeletePackage((String) data);
			}
		}
	}
	//添加登录结果观察者
	public void addLoginObserver(LoginObserver observer){
		// Duplicates are skipped; there is no null check and no locking.
		if(!loginObserver.contains(observer))
			loginObserver.add(observer);
	}

	public void notifyLoginObservers(JSONObject result){
		if(loginObserver.size()>0){
			for(LoginObserver observer:loginObserver){
				// Each observer is wrapped on its own, so an exception in one still lets the rest
				// receive the result.
				try {
					observer.onLoginResult(result);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	// -----------------------------------------
	public synchronized void addAppInfo(String packageName, AppInfo info) {
		// Stores the info, marks the package installed, and sends observers an add event in that
		// order.
		appInfoManager.add(info);
		appInfoManager.markAsInstalled(packageName);
		setChanged();
		notifyObservers(info);
	}
	
	public synchronized void deleteAppInfo(String packageName) {
		// Only marks the package as not installed and notifies observers; the stored AppInfo is
		// not removed here.
		appInfoManager.markAsNonInstalled(packageName);
		setChanged();
		notifyObservers(packageName);
	}

	/**
	 * Rebuilds download records from the JSON description stored on each persisted task. It drops
	 * tasks whose app is already installed or whose finished file is gone. It then sends a local
	 * DOWNLOAD_TASK_RESTORED broadcast.
	 */
	private void restoreDownloadInfo() {
		final String TASK_DESCRIPTION_PACKAGE_NAME = "package_name";
		final String TASK_DESCRIPTION_LABEL = "label";
		final String TASK_DESCRIPTION_ICON_URL = "icon_url";
		final String TASK_DESCRIPTION_VERSION_CODE = "version_code";
		final String TASK_DESCRIPTION_TYPE = "type";

		Map<String, String> mapNeedRemove = new HashMap<String, String>();
		List<XDownloadTask> tasks = downloadManager.elements();
		for (XDownloadTask task : tasks) {
			String descriptionStr = task.getDescription();
			if (!TextUtils.isEmpty(descriptionStr)) {
				try {
					JSONObject descriptionJson = new JSONObject(descriptionStr);
					String packageName = descriptionJson.optString(TASK_DESCRIPTION_PACKAGE_NAME);
					String label = descriptionJson.optString(TASK_DESCRIPTION_LABEL);
					String iconUrl = descriptionJson.optString(TASK_DESCRIPTION_ICON_URL);
					int versionCode = descriptionJson.optInt(TASK_DESCRIPTION_VERSION_CODE);
					int type = descriptionJson.optInt(TASK_DESCRIPTION_TYPE);
					// org.json optString returns "" for a missing key. Tasks lacking a name, label
					// or icon URL are skipped and kept, not removed.
					if (packageName == null || packageName.isEmpty() || label.isEmpty() || iconUrl.isEmpty()) {
						continue;
					}

					boolean skip = false;
					//app已经安装
					if (appInfoManager.isInstalled(packageName)) {
						// Removal is keyed by package, so when two tasks share a package the later
						// task's URL replaces the earlier one.
						mapNeedRemove.put(packageName, task.getUrl());
						skip = true;
					}
					//xdownload文件是否存在
					if (task.state() == XDownload.STATE_COMPLETE) {
						File dstFile = new File(task.getDestFilename());
						if (!dstFile.exists()) {
							mapNeedRemove.put(packageName, task.getUrl());
							skip = true;
							Debug.e(TAG, "xdownload remove [" + packageName + "][" + dstFile + "]");
						}
					}
					if (!skip) {
						AppInfo appInfo = new AppInfo(packageName, label, iconUrl, versionCode, type);
						appInfo.setAppStatus(AppStatus.DOWNLOADING);

						// An existing record for the package is kept, so a restore never replaces
						// a live DownloadInfo.
						if (!downloadInfoMap.containsKey(packageName)) {
                            DownloadInfo di = new DownloadInfo(task.getId(), getApplicationContext(), packageName);
                            di.setAppInfo(appInfo);
                            // A finished task is restored already in the complete state, so it is
                            // not shown as downloading.
                            if (task.state() == XDownload.STATE_COMPLETE) {
                                di.set(XDownload.STATE_COMPLETE);
                            }
                            downloadInfoMap.put(packageName, di);
                        }
					}

				} catch (Exception e) {
					Debug.e(TAG, e.getMessage(), e);
				}
			}
		}

		// Removal waits until after the scan so the task list is not changed while it is being
		// iterated. Each entry releases its record, then removes the task found by URL.
		for (Map.Entry<String, String> entry : mapNeedRemove.entrySet()) {
			String key = entry.getKey();
			DownloadInfo di = downloadInfoMap.remove(key);
			if (di != null)
				di.release();

			XDownloadTask task = downloadManager.findByUrl(entry.getValue());
			if (task != null)
				downloadManager.remove(task.getId());
		}

		final String DOWNLOAD_TASK_RESTORED = "com.sollevik.store.DOWNLOAD_TASK_RESTORED";
		Intent sendBrod = new Intent();
		sendBrod.setAction(DOWNLOAD_TASK_RESTORED);
		// Sent through LocalBroadcastManager, so only receivers in this process see it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(sendBrod);
	}

	
	
	// ------------------------------
	public void clear() {
		sid = null;
		app_id = null;
		token_id = null;
		classId = null;
		className = null;
		gartenName = null;
		ownedAppInfoMap.clear();
	}

	private String sid;
	private synchronized String init_sid() {
		if (this.sid == null) {
			// A random UUID with its hyphens stripped, e.g. 550e8400-e29b-41d4-a716-446655440000
			// becomes 550e8400e29b41d4a716446655440000, 32 hex characters.
			this.sid = UUID.randomUUID().toString().replaceAll("\\-", "");
		}
		
		return this.sid;
	}

	/**
	 * The fast path reads sid without locking; only creation goes through the synchronized
	 * init_sid().
	 */
	public String sid() { return this.sid != null ? this.sid : this.init_sid(); }

	public void setAppId(String app_id) {
		// Compares references, but the assignment has the same effect either way.
		if (this.app_id != app_id) {
			this.app_id = app_id;
		}
	} 

	public String getAppId() { return this.app_id; }
	public String app_id() { return this.app_id; }
	
	public void setTokenId(String token_id) { this.token_id = token_id; }
	public String getTokenId() { return this.token_id; }
	public String token_id() { return this.token_id; }

	private String classId;
	private String className;
	private String gartenName;
	
	public void setClassId(String id) { classId = id; }
	public void setClassName(String className) { this.className = className; }
	public void setGartenName(String gartenName) { this.gartenName = gartenName; }
	
	public String getClassId() { return classId; }
	public String getClassName() { return className; }
	public String getGartenName() { return gartenName; }

	/**
	 * LinkedHashMap keeps owned apps in the order they were added.
	 */
	private Map<String, AppInfo> ownedAppInfoMap;
	private ReentrantLock ownedLock;

	/**
	 * Writes take both the object monitor and ownedLock, while getOwnedAppInfo() and isPurchased()
	 * read without either.
	 */
	public synchronized void putOwnedAppInfo(String packageName, AppInfo appinfo) {
		try {
			ownedLock.lock();

			ownedAppInfoMap.put(packageName, appinfo);
		} finally { ownedLock.unlock(); }
	}




	public AppInfo getOwnedAppInfo(String packageName) {
		return ownedAppInfoMap.get(packageName);
	}
	
	public boolean isPurchased(String packageName) {
		// The null check covers calls made before onCreate() has created the map.
		return ownedAppInfoMap == null ? false : ownedAppInfoMap.containsKey(packageName);

	}

	
	
	
	public LoginManager getLoginManager() { return loginMgr; }
	
	public String getMacAddress() { return SolleVik.getEthMac(); }
	public String getSN() { return SolleVik.getSN(); }

	public String store_id() { return this.store_id; }
	
	/**
	 * Logged in means an app id is set; clear() or setAppId(null) logs out.
	 */
	public boolean isLogin() { return this.app_id != null; }

	
	/**
	 * Prefers com.sollevik.heyhaservice. Otherwise the .ob variant is first force-stopped through the
	 * hidden ActivityManager.forceStopPackage, reached by reflection because it is not public API.
	 * It is then started again. A failed stop is logged and the start still proceeds.
	 */
	public void startService() {
		if (XUtil.isInstalled(this, "com.sollevik.heyhaservice")) {
			Intent intent = new Intent("com.sollevik.heyhaservice.MainService");
			intent.setPackage("com.sollevik.heyhaservice");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The service is reached by action plus explicit package rather than by component
			// class.
			startService(intent);
		}
		else if (XUtil.isInstalled(this, "com.sollevik.heyhaservice.ob")) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			try {
				// 通过反射强制停止旧服务进程
				Method m = ActivityManager.class.getDeclaredMethod("forceStopPackage", String.class);
				m.setAccessible(true);
				m.invoke(am, "com.sollevik.heyhaservice.ob");
			}
			catch (Exception e) {
				Debug.e(TAG, "kill [com.sollevik.heyhaservice.ob] failed!", e);
			}

			Intent intent = new Intent("com.sollevik.heyhaservice.ob.MainService");
			intent.setPackage("com.sollevik.heyhaservice.ob");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent);
		}
		else {
			Debug.e(TAG, "no heyhaservice");
		}
	}

	/**
	 * Reads the pack's "only" value, trying the USB copy before the local one. It then launches
	 * com.SolleVik.SolleVikNewWorld with the local hpk directory as path and the USB hpk directory as
	 * loadpath. It returns false when the package name is null, no .obb exists in either place, or
	 * the launcher app has no launch intent.
	 */
	public static boolean startSolleVikLauncher(Context context, String packageName) {
		boolean result = false;
		if (packageName != null) {
			File filePath = null;
			if(XUtil.getFirstUsbMountPoint()!=null){
				filePath = new File(AppsMarket.getUsbPath() + "/" + packageName + ".obb");
			}
			if(filePath==null||!filePath.exists()){
				filePath = new File(AppsMarket.getSolleVikHpkDirectory() + "/" + packageName + ".obb");
			}

			// Read from the USB copy when present, else the local one; when no pack is found or it
			// fails to load, no onlymap extra is added.
			String onlyMap=null;
			if(filePath.exists()){
				SolleVikPak hpk = new SolleVikPak(filePath);
				try {
					hpk.load();
					onlyMap=hpk.getOnly();
				} catch (Exception e) {
					Debug.e(TAG, "info: hpk get curVersionCode failed!", e);
				}finally {
					if(hpk!=null)
						hpk.close();
				}
			}

			String path=AppsMarket.getSolleVikHpkDirectory();
			String usbHpkPath=XUtil.getFirstUsbMountPoint() + "/sollevik/hpk";
			// The launch check tries the local pack first and USB second, the reverse of the
			// lookup above. Both branches send the same extras, with path always the local hpk
			// directory.
			if(new File(path+"/"+packageName+".obb").exists()) {
				Intent intent = XUtil.getLaunchIntent(context, "com.SolleVik.SolleVikNewWorld");
				if (intent != null) {
					intent.putExtra("packageName",packageName);
					intent.putExtra("path",path);
					intent.putExtra("loadpath",usbHpkPath);
					if(onlyMap!=null)
						intent.putExtra("onlymap",onlyMap);
					Debug.e(TAG,packageName+","+path);
					context.startActivity(intent);
					result = true;
				}
			}else if(new File(usbHpkPath+"/"+packageName+".obb").exists()) {
				Intent intent = XUtil.getLaunchIntent(context, "com.SolleVik.SolleVikNewWorld");
				if (intent != null) {
					intent.putExtra("packageName",packageName);
					intent.putExtra("path",path);
					intent.putExtra("loadpath",usbHpkPath);
					if(onlyMap!=null)
						intent.putExtra("onlymap",onlyMap);
					Debug.e(TAG,packageName+","+path);
					context.startActivity(intent);
					result = true;
				}
			}else {
				Debug.e(TAG, "start: hpk missing ! [" + usbHpkPath + "/" + packageName + ".obb]");
			}
		}

		return result;
	}

	/**
	 * These packages are never reported as launchers even when they match every other test.
	 */
	public static final List<String> BLACK_LIST_OF_INSTALLED_SOLLEVIK_LAUNCHER = Arrays.asList(
			"com.sollevik.performancecollector",
			"com.SolleVik.SolleVikNewWorld");
	/**
	 * Candidates are launcher-category activities, plus default-category ones whose package
	 * contains "launcher" or is one of the listed packages. A candidate is kept when its package
	 * starts with com.sollevik. or com.lorrotra., case-insensitively, or when it answers sollevik.action.
	 * Launcher packs from the local hpk directory are added after the apks, so a pack replaces an
	 * apk with the same package name. Each result is registered for update checks.
	 */
	public Map<String, AppInfo> getInstalledSolleVikLaunchers() {
		Map<String, AppInfo> map = new HashMap<String, AppInfo>();

		PackageManager pm = this.getPackageManager();

		Map<String, ResolveInfo> resolveInfoMap = new HashMap<String, ResolveInfo>();
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
		for (ResolveInfo resolveInfo : resolveInfos) {
			String packageName = resolveInfo.activityInfo.packageName;
			// Keyed by package, so a package with several launcher activities keeps only the last
			// one returned.
			resolveInfoMap.put(packageName, resolveInfo);

			Debug.d(TAG, "launcher-l: " + packageName);
		}
		
		resolveInfos = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_DEFAULT), 0);
		for (ResolveInfo resolveInfo : resolveInfos) {
			String packageName = resolveInfo.activityInfo.packageName;
			// Only some default-category activities qualify: any package whose lowercased name
			// contains "launcher", plus four named ones.
			if (packageName.toLowerCase().contains("launcher") ||
					packageName.equals("com.lorrotra.SolleVikWayBulooF") ||
					packageName.equals("com.lorrotra.SolleVikZoo") ||
					packageName.equals("com.lorrotra.SolleVikCN") ||
					packageName.equals("com.sollevik.jingleBells")) {
				resolveInfoMap.put(packageName, resolveInfo);
				Debug.d(TAG, "launcher-d: " + packageName);
			}
		}

		Map<String, ResolveInfo> actionResolveInfoMap = new HashMap<String, ResolveInfo>();
		resolveInfos = pm.queryIntentActivities(new Intent("sollevik.action"), 0);
		// Packages answering this action count as store launchers even without a matching package
		// prefix.
		for (ResolveInfo resolveInfo : resolveInfos)
			actionResolveInfoMap.put(resolveInfo.activityInfo.packageName, resolveInfo);

		for (Map.Entry<String, ResolveInfo> entry : resolveInfoMap.entrySet()) {
			String packageName = entry.getKey();
			if (BLACK_LIST_OF_INSTALLED_SOLLEVIK_LAUNCHER.contains(packageName))
				continue;

			boolean isSolleVik = false;
			if (XTools.startsWith(packageName.toLowerCase(Locale.ENGLISH), "com.sollevik.", "com.lorrotra."))
				isSolleVik = true;
			else {
				if (actionResolveInfoMap.containsKey(packageName))
					isSolleVik = true;
			}

			if (isSolleVik) {
				AppInfo ai = AppInfo.parse(entry.getValue(), pm);
				map.put(ai.getPackageName(), ai);

				Debug.d(TAG, "apk launcher: " + packageName);
			}
		}

		// Only the local hpk directory is scanned here; packs on USB are not listed.
		File dir = new File(AppsMarket.getSolleVikHpkDirectory());
		if (dir != null) {
			File[] ff = dir.listFiles();
			if ((ff != null) && (ff.length > 0)) {
				for (File f : dir.listFiles()) {
					if ((!f.isDirectory()) && (f.getName().endsWith(".obb"))) {
						SolleVikPak hpk = new SolleVikPak();
						try {
							hpk.load(f, 9);
							if (hpk.isLauncher()) {
								AppInfo info = AppInfo.parse(hpk);
								map.put(info.getPackageName(), info);

								Debug.i(TAG, "load hpk [" + info.getPackageName() + "]");
							}
						} 
						catch (Exception e) { Debug.e(TAG, "load hpk failed! [" + f + "] ", e); }
						finally { hpk.close(); }
					}
				}
			}
		}
		// The store's own package is dropped so it never lists itself as a launcher.
		map.remove(this.getPackageName());

		for (AppInfo appInfo : map.values()) {
			// Every result, apk or pack, is handed to the update manager with its type.
			updateManager.addUpdate(appInfo.getPackageName(), appInfo.getType());
		}

		return map;
	}

	/**
	 * Same pack scan as getInstalledSolleVikLaunchers(), but without apks and without registering
	 * updates.
	 */
	public Map<String, AppInfo> getInstalledObb() {
		Map<String, AppInfo> map = new HashMap<String, AppInfo>();
		File dir = new File(AppsMarket.getSolleVikHpkDirectory());
		if (dir != null) {
			File[] ff = dir.listFiles();
			if ((ff != null) && (ff.length > 0)) {
				for (File f : dir.listFiles()) {
					if ((!f.isDirectory()) && (f.getName().endsWith(".obb"))) {
						SolleVikPak hpk = new SolleVikPak();
						try {
							hpk.load(f, 9);
							
							if (hpk.isLauncher()) {
								AppInfo info = AppInfo.parse(hpk);
								map.put(info.getPackageName(), info);
								
								Debug.i(TAG, "load hpk [" + info.getPackageName() + "] (" + 
										XTools.toHRSize(f.length()) + ")");
							}
						} 
						catch (Exception e) { Debug.e(TAG, "load hpk failed! [" + f + "] ", e); }
						finally { hpk.close(); }
					}
				}
			}
		}
		
		map.remove(this.getPackageName());
		return map;
	}
	
	/**
	 * Throws for a failed send (wrapping the request text), a status other than 200, null content,
	 * or content that is not a JSON object. It returns the parsed object otherwise.
	 */
	private static final JSONObject getJsonResponse0(HTTPRequest req) throws Exception {
		if (req == null)
			throw new NullPointerException("req is null");

		HTTPResponse res = null;
		try {
			HTTPClient http = new HTTPClient();
			res = http.send(req);
		}
		catch (Exception e) {
			throw new Exception("[" + req.toString() + "] : " + e.getMessage());
		}

		if (res.getCode() != 200)
			throw new Exception("bad reaponse state! : " + res.getCode() + " " + res.getMessage());
		
		String content = res.getContentString();
		if (content == null)
			throw new Exception("content is null! request: \n" + new String(req.getContent()));
		
		JSONObject json = null;
		try { json = new JSONObject(content); }
		catch (Exception e) {
			throw new Exception("parse json failed! content: \n" + content);
		}
		
		return json;
	}

	// 返回null值，不抛错误
	private static JSONObject getJsonResponse(HTTPRequest req) {
		JSONObject result = null;
		try { result = getJsonResponse0(req); }
		catch (Exception e) { Debug.e(TAG, "get json response : " + e.getMessage());}

		return result;
	}

	/**
	 * Every lifecycle callback below is empty; registering them in onCreate() only delivers these
	 * no-ops.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		
	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		
	}

	/**
	 * Writes the licence to Market/<lowercase MD5 of package> on the SD card. An existing
	 * non-empty file is kept, so the first licence written wins. Null arguments throw, and a
	 * failed write is only logged.
	 */
	public static void updateLicence(String packageName, String licence) {
		if (packageName == null)
			throw new RuntimeException("packageName can not be null!");

		if (licence == null)
			throw new RuntimeException("licence can not be null!");

		String fileName = XTools.MD5(packageName).toLowerCase(Locale.ENGLISH);
		File file = XUtil.sdcard("Market/" + fileName);
		if (file.exists() && (file.length() > 0)) {
			Debug.i(TAG, "licence already exist! [" + packageName + "]");
		}
		else {
			boolean result = XTools.save(file, licence, Const.UTF_8);
			if (!result)
				Debug.e(TAG, "write licence failed! [" + packageName + "]");
		}
	}

	//根据包名加载图标
	public Drawable loadIcon(String packageName) {
		Drawable result = null;
		AppInfo appInfo = appInfoManager.getInstalled(packageName);
		if (appInfo != null) {
			if (appInfo.getType() == AppInfo.TYPE_APK)
				return loadApkIcon(packageName);
			else if (appInfo.getType() == AppInfo.TYPE_HPK && AppsMarket.getUsbPath()!=null){
				result = loadHpkIcon(packageName, AppsMarket.getSolleVikHpkDirectory());
			}
		}
		else { Debug.e(TAG, "loadIcon(): app does not installed! [" + packageName + "]"); }

		return result;
	}

	//加载hpk图片
	private Drawable loadHpkIcon(String packageName, String hpkdir){
		Drawable result=null;
		if(!TextUtils.isEmpty(hpkdir)){
			File file=new File(XTools.path(hpkdir,packageName+".obb"));

			if(!file.exists())
				file=new File(XTools.path(AppsMarket.getUsbPath(),packageName+".obb"));

			SolleVikPak hpk=new SolleVikPak();
			try{
				hpk.load(file);
				result = Drawable.createFromStream(new ByteArrayInputStream(hpk.getIconBinary()),"imageflag");
			}catch(Exception e){
				Debug.e(TAG, "load hpk icon failed! [" + packageName + "]");
			}finally{
				hpk.close();
			}
		}

		return result;
	}
	//加载APP图标
	private Drawable loadApkIcon(String packageName) {
		Drawable result = null;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			result = pi.applicationInfo.loadIcon(pm);
		}
		catch (Exception e) {
			Debug.e(TAG, "load apk icon failed! [" + packageName + "]", e);
		}

		return result;
	}
	
	/**
	 * Loads the platform's default app icon from system resources; a null resources object or a
	 * load failure returns null.
	 */
	private static Drawable loadDefaultActivityIcon() {
		Drawable drawable = null;
		Resources resources = Resources.getSystem();
		if (resources != null) {
			try {
				drawable = resources.getDrawable(android.R.mipmap.sym_def_app_icon);
			}
			catch (Exception e) {
				Debug.e(TAG, "load default activity icon failed!", e);
			}
		}

		return drawable;
	}
}
