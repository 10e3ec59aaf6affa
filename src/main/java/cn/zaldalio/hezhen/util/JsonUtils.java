/*
 * Reads typed fields from a JSONObject, returning the caller's default when the key is absent.
 * Presence is checked with has, so a key that is present but holds a value of another type still
 * goes to the strict getter and can throw JSONException.
 */
package cn.zaldalio.hezhen.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	public static double optDouble(final JSONObject json, final String jsonKey,
			final double defaultValue) throws JSONException {
		if (json.has(jsonKey)) {
			return json.getDouble(jsonKey);
		} else {
			return defaultValue;
		}
	}

	public static Integer optInteger(final JSONObject json,
			final String jsonKey, final Integer defaultVaue)
			throws JSONException {
		if (json.has(jsonKey)) {
			return json.getInt(jsonKey);
		} else {
			// defaultVaue must be non-null, since it is unboxed here.
			return defaultVaue.intValue();
		}
	}

	public static String optString(final JSONObject json, final String jsonKey,
			final String defaultValue) throws JSONException {
		// Never return a null...
		final String result = (json.has(jsonKey)) ? json.getString(jsonKey)
				: defaultValue;
		// A null default becomes "" here, so a missing key with a null default yields the empty
		// string.
		return (result == null) ? "" : result;
	}

	public static JSONArray optJSONArray(final JSONObject json,
			final String jsonKey, final JSONArray defaultValue)
			throws JSONException {
		if (json.has(jsonKey)) {
			return json.getJSONArray(jsonKey);
		} else {
			return defaultValue;
		}
	}

	/**
	 * obj must be a JSONArray. An empty array, or a first element that is not a JSONObject, gives null.
	 */
	public static JSONObject firstJSONObject(final Object obj) {
		return (obj != null) ? ((JSONArray) obj).optJSONObject(0) : null;
	}

	public static JSONObject optJSONObject(final JSONObject json,
			final String jsonKey, final JSONObject defaultValue)
			throws JSONException {
		if (json.has(jsonKey)) {
			return json.getJSONObject(jsonKey);
		} else {
			return defaultValue;
		}
	}

}
