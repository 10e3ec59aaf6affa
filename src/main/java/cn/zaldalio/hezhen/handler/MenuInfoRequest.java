/*
 * Requests menu information through wsMenuInfo and pushes only the info string of the first reply
 * object to the listener, as a one-item list. No result field is checked, so any reply with an
 * info key counts as success.
 */
package cn.zaldalio.hezhen.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.net.ServerQueryThread;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuInfoRequest extends WsHandler {

	public MenuInfoRequest(Context context, List params) {
		super(context, App.WsMethod.wsMenuInfo, params);
		this.context = context;
		this.params = params;
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void handleResult(Message msg) {
		JSONObject json;

		if ((json = JsonUtils.firstJSONObject(msg.obj)) != null) {
			try {
				List<String> data = new ArrayList();
				// A reply without info throws JSONException here, its message is shown, and the
				// listener is not called.
				data.add(json.getString("info"));
				listener.onPushDataEvent(data);
			} catch (JSONException e) {
				AppHelper.showToast(context, e.getMessage());
			}
		} else {
			AppHelper.showToast(context,
					context.getResources().getString(R.string.process_error));
		}

	}

	@Override
	public void execute() {
		(new ServerQueryThread(this)).startQuery(context, wsMethod, buildParams(),
				"", context.getResources().getString(R.string.get_date_info), 0);
	}

}
