/*
 * Stateless network helpers. One reads Wi-Fi state through ConnectivityManager; the other fetches
 * and decodes an image over HttpURLConnection.
 */
package cn.zaldalio.hezhen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

	/**
	 * True when the Wi-Fi network is connected, whatever the mobile network is doing.
	 */
	public static boolean isWifiConnected(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo can return null on a device without Wi-Fi, and that counts as not
		// connected.
		return wifi != null && wifi.isConnected();
	}

	/**
	 * Downloads and decodes the image at url. Returns null when the request fails or the data is
	 * not an image. Blocks, so call it off the UI thread.
	 */
	public static Bitmap fetchBitmap(final String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			InputStream in = conn.getInputStream();
			try {
				// decodeStream returns null for data it cannot decode; the inner finally closes
				// the stream either way.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} finally {
			// conn stays null when the URL is malformed, because that MalformedURLException is
			// thrown before openConnection runs.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
