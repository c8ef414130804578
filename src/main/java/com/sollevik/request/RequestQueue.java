/*
 * Runs Requests on a thread pool. Each task wraps the request in a RequestExecutor that calls
 * execute, stores the result on the request and passes it to the one shared ResultDeliverer. The
 * deliverer then runs callback on the pool thread or posts it to the main looper, following the
 * flag written onto the request at submission. The Ticker tick hook does nothing here.
 */
package com.sollevik.request;

import android.os.Handler;
import android.os.Looper;

import com.sollevik.core.Debug;
import com.sollevik.core.Ticker;
import com.sollevik.task.SolleVikRejectedExecutionHandler;
import com.sollevik.task.SolleVikThreadFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestQueue extends Ticker {

	public static final String TAG = "RequestQueue";

	private ThreadPoolExecutor threadPool;

	private int corePoolSize;
	private int maximumPoolSize;
	private int keepAliveTime;

	private BlockingQueue<Runnable> workQueue;

	/**
	 * The Handler is bound to the main looper when the queue is built, so posted callbacks always
	 * run on the main thread.
	 */
	private ResultDeliverer deliverer = new ResultDeliverer(new Handler(Looper.getMainLooper()));


	@Override
	public void tick(long now, long dt) throws Exception {

	}

	/**
	 * Both sizes equal the processor count; with 4 cores, up to 4 requests run at once.
	 */
	public RequestQueue() {
		this(Runtime.getRuntime().availableProcessors(),
				Runtime.getRuntime().availableProcessors());
	}

	/**
	 * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor only starts threads beyond
	 * corePoolSize when the queue refuses a task, which never happens. Extra work waits in the
	 * queue, and the 20-second keep-alive applies only to threads above core.
	 */
	public RequestQueue(int corePoolSize, int maximumPoolSize) {
		super(true);
		this.corePoolSize = corePoolSize;
		this.maximumPoolSize = maximumPoolSize;

		keepAliveTime = 20;
		workQueue = new LinkedBlockingQueue<>();

		this.threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
				keepAliveTime, TimeUnit.SECONDS, workQueue,
				new SolleVikThreadFactory(), new SolleVikRejectedExecutionHandler());
	}

	public long getTaskCount() {
		return threadPool.getTaskCount();
	}

	public long getCompletedTaskCount() {
		return threadPool.getCompletedTaskCount();
	}

	public <Result> void put(Request<Result> req) {
		put(req, false);
	}

	/**
	 * The delivery flag is stored on the request itself before submission, because the shared
	 * deliverer reads it from there.
	 */
	public <Result> void put(Request<Result> req, boolean deliverResultToMainThread) {
		if (req == null) {
			throw new NullPointerException("req is null");
		}
		req.deliverResultToMainThread = deliverResultToMainThread;
		threadPool.execute(new RequestExecutor<Result>(req, deliverer));
	}

	/**
	 * Wraps the Runnable so its exceptions are logged rather than thrown on a pool thread; the
	 * result is null and the callback does nothing.
	 */
	public void put(final Runnable runnable) {

		Request<Object> req = new Request<Object>() {
			@Override
			public Object execute() {
				try {
					runnable.run();
				} catch (Exception e) {
					Debug.e(TAG, "runnable execute failed! runnable="
									+ runnable,
							e);
				}
				return null;
			}

			@Override
			public void callback(Object res) {
			}
		};
		put(req, false);
	}

	private static class RequestExecutor<Result> implements Runnable {

		Request<Result> req;
		ResultDeliverer deliverer;

		private RequestExecutor(Request<Result> req, ResultDeliverer deliverer) {
			this.req = req;
			this.deliverer = deliverer;
		}

		@Override
		public void run() {
			// Cancellation is checked before execute and again before delivery. A cancel that
			// arrives during execute lets execute finish but suppresses the callback. If execute
			// throws, res keeps its earlier value, null at first, and callback is still delivered.
			if (!req.bCancel) {
				try {
					req.res = req.execute();
				} catch (Exception e) {
					Debug.e(TAG, "run execute() failed!", e);
				}

				if (!req.bCancel) {
					deliverer.deliver(req);
				}
			}
		}
	}

}
