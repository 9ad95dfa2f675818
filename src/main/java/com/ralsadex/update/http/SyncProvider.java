/*
 * Subclasses describe the request and parse the answer; whichever thread ends the load calls
 * notifyEvent, and waitForResult blocks on the provider's monitor until a non-null result is
 * stored.
 */
package com.ralsadex.update.http;

import org.json.JSONObject;

import java.util.Map;

/**
 * Describes a request for JsonLoader and turns its answer into a result, which waitForResult
 * hands to the waiting thread.
 */
public abstract class SyncProvider<T> {

	private T mResult;

	public abstract String getURL();

	public abstract boolean supportPost();

	public abstract Map<String, String> getParams();

	/**
	 * @return 0 on success, else an error code
	 */
	public abstract int parse(JSONObject obj);

	public abstract void onSuccess();

	public abstract void onCancel();

	public abstract void onError(int err);

	protected synchronized void notifyEvent(T result) {
		mResult = result;
		notifyAll();
	}

	/**
	 * Blocks until a result has been notified and returns it.
	 */
	public synchronized T waitForResult() {
		// The loop covers spurious wakeups and interrupts; passing null to notifyEvent wakes the
		// waiter but leaves it waiting.
		while (mResult == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				// a cancel notifies the result soon
			}
		}
		return mResult;
	}
}
