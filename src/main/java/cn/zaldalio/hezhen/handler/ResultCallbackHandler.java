/*
 * Sends a web request and reports its outcome through a ResultListener that separates success from
 * failure. handleResult takes the first JSON object of the reply. A result of "1", or no result at
 * all, calls onResultSuccess with a one-element list holding that object, while any other result
 * calls onResultError with the server's info text. execute is inherited, so setResultListener must
 * be called before a reply can carry a failing result.
 */
package cn.zaldalio.hezhen.handler;

import android.content.Context;
import android.os.Message;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App.WsMethod;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.FileLogger;
import cn.zaldalio.hezhen.util.JsonUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WsHandler子类， 增加回调
 * 回调新的接口，区分成功、失败。
 */
public class ResultCallbackHandler extends WsHandler {
	/**
	 * Takes the place of the base listener: handleResult here never calls setListener's listener.
	 */
	protected ResultListener resultListener; // 网络请求情况回调监听器

	public ResultCallbackHandler(Context context, WsMethod wsMethod, List params) {
		super(context, wsMethod, params);
	}

	@Override
	public void handleResult(Message msg) {
		// 返回JSONArray格式对象
		JSONObject json = JsonUtils.firstJSONObject(msg.obj); // 解析 JSONArray方式后得到第一个JSONObject
		if (json != null) {
			try {
				if (!json.isNull("result")) {
					// getString also turns a numeric 1 into "1", so both forms count as success,
					// but "2" does not.
					if (json.getString("result").equals("1")) {
						// 解析查询到的数据放到数据对象集合中
						List lists = new ArrayList();
						lists.add(json);

						// 把数据推回给窗口处理
						if (this.resultListener != null) {
							this.resultListener.onResultSuccess(lists);
						}
					} else {
						// A missing info key gives an empty message.
						this.resultListener.onResultError(JsonUtils.optString(json, "info", ""));
					}
				} else {
					// 解析查询到的数据放到数据对象集合中
					List lists = new ArrayList();
					lists.add(json);

					// 把数据推回给窗口处理
					if (this.resultListener != null) {
						this.resultListener.onResultSuccess(lists);
					}
				}
			} catch (JSONException e) {
				AppHelper.showToast(this.context, e.getMessage());
			}
		} else {
			AppHelper.showToast(context, context.getResources().getString(R.string.process_error)); // 服务器数据异常
			// Logs the method name, the params as JSON and the raw reply for later diagnosis.
			FileLogger.writeErrorLog(context.getResources().getString(R.string.process_error), wsMethod.name(), new Gson().toJson(this.params), msg.obj == null ? "msg.obj is null" : msg.obj.toString());
		}
	}

	public void setResultListener(ResultListener resultListener) {
		this.resultListener = resultListener;
	}

}
