// Stand-in for the analytics SDK: it sends nothing and only writes each call to the log.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onError(Context context) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	/**
	 * This does nothing here, while the SDK's update checks for a newer app version.
	 */
	public static void update(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	/** No remote setting is reachable: every key answers "". */
	public static String getConfigParams(Context context, String key) {
		return "";
	}

	public static void onEvent(Context context, String event) {
		Log.i(TAG, event);
	}

	public static void onEvent(Context context, String event, String label) {
		Log.i(TAG, event + ":" + label);
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
