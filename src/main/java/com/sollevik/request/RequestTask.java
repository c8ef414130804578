/*
 * Pairs a request with a result slot and a delivery flag, which is false unless given.
 */
package com.sollevik.request;

public class RequestTask<Result> {

	public static final String TAG = "RequestTask";


	Request<Result> req;
	Result res;
	boolean deliverResultToMainThread;

	public RequestTask(Request<Result> req) {
		this(req, false);
	}

	public RequestTask(Request<Result> req, boolean deliverResultToMainThread) {
		this.req = req;
		this.deliverResultToMainThread = deliverResultToMainThread;
	}
}
