package com.ralsadex.update.http;

/**
 * The result of an asynchronous load.
 */
public class AsyncDataEvent {
	/** 0 success, -5 cancelled, -6 no network, other values the error */
	public int status;
}
