/*
 * Base Android Handler for web method calls: it collects name-value params, sends them through a
 * ServerQueryThread and turns the reply into a callback. execute builds the params either as a
 * plain query string or, when encrypted, as Base64-encoded JSON. The thread later posts a Message
 * back, and handleMessage passes a successful one (what 0) to handleResult, which subclasses
 * override to parse their own records. Handler() binds to the creating thread's Looper, so the
 * handler must be created on a thread that has one, and callbacks run on that thread.
 */
package cn.zaldalio.hezhen.handler;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App.WsMethod;
import cn.zaldalio.hezhen.net.ServerQueryThread;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.Base64Codec;
import cn.zaldalio.hezhen.util.FileLogger;
import cn.zaldalio.hezhen.util.JsonUtils;
import cn.zaldalio.hezhen.util.Notifier;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WsHandler extends Handler {

	protected Context context;
	protected WsMethod wsMethod;
	/**
	 * Starts empty so addParam works with the constructors that take no list. The params
	 * constructor replaces it with the caller's list.
	 */
	protected List params = new ArrayList();

	/**
	 * Nothing in this class assigns city after this, so execute always sends an empty city.
	 */
	private String city = "";
	/**
	 * Every constructor overwrites this with the process_info string.
	 */
	public String loadingMessage = "正在处理数据，请稍后...";

	private boolean encrypted = false;

	protected OnPushDataListener listener; // 数据回调监听器

	public WsHandler(Context context, WsMethod wsMethod) {
		super();
		this.context = context;
		this.wsMethod = wsMethod;
		this.loadingMessage = context.getResources().getString(R.string.process_info);
	}

	public WsHandler(Context context, WsMethod wsMethod, List params) {
		super();
		this.context = context;
		this.params = params;
		this.wsMethod = wsMethod;
		this.loadingMessage = context.getResources().getString(R.string.process_info);
	}

	// 加密
	public WsHandler(Context context, WsMethod wsMethod, boolean encrypted) {
		super();
		this.context = context;
		this.wsMethod = wsMethod;
		// true sends the params as ?json= with Base64 JSON instead of a query string.
		this.encrypted = encrypted;
		this.loadingMessage = context.getResources().getString(R.string.process_info);
	}

	// 把参数转成json后编码，作为json参数
	private String buildJsonParams() {
		String paramsinfo = "";

		Map<String, String> paramsMap = new HashMap<String, String>();
		// When params is null, the JSON part stays empty and only the encoding step runs.
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				NameValuePair item = (NameValuePair) params.get(i);
				// A duplicate name keeps only its last value because the map overwrites it.
				// HashMap also leaves the JSON key order unspecified.
				paramsMap.put(item.getName(), item.getValue());
			}

			Gson gson = new Gson();
			paramsinfo = gson.toJson(paramsMap);
		}

		// Base64 格式转换
		try {
			// Base64 output can contain +, which form decoding would turn into a space, so it is
			// sent as %2b. / and = are left as they are.
			paramsinfo = Base64Codec.encodeBase64(paramsinfo.getBytes("utf-8")).replace("+", "%2b"); // 加密
		} catch (UnsupportedEncodingException e) {
			Log.e("加密请求数据出现问题", e.getMessage());
			e.printStackTrace();
			// UTF-8 is always available in Java, so this path is not expected to run. If it did,
			// the request would still go out with ENCODE_ERROR as the json value.
			paramsinfo = "ENCODE_ERROR";
		}

		return "?json=" + paramsinfo;
	}

	private String buildQueryString() {
		if (params != null) {
			String queryString = "";

			// The first pair gets "?" and later pairs get "&", so a=1 and b=2 give "?a=1&b=2".
			// Values are URL-encoded as UTF-8 (a null value is sent as the text null).
			for (int i = 0; i < params.size(); i++) {
				NameValuePair item = (NameValuePair) params.get(i);
				if (queryString == "") {
					queryString += "?" + item.getName() + "=" + Uri.encode(item.getValue());
				} else {
					queryString += "&" + item.getName() + "=" + Uri.encode(item.getValue());
				}
			}

			return queryString;
		}
		return "";
	}

	/**
	 * Returns this so calls can chain, for example new
	 * X(ctx).setListener(l).addParam("a","1").execute().
	 */
	public WsHandler setListener(OnPushDataListener listener) {
		this.listener = listener;
		return this;
	}

	public WsHandler addParam(String name, String value) {
		// Throws if the handler was built with a null params list.
		params.add(new BasicNameValuePair(name, value));
		return this;
	}

	// 根据设置格式返回参数
	protected String buildParams() {
		if (encrypted == true) {
			return buildJsonParams();
		}
		return buildQueryString();
	}

	// 可复写的处理结果!在网络查询连接返回数据后的处理，可以修改！
	public void handleResult(Message msg) {
		JSONObject json = JsonUtils.firstJSONObject(msg.obj); // 解析 JSONArray
															// 方式后得到第一个JSONObject
		if (json != null) {
			try {
				if (!json.isNull("result")) {
					// Only "1" counts as success here, and a numeric 1 also matches because
					// getString converts it.
					if (json.getString("result").equals("1")) {
						// 解析查询到的数据放到数据对象集合中
						List lists = new ArrayList();
						lists.add(json);
						if (this.listener != null) {
							// 把数据推回给窗口处理
							this.listener.onPushDataEvent(lists);
						}
					} else {
						// Non-success results show the server's info text and never reach the
						// listener.
						AppHelper.showToast(this.context, JsonUtils.optString(json, "info", ""));
					}
				} else {
					// 解析查询到的数据放到数据对象集合中
					List lists = new ArrayList();
					// A reply without a result is passed on as success.
					lists.add(json);
					if (this.listener != null) {
						// 把数据推回给窗口处理
						this.listener.onPushDataEvent(lists);
					}
				}
			} catch (JSONException e) {
				AppHelper.showToast(this.context, e.getMessage());
			}
		} else {
			AppHelper.showToast(context, context.getResources().getString(R.string.process_error)); // 服务器数据异常
			// params is logged as Gson JSON of the pairs, unlike handleMessage, which logs the
			// built query.
			FileLogger.writeErrorLog(context.getResources().getString(R.string.process_error), wsMethod.name(), new Gson().toJson(this.params), msg.obj == null ? "msg.obj is null" : msg.obj.toString());
		}
	}

	public void execute() {
		ServerQueryThread queryThread = new ServerQueryThread(this);
		// Builds the params at call time, so addParam calls made after execute do not reach this
		// request.
		queryThread.startQuery(this.context, this.wsMethod, buildParams(), this.city, this.loadingMessage, 0);
	}

	// 可复写的网络连接过程的过程返回数据的处理，可以修改！
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// On what 0, obj must be a JSONArray or this cast throws. Any other value is shown and
		// logged as a server error (writeErrorLog masks the password).
		if (msg.what == 0) {
			Notifier.logPair("result", ((JSONArray) msg.obj).toString()); // 测试信息

			// A subclass's handleResult runs here, on the handler's thread.
			this.handleResult(msg); // 处理得到的数据之后，可以自行决定是否回调监听器，通知UI中的处理
		} else {
			AppHelper.showToast(this.context, context.getResources().getString(R.string.process_error)); // 服务器数据异常
			// Any what other than 0 counts as failure: handleResult is not called and no listener
			// hears about it.
			FileLogger.writeErrorLog(context.getResources().getString(R.string.process_error), wsMethod.name(), buildParams(), msg.obj == null ? "msg.obj is null" : msg.obj.toString());
		}
	}

}
