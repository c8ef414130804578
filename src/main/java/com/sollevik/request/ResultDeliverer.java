/*
 * Passes a finished Request to its callback, either posting it to the handler's thread or running
 * it at once on the calling thread, as the request's flag says.
 */
package com.sollevik.request;

import android.os.Handler;

import com.sollevik.core.Debug;

public class ResultDeliverer<Result> {

	private static final String TAG = "ResultDeliverer";

	Handler handler;

	public ResultDeliverer(Handler handler) {
		this.handler = handler;
	}

	public void deliver(Request<Result> req) {
		Runnable r = new ResultRunnable<>(req);
		if (req.deliverResultToMainThread) {
			// 添加到主线程队列
			handler.post(r);
		} else {
			// 运行在当前线程
			r.run();
		}
	}

	private static class ResultRunnable<Result> implements Runnable {

		Request<Result> req;

		ResultRunnable(Request<Result> req) {
			this.req = req;
		}

		@Override
		public void run() {
			// Checked again when the runnable actually runs, so a cancel made after posting but
			// before the main thread picks it up still skips the callback.
			if (!req.bCancel) {
				try {
					req.callback(req.res);
				} catch (Exception e) {
					Debug.e(TAG, "run callback() failed!", e);
				}
			}
		}
	}

}
