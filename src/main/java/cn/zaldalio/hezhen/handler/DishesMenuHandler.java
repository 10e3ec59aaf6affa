/*
 * Loads the dish menu through wsGetDishesMenu and converts the reply into DishItem records plus a
 * list of dish type names. After execute queries the server, handleResult splits typeinfo into
 * dishTypes, builds one DishItem per lists entry and pushes the records to the listener set with
 * setListener. dishTypes is public state that a screen can read after the push, and it is replaced
 * only on a successful reply.
 */
package cn.zaldalio.hezhen.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App.WsMethod;
import cn.zaldalio.hezhen.model.DishItem;
import cn.zaldalio.hezhen.net.ServerQueryThread;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DishesMenuHandler extends WsHandler {

	/**
	 * Null until the first successful reply. A failed reply leaves the previous list in place.
	 */
	public List dishTypes;

	/**
	 * Uses the constructor without params, so the default empty list collects anything added with
	 * addParam.
	 */
	public DishesMenuHandler(Context context) {
		super(context, WsMethod.wsGetDishesMenu);
		this.context = context;
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void handleResult(Message msg) {
		// 返回JSONArray格式对象

		JSONArray jsonArray; // 第一层跟

		try {
			List recordList = new ArrayList(); // 新的列表对象，用来存储返回的菜品记录

			JSONObject json = JsonUtils.firstJSONObject(msg.obj); // 解析 JSONArray
																// 方式后得到第一个JSONObject

			if (json == null) {
				AppHelper.showToast(this.context, this.context.getResources().getString(R.string.process_error)); // 服务器数据异常
				return;
			}

			if (json.getInt("result") > 0) {

				// A fresh list on each success, so types from an earlier response never carry
				// over.
				dishTypes = new ArrayList<String>();

				if (!json.getString("typeinfo").equals("")) {
					// For "hot,cold" this gives two types, and "a,b," also gives two because split
					// drops trailing empty parts. An empty typeinfo leaves the list empty, and a
					// missing typeinfo throws into the catch.
					String[] types = json.getString("typeinfo").split(",");
					for (String type : types) {
						dishTypes.add(type);
					}
				}

				// 解析JSONArray格式对象，这里的JSONArray是{}中的一维数组
				jsonArray = new JSONArray(json.getString("lists"));

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject rec = (JSONObject) jsonArray.opt(i);

					DishItem dishRecord = new DishItem();

					// These six keys are required: a missing one throws, which ends the loop
					// without pushing any dishes.
					dishRecord.setDishId(rec.getString("dishid"));
					dishRecord.setDishName(rec.getString("dish"));
					dishRecord.setPhoto(rec.getString("photo"));
					dishRecord.setPrice(rec.getString("price"));
					dishRecord.setUnit(rec.getString("unit"));
					dishRecord.setType(rec.getString("type"));
					dishRecord.setUnit(rec.getString("unit"));

					dishRecord.setIsCouponDish(JsonUtils.optInteger(rec, "iscoupondish", 0));
					dishRecord.setDiscountPrompt(JsonUtils.optString(rec, "discountprompt", "")); // 享受代金券折扣后的提示
					// A missing discount defaults to 1.0, and a missing iscoupondish defaults to
					// 0.
					dishRecord.setDiscount(JsonUtils.optDouble(rec, "discount", 1.0));

					recordList.add(dishRecord);
				}
			} else {
				// A non-positive result shows the no-data toast and still pushes an empty list.
				AppHelper.showToast(this.context, this.context.getResources().getString(R.string.data_nothing_info)); // 未查询到相关数据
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
		// This matches the base execute() but uses the get_date_info loading text and an empty
		// city.
		queryThread.startQuery(this.context, this.wsMethod, buildParams(), "", this.context.getResources().getString(R.string.get_date_info),
				0);
	}

}
