/*
 * Runs one download task on its own daemon thread as a loop over the task's state. Each pass of
 * run calls perform, which moves the task forward. DEFAULT prepares the destination file and moves
 * to PENDING; PENDING and DOWNLOADING send a ranged HTTP GET through executeDownload, and
 * transferData appends the body to the file and sets COMPLETE or ERROR. COMPLETE, ERROR and
 * REMOVED call shutdown, which ends the loop. The manager saves the task after each change of
 * state and counts the received bytes; failures caught in run either set a state or trigger a new
 * network check.
 */
package shine.download;

import android.text.TextUtils;

import com.sollevik.core.Debug;
import com.sollevik.http.HTTPClient;
import com.sollevik.http.HTTPRequest;
import com.sollevik.http.HTTPResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class XDownloadThread implements XDownload, Runnable {
	/**
	 * Milliseconds of transfer time that must build up before transferData sends a progress update
	 * and works out the speed again.
	 */
	public static final int SPEED_CALCULATE_PERIOD = 1700;
	public static final int TRANSFER_BUFFER_SIZE = 8192;
	/**
	 * Bytes to write between two free-space checks in transferData (1 MiB).
	 */
	public static final long VERIFY_SPACE_THRESHOLD = 1 * 1024 * 1024L;

	private Thread thread;
	private boolean mPause;
	/**
	 * Open only during a transfer: setupStream opens it for appending and closeDestination closes
	 * it; checkDestination also opens it briefly to empty an existing file.
	 */
	private FileOutputStream mStream;
	private byte[] mBuff;
	/**
	 * Volatile so that a shutdown called from another thread is seen by both the run loop and the
	 * wait loop in transferData.
	 */
	private volatile boolean running;
	private XDownloadManager manager;
	private XDownloadTask task;
	/**
	 * Starts true so the first pass tries the download; it is set again from the manager after an
	 * unhandled failure, and while it is false the loop only polls.
	 */
	private boolean hasNetwork;
	private String extraPackage;

	public XDownloadThread(XDownloadManager manager, XDownloadTask task) {
		super();
		this.mBuff = new byte[TRANSFER_BUFFER_SIZE];
		this.manager = manager;
		this.task = task;
		this.extraPackage = task.getExtraPackage();
		this.running = true;
		this.hasNetwork = true;
		// The process-wide counter makes each thread name unique, so the first thread is named
		// "XDownloadThread-0".
		this.thread = new Thread(this, "XDownloadThread-" + next_id.getAndIncrement());
		this.thread.setDaemon(true);
	}

	public boolean isRunning() {
		return running;
	}

	public long getTid() {
		return thread.getId();
	}

	/**
	 * A Java Thread can only be started once, so a second call throws IllegalThreadStateException.
	 */
	public void start() {
		running = true;
		thread.start();
	}

	@Override
	public void run() {
		// The lowest Android thread priority lets downloading give way to other work.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		while (running) {
			// While offline, perform is not called; the loop waits up to 3 s and then asks the
			// manager again.
			if (!hasNetwork) {
				synchronized (thread) {
					try {
						thread.wait(3000);
					} catch (InterruptedException e) {
						XDLog.i("XDOWNLOAD", "XDownloadThread() interrupted!");
						break;
					}
				}
				hasNetwork = manager.isNetworkAvailable();
			} else {
				try {
					perform();
				} catch (Exception e) {
					XDLog.e("XDOWNLOAD", "processDownload(): " + e.getMessage());
					// Destination, URL and state errors set ERROR, so the next perform shuts the
					// thread down; a missing file goes back to DEFAULT so the download starts
					// again from byte 0.
					if (e instanceof XDInvalidDestinationFileException) {
						task.setState(STATE_ERROR);
						continue;
					} else if (e instanceof XDMissingDestinationFileException) {
						task.setState(STATE_DEFAULT);
						continue;
					} else if (e instanceof XDBadUrlException) {
						task.setState(STATE_ERROR);
						continue;
					} else if (e instanceof XDInvalidStateException) {
						task.setState(STATE_ERROR);
						continue;
					}

					XDLog.e("XDOWNLOAD", "processDownload(): unprocessed exception: " + e.getMessage(), e);
					// Other failures leave the state as it is, so the same step is retried; if the
					// network is now gone, the loop waits first.
					hasNetwork = manager.isNetworkAvailable();
					continue;
				}
			}
		}

		XDLog.i("XDOWNLOAD", "XDownloadThread !!! SHUTDOWN !!! " + task);
	}

	/**
	 * Only clears the flag: run stops after the current perform returns, and a transfer that is
	 * waiting for data stops early.
	 */
	public void shutdown() {
		running = false;
	}

	private void perform() throws XDownloadException {
		int st = task.getState();
		switch (st) {
		case STATE_DEFAULT:
			// Throws if the destination is unusable; the state stays DEFAULT and run then sets
			// ERROR.
			checkDestination();
			// The file is emptied or gone, so the next request starts from byte 0.
			task.setCurBytes(0);
			task.setState(STATE_PENDING);
			manager.save(task);

			XDLog.i("XDOWNLOAD", "STATE_DEFAULT: to STATE_PENDING!");
			break;
		case STATE_PENDING:
			XDLog.i("XDOWNLOAD", "STATE_PENDING: executeDownload()!");
			executeDownload(task.getUrl());
			break;
		case STATE_DOWNLOADING:
			// Uses the byte count from the last transfer: reaching totalBytes means the file is
			// complete without another request.
			if (task.curBytes >= task.totalBytes) {
				task.setState(STATE_COMPLETE);
				manager.save(task);
				XDLog.e("XDOWNLOAD", "STATE_DOWNLOADING: to STATE_COMPLETE!");
			} else {
				// To resume, curBytes is reset to the file's real length, so the Range header
				// matches what is on disk.
				setupDestinationFile();
				manager.save(task);

				executeDownload(task.getUrl());
				XDLog.i("XDOWNLOAD", "STATE_DOWNLOADING: executeDownload()!");
			}
			break;
		case STATE_PAUSED:
			if (mPause) {
				mPause = false;
			}
			XDLog.i("XDOWNLOAD", "STATE_PAUSED: mPause=" + mPause);
			break;
		case STATE_COMPLETE:
			XDLog.i("XDOWNLOAD", "STATE_COMPLETE: fireOnComplete() then shutdown()!");
			// transferData only sets COMPLETE, so the completion callback fires here on the next
			// pass, once, before the loop stops.
			task.fireOnComplete();
			shutdown();
			break;
		case STATE_ERROR:
			XDLog.e("XDOWNLOAD", "STATE_ERROR: shutdown()!");
			shutdown();
			break;
		case STATE_REMOVED:
			XDLog.e("XDOWNLOAD", "STATE_REMOVED: shutdown()!");
			shutdown();
			break;
		default:
			// run turns this into ERROR.
			throw new XDInvalidStateException("invalid state: " + st);
		}
	}

	private void executeDownload(String downloadUrl) throws XDownloadException {
		URL url = null;
		HTTPClient client = null;
		HTTPResponse res = null;
		int code = 0;
		try {
			// Any malformed URL becomes XDBadUrlException, which run turns into ERROR.
			url = new URL(downloadUrl);
		} catch (Exception e) {
			throw new XDBadUrlException("bad target url! target=[" + downloadUrl + "]");
		}

		try {
			client = new HTTPClient();
			client.setConnectTimeout(7 * 1000);
			HTTPRequest req = new HTTPRequest(url);
			req.setMethod("GET");
			req.addHeader("Connection", "close");
			req.addHeader("User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143");
			req.addHeader("Accept", "*/*");
			// An open-ended range from the current byte: a curBytes of 1000 gives "bytes=1000-",
			// and 0 asks for the whole file.
			req.addHeader("Range", "bytes=" + task.getCurBytes() + "-");

			XDLog.i("XDOWNLOAD", "Range: bytes=" + task.getCurBytes() + ",-  > " + downloadUrl);

			res = client.send(req, true);
			code = res.getCode();
			switch (code) {
			case 200:
			case 206: {
				long tTotalBytes = -1;
				// The total size comes from the part after the last '/', e.g. "bytes
				// 1000-4999/5000" gives 5000. A 200 to a request from byte 0 without Content-Range
				// takes its Content-Length; any other response without Content-Range fails below.
				String contentRange = res.getHeader("Content-Range");
				if (contentRange != null) {
					int pos = contentRange.lastIndexOf('/');
					if (pos != -1) {
						try {
							tTotalBytes = Long.parseLong(contentRange.substring(pos + 1));
						} catch (Exception e) {
							throw new XDownloadException("get length from Content-Range failed! Content-Range = " + contentRange);
						}
					}
				} else if (code == 200 && task.getCurBytes() == 0 && res.getHeader("Content-Length") != null) {
					// A value that is not a number throws here; the general catch below wraps it
					// in an XDownloadException.
					tTotalBytes = Long.parseLong(res.getHeader("Content-Length").trim());
				}
				if (tTotalBytes == -1) {
					throw new XDownloadException("query failed! length = " + -1);
				} else {
					XDLog.i("XDOWNLOAD", "length: " + tTotalBytes + " > " + downloadUrl);
					task.setTotalBytes(tTotalBytes);

					// Only the first successful response moves PENDING to DOWNLOADING; a resumed
					// request is already in DOWNLOADING.
					if (task.getState() == STATE_PENDING) {
						task.setState(STATE_DOWNLOADING);
						task.fireOnUpdate();
					}
					manager.save(task);

					InputStream is = res.getInputStream();
					// The bytes still to read: a total of 5000 with 1000 already stored gives
					// 4000.
					long tTransferLength = tTotalBytes - task.getCurBytes();
					transferData(is, tTransferLength);
				}
				break;
			}
			case 404:
				throw new XDBadUrlException("target not found! [" + code + " " + res.getMessage() + "] > " + downloadUrl);
			case 301:
			case 302: {
				String location = res.getHeader("Location");
				XDLog.d("XDOWNLOAD", "[http " + code + "]: forward [" + downloadUrl + "] -> [" + location + "]");
				// Follows the redirect by calling itself with the same Range; this call's finally
				// still closes its own response after the inner call returns.
				executeDownload(location);
				break;
			}
			default:
				throw new XDownloadException("unexpected response! [" + res.getCode() + " " + res.getMessage() + "] > " + downloadUrl);
			}
		} catch (ConnectException e) {
			throw new XDownloadException("connect failed! [" + downloadUrl + "] : " + e.getMessage());
		} catch (java.net.SocketTimeoutException e) {
			throw new XDownloadException("timout! [" + downloadUrl + "] : " + e.getMessage());
		} catch (java.io.IOException e) {
			throw new XDownloadException("io exception! [" + downloadUrl + "] : " + e.getMessage());
		} catch (XDownloadException e) {
			// Own exceptions are rethrown as they are, so subclasses keep the type that run uses
			// to pick a state.
			throw e;
		} catch (Exception e) {
			throw new XDownloadException("request failed! [" + downloadUrl + "] : " + e.getMessage() + " : ", e);
		} finally {
			// The response and client are released on every path, including failures.
			if (res != null) {
				try {
					res.close();
				} catch (IOException e) {
				}
			}
			if (client != null) {
				client.clear();
			}
		}
	}

	/**
	 * Used in DEFAULT so a restart begins with an empty file, or with a new file in an existing
	 * folder.
	 */
	private void checkDestination() throws XDownloadException {
		final String destFilename = task.getDestFilename();
		if (TextUtils.isEmpty(destFilename)) {
			throw new XDInvalidDestinationFileException("the destination filename is empty! [" + destFilename + "]");
		}
		File f = new File(destFilename);
		if (f.exists()) {
			try {
				// Opening with append=false cuts the file to zero length; the finally block closes
				// the stream at once.
				mStream = new FileOutputStream(f, false);
				XDLog.w("XDOWNLOAD", "destination file already exists, erase it!");
			} catch (FileNotFoundException e) {
				throw new XDInvalidDestinationFileException("erase exists destination file error! [" + destFilename + "]");
			} finally {
				closeDestination();
			}
		} else {
			File dir = f.getParentFile();
			if (dir == null) {
				throw new XDInvalidDestinationFileException("destination file has no parent! [" + destFilename + "]");
			} else if (!dir.exists() && dir.mkdirs() == false) {
				throw new XDInvalidDestinationFileException("create directory failed! [" + destFilename + "]");
			}
		}
	}

	private void setupDestinationFile() throws XDownloadException {
		final String destFilename = task.getDestFilename();
		if (TextUtils.isEmpty(destFilename)) {
			throw new XDInvalidDestinationFileException("invalid destination filename! [" + destFilename + "]");
		} else {
			File f = new File(task.getDestFilename());
			// A file deleted between passes gives XDMissingDestinationFileException, which sends
			// the task back to DEFAULT.
			if (!f.exists()) {
				throw new XDMissingDestinationFileException("missing destination file! [" + destFilename + "]");
			} else {
				task.setCurBytes(f.length());
				XDLog.i("XDOWNLOAD", "resuming download for id: " + task.getId() + ", curBytes=" + task.getCurBytes());
			}
		}
	}

	private void closeDestination() {
		try {
			if (mStream != null) {
				mStream.close();
				mStream = null;
			}
		} catch (Exception e) {
			// Errors while closing are only logged, so cleanup never hides the real result.
			XDLog.v("XDOWNLOAD", "exception when closing the file after download : ", e);
		}
	}

	private void setupStream() throws XDownloadException {
		if (mStream == null) {
			try {
				// Append mode puts the new bytes after those already stored; an open stream is
				// reused.
				mStream = new FileOutputStream(task.getDestFilename(), true);
			} catch (FileNotFoundException e) {
				throw new XDownloadException("create mStream failed!", e);
			}
		}
	}

	/**
	 * Copies up to length bytes from the response into the file, updating the task and the manager
	 * after each read.
	 */
	private void transferData(InputStream is, long length) throws XDownloadException {
		setupStream();

		XDLog.i("XDOWNLOAD", "transferData: length=" + length + ",-  > " + task.getUrl());
		byte[] buf = mBuff;
		long tVerifySpaceDelta = 0;
		long tLast = System.currentTimeMillis();
		long tElapsed = 0;
		long tBytes = 0;
		long tTransfered = 0;
		long tmLastRead = System.currentTimeMillis();
		try {
			while (tTransfered < length) {
				// Polls available() every 10 ms; 8 s with no data throws, and a shutdown ends the
				// wait.
				while (running && is.available() <= 0) {

					if (System.currentTimeMillis() - tmLastRead >= 8 * 1000) {
						throw new XDownloadException("transfer read timeout! 8000ms");
					}
					try {
						synchronized (thread) {
							thread.wait(10);
						}
					} catch (InterruptedException e) {
						running = false;
						Debug.e("XDOWNLOAD", "interrupted from transfer! [" + task.getId() + ":" + task.getExtraPackage() + "]");
						return;
					}
				} // end of while
				// A shutdown returns without setting a state, so the task stays DOWNLOADING with
				// the bytes written so far.
				if (!running) {
					Debug.e("XDOWNLOAD", "shutdown from transfer! [" + task.getId() + ":" + task.getExtraPackage() + "]");
					return;
				} else {
					// data ready now, start transfer data
					int len = is.read(buf);

					// The stream ended before length bytes; the check after the loop then sets
					// ERROR.
					if (len == -1) {
						break;
					}
					tVerifySpaceDelta += len;
					// Subtracting keeps the remainder for the next check: after 1,050,000 bytes
					// one check runs and 1,424 bytes carry over.
					if (tVerifySpaceDelta >= VERIFY_SPACE_THRESHOLD) {
						tVerifySpaceDelta -= VERIFY_SPACE_THRESHOLD;
						// Checks free space once per MiB instead of before every write.
						verifySpaceBeforeWritingToFile(len);
					}
					mStream.write(buf, 0, len);
					task.incCurBytes(len);
					manager.incRecvBytes(len);
					tBytes += len;
					tTransfered += len;
					tmLastRead = System.currentTimeMillis();

					// notify change
					final long tNow = System.currentTimeMillis();
					final long tDelta = tNow - tLast;
					tLast = tNow;
					tElapsed += tDelta;
					if (tElapsed >= SPEED_CALCULATE_PERIOD) {
						task.fireOnUpdate();
						// Bytes per second over the window: 340,000 bytes in 1700 ms gives
						// 200,000; the time beyond the period carries over.
						task.setSpeed((long) (tBytes / (tElapsed / 1000.0)));
						tElapsed -= SPEED_CALCULATE_PERIOD;
						tBytes = 0;
					}
				}
			}
			// check download completed
			if (task.getCurBytes() < task.getTotalBytes()) {
				task.setState(STATE_ERROR);
				manager.save(task);
				throw new XDownloadException("curBytes < totalBytes!");
			} else {
				// Saved as COMPLETE; the next perform fires the completion callback.
				task.setState(STATE_COMPLETE);

				manager.save(task);
			}
		} catch (XDownloadException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw new XDownloadException("create mStream failed!");
		} catch (SocketTimeoutException e) {
			throw new XDownloadException("read HTTP resposne entity timeout!");
		} catch (InterruptedIOException e) {
			throw new XDownloadException("I/O interrupted!");
		} catch (IOException e) {
			throw new XDownloadException("read/write failed!");
		} catch (Exception e) {
			throw new XDownloadException("transferData(): unknown exception: " + e.getMessage(), e);
		} finally {
			// The file is closed on every exit, so setupStream opens it again on the next
			// transfer.
			closeDestination();
		}
	}

	/**
	 * Throws if the file is gone or free space is not more than len bytes; it also resets curBytes
	 * to the file's real length.
	 */
	private void verifySpaceBeforeWritingToFile(int len) throws XDownloadException {
		File f = new File(task.getDestFilename());
		if (!f.exists()) {
			throw new XDownloadException("file does not exists! destFilename: " + task.getDestFilename());
		}
		if (task.curBytes != f.length()) {
			task.curBytes = f.length();
		}
		final long freeSpace = f.getFreeSpace();
		if (freeSpace <= len) {
			throw new XDownloadException("no more space to write!");
		}
	}

	public String getExtraPackage() {
		return extraPackage;
	}

	/**
	 * Shared by all instances, only to number thread names.
	 */
	private static AtomicInteger next_id = new AtomicInteger(0);

}
