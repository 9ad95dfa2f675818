// Stand-in for the ralsadex framework library (com.ralsadex.framework), which can't be had: only what this project calls.
package com.ralsadex.framework.util;

import android.content.Context;

public class DeviceManager {

	public static int getDisplayMetricsWith(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayMetricsHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
