/*
 * Requests the history of coupon exchanges through wsMgrHistoryExchange and delivers it as
 * ExchangeHistory records. execute sends the params through a ServerQueryThread. When the reply
 * arrives, handleResult maps each lists entry to a record and passes the whole list to the
 * OnPushDataListener, which must be set beforehand. A reply with no readable first object ends
 * with a toast and no callback.
 */
package cn.zaldalio.hezhen.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App.WsMethod;
import cn.zaldalio.hezhen.model.ExchangeHistory;
import cn.zaldalio.hezhen.net.ServerQueryThread;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//wsMgrHistoryExchange
public class ExchangeHistoryHandler extends WsHandler {

	/**
	 * Context and params are already stored by the superclass constructor. params is the list that
	 * addParam grows.
	 */
	public ExchangeHistoryHandler(Context context, List params) {
		super(context, WsMethod.wsMgrHistoryExchange, params);
		this.context = context;
		this.params = params;
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void handleResult(Message msg) {
		// 返回JSONArray格式对象
		JSONArray jsonArray; // 第一层跟

		try {
			List recordList = new ArrayList(); // 新的列表对象，用来存储返回的兑换记录

			JSONObject json = JsonUtils.firstJSONObject(msg.obj); // 解析 JSONArray
																// 方式后得到第一个JSONObject

			if (json == null) {
				AppHelper.showToast(this.context, this.context.getResources().getString(R.string.process_error)); // 服务器数据异常
				return;
			}

			// A positive result is success. A missing or non-numeric result throws and goes to the
			// catch.
			if (json.getInt("result") > 0) {

				// 解析JSONArray格式对象，这里的JSONArray是{}中的一维数组
				jsonArray = new JSONArray(json.getString("lists"));

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject rec = (JSONObject) jsonArray.opt(i);

					ExchangeHistory record = new ExchangeHistory();
					// All five keys are required: one absent key throws and discards the whole
					// list.
					record.setOwnerId(rec.getString("ownerid"));
					record.setNotes(rec.getString("notes"));
					record.setDateTime(rec.getString("datetime"));
					record.setCouponNo(rec.getString("couponno"));
					record.setWaiter(rec.getString("waiter"));

					recordList.add(record);
				}
			} else {
				// Failure still reaches the push below, with an empty list.
				AppHelper.showToast(this.context, this.context.getResources().getString(R.string.data_nothing_info));
			}

			// 把数据推回给窗口处理
			this.listener.onPushDataEvent(recordList);
		} catch (JSONException e) {
			AppHelper.showToast(this.context, e.getMessage());
		}

	}

	@Override
	public void execute() {
		ServerQueryThread queryThread = new ServerQueryThread(this);
		// The params are built at this point. The call uses the get_date_info loading text and an
		// empty city.
		queryThread.startQuery(this.context, this.wsMethod, buildParams(), "", this.context.getResources().getString(R.string.get_date_info), 0);
	}

}
