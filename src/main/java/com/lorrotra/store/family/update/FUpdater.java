/*
 * Tracks one package through a self-update pipeline by running one step per heartbeat call: it
 * reads the installed version, asks the store for the latest detail, downloads the file, tests its
 * zip CRC, uninstalls the old package if it is an hpk, installs the new file and ends in
 * STATE_FINISH. Slow steps are started once, guarded by a flag bit, and finish later in a request
 * or package-change callback that moves the state on. Every setter that changes a value marks the
 * updater dirty. pack and unpack write and read the same fields in the same order so that
 * FUpdaterDB can store updaters as a blob.
 */
package com.lorrotra.store.family.update;

import android.net.Uri;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;
import com.sollevik.core.Trigger;
import com.sollevik.core.XBuffer;
import com.sollevik.request.Request;
import com.sollevik.store.AppInfo;
import com.sollevik.util.XUtil;
import com.sollevik.x.XBean;

import java.io.File;

import org.json.JSONObject;

import shine.download.XDownload;
import shine.download.XDownloadManager;
import shine.download.XDownloadTask;

public class FUpdater implements XBean, FUpdate
{
	/**
	 * Bits in the flags word. isset, set and unset take any mask, so several bits can be tested or
	 * changed at once.
	 */
	public static final int FLAG_REQUEST_APP_DETAIL = 0x0001;
	public static final int FLAG_NEED_UPDATE = 0x0002;
	public static final int FLAG_START_UNINSTALL = 0x0004;
	public static final int FLAG_START_INSTALL = 0x0008;
	public static final int FLAG_START_CHECK_CRC = 0x0020;
	public static final int FLAG_PAUSE = 0x0010;
	public static final int FLAG_ERROR = 0x8000;
	
	/**
	 * Stages in the order the pipeline moves through them, except that STATE_CHECK (5) runs before
	 * STATE_UNINSTALL (3). Comparisons such as isDownloadComplete depend on these numbers.
	 */
	public static final int STATE_INIT = 0;
	public static final int STATE_PREPARE = 1;
	public static final int STATE_DOWNLOAD = 2;	//终于可以下载了
	public static final int STATE_UNINSTALL = 3;	//pre install
	public static final int STATE_INSTALL = 4;	//install
	public static final int STATE_CHECK = 5;
	public static final int STATE_FINISH = 6;
	
	
	private int state;
	private int flags;
	
	private boolean dirty;
	
	private String packageName;
	private int type;
	private int curVersionCode;
	private int latestVersionCode;
	private String latestName;
	private String latestIconUrl;
	private String latestDownloadUrl;
	private String latestFileName;
	
	private long downloadId;
	private long totalBytes;
	private long curBytes;
	
	private String dstFilename;
	
	
	/**
	 * Checked with each heartbeat's dt while an install is waiting. When it fires,
	 * FLAG_START_INSTALL is cleared and the install is started again. It is not written by pack.
	 */
	private Trigger	triInstall;
	
	
	
