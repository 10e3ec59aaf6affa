/*
 * Sends an exchange request through wsMgrExchange and passes the first JSON object of the reply to
 * the listener when it carries a non-null result. Both failure paths show the same error toast and
 * append the raw message object to the file log with different prefixes, so the log separates a
 * failed call from a reply without result.
 */
package cn.zaldalio.hezhen.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.net.ServerQueryThread;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.FileLogger;
import cn.zaldalio.hezhen.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExchangeRequest extends WsHandler {

	public ExchangeRequest(Context context, List params) {
		super(context, App.WsMethod.wsMgrExchange, params);
		this.context = context;
		this.params = params;
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void handleResult(Message msg) {
		JSONObject json;

		if ((json = JsonUtils.firstJSONObject(msg.obj)) != null) {
			// isNull is true both for a missing result key and for a JSON null, so either counts
			// as a bad reply; any other value, even zero, is passed on.
			if (!json.isNull("result")) {
				List data = new ArrayList();
				data.add(json);
				if (listener != null) {
					listener.onPushDataEvent(data);
				}
			} else {
				AppHelper.showToast(context,
						context.getResources().getString(R.string.process_error));
				FileLogger.writeLog("解析JSON数据错误：得到的JSONobject为空"
					+ (msg.obj == null ? "msg.obj is null" : msg.obj.toString()));
			}
		} else {
			AppHelper.showToast(context,
					context.getResources().getString(R.string.process_error));
			FileLogger.writeLog("网络访问错误"
					+ (msg.obj == null ? "msg.obj is null" : msg.obj.toString()));
		}

	}

	@Override
	public void execute() {
		(new ServerQueryThread(this)).startQuery(context, wsMethod, buildParams(),
				"", context.getResources().getString(R.string.get_date_info), 0);
	}

}
