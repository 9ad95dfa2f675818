// Stand-in for the ralsadex framework library (com.ralsadex.framework), which can't be had: only what this project calls.
package com.ralsadex.framework.notification;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each published event to the subscribers of its class that were registered at the time
 * of publishing, on the main thread.
 */
public class NotificationCenter {
	private static final NotificationCenter sDefault = new NotificationCenter();

	private final Map<Class<?>, List<Subscriber<?>>> mSubscribers = new ConcurrentHashMap<Class<?>, List<Subscriber<?>>>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public static NotificationCenter defaultCenter() {
		return sDefault;
	}

	public <T> void subscriber(Class<T> eventClass, Subscriber<T> subscriber) {
		List<Subscriber<?>> list = mSubscribers.get(eventClass);
		if (list == null) {
			mSubscribers.putIfAbsent(eventClass, new CopyOnWriteArrayList<Subscriber<?>>());
			list = mSubscribers.get(eventClass);
		}
		if (!list.contains(subscriber)) {
			list.add(subscriber);
		}
	}

	public <T> void unsubscribe(Class<T> eventClass, Subscriber<T> subscriber) {
		List<Subscriber<?>> list = mSubscribers.get(eventClass);
		if (list != null) {
			list.remove(subscriber);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void publish(final Object event) {
		List<Subscriber<?>> list = mSubscribers.get(event.getClass());
		if (list == null || list.isEmpty()) {
			return;
		}
		final Object[] receivers = list.toArray();
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Object receiver : receivers) {
					((Subscriber) receiver).onEvent(event);
				}
			}
		});
	}
}
