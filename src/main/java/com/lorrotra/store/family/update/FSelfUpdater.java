/*
 * Drives a self-update of one fixed package through a persisted state machine advanced by
 * heartbeat(now, dt). INIT fetches the local and remote version codes on the request queue.
 * WAITING pauses and then opens SelfUpdateActivity, and DOWNLOAD registers and polls a download
 * task. CHECKING verifies the archive's zip CRC and signing certificates, and UPGRADE launches the
 * package installer before falling back to IDLE, whose timer calls reset() to start over at INIT.
 * Every state change writes all fields under PREFIX keys, so init() can resume a run after the
 * process restarts, and flag bits stop a pending asynchronous step from being queued again.
 */
package com.lorrotra.store.family.update;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.activity.SelfUpdateActivity;
import com.sollevik.core.Debug;
import com.sollevik.core.Trigger;
import com.sollevik.request.Request;
import com.sollevik.store.AppInfo;
import com.sollevik.util.Flag32;
import com.sollevik.util.XTools;
import com.sollevik.util.XUtil;
import com.sollevik.x.XPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import shine.download.XDownload;
import shine.download.XDownloadManager;
import shine.download.XDownloadTask;

public class FSelfUpdater
{
	private static final String TAG = "FSelfUpdater";
	
	public static final String PREFIX = "sollevik.store.f.self_update";
	
	/**
	 * Each flag marks that one asynchronous or one-shot step has started, so repeated heartbeats
	 * do not queue it again; the bits are persisted along with the state.
	 */
	public static final int FLAG_START_INIT        = 0x0001;
	public static final int FLAG_START_CHECK_CRC   = 0x0002;
	public static final int FLAG_START_UPGRADE     = 0x0004;
	
	/**
	 * State numbers are saved to preferences as plain ints and dispatched by heartbeat, so
	 * renumbering them would misread a state restored from an earlier run.
	 */
	public static final int STATE_IDLE      = 0;
	public static final int STATE_INIT      = 1;
	public static final int STATE_DOWNLOAD  = 2;
	public static final int STATE_CHECKING  = 3;
	public static final int STATE_WAITING   = 4;
	public static final int STATE_UPGRADE   = 5;
	
	/**
	 * Snapshot of one version check; version codes of -1 and a zero modifyTime mean no data has
	 * been loaded.
	 */
	public static class UpgradeInfo 
	{
		public int localVersionCode;
		public int remoteVersionCode;
		public String remoteVersionName;
		public String downloadUrl;
		public String description;
		public long   modifyTime;
		
		public UpgradeInfo(int localVersionCode, int remoteVersionCode, String remoteVersionName, String downloadUrl, String description, long modifyTime)
		{
			this.localVersionCode = localVersionCode;
			this.remoteVersionCode = remoteVersionCode;
			this.remoteVersionName = remoteVersionName;
			this.downloadUrl = downloadUrl;
			this.description = description;
			this.modifyTime = modifyTime;
		}
		
		public UpgradeInfo()
		{
			this(-1, -1, null, null, null, 0L);
		}
		
		/**
		 * Names and description become empty strings here, while the no-argument constructor
		 * leaves them null, so getter callers can see either form.
		 */
		public void clear()
		{
			this.localVersionCode = -1;
			this.remoteVersionCode = -1;
			this.remoteVersionName = "";
			this.downloadUrl = null;
			this.description = "";
			this.modifyTime = 0L;
		}
		
		/**
		 * Copies every field from o, which must not be null.
		 */
		public void set(UpgradeInfo o)
		{
			this.localVersionCode = o.localVersionCode;
			this.remoteVersionCode = o.remoteVersionCode;
			this.remoteVersionName = o.remoteVersionName;
			this.downloadUrl = o.downloadUrl;
			this.description = o.description;
			this.modifyTime = o.modifyTime;			
		}
	}
	