	public FUpdater(String packageName, int type)
	{
		this.packageName = packageName;
		this.type = type;
		
		this.state = STATE_INIT;
		// Updaters start paused. updateDownload does nothing until setPause(false) is called, but
		// the init and prepare stages still run.
		this.flags = FLAG_PAUSE;
		this.dirty = true;
		
		this.curVersionCode = -1;
		this.latestVersionCode = -1;
		this.latestName = null;
		this.latestIconUrl = null;
		this.latestDownloadUrl = null;
		this.latestFileName = null;
		
		this.downloadId = -1;
		this.totalBytes = 0;
		this.curBytes = 0;
		
		this.dstFilename = null;
		this.triInstall = new Trigger(3000L, 20000L);
	}
	
	
	public boolean isDirty()
	{
		return this.dirty;
	}
	
	
	public void setDirty()
	{
		this.dirty = true;
	}
	
	
	public void clearDirty()
	{
		this.dirty = false;
	}
	
	
	
	
	/**
	 * Removes the download task from the manager while one is active and resets downloadId, so a
	 * second call does not remove anything again.
	 */
	public void release()
	{
		this.triInstall = null;
		
		if (this.downloadId != -1) {
			AppsMarket.app.getDownloadManager().remove(this.downloadId);
			this.downloadId = -1;
		}
	}
	
	
	
	
	/**
	 * Runs the handler for the current state only. A state change made in a handler takes effect
	 * on the next call, so each heartbeat advances at most one stage. It always returns true.
	 */
	public boolean heartbeat(final long now, final long dt)
	{
		switch (this.state) {
		
		case STATE_INIT:
			updateInit(now, dt);
			break;
			
		case STATE_PREPARE:
			updatePrepare(now, dt);
			break;
			
		case STATE_DOWNLOAD:
			updateDownload(now, dt);
			break;
			
		case STATE_UNINSTALL:
			updateUninstall(now, dt);
			break;
			
		case STATE_INSTALL:
			updateInstall(now, dt);
			break;
			
		case STATE_CHECK:
			updateCheck(now, dt);
			break;
			
		case STATE_FINISH:
			updateFinish(now, dt);
			break;
		}
		
		return true;
	}
	
	
	
	
	private void updateInit(final long now, final long dt)
	{
		setCurVersionCode(FUpdaterHelper.getCurVersionCode(this.packageName, this.type));
		
		setState(STATE_PREPARE);
	}
	
	
	/**
	 * FLAG_REQUEST_APP_DETAIL makes sure only one detail request is queued. Heartbeats that come
	 * before the callback do nothing. The callback chooses the next state: STATE_DOWNLOAD when the
	 * store version is newer, STATE_FINISH when it is not, or STATE_FINISH with FLAG_ERROR when
	 * there is no response or parsing fails.
	 */
	private void updatePrepare(final long now, final long dt)
	{
		if (!isset(FLAG_REQUEST_APP_DETAIL)) {
			set(FLAG_REQUEST_APP_DETAIL);
			
			AppsMarket.app.getRequestQueue()
			.put(new Request<JSONObject>() {
				@Override
				public JSONObject execute() {
					return AppsMarket.app.client().getDetail(packageName);
				}
				@Override
				public void callback(JSONObject data) {
					if (data != null) {
						AppInfo info = AppInfo.parse(data);
						if (info != null) {
							setLatestVersionCode(info.getVersionCode());
							setLatestName(info.getName());
							setLatestIconUrl(info.getIconUrl());
							setLatestDownloadUrl(info.getDownloadUrl());
							setLatestFileName(info.getFileName());
							
							// The size from the detail is kept as totalBytes so that getProgress
							// has a divisor before the download task reports its own size.
							setTotalBytes(info.getByteSize());
							
							// For example, an installed version 12 and a store version 15 give 12
							// < 15, so the download starts. When curVersionCode is still -1, any
							// store version of 0 or higher counts as newer.
							if (curVersionCode < latestVersionCode) {
								Debug.i("FUPDATE", "updater: ["+packageName+":"+getTypeName()+"]: need update");
								
								set(FLAG_NEED_UPDATE);
								setState(STATE_DOWNLOAD);
								
							} else {
								Debug.i("FUPDATE", "updater: ["+packageName+":"+getTypeName()+"]: is latest");
								
								setState(STATE_FINISH);
							}
							
						} else {
							Debug.e("FUPDATE", "updater: parse detail failed! "+data.toString());
							set(FLAG_ERROR);
							setState(STATE_FINISH);
						}
						
					} else {
						Debug.e("FUPDATE", "updater: get detail no response!");
						set(FLAG_ERROR);
						setState(STATE_FINISH);
					}
				}
			});
		}
	}
	
	
	/**
	 * A downloadId of -1 means no task exists yet, so one is started. Otherwise the task is
	 * polled. Both the complete and the error outcome remove the task from the manager. When the
	 * lookup returns null, nothing changes in this heartbeat.
	 */
	private void updateDownload(final long now, final long dt)
	{
		if (isPaused()) {
			return;
		}
		
		if (this.downloadId == -1) {
			this.downloadId = FUpdaterHelper.download(this.packageName, this.type, this.latestVersionCode, this.latestDownloadUrl, this.latestFileName);
			
			Debug.i("FUPDATE", "updater: start download! ["+this.packageName+":"+getTypeName()+"]"+this.latestFileName);
			
		} else {
			XDownloadManager mgr = AppsMarket.app.getDownloadManager();
			XDownloadTask task = mgr.lookup(this.downloadId);
			if (task != null) {
				// Progress is copied only after the task knows its size. Until then the size from
				// the detail stays in place.
				if (task.getTotalBytes() > 0) {	//传完进度
					setTotalBytes(task.getTotalBytes());
					setCurBytes(task.getCurBytes());
				}
				
				switch (task.state()) {
				
				case XDownload.STATE_ERROR:	//有错误发生, 终了这个下载线程
					Debug.e("FUPDATE", "updater: download error! ["+this.packageName+":"+getTypeName()+"]");
					set(FLAG_ERROR);
					setState(STATE_FINISH);
					mgr.remove(this.downloadId);
					break;
					
				case XDownload.STATE_COMPLETE:
					Debug.i("FUPDATE", "updater: download complete! ["+this.packageName+":"+getTypeName()+"]"+task.getDestFilename());
					setDstFilename(task.getDestFilename());
					setState(STATE_CHECK);
					mgr.remove(this.downloadId);
					break;
					
				case XDownload.STATE_DEFAULT:
				case XDownload.STATE_PENDING:
				case XDownload.STATE_DOWNLOADING:
				case XDownload.STATE_PAUSED:
				case XDownload.STATE_REMOVED:
					break;
					
				default:	//保险起见
					Debug.e("FUPDATE", "updater: unknown XDownloadTask.state! state="+this.state+", packageName="+this.packageName+", type="+getTypeName());
					set(FLAG_ERROR);
					setState(STATE_FINISH);	//结束吧
					mgr.remove(this.downloadId);	//不留尾巴
					break;
				}
			}
		}
	}
	
	
	/**
	 * The CRC test runs on the background queue and runs once per attempt. On success the pipeline
	 * moves to the uninstall stage. On failure downloadId is reset to -1 and the state goes back
	 * to STATE_DOWNLOAD, so a new download starts. The flag is cleared so that the next completed
	 * download is checked again.
	 */
	private void updateCheck(final long now, final long dt)
	{
		if (!isset(FLAG_START_CHECK_CRC)) {
			set(FLAG_START_CHECK_CRC);
			
			AppsMarket.app.getBackRequestQueue()
			.put(new Request<Boolean>() {
				@Override
				public Boolean execute() {
					return XUtil.testZipFileCRC(new File(dstFilename));
				}
				
				@Override
				public void callback(Boolean rsp)
				{
					if (rsp) {
						Debug.e("FUPDATE","check ok packageName:"+packageName);
						
						setState(STATE_UNINSTALL);
						AppsMarket.app.getDownloadManager().remove(downloadId);
					}
					else{
						if(!AppsMarket.getInstance().isMsgShowed()){
							Utils.showMessage(AppsMarket.app, AppsMarket.app.getString(R.string.dialog_title_error), "下载文件不完整,正在重新下载！");
						}	
						downloadId = -1;
						setState(STATE_DOWNLOAD);
						unset(FLAG_START_CHECK_CRC);
					}
				}
			});
		}
		
	}
	
