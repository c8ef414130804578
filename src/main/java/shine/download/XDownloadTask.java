/*
 * Holds one download's URL, destination file, descriptive strings, state and byte counters, and
 * notifies registered listeners of lifecycle events. State, totalBytes, curBytes and speed are
 * guarded by the shared mutex object, while the listener list has its own ReentrantLock, so
 * registering listeners never waits on progress updates. Each fireOn method copies the listener
 * list under the lock and then calls every listener outside it, logging any listener exception and
 * carrying on with the rest. getAccessInfo copies all fields at once under the mutex into an
 * AccessInfo, which can then be read without locking.
 */
package shine.download;

import com.sollevik.util.XTools;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Download task.
 * 
 */
public class XDownloadTask implements XDownload {
	
	/**
	 * Not set by either constructor, so it stays 0 until setId is called.
	 */
	private long id;
	
	/** download URL */
	private String url;
	/** full path name of destination file */
	private String destFilename;
	/** user defined description */
	private String description;
	/** extra field which can be used content specific info to access downloaded file.*/
	private String extra;
	private String extraPackage;
	
	/** state of the task, see {@link #toStateName(int)} */
	int state;
	/** size in bytes of downloaded task */
	long totalBytes;
	/** size in bytes of downloaded part */
	long curBytes;
	/** downloading speed in bytes */
	transient long speed;
	
	/** mutex for lock state, cur and total bytes */
	transient Object mutex;
	
	/**
	 * Registration order is kept, and the fire methods notify listeners in that order.
	 */
	private List<XDownloadListener> listeners;
	private ReentrantLock listenersLock;

	public XDownloadTask(String url, String destFilename, String description) {
		this.url = url;
		this.destFilename = destFilename;
		this.description = description;
		this.extra = null;
		this.extraPackage = null;
		
		this.state = STATE_DEFAULT;
		// -1 marks the size as unknown; incCurBytes throws and setCurBytes does nothing until a
		// positive size is set.
		this.totalBytes = -1;
		this.curBytes = 0;
		this.mutex = new Object();
		this.listeners  = new LinkedList<XDownloadListener>();
		this.listenersLock = new ReentrantLock();
	}
	
	public XDownloadTask(String url, String destFilename) {
		this(url, destFilename, null);
	}
	
	/**
	 * Get access info of the task.
	 */
	public final void getAccessInfo(AccessInfo info) {
		// Copying under the mutex means state and both byte counts in info come from the same
		// moment, e.g. never a curBytes that is newer than its state. The downloading flag of info
		// is not written here.
		synchronized (mutex) {
			info.id = this.id;
			info.url = this.url;
			info.destFilename = this.destFilename;
			info.description = this.description;
			info.extra = this.extra;
			info.extraPackage = this.extraPackage;
			info.state = this.state;
			info.totalBytes = this.totalBytes;
			info.curBytes = this.curBytes;
			info.speed = this.speed;
		}
	}
	
	/**
	 * Allocates a fresh AccessInfo on each call; pass a reused instance to the other overload to
	 * avoid that.
	 */
	public final AccessInfo getAccessInfo() {
		AccessInfo info = new AccessInfo();
		getAccessInfo(info);
		return info;
	}
	
	/**
	 * Release resource of the task when Downloader is shutdown.
	 */
	public void release() {
		// onStop is fired while the mutex is still held, so listener calls to this task's
		// synchronized getters work on the same thread because Java monitors are reentrant.
		synchronized (mutex) {
			// On a second release, file handling and the state change are skipped, but onStop
			// still fires to whatever listeners remain, which is none after the first call cleared
			// them.
			if (state != STATE_REMOVED) {
				// A complete file is kept; only a partial download is deleted.
				if (state != STATE_COMPLETE) {
					File f = new File(destFilename);
					if (f.exists()) {
						// A failed delete is only logged, and the task is still marked removed.
						if (!f.delete()) {
							XDLog.e("XDOWNLOAD", "task: delete incomplete download file failed! [%s]", f.getAbsolutePath());
						}
					}
				}
				state = STATE_REMOVED;
			}
			fireOnStop("shutdown");
			removeAllDownloadListeners();
		}
	}
	
	/**
	 * Reset for re-download.
	 */
	public void reset() {
		// Assigns state directly, so unlike setState it also takes effect after STATE_REMOVED.
		// Listeners and speed are left untouched.
		synchronized (mutex) {
			state = STATE_DEFAULT;
			totalBytes = -1;
			curBytes = 0;
			
			File f = new File(destFilename);
			if (f.exists()) {
				if (!f.delete()) {
					XDLog.e("XDOWNLOAD", "task: clear() delete destination file failed! [" + f.getAbsolutePath() + "]");
				}
			}
		}
	}
	
