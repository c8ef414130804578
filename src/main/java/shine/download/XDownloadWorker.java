/*
 * Runs queued download works one at a time on a daemon thread at maximum priority. run calls tick
 * about every 50 ms. tick looks at the head of the queue and executes it: WORK_CONTINUE keeps it
 * at the head to run again on the next tick, and any other result removes it. A work that throws
 * is also removed.
 */
package shine.download;

import com.sollevik.util.XTools;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class XDownloadWorker implements XDownload, Runnable {

	protected Queue<XDownloadWork> works;
	protected XDownloadManager manager;
	private boolean running;
	private Thread thread;

	public XDownloadWorker(XDownloadManager manager) {
		super();
		this.manager = manager;
		// A LinkedBlockingQueue lets other threads call addWork while the worker thread peeks and
		// polls.
		this.works = new LinkedBlockingQueue<>();
		this.running = true;
		this.thread = new Thread(this, "XDownloadWorker-" + next_id.getAndIncrement());
		this.thread.setDaemon(true);
		this.thread.setPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * Also true while the head work is still running, since it is removed only after it finishes.
	 */
	public boolean isBusy() {
		return !works.isEmpty();
	}

	public void addWork(XDownloadWork work) {
		works.add(work);
	}

	public boolean isRunning() {
		return running;
	}

	public void start() {
		running = true;
		XTools.start(thread);
	}

	public void shutdown() {
		running = false;
	}

	@Override
	public void run() {
		while (running) {
			tick0();

			try {
				synchronized (thread) {
					// The 50 ms wait sets the pace of the loop; an interrupt only prints the stack
					// trace and the loop goes on.
					thread.wait(50);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void tick0() {
		try {
			tick();
		} catch (Exception e) {
			// A work that throws is dropped like one that fails, so the queue moves on.
			works.poll();
			XDLog.e("XDOWNLOAD", e.getMessage(), e);
		}
	}
	
	protected void tick() throws Exception {
		XDownloadWork work = works.peek();
		if (work != null) {
			final int result = work.execute(this);
			// The work stays at the head, so the works behind it wait until it finishes.
			if (result == WORK_CONTINUE) {
				XDLog.w("XDOWNLOAD", "worker: WORK_CONTINUE");
			} else {
				works.poll();
				if (result == WORK_OK) {
					// finished without error, nothing to report
				} else if (result == WORK_ERROR) {
					XDLog.w("XDOWNLOAD", "worker: WORK_ERROR");
				} else {
					XDLog.e("XDOWNLOAD", "worker: WORK_" + result);
				}
			}
		}
	}

	/**
	 * Shared by all instances to number worker thread names.
	 */
	private static AtomicInteger next_id = new AtomicInteger(0);

}
