/*
 * Loads a list of orders for a web-service method chosen by the caller and pushes ItemRecord
 * objects built from the reply's lists array to the listener. The includeRoom flag decides whether
 * each entry's room is read, so the same parser serves replies with and without that key.
 */
package cn.zaldalio.hezhen.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App.WsMethod;
import cn.zaldalio.hezhen.model.ItemRecord;
import cn.zaldalio.hezhen.net.ServerQueryThread;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListRequest extends WsHandler {
	/**
	 * Public and mutable, so changing it before handleResult runs changes how that reply is
	 * parsed.
	 */
	public boolean includeRoom;

	public OrderListRequest(Context context, WsMethod wsMethod, List params, boolean includeRoom) {
		super(context, wsMethod, params);
		this.context = context;
		this.params = params;
		this.includeRoom = includeRoom;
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

					order.setOrderId(jsonOrder.getString("orderid"));
					order.setOwnerId(jsonOrder.getString("ownerid"));
					order.setRegCity(jsonOrder.getString("regcity"));
					order.setName(jsonOrder.getString("name"));
					order.setDinner(jsonOrder.getString("dinner"));
					// When includeRoom is false the room key is never read, so a reply without it
					// still parses; when true, its absence throws.
					if (includeRoom)
						order.setRoom(jsonOrder.getString("room"));
					order.setSeat(jsonOrder.getString("seat"));
					order.setNotes(jsonOrder.getString("notes"));
					order.setDate(jsonOrder.getString("date"));
					order.setTime(jsonOrder.getString("time"));
					order.setStatus(jsonOrder.getString("status"));
					// waiter is skipped when absent or JSON null, leaving the record's waiter
					// unset.
					if(! jsonOrder.isNull("waiter"))
						order.setWaiter(jsonOrder.getString("waiter"));
					data.add(order);
				}

			} else {
				// A result of zero or less shows a literal no-more-data message rather than a
				// string resource, and an empty list is still pushed.
				AppHelper.showToast(
						context,
						"已没有更多数据");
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
