/*
 * Loads past orders through wsMgrHistoryOrder and turns each entry of the reply's lists array into
 * an ItemRecord for the listener. execute starts a ServerQueryThread with this handler, and
 * handleResult parses the reply. A null reply object shows an error toast and stops; a result of
 * zero or less shows a no-data toast and pushes an empty list.
 */
package cn.zaldalio.hezhen.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.model.ItemRecord;
import cn.zaldalio.hezhen.net.ServerQueryThread;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryOrderRequest extends WsHandler {

	public HistoryOrderRequest(Context context, List params) {
		super(context, App.WsMethod.wsMgrHistoryOrder, params);
		this.context = context;
		this.params = params;
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void handleResult(Message msg) {
		JSONObject json;
		try {
			List<ItemRecord> data = new ArrayList();
			json = JsonUtils.firstJSONObject(msg.obj);
			if (json == null) {
				AppHelper.showToast(context, context.getResources().getString(R.string.process_error)); // 服务器数据异常
				return;
			}

			if (json.getInt("result") > 0) {
				JSONArray jsonArray = new JSONArray(json.getString("lists"));
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonOrder = (JSONObject) jsonArray.opt(i);
					ItemRecord order = new ItemRecord();

					// All nine keys from orderid to waiter are required; one missing key throws
					// JSONException, the catch shows its message, and nothing is pushed for any
					// entry.
					order.setOrderId(jsonOrder.getString("orderid"));
					order.setOwnerId(jsonOrder.getString("ownerid"));
					order.setName(jsonOrder.getString("name"));
					order.setDate(jsonOrder.getString("date"));
					order.setDinner(jsonOrder.getString("dinner"));
					order.setTime(jsonOrder.getString("time"));
					order.setRoom(jsonOrder.getString("room"));
					order.setSeat(jsonOrder.getString("seat"));
					order.setWaiter(jsonOrder.getString("waiter"));

					// status alone is optional and becomes an empty string when absent.
					order.setStatus(jsonOrder.has("status") ? jsonOrder
							.getString("status") : "");

					data.add(order);
				}

			} else {
				AppHelper.showToast(
						context,
						context.getResources().getString(
								R.string.data_nothing_info));
			}
			listener.onPushDataEvent(data);
		} catch (JSONException e) {
			AppHelper.showToast(context, e.getMessage());
		}

	}

	@Override
	public void execute() {
		(new ServerQueryThread(this)).startQuery(context, wsMethod, buildParams(),
				"", context.getResources().getString(R.string.get_date_info), 0);
	}

}
