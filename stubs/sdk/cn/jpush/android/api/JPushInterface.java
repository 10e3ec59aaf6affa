/*
 * Stand-in for the push SDK's JPushInterface (the real SDK can't be had here).
 * It keeps the state the app drives (stopped or not, alias, tags); notification builders are
 * taken and not kept, as nothing here shows a notification. It sends nothing anywhere.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
	/** Broadcast of a pushed custom message, as the SDK delivers it to the app's receiver. */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	static boolean initialized;
	static boolean stopped;
	public static String alias;
	public static Set<String> tags = new HashSet<String>();

	public static void init(Context context) {
		initialized = true;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
	}

	/**
	 * Only stores the values at once; the JPush SDK sends alias and tags to its servers
	 * asynchronously.
	 */
	public static void setAliasAndTags(Context context, String newAlias, Set<String> newTags) {
		alias = newAlias;
		tags = newTags == null ? new HashSet<String>() : new HashSet<String>(newTags);
	}

	/** Registration id of this install: empty until the SDK has been initialised. */
	public static String getRegistrationID(Context context) {
		// A made-up id from the package name; JPush returns the id its servers assigned.
		return initialized ? "stub-" + context.getPackageName() : "";
	}
}
