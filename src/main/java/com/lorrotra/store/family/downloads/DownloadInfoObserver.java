package com.lorrotra.store.family.downloads;

import android.net.Uri;

/**
 * Listens to one package's download through its DownloadInfo. Every callback arrives on the main
 * thread; the state callbacks come once per state change.
 */
public interface DownloadInfoObserver {
	/** The task is created or queued (XDownload state 0 or 1). */
	void onWaitingForDownload();

	/** The task has started downloading (state 2). */
	void onDownloadRunning();

	/** The task is paused (state 3). */
	void onDownloadPaused();

	/** The downloaded or total byte count changed. */
	void onDownloadProgressUpdate(long downloaded, long total);

	/** The download is complete (state 4); the file is about to be installed. */
	void onDownloadSuccess(Uri file);

	/** The task was removed (state 6). */
	void onCancelDownload();

	/** The download failed (state 5). */
	void onDownloadError();
}
