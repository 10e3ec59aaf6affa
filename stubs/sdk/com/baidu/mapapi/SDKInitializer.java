/* Stand-in for the map SDK's initialiser: the app only starts it; no map is drawn here. */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	/**
	 * Does nothing here, while the Baidu map SDK's initialiser sets the SDK up before maps can be
	 * used.
	 */
	public static void initialize(Context context) {
	}
}
