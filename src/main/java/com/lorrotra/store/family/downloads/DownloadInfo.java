/*
 * Holds the last state and byte counts seen for one task. AppsMarket's polling calls
 * reportProgress, which compares a report with them under the object's lock and posts only the
 * changes to the main thread, where dispatchState calls the observers. The complete state also
 * queues install() on AppsMarket's back request queue. release() stops all of this: later reports
 * return early, and callbacks or installs already posted check mReleased before they run.
 */
package com.lorrotra.store.family.downloads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;
import com.sollevik.store.AppInfo;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import shine.download.XDownload;
import shine.download.XDownloadTask;

/**
 * Follows one XDownloadTask (by id) for one package. It turns the states and byte counts that
 * AppsMarket polls into DownloadInfoObserver callbacks on the main thread, and installs the file
 * once the download is complete.
 */
public class DownloadInfo {
	private static final String TAG = "DownloadInfo";

	/** No state reported yet. */
	private static final int STATE_NONE = -1;

	/**
	 * The key for lookup and remove in AppsMarket's download manager.
	 */
	private final long mDownloadId;
	private final Context mContext;
	private final String mPackageName;
	/**
	 * All observer callbacks go through this main-thread handler, in the order reportProgress
	 * posts them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write, so main-thread iteration is not disturbed when observers are added or removed
	 * from other threads.
	 */
	private final CopyOnWriteArrayList<DownloadInfoObserver> mObservers = new CopyOnWriteArrayList<DownloadInfoObserver>();

	private volatile AppInfo mAppInfo;
	/**
	 * Set once by release() and never cleared; volatile so posted runnables see it without taking
	 * the lock.
	 */
	private volatile boolean mReleased;

	// mState is written under the lock and read anywhere; the byte counts are only used under it.
	private volatile int mState = STATE_NONE;
	/**
	 * -1 until the first downloading report, so the first real counts always register as a
	 * progress change.
	 */
	private long mCurBytes = -1;
	private long mTotalBytes = -1;

	/**
	 * A task that is already complete when it is looked up here counts as handled: whoever creates
	 * a DownloadInfo for a finished task installs it (Utils.downloadAndShowProgress) or leaves it to
	 * the Install button (a restored task), so it is not installed a second time.
	 */
	public DownloadInfo(long downloadId, Context ctx, String packageName) {
		mDownloadId = downloadId;
		Context app = ctx.getApplicationContext();
		// The application context is kept when there is one, so this long-lived record does not
		// hold on to an Activity.
		mContext = app != null ? app : ctx;
		mPackageName = packageName;

		XDownloadTask task = AppsMarket.getInstance().getDownloadManager().lookup(downloadId);
		// Only a complete task is pre-marked; any other current state is still reported once, by
		// the first poll.
		if (task != null && task.state() == XDownload.STATE_COMPLETE) {
			mState = XDownload.STATE_COMPLETE;
		}
	}

	public long getDownloadId() {
		return mDownloadId;
	}

	/**
	 * The AppInfo's type says how the file is installed: 0 is an apk, 1 an .obb pack.
	 */
	public void setAppInfo(AppInfo appInfo) {
		mAppInfo = appInfo;
	}

	public AppInfo getAppInfo() {
		return mAppInfo;
	}

	/**
	 * Records a state as already reported and handled, so a later report of the same state fires
	 * nothing. AppsMarket uses set(4) for a restored task that had finished, which therefore is not
	 * installed again.
	 */
	public synchronized void set(int state) {
		mState = state;
	}

	/**
	 * True when the last reported state is an error (5).
	 */
	public boolean isFailed() {
		return mState == XDownload.STATE_ERROR;
	}

	/**
	 * Adding an observer that is already registered does nothing.
	 */
	public void addObserver(DownloadInfoObserver observer) {
		if (observer != null) {
			mObservers.addIfAbsent(observer);
		}
	}

	public void deleteObserver(DownloadInfoObserver observer) {
		mObservers.remove(observer);
	}

