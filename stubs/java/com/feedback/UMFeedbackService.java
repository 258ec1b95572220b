// Stand-in for the feedback SDK: no feedback server; each call is written to the log.
package com.feedback;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
	private static final String TAG = "UMFeedbackService";

	public static void enableNewReplyNotification(Context context, NotificationType type) {
		Log.i(TAG, "notification " + type);
	}

	/**
	 * This only logs, while the SDK's version opens its feedback screen.
	 */
	public static void openUmengFeedbackSDK(Context context) {
		Log.i(TAG, "open");
	}
}