	/**
	 * Filled only when a newer remote version is found, and cleared by reset().
	 */
	private UpgradeInfo info;
	/**
	 * Counts failed version checks; reset() leaves it untouched so the count grows across retries,
	 * and it returns to zero only when the retry limit is reached.
	 */
	private int attemptCount;           // 运行时统计
	/**
	 * A value of -1 means no download task is registered; updateDownload creates one on its next
	 * call.
	 */
	private long downloadId;
	private long curBytes;
	private long totalBytes;
	private String dstFilename;	
	/**
	 * tIdle delays the restart from IDLE, tDownload serves as both the WAITING delay and the
	 * download polling interval, and tUpgrade is how long UPGRADE waits after launching the
	 * installer.
	 */
	private Trigger tIdle;
	private Trigger tDownload;
	private Trigger tUpgrade;
	private int state;
	private Flag32 flags;
	private String error;

	private XPreferences pref;
	
	public FSelfUpdater(XPreferences pref)
	{		
		this.pref = pref;
		this.info = new UpgradeInfo();
		this.attemptCount = 0;
		this.downloadId = -1;
		this.curBytes = 0;
		this.totalBytes = 0;
		this.dstFilename = null;
		
		this.tIdle = new Trigger(5000L);	
		this.tDownload = new Trigger(3000L);
		this.tUpgrade = new Trigger(30000L);
		// Starting in INIT makes a fresh instance check for updates on its first heartbeat; init()
		// may replace this with a restored state.
		this.state = STATE_INIT;
		this.flags = new Flag32();
		this.error = null;
	}
	
	public long getRemoteModifyTime()
	{
		return this.info.modifyTime;
	}

	public String getRemoteVersionName() {
		return this.info.remoteVersionName;
	}
	
	public int getRemoteVersionCode() {
		return this.info.remoteVersionCode;
	}	
	
	public String getDescription()
	{
		return this.info.description;
	}
	
	public long getCurBytes()
	{
		return this.curBytes;
	}
	
	public long getTotalBytes()
	{
		return this.totalBytes;
	}
		
	/**
	 * Must run before heartbeat so that persisted progress replaces the constructor defaults.
	 */
	public void init()
	{		
		// --------------------------------------------------------------------
		// 0x10. Restore from storage
		// --------------------------------------------------------------------
		if (!this.pref.contains(PREFIX))
		{
			// The first run writes the defaults, so the PREFIX marker exists on the next start.
			saveToPreferences(); 
		}		
		else
		{			
			loadFromPreferences();			
		}
		
		// Restored flags can belong to requests that ended with the previous process; clearing
		// them lets INIT, CHECKING and UPGRADE start their step again.
		this.flags.unset(FLAG_START_INIT);
		this.flags.unset(FLAG_START_CHECK_CRC);
		this.flags.unset(FLAG_START_UPGRADE);
		// A run that was downloading, checking, waiting or installing reopens the update screen at
		// once.
		if (this.state != STATE_DOWNLOAD && this.state != STATE_CHECKING && this.state != STATE_WAITING && this.state != STATE_UPGRADE)
		{			
		}
		else
		{			
			openSelfUpdateActivity();
		}
	}
	
	/**
	 * State values outside the six constants match no case and do nothing.
	 */
	public void heartbeat(long now, long dt)
	{
		switch (this.state)
		{
		case STATE_IDLE          : updateIdle(now, dt);                 break;
		case STATE_INIT          : updateInit(now, dt);                 break;
		case STATE_DOWNLOAD      : updateDownload(now, dt);             break;
		case STATE_CHECKING      : updateChecking(now, dt);             break;
		case STATE_WAITING       : updateWaiting(now, dt);              break;
		case STATE_UPGRADE       : updateUpgrade(now, dt);              break;
		}
	}
	
	/**
	 * When tIdle fires, reset() returns the updater to INIT, so the version check is repeated.
	 */
	public void updateIdle(long now, long dt)
	{
		if (this.tIdle.test(dt)) 
		{
			this.tIdle.reset();
			reset();
		}
	}
	
