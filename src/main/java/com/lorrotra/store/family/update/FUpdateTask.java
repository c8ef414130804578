/*
 * Tracks the update of one package and its related child packages as a state machine advanced by
 * repeated heartbeat calls. In INIT it queues a detail request and then a children request; their
 * callbacks build one FUpdater per package, with the main package first. PREPARE ticks every
 * updater until each is past its own prepare state. PENDING waits for the auto-update flag or a
 * startDownload call, DOWNLOAD drives the unfinished updaters, and UPDATING runs the updaters one
 * at a time until FINISH. An error in a request or an updater sets FLAG_ERROR and jumps to FINISH,
 * and changes to state, flags and most fields set the dirty mark that callers read and clear.
 */
package com.lorrotra.store.family.update;

import android.content.Intent;

import com.lorrotra.store.family.AppsMarket;
import com.sollevik.core.Debug;
import com.sollevik.core.XBuffer;
import com.sollevik.request.Request;
import com.sollevik.store.AppInfo;
import com.sollevik.util.XUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FUpdateTask implements FUpdate {
	
	/**
	 * States are numbered in the order the task moves through them, and isPrepared relies on that
	 * order by comparing state > STATE_PREPARE.
	 */
	public static final int STATE_INIT = 0;
	public static final int STATE_PREPARE = 1;
	public static final int STATE_PENDING = 2;
	public static final int STATE_DOWNLOAD = 3;
	public static final int STATE_WAITING = 4;
	public static final int STATE_UPDATING = 5;
	public static final int STATE_FINISH = 6;
	
	/**
	 * Bit flags that are OR-ed together in flags; FLAG_REQUEST_DETAIL keeps the detail request
	 * from being queued more than once.
	 */
	public static final int FLAG_REQUEST_DETAIL = 1;
	public static final int FLAG_REQUEST_CHILDREN = 1 << 1;
	public static final int FLAG_AUTO_UPDATE = 1 << 2;
	public static final int FLAG_ERROR = 1 << 15;
	
	
	int state;
	int flags;
	
	/**
	 * Starts true in the constructor and after reset, so a new or restarted task is reported at
	 * least once; only clearDirty and release set it to false.
	 */
	boolean dirty;
	
	String packageName;
	int type;
	String name;
	
	/**
	 * After init_3_FilterInstalled, capacity equals updaters.length, and index marks the updater
	 * being installed in STATE_UPDATING.
	 */
	int capacity;
	int index;
	FUpdater[] updaters;
	
	public FUpdateTask(String packageName, int type) {
		this.packageName = packageName;
		this.type = type;
		this.state = STATE_INIT;
		this.flags = 0;
		this.dirty = true;
		this.capacity = 0;
		this.index = 0;
		this.updaters = null;
	}
	
	public boolean isDirty() {
		return dirty;
	}

	public void setDirty() {
		dirty = true;
	}

	public void clearDirty() {
		dirty = false;
	}
	
	/**
	 * Keeps packageName and type, so the next heartbeat in STATE_INIT queues the requests again;
	 * each updater is released before the array is dropped.
	 */
	public void reset() {
		this.name = null;
		this.state = STATE_INIT;
		this.flags = 0;
		this.dirty = true;
		this.capacity = 0;
		this.index = 0;
		if (updaters != null) {
			for (int i=0; i<updaters.length; i++) {
				updaters[i].release();
				updaters[i] = null;
			}
			updaters = null;
		}
	}
	
	/**
	 * Unlike reset, also clears packageName and type and leaves dirty false, so the task is not
	 * reported again.
	 */
	public void release() {
		this.name = null;
		this.packageName = null;
		this.type = 0;
		this.state = STATE_INIT;
		this.flags = 0;
		this.dirty = false;
		this.capacity = 0;
		this.index = 0;
		if (updaters != null) {
			for (int i=0; i<updaters.length; i++) {
				updaters[i].release();
				updaters[i] = null;
			}
			updaters = null;
		}
	}
	
	/**
	 * True as soon as any updater reports a new version; a null slot logs an error and ends the
	 * scan with false.
	 */
	public boolean hasNewVersion() {
		if (updaters == null)
			return false;
		for (FUpdater v : updaters) {
			if (v == null) {
				Debug.e("FUPDATE", "task: v is null");
				return false;
			}
			if (v.hasNewVersion())
				return true;
		}
		return false;
	}
	
	/**
	 * Unknown values fall through to the default case, for example 9 gives "STATE_9".
	 */
	public static String toStateName(int state) {
		String s = "";
		switch (state) {
		case STATE_INIT:
			s = "STATE_INIT";
			break;
		case STATE_PREPARE:
			s = "STATE_PREPARE";
			break;
		case STATE_PENDING:
			s = "STATE_PENDING";
			break;
		case STATE_DOWNLOAD:
			s = "STATE_DOWNLOAD";
			break;
		case STATE_WAITING:
			s = "STATE_WAITTING";
			break;
		case STATE_UPDATING:
			s = "STATE_UPDATING";
			break;
		case STATE_FINISH:
			s = "STATE_FINISH";
			break;
		default:
			s = "STATE_" + state;
			break;
		}
		return s;
	}
	
	/**
	 * Each call runs only the handler for the current state; the request callbacks change state
	 * separately.
	 */
	public void heartbeat(long now, long dt) {		
		switch (state) {
		case STATE_INIT:
			updateInit(now, dt);
			break;
		case STATE_PREPARE:
			updatePrepare(now, dt);
			break;
		case STATE_PENDING:
			updatePending(now, dt);
			break;
		case STATE_DOWNLOAD:
			updateDownload(now, dt);
			break;
		case STATE_WAITING:
			updateWaiting(now, dt);
			break;
		case STATE_UPDATING:
			updateUpdating(now, dt);
			break;
		case STATE_FINISH:
			updateFinish(now, dt);
			break;
		}
	}
	
	/**
	 * The queue runs execute to fetch the detail, and the callback receives the result; on success
	 * it stores the app name and chains the children request.
	 */
	private void init_1_GetDetail() {
		AppsMarket.app.getRequestQueue().put(new Request<JSONObject>() {
			@Override
			public JSONObject execute() {
				return AppsMarket.app.client().getDetail(packageName);
			}
			@Override
			public void callback(JSONObject result) {
				if (result != null) {
					AppInfo app = AppInfo.parse(result);
					setName(app.getName());
					init_2_GetChildren();
				} else {
					Debug.e("FUPDATE", "task: init 2 get detail: result is null! ["+packageName+"]");
					set(FLAG_ERROR);
					setState(STATE_FINISH);
				}
			}
		});
	}
	
	private void init_2_GetChildren() {
		AppsMarket.app.getRequestQueue().put(new Request<JSONObject>() {
			@Override
			public JSONObject execute() {
				return AppsMarket.app.client().getChildren(packageName);
			}
			@Override
			public void callback(JSONObject result) {
				if (result == null) {
					Debug.e("FUPDATE", "task: init 2 get children: result is null!");
					set(FLAG_ERROR);
					setState(STATE_FINISH);
				} else {
					List<String> children = new LinkedList<String>();
					// Each row of the "rows" array contributes its "packageName" value as a child.
					JSONArray rows = result.optJSONArray("rows");
					for (int i=0; i<rows.length(); i++) {
						String child = rows.optJSONObject(i).optString("packageName");
						children.add(child);
						Debug.d("FUPDATE", "task: [" + packageName + "]: load child -> " + child);
					}
					init_3_FilterInstalled(children);
				}
			}
		});
	}
	
	/**
	 * The main package is always added first, so capacity is at least 1. For TYPE_APK a child
	 * counts only if it is installed, and for TYPE_HPK only if its .obb file exists; other types
	 * keep just the main package. For example, three children with two of them installed give
	 * capacity 3.
	 */
	private void init_3_FilterInstalled(List<String> children) {
		List<String> packages = new LinkedList<String>();
		packages.add(packageName);
		// type 0: apk children, type 1: hpk children
		if (type == AppInfo.TYPE_APK) {
			for (String child : children) {
				if (XUtil.isInstalled(AppsMarket.app, child)) {
					packages.add(child);
					Debug.i("FUPDATE", "task: [" + packageName + "]: add apk child -> " + child);
				}
			}
		} else if (type == AppInfo.TYPE_HPK) {
			for (String child : children) {
				File hpk = new File(AppsMarket.getSolleVikHpkDirectory() + "/" + child + ".obb");
				if (hpk.exists()) {
					packages.add(child);
					Debug.i("FUPDATE", "task: [" + packageName + "]: add hpk child -> " + child);
				}
			}
		}
		capacity = packages.size();
		index = 0;
		updaters = new FUpdater[capacity];
		for (int i=0; i<packages.size(); i++)
			updaters[i] = new FUpdater(packages.get(i), this.type);
		setState(STATE_PREPARE);
		sendUpdateIcon();
	}
	
	/**
	 * Sends a broadcast with no extras so that receivers can refresh the update icon.
	 */
	private static void sendUpdateIcon() {
		Intent intent = new Intent();
		intent.setAction("com.lorrotra.store.updateicon");
		AppsMarket.app.sendBroadcast(intent);
	}
	
	/**
	 * After the flag is set, later ticks return at once until a request callback moves the task
	 * out of STATE_INIT.
	 */
	public void updateInit(long now, long dt) {
		if (isset(FLAG_REQUEST_DETAIL))
			return;
		set(FLAG_REQUEST_DETAIL);
		init_1_GetDetail();
	}
	
	/**
	 * Ticks every updater and passes on its dirty mark; the task moves to PENDING only when every
	 * updater state is greater than FUpdater.STATE_PREPARE.
	 */
	public void updatePrepare(long now, long dt) {
		for (int i=0; i<capacity; i++) {
			updaters[i].heartbeat(now, dt);
			if (updaters[i].isDirty()) {
				setDirty();
			}
		}
		boolean isAllPrepared = true;
		for (int i=0; i<capacity; i++) {
			if (updaters[i].getState() <= FUpdater.STATE_PREPARE) {
				isAllPrepared = false;
				break;
			}
		}
		if (isAllPrepared)
			setState(STATE_PENDING);
	}
	
	/**
	 * Without FLAG_AUTO_UPDATE the task stays here until startDownload is called from outside.
	 */
	public void updatePending(long now, long dt) {
		if (isset(FLAG_AUTO_UPDATE))
			startDownload();
	}
	
	/**
	 * Any updater with an error stops the whole task. An updater that completes during this tick
	 * still counts as incomplete, so the move to WAITING happens on a later tick.
	 */
	public void updateDownload(long now, long dt) {
		boolean isAllComplete = true;
		for (FUpdater v : updaters) {
			if (v.hasError()) {
				set(FLAG_ERROR);
				setState(STATE_FINISH);
				return;
			}
			if (!v.isDownloadComplete()) {
				isAllComplete = false;
				v.heartbeat(now, dt);
				if (v.isDirty())
					setDirty();
			}
		}
		if (isAllComplete)
			setState(STATE_WAITING);
	}
	
	/**
	 * Nothing is waited for; the first tick moves the task straight to UPDATING.
	 */
	public void updateWaiting(long now, long dt) {
		Debug.i("FUPDATE", "task: waiting for install: " + packageName);
		Debug.i("FUPDATE", "task: here we automatic do this for the first version! ["+packageName+"]");
		setState(STATE_UPDATING);
	}
	
	/**
	 * The current updater is ticked until it finishes. On success index advances by one per tick,
	 * and once index reaches capacity the task finishes, so the last step takes one extra tick.
	 */
	public void updateUpdating(long now, long dt) {
		if (index < capacity) {
			if (!updaters[index].isFinish())
				updaters[index].heartbeat(now, dt);
			else {
				if (updaters[index].hasError()) {
					set(FLAG_ERROR);
					setState(STATE_FINISH);
				} else {
					index++;
				}
			}
		} else {
			setState(STATE_FINISH);
		}
	}
	
	/**
	 * Terminal state, so ticks do nothing.
	 */
	public void updateFinish(long now, long dt) {
		
	}
	
	/**
	 * Unpauses every updater, but only a task already past PREPARE switches to DOWNLOAD.
	 */
	public void startDownload() {
		for (FUpdater v : updaters)
			v.setPause(false);
		if (isPrepared())
			setState(STATE_DOWNLOAD);
	}
	
	/**
	 * True only when all the requested bits are set; with flags 0b101, isset(0b001) is true and
	 * isset(0b011) is false.
	 */
	public boolean isset(int flags) {
		return (this.flags & flags) == flags;
	}
	
	/**
	 * Marks the task dirty even if the bits were already set.
	 */
	public void set(int flags) {
		this.flags |= flags;
		setDirty();
	}
	
	public void unset(int flags) {
		this.flags &= ~flags;
		setDirty();
	}
	
	public void set(int flags, boolean v) {
		if (v)
			set(flags);
		else
			unset(flags);
	}
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		if (this.state != state) {
			this.state = state;
			setDirty();
		}
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Compares without calling equals on a null field; replacing a non-null name with null counts
	 * as a change.
	 */
	public void setPackageName(String packageName) {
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

	public int getType() {
		return type;
	}
	
	public String getTypeName() {
		return AppInfo.toTypeName(type);
	}

	public void setType(int type) {
		if (this.type != type) {
			this.type = type;
			setDirty();
		}
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		if (this.flags != flags) {
			this.flags = flags;
			setDirty();
		}
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		if (this.capacity != capacity) {
			this.capacity = capacity;
			setDirty();
		}
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		if (this.index != index) {
			this.index = index;
			setDirty();
		}
	}

	public FUpdater[] getUpdaters() {
		return updaters;
	}

	public String getName() {
		return name;
	}

	/**
	 * Unlike the other setters, this one does not mark the task dirty.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isPrepared() {
		return state > STATE_PREPARE;
	}
	
	public boolean isFinish() {
		return state == STATE_FINISH;
	}
	
	/**
	 * PENDING and FINISH are the only states in which heartbeat ticks no updater.
	 */
	public boolean isSafeResetable() {
		return state == STATE_PENDING || state == STATE_FINISH;
	}
	
	/**
	 * Before the updaters are built, capacity is 0, so the sum is 0 and the null array is never
	 * read.
	 */
	public long getTotalBytes() {
		long tmp = 0;
		if (capacity > 0) {
			for (FUpdater v : updaters)
				tmp += v.getTotalBytes();
		}
		return tmp;
	}
	
	public long getCurBytes() {
		long tmp = 0;
		if (capacity > 0) {
			for (FUpdater v : updaters)
				tmp += v.getCurBytes();
		}
		return tmp;
	}
	
	/**
	 * Packs each updater into one buffer in array order; returns null when there are no updaters.
	 */
	public byte[] getUpdatesBytes() {
		byte[] bs = null;
		if (capacity > 0) {
			XBuffer buf = new XBuffer();
			for (FUpdater v : updaters) {
				v.pack(buf);
			}
			bs = buf.toBytes();
		}
		return bs;
	}
	
	/**
	 * Lists each package with a new version, with its progress fraction scaled to a percentage;
	 * entries after the first go on new lines.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("["+packageName+":"+this.getTypeName()+","+name+"] ");
		s.append(toStateName(state));
		s.append("[" + getCurBytes() + "/" + getTotalBytes() + "]");
		s.append(" hasNewVersion=[");
		if (updaters != null) {
			int idx = 0;
			for (FUpdater u : updaters) {
				if (u.hasNewVersion()) {
					idx++;
					if (idx > 1)
						s.append("\n ");
					s.append(u.getPackageName());
					s.append(" " + (u.getProgress()*100.0F) + "%");
				}
			}
		}
		s.append("]");
		return s.toString();
	}
}
