/*
 * Reads string fields from a JSONObject that may be null, falling back to a default when the field
 * is missing or JSON null.
 */
package cn.zaldalio.hezhen.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectWrapper {
	private JSONObject json;

	public JsonObjectWrapper(final JSONObject json) {
		this.json = json;
	}

	public String getStringOrDefault(final String name, final String defaultValue)
			throws JSONException {
		return hasValue(name) ? this.json.getString(name) : defaultValue;
	}

	public boolean hasValue(final String name) {
		return this.json != null && this.json.has(name)
				&& !this.json.isNull(name);
	}
}