	/**
	 * Runs inside a request's execute method. It returns null when the installed package, its
	 * parsed info, the remote detail or the parsed remote info is missing, and the caller counts
	 * that as a failed attempt.
	 */
	private UpgradeInfo syncReadUpgradeInfo()
	{
		AppInfo app = null;
		PackageManager pm = AppsMarket.app.getPackageManager();		
		List<ResolveInfo> ris = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).setPackage("com.lorrotra.store"), 0);
		// only the first launcher activity is inspected
		Iterator<ResolveInfo> iterator = ris.iterator();
		if (iterator.hasNext())
		{
			ResolveInfo v = iterator.next();
			try
			{
				app = AppInfo.parse(v, pm);
			}
			catch (Exception e)
			{
				Debug.e(TAG, "load local info failed! : " + e);
			}
		}
		if (app != null)
		{
			// The local version is read before app is reused to hold the remote detail.
			int _curVersionCode = app.getVersionCode();
			
			JSONObject json = AppsMarket.app.client().getDetail("com.lorrotra.store");
			if (json != null)
			{
				app = AppInfo.parse(json);
				if (app != null)
				{
					int _newVersionCode = app.getVersionCode();
					String _newVersionName = app.getVersionName();
					String _downloadUrl = app.getDownloadUrl();
					String _description = app.getDescription();
					// optLong gives 0 when the detail has no modifyTime.
					long _modifyTime = json.optLong("modifyTime");
					return new UpgradeInfo(_curVersionCode, _newVersionCode, _newVersionName, _downloadUrl, _description, _modifyTime);
				}
				else 
				{
					Debug.e(TAG, "parse remote info failed!");
				}
			}
			else
			{
				Debug.e(TAG, "load remote info failed!");
			}
		}
		else
		{
			Debug.e(TAG, "APP NOT FOUND");
		}
		return null;
	}

	private static final int ATTEMPT_MAXIMUM = 5;
	/**
	 * Proceeds only while the network is up and no check is pending; the callback clears the flag
	 * once the result is handled.
	 */
	public void updateInit(long now, long dt)
	{		
		if (!AppsMarket.app.isNetworkAvailable())
		{
			return;
		}

		if (this.flags.isset(FLAG_START_INIT))
		{
			return;
		}

		this.flags.set(FLAG_START_INIT);
		AppsMarket.app.getRequestQueue().put(new Request<UpgradeInfo>() { 
			@Override 
			public UpgradeInfo execute() {
				UpgradeInfo result = syncReadUpgradeInfo();				
				return result;
			}

			@Override 
			public void callback(UpgradeInfo result) {
				if (result != null)
				{
					// An equal or lower remote version code leads to IDLE; only a strictly higher
					// one is stored and waits in WAITING.
					if (result.localVersionCode < result.remoteVersionCode)
					{        		
						info.set(result);
						
						Debug.i(TAG, "init: need to upgrade! waiting manual operation [local=" + result.localVersionCode + ", remote=" + result.remoteVersionCode + "]");						
						setState(STATE_WAITING);
					}
					else
					{
						Debug.i(TAG, "init: no need to upgrade! turn to STATE_IDLE!");
						setState(STATE_IDLE);
					}
				}
				else
				{								
					Debug.e(TAG, "init: attempt to load upgrade info " + attemptCount + " times!");
					// The post-increment compares the old count. With attemptCount starting at 0,
					// failures one to five call reset() and retry from INIT, and the sixth failure
					// sees 5, zeroes the count and goes IDLE.
					if (attemptCount++ < ATTEMPT_MAXIMUM)
					{
						Debug.e(TAG, "init: reset!");
						reset();
					}
					else
					{			
						Debug.e(TAG, "init: turn to STATE_IDLE!");
						attemptCount = 0;
						setState(STATE_IDLE);
					}       
				}       		
				// After reset() all flags are already clear, so this only changes anything on the
				// other branches.
				flags.unset(FLAG_START_INIT);
			}
		}, true);
	}	
	
	/**
	 * Once tDownload fires, the download begins and the update screen opens.
	 */
	public void updateWaiting(long now, long dt)
	{		
		if (this.tDownload.test(dt))
		{			
			Debug.i(TAG, "waiting...");			
			setState(STATE_DOWNLOAD);
			
			openSelfUpdateActivity();			
		}
	}

	private void openSelfUpdateActivity() {
		
		Intent intent = new Intent(AppsMarket.app, SelfUpdateActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppsMarket.app.startActivity(intent);
	}
	
	/**
	 * The first call only registers the task; later calls poll it each time tDownload fires and
	 * copy its progress into curBytes and totalBytes.
	 */
	public void updateDownload(long now, long dt)
	{
		if (this.downloadId == -1)
		{
			this.downloadId = addDownload(this.info.downloadUrl, this.info.remoteVersionCode);
		}
		else
		{
			if (this.tDownload.test(dt))
			{
				XDownloadTask xdt = AppsMarket.app.getDownloadManager().lookup(this.downloadId);        
				// If the manager no longer knows the task id, the whole run restarts.
				if (xdt == null)
				{
					reset();
				}
				else 
				{
					int tstate = xdt.state();
					this.curBytes = xdt.getCurBytes();
					this.totalBytes = xdt.getTotalBytes();

					// Only the complete and removed states change anything; every other state
					// keeps polling.
					switch (tstate)
					{
					case XDownload.STATE_COMPLETE: // download completed
						// The destination name is read before the task is removed from the
						// manager, because CHECKING and UPGRADE still need the file.
						this.dstFilename = xdt.getDestFilename();

						AppsMarket.app.getDownloadManager().remove(this.downloadId);
						setState(STATE_CHECKING);
						break;
					case XDownload.STATE_REMOVED: // download removed
						Debug.e(TAG, "download: unexpected download state STATE_REMOVED!");
						reset();
						break;
					}
				}
			}
		}
	}
		
	public void updateChecking(long now, long dt)
	{
		// The flag keeps a single verification request in flight; it is cleared only on failure,
		// because success moves on to UPGRADE.
		if (!this.flags.isset(FLAG_START_CHECK_CRC))
		{
			this.flags.set(FLAG_START_CHECK_CRC);
			AppsMarket.app.getRequestQueue().put(new Request<Boolean>() {				
				@Override public Boolean execute() {					
					// The signature check runs only when the CRC test passes.
					boolean tmp = XUtil.testZipFileCRC(new File(dstFilename))
							&& matchesInstalledSignature(dstFilename);
					return tmp;
				}

				@Override public void callback(Boolean result) {
					if (result)
					{
						setState(STATE_UPGRADE);						
					}
					else
					{
						error = "下载文件不完整,正在重新下载！";
						// Clearing downloadId makes updateDownload call addDownload on the next
						// heartbeat, which looks the URL up again.
						downloadId = -1;
						flags.unset(FLAG_START_CHECK_CRC);
						setState(STATE_DOWNLOAD);
					}
				}
			});
		}      
	}
	
	/**
	 * Accepts the archive only when it declares the same fixed package name and its signer set
	 * equals the installed package's; missing or empty signatures and any exception give false.
	 */
	private static boolean matchesInstalledSignature(String filename)
	{
		try
		{
			PackageManager pm = AppsMarket.app.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(filename, PackageManager.GET_SIGNATURES);
			if (archive == null || !"com.lorrotra.store".equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0)
			{
				return false;
			}
			PackageInfo installed = pm.getPackageInfo("com.lorrotra.store", PackageManager.GET_SIGNATURES);
			if (installed == null || installed.signatures == null || installed.signatures.length == 0)
			{
				return false;
			}
			// Comparing sets ignores order and duplicates: archive signers {A, B} match installed
			// {B, A}, but {A} does not match {A, B}.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		}
		catch (Exception e)
		{
			Debug.e(TAG, "checking: read signature failed! : " + e);
			return false;
		}
	}
	
	/**
	 * The first call launches the installer once; afterwards UPGRADE lasts until tUpgrade fires,
	 * then moves to IDLE, whose own timer later resets to INIT.
	 */
	public void updateUpgrade(long now, long dt)
	{
		if (this.flags.isset(FLAG_START_UPGRADE))
		{
			if (this.tUpgrade.test(dt))
			{
				setState(STATE_IDLE);
			}
		}
		else
		{
			this.flags.set(FLAG_START_UPGRADE);
			File file = new File(this.dstFilename);
			if (!file.exists()) 
			{
				Debug.e(TAG, "upgrade: apk mission!");
				// A missing APK restarts the run from INIT.
				reset();
			} 
			else
			{                             
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");            
				// The extra carries the target package name for whichever component handles this
				// intent.
				intent.putExtra("sollevik.install.packageName", "com.lorrotra.store");
				AppsMarket.app.startActivity(intent);
			}
		}               
	}
	
	/**
	 * Removes any registered download and deletes its file, clears the upgrade data and every
	 * flag, returns to INIT and persists the result; attemptCount is kept.
	 */
	public void reset()
	{				
		if (this.downloadId != -1)
		{
			XDownloadTask task = AppsMarket.app.getDownloadManager().remove(this.downloadId);
			if (task != null) {
				String fileName = task.getDestFilename();
				if (fileName != null && !fileName.isEmpty()) {
					File f = new File(fileName);
					if (f.exists()) {
						if (!f.delete()) {
							Debug.e(TAG, "delete failed! : " + f);
						}
					} 
				}
			}			
		}
		
		this.info.clear();				
		this.downloadId = -1;
		this.curBytes = 0;
		this.totalBytes = 0;
		this.dstFilename = null;
		this.error = null;
		
		// Assigned directly rather than through setState because saveToPreferences runs just below
		// anyway.
		this.state = STATE_INIT;
		this.flags.clear();
		saveToPreferences();
	}
	
	/**
	 * Persists only on an actual change; setting the current state again writes nothing.
	 */
	private void setState(int state) {		
		if (this.state != state) {
			this.state = state;			
			saveToPreferences();
		}		
	}
	
	/**
	 * Public entry that jumps straight to UPGRADE, so the next heartbeat installs from
	 * dstFilename.
	 */
	public void startInstall()
	{
		setState(STATE_UPGRADE);
	}
	
	public int getState()
	{
		return this.state;
	}
	
	public String getStateName()
	{
		return toStateName(this.state);
	}
	
	private final void loadFromPreferences()
	{
		Debug.e(TAG, "loadFromPreferences!");
		// Info fields are read only when the saved .info marker is true; otherwise the values
		// already in info stay.
		if (this.pref.getBoolean(PREFIX + ".info", false))
		{
			Debug.e(TAG, "loadFromPreferences!-9-");
			this.info.localVersionCode = this.pref.getInt(PREFIX + ".info.localVersionCode", -1);
			this.info.remoteVersionCode = this.pref.getInt(PREFIX + ".info.remoteVersionCode", -1);
			// With no saved name, the remote version code is used as text, for example code 42
			// gives "42".
			this.info.remoteVersionName = this.pref.getString(PREFIX + ".info.remoteVersionName", String.valueOf(this.info.remoteVersionCode));
			this.info.downloadUrl = this.pref.getString(PREFIX + ".info.downloadUrl", null);
			this.info.description = this.pref.getString(PREFIX + ".info.description", null);
			this.info.modifyTime = this.pref.getLong(PREFIX + ".info.modifyTime", 0);
		}
		else
		{
			Debug.e(TAG, "loadFromPreferences!-7-");
		}
		
		this.attemptCount = this.pref.getInt(PREFIX + ".attemptCount", 0);
		this.downloadId = this.pref.getLong(PREFIX + ".downloadId", -1);
		this.curBytes = this.pref.getLong(PREFIX + ".curBytes", 0);
		this.totalBytes = this.pref.getLong(PREFIX + ".totalBytes", 0);
		this.dstFilename = this.pref.getString(PREFIX + ".dstFilename", null);
		// A missing state defaults to IDLE, unlike the constructor's INIT.
		this.state = this.pref.getInt(PREFIX + ".state", STATE_IDLE);
		this.flags.setData(this.pref.getInt(PREFIX + ".flags", 0));
		Debug.e(TAG, "loadFromPreferences!" + this.state + "flags：" + this.flags);
	}
	
	private final void saveToPreferences()
	{	
		// This marker is what init() tests to choose between loading and writing defaults.
		this.pref.put(PREFIX, true);
		
		if (this.info == null)
		{
			this.pref.put(PREFIX + ".info", false);
		}
		else
		{
			this.pref.put(PREFIX + ".info", true);
			this.pref.put(PREFIX + ".info.localVersionCode", this.info.localVersionCode);
			this.pref.put(PREFIX + ".info.remoteVersionCode", this.info.remoteVersionCode);
			this.pref.put(PREFIX + ".info.remoteVersionName", this.info.remoteVersionName);
			this.pref.put(PREFIX + ".info.downloadUrl", this.info.downloadUrl);
			this.pref.put(PREFIX + ".info.description", this.info.description);
			this.pref.put(PREFIX + ".info.modifyTime", this.info.modifyTime);
		}
		this.pref.put(PREFIX + ".attemptCount", this.attemptCount);
		this.pref.put(PREFIX + ".downloadId", this.downloadId);
		this.pref.put(PREFIX + ".curBytes", this.curBytes);
		this.pref.put(PREFIX + ".totalBytes", this.totalBytes);
		this.pref.put(PREFIX + ".dstFilename", this.dstFilename);
		this.pref.put(PREFIX + ".state", this.state);
		this.pref.put(PREFIX + ".flags", this.flags.getData());
	}
	
	/**
	 * Values outside the six states come back as "STATE_" plus the number, for example 9 gives
	 * "STATE_9".
	 */
	public static String toStateName(int state)
	{
		String s = null;
		switch (state)
		{
		case STATE_IDLE          : s = "STATE_IDLE"; break;
		case STATE_INIT          : s = "STATE_INIT"; break;
		case STATE_DOWNLOAD      : s = "STATE_DOWNLOAD"; break;	
		case STATE_CHECKING      : s = "STATE_CHECKING"; break;
		case STATE_WAITING       : s = "STATE_WAITING"; break;
		case STATE_UPGRADE       : s = "STATE_UPGRADE"; break;
		default                  : s = "STATE_" + state; break;
		}
		return s;
	}
	
	public String getDstFilename()
	{
		return this.dstFilename;
	}
	
	@Override
	public String toString()
	{
		return "" + toStateName(this.state);
	}
	
	/**
	 * Returns the manager id for target, reusing any task already registered for the same URL.
	 */
	private long addDownload(String target, int remoteVersionCode)  
	{
		XDownloadManager xdm = AppsMarket.app.getDownloadManager();		
		XDownloadTask task = xdm.findByUrl(target);
		long id;
		if (task != null)
		{
			// completed task whose file has vanished is downloaded again
			if (task.state() == XDownload.STATE_COMPLETE)
			{
				File f = new File(task.getDestFilename());
				if (!f.exists()) {
					xdm.restart(task.getId());
				}
			}
			// The found id is returned whether the task was just restarted or is still in
			// progress.
			id = task.getId();
		}	
		else 
		{
			String dstPath = AppsMarket.getSolleVikDownloadDirectory();
			String dstFilename = chooseDestinationFilename(dstPath, remoteVersionCode);                 
			
			// New tasks are saved into the shared download directory and tagged with the fixed
			// package name.
			XDownloadTask newTask = new XDownloadTask(target, XTools.path(dstPath, dstFilename));			
			newTask.setExtraPackage("com.lorrotra.store");
			id = xdm.addTask(newTask);
		}		
		return id;
	}
	
	private String chooseDestinationFilename(String parent, int remoteVersionCode)
	{
		// Remote version 42 gives "com.lorrotra.store-42.apk".
		return "com.lorrotra.store-" + remoteVersionCode + ".apk";
	}
}