	/**
	 * Called by AppsMarket's main loop with the task's state and byte counts. A state change fires
	 * its callback (0/1 waiting, 2 running, 3 paused, 4 success, 5 error, 6 cancel); while
	 * downloading, changed byte counts fire onDownloadProgressUpdate. Reaching state 4 also puts
	 * the package's "installing" status and starts the install on the back request queue.
	 * Callbacks are posted to the main thread. After release() nothing is reported.
	 */
	public void reportProgress(final int state, final long cur, final long total) {
		final boolean stateChanged;
		final boolean progressChanged;
		synchronized (this) {
			if (mReleased) {
				return;
			}
			// Example: after state 3, reportProgress(2, 500, 1000) changes both, so
			// onDownloadRunning is posted and then a progress update; repeating the same report
			// posts nothing.
			stateChanged = state != mState;
			// Byte counts are tracked only in state 2; counts that come with other states are
			// neither stored nor reported.
			progressChanged = state == XDownload.STATE_DOWNLOADING && (cur != mCurBytes || total != mTotalBytes);
			// Updated before the callbacks are posted, so a report arriving meanwhile compares
			// against the new state.
			mState = state;
			if (progressChanged) {
				mCurBytes = cur;
				mTotalBytes = total;
			}
		}

		if (stateChanged) {
			File dest = null;
			// The file path is looked up here, off the main thread, and carried into the posted
			// runnable.
			if (state == XDownload.STATE_COMPLETE) {
				XDownloadTask task = AppsMarket.getInstance().getDownloadManager().lookup(mDownloadId);
				if (task == null) {
					Debug.e(TAG, "complete task is gone! [" + mPackageName + "][" + mDownloadId + "]");
					// The state is already recorded as complete, so a later report of 4 will not
					// retry the install.
					return;
				}
				dest = new File(task.getDestFilename());
			}
			final File file = dest;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					dispatchState(state, file);
				}
			});
		}

		if (progressChanged) {
			// Posted after any state runnable from the same call, so the Handler delivers the
			// state callback first.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again at delivery, since release() may have run after this was
					// posted.
					if (mReleased) {
						return;
					}
					for (DownloadInfoObserver observer : mObservers) {
						observer.onDownloadProgressUpdate(cur, total);
					}
				}
			});
		}
	}

	/**
	 * Marks this record released and forgets its observers without calling them, then removes
	 * the task from the download manager (which stops its worker).
	 */
	public void release() {
		synchronized (this) {
			if (mReleased) {
				return;
			}
			// Set under the same lock that reportProgress uses, so a report that starts after this
			// point posts nothing.
			mReleased = true;
		}
		// Observers are dropped without a callback; callbacks already posted find mReleased set
		// and do nothing.
		mObservers.clear();
		// The early return above means a second release() does not remove the task again.
		AppsMarket.getInstance().getDownloadManager().remove(mDownloadId);
	}

	// Main thread.
	private void dispatchState(int state, File file) {
		if (mReleased) {
			return;
		}

		if (state == XDownload.STATE_COMPLETE) {
			// The installing text is stored before any observer runs.
			AppsMarket.getInstance().putInstallFailed(mPackageName, mContext.getString(R.string.installing));
			Uri uri = Uri.fromFile(file);
			for (DownloadInfoObserver observer : mObservers) {
				observer.onDownloadSuccess(uri);
			}
			// Queued only after the observers have been told of the success.
			install(file);
			return;
		}

		// A state that matches no case calls nothing.
		for (DownloadInfoObserver observer : mObservers) {
			switch (state) {
			case XDownload.STATE_DEFAULT:
			case XDownload.STATE_PENDING:
				observer.onWaitingForDownload();
				break;
			case XDownload.STATE_DOWNLOADING:
				observer.onDownloadRunning();
				break;
			case XDownload.STATE_PAUSED:
				observer.onDownloadPaused();
				break;
			case XDownload.STATE_ERROR:
				observer.onDownloadError();
				break;
			case XDownload.STATE_REMOVED:
				observer.onCancelDownload();
				break;
			}
		}
	}

	// Installs off the UI thread: an apk through Utils.install, a pack through Utils.installHpk.
	private void install(final File file) {
		// Read once, so the type check and the install use the same AppInfo even if setAppInfo
		// runs in the meantime.
		final AppInfo appInfo = mAppInfo;
		if (appInfo == null) {
			Debug.e(TAG, "no AppInfo, can't install! [" + mPackageName + "][" + file + "]");
			return;
		}

		AppsMarket.getInstance().getBackRequestQueue().put(new Runnable() {
			@Override
			public void run() {
				// Checked when the queued job runs, so a release() between completion and install
				// skips the install.
				if (mReleased) {
					return;
				}
				if (appInfo.getType() == AppInfo.TYPE_APK) {
					Utils.install(mContext, mPackageName, Uri.fromFile(file));
				} else if (appInfo.getType() == AppInfo.TYPE_HPK) {
					Utils.installHpk(mContext, mPackageName, file);
				} else {
					// Any type other than TYPE_APK or TYPE_HPK is logged and left uninstalled.
					Debug.e(TAG, "unknown type " + appInfo.getType() + ", can't install! [" + mPackageName + "]");
				}
			}
		});
	}
}
