/*
 * Sends the login request through wsMgrLogin; on a positive result the whole reply object goes to
 * the listener, otherwise the server's info text is shown as a toast. execute starts the query
 * thread with the login_info string resource as one of its arguments.
 */
package cn.zaldalio.hezhen.handler;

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

public class LoginRequest extends WsHandler {

	public LoginRequest(Context context, List params) {
		super(context, App.WsMethod.wsMgrLogin, params);
		this.context = context;
		this.params = params;
	}

	@Override
	public void handleResult(Message msg) {
		JSONObject json;

		if ((json = JsonUtils.firstJSONObject(msg.obj)) != null) {
			try {
				// A missing result key, or a missing info key on failure, throws JSONException and
				// its message is shown instead.
				if (json.getInt("result") > 0) {
					List data = new ArrayList();
					data.add(json);
					if (listener != null) {
						listener.onPushDataEvent(data);
					}
				} else {
					AppHelper.showToast(context, json.getString("info"));
				}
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
				"", context.getResources().getString(R.string.login_info), 0);
	}

}
