// Stand-in for the ralsadex framework library (com.ralsadex.framework), which can't be had: only what this project calls.
package com.ralsadex.framework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the ConnectivityManager's current active network.
 */
public class NetworkHelper {
	private static final NetworkHelper sHelper = new NetworkHelper();

	private Context mContext;

	public static NetworkHelper sharedHelper() {
		return sHelper;
	}

	public void registerNetworkSensor(Context context) {
		mContext = context.getApplicationContext();
	}

	public boolean isNetworkAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public boolean isWifiActive() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private NetworkInfo activeNetwork() {
		if (mContext == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
