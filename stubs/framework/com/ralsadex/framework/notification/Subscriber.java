// Stand-in for the ralsadex framework library (com.ralsadex.framework), which can't be had: only what this project calls.
package com.ralsadex.framework.notification;

public interface Subscriber<T> {
	void onEvent(T event);
}
