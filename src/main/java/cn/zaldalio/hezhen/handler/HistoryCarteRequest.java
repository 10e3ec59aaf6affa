/*
 * Loads past cartes through wsMgrHistoryCarte and pushes them to the listener as InfoRecord
 * objects parsed from the reply's lists array. Each text field is read through
 * JsonObjectWrapper.getStringOrDefault with an empty default rather than getString, so only result
 * and lists are read with throwing calls. A result of zero or less shows a no-data toast and
 * pushes an empty list, and a null reply object shows an error toast and pushes nothing.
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
import cn.zaldalio.hezhen.util.JsonObjectWrapper;
import cn.zaldalio.hezhen.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryCarteRequest extends WsHandler {

	public HistoryCarteRequest(Context context, List params) {
		super(context, App.WsMethod.wsMgrHistoryCarte, params);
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
				// The key here is lists, not cartelist; its text is parsed a second time into an
				// array.
				JSONArray jsonArray = new JSONArray(json.getString("lists"));
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonCarte = (JSONObject) jsonArray.opt(i);
					// One wrapper per entry serves all the defaulted reads below.
					JsonObjectWrapper carteWrapper = new JsonObjectWrapper(jsonCarte);
					InfoRecord carte = new InfoRecord();
					carte.setCarteId(carteWrapper.getStringOrDefault("carteid", ""));
					carte.setAddition(carteWrapper.getStringOrDefault("addition", ""));
					carte.setOwner(carteWrapper.getStringOrDefault("owner", ""));
					carte.setOwnerId(carteWrapper.getStringOrDefault("ownerid", ""));
					carte.setRoom(carteWrapper.getStringOrDefault("room", ""));
					carte.setRegCity(carteWrapper.getStringOrDefault("regcity", ""));
					carte.setPeople(carteWrapper.getStringOrDefault("people", ""));
					carte.setDate(carteWrapper.getStringOrDefault("date", ""));
					carte.setTime(carteWrapper.getStringOrDefault("time", ""));
					carte.setWaiter(carteWrapper.getStringOrDefault("waiter", ""));
					carte.setStatus(carteWrapper.getStringOrDefault("status", ""));
					carte.setPayMode(carteWrapper.getStringOrDefault("paymode", ""));
					carte.setAmount(carteWrapper.getStringOrDefault("amount", ""));
					carte.setOrderId(carteWrapper.getStringOrDefault("orderid", ""));
					// Notes come from the key note, singular, unlike the notes key read in the
					// other carte handlers.
					carte.setNotes(carteWrapper.getStringOrDefault("note", ""));

					// isprecarte falls back to 0 when absent; a present value that is not numeric
					// throws JSONException and drops the whole list.
					carte.setIsPreCarte(jsonCarte.has("isprecarte") ? jsonCarte.getInt("isprecarte") : 0);
					carte.setMealDate(JsonUtils.optString(jsonCarte, "mealdate", ""));
					carte.setMealTime(JsonUtils.optString(jsonCarte, "mealtime", ""));
					carte.setPreMealDate(JsonUtils.optString(jsonCarte, "premealdate", ""));
					carte.setPreMealTime(JsonUtils.optString(jsonCarte, "premealtime", ""));

					data.add(carte);
				}

			} else {
				AppHelper.showToast(
						context,
						context.getResources().getString(
								R.string.data_nothing_info));
			}
			// Runs after both the filled path and the no-data path.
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
