/*
 * Offers toast and log calls whose bodies are empty, so each call returns without showing or
 * recording anything.
 */
package cn.zaldalio.hezhen.util;

import android.content.Context;

public class Notifier {

	public static void showToast(final Context context, final String message) {
		// Do nothing.
	}

	public static void logMessage(final String message) {
		// Do nothing.
	}

	public static void logPair(final String key, final String value) {
		// Do nothing.
	}
}
