// Stand-in for the Flurry analytics SDK: sessions are neither opened nor sent.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
	/**
	 * The apiKey is ignored here, while Flurry uses it to identify the app.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