	/**
	 * An apk goes straight to install. For an hpk, the observer is registered before the uninstall
	 * is started so the delete event is caught, and the state only moves on when the deleted
	 * package matches this updater. For any other type this stage does nothing.
	 */
	private void updateUninstall(final long now, final long dt)
	{
		if (this.type == AppInfo.TYPE_APK) {	//如果是apk, 无需卸载, 于是转入下一环节
			Debug.i("FUPDATE", "updater: skip uninstall section! ["+this.packageName+":"+getTypeName()+"]");
			setState(STATE_INSTALL);
			
		} else if (this.type == AppInfo.TYPE_HPK) {
			if (!isset(FLAG_START_UNINSTALL)) {
				set(FLAG_START_UNINSTALL);
				
				AppsMarket.app.addObserver(
					new AppsMarket.PackageChangeObserver() {
						@Override
						public void onDeletePackage(String packageName) {
							Debug.e("FUPDATE", "packageName:"+packageName);
							if (FUpdater.this.packageName.equals(packageName)) {
								AppsMarket.app.deleteObserver(this);
								setState(STATE_INSTALL);
								Debug.i("FUPDATE", "updater: turn to STATE_INSTALL! [state="+state+"]");
							}
						}
						
						@Override
						public void onAddPackage(AppInfo info) {}
					}
				);
				
				Utils.uninstallHpk(AppsMarket.app, packageName);
				
				Debug.i("FUPDATE", "updater: uninstall hpk! ["+packageName+":"+getTypeName()+"]");
			}
		}
	}
	
	
	/**
	 * While FLAG_START_INSTALL is set, heartbeats only feed dt to triInstall. When it fires, the
	 * flag is cleared and the next heartbeat starts the install again. Finishing depends on the
	 * add-package observer, which sets curVersionCode to the latest version and moves to
	 * STATE_FINISH.
	 */
	private void updateInstall(final long now, final long dt)
	{
		if (isset(FLAG_START_INSTALL)) {
			if (this.triInstall.test(dt)) {
				set(FLAG_START_INSTALL, false);	//再次启动
			}
			return;
		}
		
		set(FLAG_START_INSTALL);
		
		Debug.e("FUPDATE", "updater: start install! ["+this.packageName+":"+getTypeName()+"]");
		
		File srcFile = new File(this.dstFilename);
		if (!srcFile.exists()) {
			Debug.e("FUPDATE", "updater: download file missing! ["+this.packageName+":"+getTypeName()+"]");
			set(FLAG_ERROR);
			setState(STATE_FINISH);
			return;
		}
		
		// The retry trigger is reset before each attempt, so the wait is counted from this install
		// start.
		this.triInstall.reset();
		
		AppsMarket.app.addObserver(
			new AppsMarket.PackageChangeObserver() {
				@Override
				public void onDeletePackage(String packageName) {}
				
				@Override
				public void onAddPackage(AppInfo info) {
					if (packageName.equals(info.getPackageName())) {
						AppsMarket.app.deleteObserver(this);
						Debug.i("FUPDATE", "updater: updated! ["+packageName+":"+getTypeName()+"]");
						setCurVersionCode(latestVersionCode);
						setState(STATE_FINISH);
					}
				}
			}
		);
		
		if (this.type == AppInfo.TYPE_APK) {
			Utils.install(AppsMarket.app, this.packageName, Uri.fromFile(srcFile));
			
		} else if (this.type == AppInfo.TYPE_HPK) {
			Utils.installHpk(AppsMarket.app, this.packageName, srcFile);
			
		} else {
			// This replaces the whole flag word with FLAG_ERROR, so every other bit is cleared as
			// well.
			setFlags(FLAG_ERROR);
			setState(STATE_FINISH);
		}
	}
	
	
	private void updateFinish(final long now, final long dt)
	{
		
	}
	
	
	
	
	/**
	 * Returns true only if every bit in the mask is set. For example, with flags 0x8010
	 * (PAUSE|ERROR), isset(0x8000) is true and isset(0x8020) is false.
	 */
	public boolean isset(int flags)
	{
		return ((this.flags & flags) == flags);
	}
	
	
	public void unset(int flags)
	{
		this.flags &= ~flags;
		setDirty();
	}
	
	
	public void set(int flags)
	{
		this.flags |= flags;
		setDirty();
	}
	
	
	public void set(int flags, boolean v)
	{
		if (v) {
			set(flags);
		} else {
			unset(flags);
		}
	}
	
	
	
	
	public int getState()
	{
		return this.state;
	}
	
	
	/**
	 * The numeric setters assign the value and mark the updater dirty only when the value changes.
	 * Setting the same value leaves dirty as it is.
	 */
	public void setState(int state)
	{
		if (this.state != state) {
			this.state = state;
			setDirty();
		}
	}
	
	
	public int getFlags()
	{
		return this.flags;
	}
	
	
	public void setFlags(int flags)
	{
		if (this.flags != flags) {
			this.flags = flags;
			setDirty();
		}
	}
	
	
	public int getCurVersionCode()
	{
		return this.curVersionCode;
	}
	
	
	public void setCurVersionCode(int curVersionCode)
	{
		if (this.curVersionCode != curVersionCode) {
			this.curVersionCode = curVersionCode;
			setDirty();
		}
	}
	
	
	public int getLatestVersionCode()
	{
		return this.latestVersionCode;
	}
	
	
	public void setLatestVersionCode(int latestVersionCode)
	{
		if (this.latestVersionCode != latestVersionCode) {
			this.latestVersionCode = latestVersionCode;
			setDirty();
		}
	}
	
	
	public String getLatestName()
	{
		return this.latestName;
	}
	
	
	/**
	 * The string setters compare with null handling. null to null makes no change. null to "a"
	 * sets the value. "a" to null clears it, because equals(null) is false. Each actual change
	 * marks the updater dirty.
	 */
	public void setLatestName(String latestName)
	{
		if (this.latestName == null) {
			if (latestName != null) {
				this.latestName = latestName;
				setDirty();
			}
		} else {
			if (!this.latestName.equals(latestName)) {
				this.latestName = latestName;
				setDirty();
			}
		}
	}
	
	
	public String getLatestIconUrl()
	{
		return this.latestIconUrl;
	}
	
	
	public void setLatestIconUrl(String latestIconUrl)
	{
		if (this.latestIconUrl == null) {
			if (latestIconUrl != null) {
				this.latestIconUrl = latestIconUrl;
				setDirty();
			}
		} else {
			if (!this.latestIconUrl.equals(latestIconUrl)) {
				this.latestIconUrl = latestIconUrl;
				setDirty();
			}
		}
	}
	
	
	public String getLatestDownloadUrl()
	{
		return this.latestDownloadUrl;
	}
	
	
	public void setLatestDownloadUrl(String latestDownloadUrl)
	{
		if (this.latestDownloadUrl == null) {
			if (latestDownloadUrl != null) {
				this.latestDownloadUrl = latestDownloadUrl;
				setDirty();
			}
		} else {
			if (!this.latestDownloadUrl.equals(latestDownloadUrl)) {
				this.latestDownloadUrl = latestDownloadUrl;
				setDirty();
			}
		}
	}
	
	
	public String getLatestFileName()
	{
		return this.latestFileName;
	}
	
	
	public void setLatestFileName(String latestFileName)
	{
		if (this.latestFileName == null) {
			if (latestFileName != null) {
				this.latestFileName = latestFileName;
				setDirty();
			}
		} else {
			if (!this.latestFileName.equals(latestFileName)) {
				this.latestFileName = latestFileName;
				setDirty();
			}
		}
	}
	
	
	public long getTotalBytes()
	{
		return this.totalBytes;
	}
	
	
	public void setTotalBytes(long totalBytes)
	{
		if (this.totalBytes != totalBytes) {
			this.totalBytes = totalBytes;
			setDirty();
		}
	}
	
	
	public long getCurBytes()
	{
		return this.curBytes;
	}
	
	
	public void setCurBytes(long curBytes)
	{
		if (this.curBytes != curBytes) {
			this.curBytes = curBytes;
			setDirty();
		}
	}
	
	
	public long getDownloadId()
	{
		return this.downloadId;
	}
	
	
	public String getDstFilename()
	{
		return this.dstFilename;
	}
	
	
	public void setDstFilename(String dstFilename)
	{
		if (this.dstFilename == null) {
			if (dstFilename != null) {
				this.dstFilename = dstFilename;
				setDirty();
			}
		} else {
			if (!this.dstFilename.equals(dstFilename)) {
				this.dstFilename = dstFilename;
				setDirty();
			}
		}
	}
	
	
	public void setPackageName(String packageName)
	{
		if (this.packageName == null) {
			if (packageName != null) {
				this.packageName = packageName;
				setDirty();
			}
		} else {
			if (!this.packageName.equals(packageName)) {
				this.packageName = packageName;
				setDirty();
			}
		}
	}
	
	
	public void setType(int type)
	{
		if (this.type != type) {
			this.type = type;
			setDirty();
		}
	}
	
	
	
	
	public boolean isPaused()
	{
		return isset(FLAG_PAUSE);
	}
	
	
	public void setPause(boolean pause)
	{
		this.set(FLAG_PAUSE, pause);
	}
	
	
	public String getPackageName()
	{
		return this.packageName;
	}
	
	
	public int getType()
	{
		return this.type;
	}
	
	
	public String getTypeName()
	{
		return AppInfo.toTypeName(this.type);
	}
	
	
	/**
	 * True for every state after STATE_DOWNLOAD, including STATE_FINISH when it is reached through
	 * an error or when no update was needed.
	 */
	public boolean isDownloadComplete()
	{
		return this.state > STATE_DOWNLOAD;
	}
	
	
	public boolean isFinish()
	{
		return (this.state == STATE_FINISH);
	}
	
	
	public boolean hasError()
	{
		return isset(FLAG_ERROR);
	}
	
	
	/**
	 * Returns false once the updater has finished, even if the versions still differ.
	 */
	public boolean hasNewVersion()
	{
		return !isFinish() && (this.curVersionCode < this.latestVersionCode);
	}
	
	
	/**
	 * Gives a fraction from 0 to 1. It is only partial during download: for example, 512 of 2048
	 * bytes gives 0.25. The totalBytes >= 1 test avoids dividing by zero. The check stage reports
	 * 0, and the later stages report 1.
	 */
	public float getProgress()
	{
		float result = 0;
		
		switch (this.state) {
		
		case STATE_INIT:
		case STATE_PREPARE:
			break;
			
		case STATE_DOWNLOAD:
			if (this.totalBytes >= 1) {
				result = (float)this.curBytes / this.totalBytes;
			}
			break;
			
		case STATE_CHECK:
			break;
			
		case STATE_UNINSTALL:
			result = 1;
			break;
			
		case STATE_INSTALL:
			result = 1;
			break;
			
		case STATE_FINISH:
			result = 1;
			break;
		}
		
		return result;
	}
	
	
	