	/**
	 * Increase current bytes of this task.
	 * @param n number of bytes to add
	 * @throws XDownloadException If unknow size or exceed current downloads.
	 */
	public void incCurBytes(long n) throws XDownloadException {
		// 0 means accepted, 1 means the size is unknown, 2 means the count would exceed the total.
		// The exception is thrown after the mutex is released. Example: with total 100 and cur 90,
		// adding 20 gives 110 > 100, so code 2 is set and curBytes stays 90.
		int code = 0;
		
		synchronized (mutex) {
			if (totalBytes < 0) {
				code = 1;
			} else if (curBytes + n > totalBytes) {
				code = 2;
			} else {
				curBytes += n;
			}
		}
		
		if (code != 0) {
			if (code == 1) {
				throw new XDownloadException("totalBytes < 0");
			} else if (code == 2) {
				throw new XDownloadException("> totalBytes");
			}
		}
	}
	
	public void addDownloadListener(XDownloadListener l) {
		// A null listener is ignored, and the contains check below keeps an equal listener from
		// being added twice.
		if (l == null) return;
		
		try {
			listenersLock.lock();
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "task: add listener failed!", e);
		} finally {
			listenersLock.unlock();
		}
	}
	
	/**
	 * Remove the given listener from listener list.
	 * @param l
	 * @return Return the listener object removed from list, or null if the given listener is not in list.
	 */
	public XDownloadListener removeDownloadListener(XDownloadListener l) {
		// Removes the first element equal to l and returns the element taken from the list.
		XDownloadListener ret = null;
		
		try {
			listenersLock.lock();
			int i = listeners.indexOf(l);
			if (i != -1) {
				ret = listeners.remove(i);
			}
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "task: remove listener failed!", e);
		} finally {
			listenersLock.unlock();
		}
		
		return ret;
	}
	
	public void removeAllDownloadListeners() {
		try {
			listenersLock.lock();
			listeners.clear();
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "task: remove all listener failed!", e);
		} finally {
			listenersLock.unlock();
		}
	}
	
	/**
	 * Because callbacks run on the copied array, a listener may add or remove listeners while
	 * being notified. A listener added during the loop does not get this event.
	 */
	protected void fireOnStart() {
		XDownloadListener[] ls = null;
		
		try {
			listenersLock.lock();
			ls = listeners.toArray(new XDownloadListener[listeners.size()]);
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "task: fireOnStart() get listener array failed!", e);
		} finally {
			listenersLock.unlock();
		}
		
		if (ls != null) {
			for (XDownloadListener l : ls) {
				try {
					l.onStart(this);
				} catch (Exception e) {
					// Only the listener is logged, not the stack trace, and the loop goes on to
					// the next listener.
					XDLog.e("XDOWNLOAD", "task: fire OnStart() failed on [" + l + "]!");
				}
			}
		}
	}
	
	/**
	 * Uses the same snapshot-then-notify pattern as fireOnStart.
	 */
	protected void fireOnPaused() {
		XDownloadListener[] ls = null;
		
		try {
			listenersLock.lock();
			ls = listeners.toArray(new XDownloadListener[listeners.size()]);
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "task: fireOnPaused() get listener array failed!", e);
		} finally {
			listenersLock.unlock();
		}
		
		if (ls != null) {
			for (XDownloadListener l : ls) {
				try {
					l.onPaused(this);
				} catch (Exception e) {
					XDLog.e("XDOWNLOAD", "task: fire onPaused() failed on [" + l + "]!");
				}
			}
		}
	}
	
	/**
	 * Same snapshot-then-notify pattern; failures are logged per listener.
	 */
	protected void fireOnResume() {
		XDownloadListener[] ls = null;
		
		try {
			listenersLock.lock();
			ls = listeners.toArray(new XDownloadListener[listeners.size()]);
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "task: fireOnResume() get listener array failed!", e);
		} finally {
			listenersLock.unlock();
		}
		
		if (ls != null) {
			for (XDownloadListener l : ls) {
				try {
					l.onResume(this);
				} catch (Exception e) {
					XDLog.e("XDOWNLOAD", "task: fire onResume() failed on [" + l + "]!");
				}
			}
		}
	}
	
	/**
	 * Same pattern as the other fire methods; each call copies the whole list.
	 */
	protected void fireOnUpdate() {
		XDownloadListener[] ls = null;
		
		try {
			listenersLock.lock();
			ls = listeners.toArray(new XDownloadListener[listeners.size()]);
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "task: fireOnUpdate() get listener array failed!", e);
		} finally {
			listenersLock.unlock();
		}
		
		if (ls != null) {
			for (XDownloadListener l : ls) {
				try {
					l.onUpdate(this);
				} catch (Exception e) {
					XDLog.e("XDOWNLOAD", "task: fire onUpdate() failed on [" + l + "]!");
				}
			}
		}
	}
	
	/**
	 * Same pattern; listeners receive this task and can read its fields through the synchronized
	 * getters.
	 */
	protected void fireOnComplete() {
		XDownloadListener[] ls = null;
		
		try {
			listenersLock.lock();
			ls = listeners.toArray(new XDownloadListener[listeners.size()]);
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "task: fireOnComplete() get listener array failed!", e);
		} finally {
			listenersLock.unlock();
		}
		
		if (ls != null) {
			for (XDownloadListener l : ls) {
				try {
					l.onComplete(this);
				} catch (Exception e) {
					XDLog.e("XDOWNLOAD", "task: fire onComplete() failed on [" + l + "]!");
				}
			}
		}
	}
	
	/**
	 * The same reason string is passed to every listener, for example "shutdown" from release.
	 */
	protected void fireOnStop(String reason) {
		XDownloadListener[] ls = null;
		
		try {
			listenersLock.lock();
			ls = listeners.toArray(new XDownloadListener[listeners.size()]);
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "task: fireOnStop() get listener array failed!", e);
		} finally {
			listenersLock.unlock();
		}
		
		if (ls != null) {
			for (XDownloadListener l : ls) {
				try {
					l.onStop(this, reason);
				} catch (Exception e) {
					XDLog.e("XDOWNLOAD", "task: fire onStop(" + reason +") failed on [" + l + "]!");
				}
			}
		}
	}
	
	/**
	 * Same snapshot-then-notify pattern as the other fire methods.
	 */
	protected void fireOnCancel() {
		XDownloadListener[] ls = null;
		
		try {
			listenersLock.lock();
			ls = listeners.toArray(new XDownloadListener[listeners.size()]);
		} catch (Exception e) {
			XDLog.e("XDOWNLOAD", "task: fireOnCancel() get listener array failed!", e);
		} finally {
			listenersLock.unlock();
		}
		
		if (ls != null) {
			for (XDownloadListener l : ls) {
				try {
					l.onCancel(this);
				} catch (Exception e) {
					XDLog.e("XDOWNLOAD", "task: fire onCancel() failed on [" + l + "]!");
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// getter, setter
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		if (this.id != id) {
			this.id = id;
		}
	}

	public String getUrl() {
		return url;
	}

	/**
	 * A null argument clears a non-null url, because equals(null) is false. When the url is
	 * already null, null changes nothing.
	 */
	public void setUrl(String url) {
		if (this.url == null) {
			if (url != null) {
				this.url = url;
			}
		} else {
			if (!this.url.equals(url)) {
				this.url = url;
			}
		}
	}

	public String getDestFilename() {
		return destFilename;
	}

	public void setDestFilename(String destFilename) {
		if (this.destFilename == null) {
			if (destFilename != null) {
				this.destFilename = destFilename;
			}
		} else {
			if (!this.destFilename.equals(destFilename)) {
				this.destFilename = destFilename;
			}
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		if (this.description == null) {
			if (description != null) {
				this.description = description;
			}
		} else {
			if (!this.description.equals(description)) {
				this.description = description;
			}
		}
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		if (this.extra == null) {
			if (extra != null) {
				this.extra = extra;
			}
		} else {
			if (!this.extra.equals(extra)) {
				this.extra = extra;
			}
		}
	}
	
	public String getExtraPackage() {
		return extraPackage;
	}

	public void setExtraPackage(String extraPackage) {
		if (this.extraPackage == null) {
			if (extraPackage != null) {
				this.extraPackage = extraPackage;
			}
		} else {
			if (!this.extraPackage.equals(extraPackage)) {
				this.extraPackage = extraPackage;
			}
		}
	}

	public long getTotalBytes() {
		// The mutex is needed because reads and writes of a plain long are not atomic in Java, and
		// it also makes values written by the download thread visible here.
		synchronized (mutex) {
			return totalBytes;
		}
	}

	public void setTotalBytes(long totalBytes) {
		synchronized (mutex) {
			if (this.totalBytes != totalBytes) {
				this.totalBytes = totalBytes;
			}
		}
	}

	public long getCurBytes() {
		synchronized (mutex) {
			return curBytes;
		}
	}

	public void setCurBytes(long curBytes) {
		synchronized (mutex) {
			// Does nothing while the size is unknown (-1) or 0. Unlike incCurBytes, it does not
			// check the value against totalBytes.
			if (totalBytes > 0) {
				if (this.curBytes != curBytes) {
					this.curBytes = curBytes;
				}
			}
		}
	}

	public long getSpeed() {
		synchronized (mutex) {
			return speed;
		}
	}

	public void setSpeed(long speed) {
		synchronized (mutex) {
			if (this.speed != speed) {
				this.speed = speed;
			}
		}
	}

	public static String toStateName(int state) {
		String name;
		
		switch (state) {
		case STATE_DEFAULT:
			name = "STATE_DEFAULT";
			break;
		case STATE_PENDING:
			name = "STATE_PENDING";
			break;
		case STATE_DOWNLOADING:
			name = "STATE_DOWNLOADING";
			break;
		case STATE_PAUSED:
			name = "STATE_PAUSED";
			break;
		case STATE_COMPLETE:
			name = "STATE_COMPLETE";
			break;
		case STATE_ERROR:
			name = "STATE_ERROR";
			break;
		case STATE_REMOVED: 
			name = "STATE_REMOVED";
			break;
		default:
			// Codes with no named case fall back to the number, e.g. 42 gives "STATE_42".
			name = "STATE_" + state;
			break;
		}
		
		return name;
	}
	
	/**
	 * Returns the same value as getState.
	 */
	public int state() {
		synchronized (mutex) {
			return state;
		}
	}
	
	public int getState() {
		synchronized (mutex) {
			return state;
		}
	}

	public void setState(int state) {
		synchronized (mutex) {
			// STATE_REMOVED is final here: any later request is logged and ignored. release sets
			// it without going through this method.
			if (this.state == STATE_REMOVED) {
				XDLog.e("XDOWNLOAD", "task: STATE_REMOVED is already set! cannot set state to [%s]", toStateName(state));
				return;
			}
			
			if (this.state != state) {
				this.state = state;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	
	protected String getProcessInfo() {
		// Reads the fields without taking the mutex, so the values can be mixed across a
		// concurrent update.
		double tProgress = 0.0;
		
		// If curBytes is 0, no division happens, which avoids dividing by an unknown total of -1.
		if (curBytes > 0) {
			tProgress =  (double) curBytes/totalBytes;
		}
		
		// Cuts the percentage to two decimals without rounding, e.g. 1234/10000 = 0.1234 → 1234 →
		// 12.34.
		double tProgressPercent = (double) ((long) (tProgress * 10000))/100; 
		
		// <state name>, <percent>%(<cur>/<total>), <speed>/s
		String procInfo = toStateName(state) +
				", " + tProgressPercent + "%(" + curBytes + "/" + totalBytes + ")" +
				", " + XTools.toHRSize(speed) + "/s";
		
		return procInfo;
	}
	
	@Override
	public String toString() {
		// Builds "id, url, state, percent%(cur/total), speed/s" for logging.
		return id + ", " + url + ", " + getProcessInfo();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static class AccessInfo {
		/** task id */
		public long id;
		
		/** download URL */
		public String url;
		/** full path name of destination file */
		public String destFilename;
		/** user defined description */
		public String description;
		/** extra field which can be used content specific info to access downloaded file.*/
		public String extra;
		public String extraPackage;
		
		/** state of the task */
		public int state;
		/** size in bytes of downloaded task */
		public long totalBytes;
		/** size in bytes of downloaded part */
		public long curBytes;
		/** downloading speed in bytes */
		public long speed;

		/**
		 * getAccessInfo never sets this field, so it stays false unless the caller fills it in.
		 */
		public boolean downloading;
		
		public AccessInfo() {
			
		}
		
		public static float calcProgress(long cur, long total) {
			// Returns 0 for cur below 1 without dividing, so an unknown total of -1 does not give
			// a negative progress when nothing has been downloaded.
			if (cur < 1) {
				return 0;
			}
			// Returns a fraction, not a percentage, e.g. 50 of 200 bytes gives 0.25.
			return (float) ((double) cur / total);
		}
		
		public float getProgress() {
			return calcProgress(curBytes, totalBytes);
		}
		
		public String getProcessInfo() {
			// Uses the float progress, so the last decimal can differ slightly from the task's own
			// getProcessInfo, which divides in double.
			double tProgressPercent = (double) ((long) (getProgress() * 10000))/100; 
			
			// <state name>, <percent>%(<cur>/<total>), <speed>/s
			String procInfo = XDownloadTask.toStateName(state) +
					", " + tProgressPercent + "%(" + curBytes + "/" + totalBytes + ")" +
					", " + XTools.toHRSize(speed) + "/s";
			
			return procInfo;
		}

		@Override
		public String toString() {
			// Same format as the task's toString, but built from the copied values.
			return id + ", " + url + ", " + getProcessInfo();
		}
	}
}
