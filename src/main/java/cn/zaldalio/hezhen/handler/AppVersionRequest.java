/*
 * Requests the app version through the wsMgrAppVersion method and hands the first JSON object of
 * the reply to the listener. execute starts a ServerQueryThread with this handler, and
 * handleResult parses the reply Message.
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

import org.json.JSONObject;

public class AppVersionRequest extends WsHandler {

	public AppVersionRequest(Context context, List params) {
		super(context, App.WsMethod.wsMgrAppVersion, params);
		this.context = context;
		this.params = params;
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void handleResult(Message msg) {
		JSONObject json;

		// No result field is checked here: any non-null object is passed on whole, wrapped in a
		// one-item list.
		if ((json = JsonUtils.firstJSONObject(msg.obj)) != null) {
			List data = new ArrayList();
			data.add(json);
			listener.onPushDataEvent(data);
		} else {
			AppHelper.showToast(context,
					context.getResources().getString(R.string.process_error));
		}

	}

	@Override
	public void execute() {
		(new ServerQueryThread(this)).startQuery(context, wsMethod, buildParams(),
				"", "", 0);
	}

}