	/**
	 * The field order here is the stored format. unpack must read the same types in the same
	 * order, and any field added must be added to both methods.
	 */
	@Override
	public void pack(final XBuffer buf)
	{
		buf.put(this.packageName);
		buf.put(this.type);
		buf.put(this.state);
		buf.put(this.flags);
		buf.put(this.dirty);
		
		buf.put(this.curVersionCode);
		buf.put(this.latestVersionCode);
		buf.put(this.latestName);
		buf.put(this.latestIconUrl);
		buf.put(this.latestDownloadUrl);
		buf.put(this.latestFileName);
		
		buf.put(this.downloadId);
		buf.put(this.totalBytes);
		buf.put(this.curBytes);
		
		buf.put(this.dstFilename);
	}
	
	
	@Override
	public void unpack(final XBuffer buf)
	{
		this.packageName = buf.getString();
		this.type = buf.getInt();
		this.state = buf.getInt();
		this.flags = buf.getInt();
		this.dirty = buf.getBoolean();
		
		this.curVersionCode = buf.getInt();
		this.latestVersionCode = buf.getInt();
		this.latestName = buf.getString();
		this.latestIconUrl = buf.getString();
		this.latestDownloadUrl = buf.getString();
		this.latestFileName = buf.getString();
		
		this.downloadId = buf.getLong();
		this.totalBytes = buf.getLong();
		this.curBytes = buf.getLong();
		
		this.dstFilename = buf.getString();
	}
	
}
