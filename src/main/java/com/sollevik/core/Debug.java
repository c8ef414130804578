/*
 * Mirrors each log call to Android logcat and to a queue that a background LogWriter drains into a
 * text file. Callers on any thread go through log or the level shortcuts. These stamp the time and
 * thread id into a LogMessage and add it to the shared queue. LogWriter's tick later reopens the
 * file, writes up to a fixed batch of messages and closes the file again. The file is truncated
 * instead of appended once it reaches the size threshold, and file logging stops for good after
 * any open or write failure.
 */
package com.sollevik.core;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class Debug {

	private static final long LOG_FILE_SIZE_THRESHOLD = 2 * 1024 * 1024; // 2MB
	private static final String LOG_FILE = "sollevik.log";
	private static final String ENCODING = "UTF-8";
	/**
	 * Upper bound on messages written in one tick; anything left stays queued for later ticks.
	 */
	private static final int LOG_FRAME_MAX_WRITE_NUM = 256;
	private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

	/**
	 * Shared between the logging threads and the writer; LinkedBlockingQueue makes the concurrent
	 * add and poll work without extra locking.
	 */
	private static Queue<LogMessage> queue = new LinkedBlockingQueue<LogMessage>();
	private static long logFileSizeThreshold = LOG_FILE_SIZE_THRESHOLD;
	private static LogWriter writer = new LogWriter();
	
	static {
		// Runs at class load, so the first use of Debug starts the writer; it must stay after the
		// writer field, since static initializers run in textual order.
		writer.start();
	}

	public static long getLogFileSizeThreshold() {
		return logFileSizeThreshold;
	}

	/**
	 * Values under 0xFFFF fall back to the 2 MB default and values beyond Integer.MAX_VALUE are
	 * clamped, so 1000 becomes 2097152 and 3000000000 becomes 2147483647. The writer reads this
	 * field each time it reopens the file, so a change applies from the next batch.
	 */
	public static void setLogFileSizeThreshold(long threshold) {
		if (threshold < 0xFFFF) {
			Debug.logFileSizeThreshold = LOG_FILE_SIZE_THRESHOLD;
		} else if (threshold > Integer.MAX_VALUE) {
			Debug.logFileSizeThreshold = Integer.MAX_VALUE;
		} else {
			Debug.logFileSizeThreshold = threshold;
		}
	}

	/**
	 * A null message is dropped entirely, neither queued nor sent to logcat. A null tag becomes an
	 * empty string in the queued copy, while logcat gets the tag as passed. Levels outside the six
	 * logcat constants are still queued for the file but skip logcat.
	 */
	public static void log(int level, String tag, String message, Throwable t) {
		if (message != null) {
			LogMessage log = new LogMessage();
			log.time = System.currentTimeMillis();
			log.tid = Thread.currentThread().getId();
			log.level = level;
			log.tag = tag == null ? "" : tag;
			log.message = message;
			log.t = t;

			queue.add(log);

			switch (level) {
			case Log.VERBOSE:
				Log.v(tag, message, t);
				break;
			case Log.DEBUG:
				Log.d(tag, message, t);
				break;
			case Log.INFO:
				Log.i(tag, message, t);
				break;
			case Log.WARN:
				Log.w(tag, message, t);
				break;
			case Log.ERROR:
				Log.e(tag, message, t);
				break;
			case Log.ASSERT:
				Log.wtf(tag, message, t);
				break;
			default:
				break;
			}
		}
	}

	public static void v(String tag, String message, Throwable t) {
		Debug.log(Log.VERBOSE, tag, message, t);
	}

	public static void v(String tag, String message) {
		Debug.log(Log.VERBOSE, tag, message, null);
	}

	public static void d(String tag, String message, Throwable t) {
		Debug.log(Log.DEBUG, tag, message, t);
	}

	public static void d(String tag, String message) {
		Debug.log(Log.DEBUG, tag, message, null);
	}

	public static void i(String tag, String message, Throwable t) {
		Debug.log(Log.INFO, tag, message, t);
	}

	public static void i(String tag, String message) {
		Debug.log(Log.INFO, tag, message, null);
	}

	public static void w(String tag, String message, Throwable t) {
		Debug.log(Log.WARN, tag, message, t);
	}

	public static void w(String tag, String message) {
		Debug.log(Log.WARN, tag, message, null);
	}

	public static void e(String tag, String message, Throwable t) {
		Debug.log(Log.ERROR, tag, message, t);
	}

	public static void e(String tag, String message) {
		Debug.log(Log.ERROR, tag, message, null);
	}

	public static void a(String tag, String message, Throwable t) {
		Debug.log(Log.ASSERT, tag, message, t);
	}

	public static void a(String tag, String message) {
		Debug.log(Log.ASSERT, tag, message, null);
	}

	public static final String TAG = "debug";

	public static void log(String message) {
		log(Log.VERBOSE, TAG, message, null);
	}

	public static class LogMessage {
		private long time;
		private long tid;
		private int level;
		private String tag;
		private String message;
		private Throwable t;

		public LogMessage() {
		}

		public long getTime() {
			return this.time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public long getTid() {
			return this.tid;
		}

		public void setTid(long tid) {
			this.tid = tid;
		}

		public int getLevel() {
			return this.level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public String getTag() {
			return this.tag;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public String getMessage() {
			return this.message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public Throwable getT() {
			return this.t;
		}

		public void setT(Throwable t) {
			this.t = t;
		}

		/**
		 * Unknown levels fall back to their number, so level 42 prints as "42".
		 */
		public String getLevelName() {
			String name = null;
			switch (this.level) {
			case Log.VERBOSE:
				name = "V";
				break;
			case Log.DEBUG:
				name = "D";
				break;
			case Log.INFO:
				name = "I";
				break;
			case Log.WARN:
				name = "W";
				break;
			case Log.ERROR:
				name = "E";
				break;
			case Log.ASSERT:
				name = "A";
				break;
			default:
				name = String.valueOf(this.level);
				break;
			}

			return name;
		}

		/**
		 * Produces the same layout as LogWriter.writeLog, with any stack trace on the following
		 * lines; a format change should be made in both.
		 */
		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();

			s.append("[" + DATE_FORMATTER.format(new Date(this.time)) + "]");
			s.append(" " + this.getLevelName());
			s.append(" " + this.tid);
			s.append(" " + this.tag);
			s.append(" " + this.message);

			if (this.t != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				this.t.printStackTrace(pw);

				s.append("\n" + sw.toString());
			}

			return s.toString();
		}
	}

	private static class LogWriter extends Ticker {
		private File file;
		private PrintStream ps;
		/**
		 * True only when a usable storage root was found; it is cleared after any open or write
		 * failure and never set back, after which tick discards queued messages.
		 */
		private boolean logable;
		private Date dateBuffer;

		/**
		 * Picks external storage when it is mounted and the data directory otherwise. If the root
		 * is missing or not both readable and writable, file stays null and logable stays false,
		 * which tick checks before ever calling ensureFOS.
		 */
		private LogWriter() {
			super(true, "Debug-LogWriter");

			File root = null;
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				root = Environment.getExternalStorageDirectory();
			} else {
				root = Environment.getDataDirectory();
			}

			if (root != null && root.exists() && root.canRead()
					&& root.canWrite()) {
				this.file = new File(root, LOG_FILE);
				this.logable = true;
			}

			this.dateBuffer = new Date();
		}

		private void closePrintStream() {
			if (this.ps != null) {
				this.ps.close();
				this.ps = null;
			}
		}

		/**
		 * Closes any leftover stream, then appends while the file is under the threshold and
		 * truncates it otherwise; with the 2 MB default, a 2100000-byte file is emptied before the
		 * next batch. A missing file reports length 0 and is created in append mode. The check
		 * runs once per batch, so the file can exceed the threshold by up to one batch.
		 */
		private boolean ensureFOS() {
			boolean result = true;
			closePrintStream();
			try {
				boolean append = this.file.length() < logFileSizeThreshold;
				FileOutputStream fos = new FileOutputStream(this.file, append);
				this.ps = new PrintStream(fos, true, ENCODING);
			} catch (Exception e) {
				this.logable = false;
				Log.e(TAG, e.getMessage(), e);
				result = false;
			}

			return result;
		}

		@Override
		public void tick(long now, long dt) throws Exception {
			// Messages that arrive while the file is unusable are thrown away rather than left to
			// grow the queue.
			if (!queue.isEmpty()) {
				if (!this.logable) {
					queue.clear();
					return;
				} else if (!ensureFOS()) {
					return;
				}

				try {
					// Stops early when the queue runs dry, so 600 pending messages take three
					// ticks, written as 256, 256 and 88.
					for (int i = 0; i < LOG_FRAME_MAX_WRITE_NUM; ++i) {
						LogMessage log = queue.poll();
						if (log == null) {
							break;
						}

						writeLog(log);
						this.ps.write('\n');
					}

					this.ps.flush();
				} catch (Exception e) {
					this.logable = false;
					Log.e(TAG, e.getMessage(), e);
				} finally {
					// The stream is closed after every batch, so the file is never held open
					// between ticks.
					closePrintStream();
				}
			}
		}

		/**
		 * Reuses dateBuffer instead of allocating a Date per message; tick writes the newline that
		 * ends each record.
		 */
		private void writeLog(LogMessage log) throws IOException {
			this.dateBuffer.setTime(log.time);
			this.ps.print("[" + DATE_FORMATTER.format(this.dateBuffer) + "]");
			this.ps.print(" " + log.getLevelName());
			this.ps.print(" " + log.tid);
			this.ps.print(" " + log.tag);
			this.ps.print(" " + log.message);

			if (log.t != null) {
				this.ps.write('\n');
				log.t.printStackTrace(this.ps);
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// setThreadPriority with one argument applies to the calling thread, so this lowers
			// the thread that runs onStart.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		}

		@Override
		public void onStop() {
			// Only closes the stream; messages still in the queue are not written.
			closePrintStream();
		}
	}
}
