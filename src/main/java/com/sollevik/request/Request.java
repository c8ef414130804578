/*
 * Unit of background work: execute produces the result, and callback receives it unless cancelled.
 */
package com.sollevik.request;

public abstract class Request<Result> {

	protected boolean bCancel = false;
	protected Result res;
	protected boolean deliverResultToMainThread;

	public Request() {

	}

	public void cancel() {
		bCancel = true;
	}

	public abstract Result execute();

	public abstract void callback(Result res);
}
