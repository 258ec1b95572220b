/*
 * Wraps HttpURLConnection for the store. get reads a whole response body into memory and throws on
 * any status but 200. sendGetMessage turns that body into a UTF-8 string and maps every failure to
 * null. isOnline tells whether the device has a connected active network.
 */
package org.geometerplus.android.fbreader.bookstore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Network {
	/** The body of a GET, or null on any failure. */
	public static String sendGetMessage(String url, boolean useCaches) {
		try {
			return new String(get(url, useCaches), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] get(String url, boolean useCaches) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setUseCaches(useCaches);
		// 10 s to connect and 20 s per read, so a silent server fails instead of blocking the
		// caller without end.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		try {
			// Only 200 counts as success; any other code, such as 404, throws.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// Runs on success and on failure alike, releasing the connection.
			connection.disconnect();
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}
}
