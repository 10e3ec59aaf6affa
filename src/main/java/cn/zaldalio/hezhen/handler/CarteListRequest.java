/*
 * Loads the carte list through wsMgrCarteList and turns each entry of the reply's cartelist array
 * into an InfoRecord pushed to the listener. execute starts the query thread, and handleResult
 * parses the reply. A null reply object shows an error toast and pushes nothing, while a result of
 * zero or less pushes an empty list without any toast.
 */
package cn.zaldalio.hezhen.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.net.ServerQueryThread;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarteListRequest extends WsHandler {
	
	/**
	 * 点菜订单列表请求构造器。
	 */
	public CarteListRequest(Context context, List params) {
		super(context, App.WsMethod.wsMgrCarteList, params);
		this.context = context;
		this.params = params;
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void handleResult(Message msg) {
		JSONObject json;
		try {
			List<InfoRecord> data = new ArrayList();
			json = JsonUtils.firstJSONObject(msg.obj);
			if (json == null) {
				AppHelper.showToast(context, context.getResources().getString(R.string.process_error)); // 服务器数据异常
				return;
			}

			if (json.getInt("result") > 0) {
				// cartelist is read as a string and parsed again as an array; a missing key or
				// non-array text throws JSONException and ends in the catch toast.
				JSONArray jsonArray = new JSONArray(json.getString("cartelist"));
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonCarte = (JSONObject) jsonArray.opt(i);
					InfoRecord carte = new InfoRecord();

					// These fourteen keys are required; one missing key in any entry aborts the
					// whole list, not just that entry.
					carte.setCarteId(jsonCarte.getString("carteid"));
					carte.setAddition(jsonCarte.getString("addition"));
					carte.setOwner(jsonCarte.getString("owner"));
					carte.setOwnerId(jsonCarte.getString("ownerid"));
					carte.setRoom(jsonCarte.getString("room"));
					carte.setRegCity(jsonCarte.getString("regcity"));
					carte.setTotal(jsonCarte.getString("total"));
					carte.setAmount(jsonCarte.getString("amount"));
					carte.setPeople(jsonCarte.getString("people"));
					carte.setNotes(jsonCarte.getString("notes"));
					carte.setDate(jsonCarte.getString("date"));
					carte.setTime(jsonCarte.getString("time"));
					carte.setWaiter(jsonCarte.getString("waiter"));
					carte.setOrderId(jsonCarte.getString("orderid"));
					// status and paymode are optional and become empty strings when absent.
					carte.setStatus(jsonCarte.has("status") ? jsonCarte
							.getString("status") : "");
					carte.setPayMode(jsonCarte.has("paymode") ? jsonCarte
							.getString("paymode") : "");
					// "isprecarte" defaults to 0 when absent.
					carte.setIsPreCarte(jsonCarte.has("isprecarte") ? jsonCarte
							.getInt("isprecarte") : 0);
					// The meal and pre-meal date and time fields pass an empty default to
					// JsonUtils.optString.
					carte.setMealDate(JsonUtils.optString(jsonCarte, "mealdate", ""));
					carte.setMealTime(JsonUtils.optString(jsonCarte, "mealtime", ""));
					carte.setPreMealDate(JsonUtils.optString(jsonCarte, "premealdate", ""));
					carte.setPreMealTime(JsonUtils.optString(jsonCarte, "premealtime", ""));
	
					data.add(carte);
				}

			}
			// The listener gets the list even when it is empty.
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
