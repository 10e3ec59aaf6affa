/*
 * Fetches one carte's details through wsMgrCarteInfo, keeps the header fields on this handler for
 * the getters below, and pushes the dish lines to the listener as DishItem objects. execute starts
 * a ServerQueryThread with this handler, and handleResult parses the reply. The getters only hold
 * server values after a reply with a positive result has been parsed, and each such reply
 * overwrites them. A result of zero or less shows a no-data toast and still pushes an empty list.
 */
package cn.zaldalio.hezhen.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.model.DishItem;
import cn.zaldalio.hezhen.net.ServerQueryThread;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarteInfoRequest extends WsHandler {

	/**
	 * Header values are copied from the reply as strings and stay null until a reply with a
	 * positive result is parsed.
	 */
	private String carteId;
	private String addition;
	private String ownerId;
	private String owner;
	private String regCity;
	private String total;
	private String amount;
	private String room;
	private String people;
	private String notes;
	private String waiter;
	private String date;
	private String time;
	private String orderId;
	/**
	 * Read from calmode with 0 as the fallback; setCalMode also lets callers set it directly.
	 */
	private int calMode;

	public CarteInfoRequest(Context context, List params) {
		super(context, App.WsMethod.wsMgrCarteInfo, params);
		this.context = context;
		this.params = params;
	}

	public void setCalMode(int calMode) {
		this.calMode = calMode;
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void handleResult(Message msg) {
		JSONObject json;
		try {
			// Created before any parsing, so the listener gets an empty list when result is zero
			// or less.
			List<DishItem> data = new ArrayList();

			json = JsonUtils.firstJSONObject(msg.obj);
			if (json == null) {
				AppHelper.showToast(context, context.getResources().getString(R.string.process_error)); // 服务器数据异常
				return;
			}
			// getString and getInt throw JSONException for a missing key, so any absent header
			// field ends parsing in the catch below; fields set before it keep their new values
			// and no list is pushed.
			if (json.getInt("result") > 0) {
				this.setTotal(json.getString("total"));
				this.setAmount(json.getString("amount"));
				this.setCarteId(json.getString("carteid"));
				this.setAddition(json.getString("addition"));
				this.setOwnerId(json.getString("ownerid"));
				this.setOwner(json.getString("owner"));
				this.setRegCity(json.getString("regcity"));
				this.setRoom(json.getString("room"));
				this.setPeople(json.getString("people"));
				this.setNotes(json.getString("notes"));
				this.setWaiter(json.getString("waiter"));
				this.setDate(json.getString("date"));
				this.setTime(json.getString("time"));
				this.setOrderId(json.getString("orderid"));
				this.setCalMode(JsonUtils.optInteger(json, "calmode", 0));
				
				// If optString yields its empty default, JSONArray rejects the empty text with a
				// JSONException, so a positive reply must carry dishlist.
				JSONArray jsonArray = new JSONArray(JsonUtils.optString(json, "dishlist", ""));
				for(int i = 0; i< jsonArray.length(); i++){
					// Entries are expected to be objects; isnumdec is read as an int and stored
					// through setCouponDish.
					JSONObject jsonDish = (JSONObject)jsonArray.opt(i);
					DishItem dish = new DishItem();
					dish.setDishId(jsonDish.getString("dishid"));
					dish.setDishName(jsonDish.getString("dish"));
					dish.setPrice(jsonDish.getString("price"));
					dish.setUnit(jsonDish.getString("unit"));
					dish.setQuantity(jsonDish.getString("num"));
					dish.setCouponDish(jsonDish.getInt("isnumdec"));
					data.add(dish);
				}
			} else {
				AppHelper.showToast(
						context,
						context.getResources().getString(
								R.string.data_nothing_info));
			}
			// Reached for both a positive result and a no-data result; only a null reply object or
			// a JSON error skips it.
			listener.onPushDataEvent(data);
		} catch (JSONException e) {
			AppHelper.showToast(context, e.getMessage());
		}
	}

	public void setCarteId(String carteId) {
		this.carteId = carteId;
	}

	@Override
	public void execute() {
		(new ServerQueryThread(this)).startQuery(context, wsMethod, buildParams(),
				"", context.getResources().getString(R.string.get_date_info), 0);
	}

	public void setAddition(String addition) {
		this.addition = addition;
	}

	public String getCarteId() {
		return carteId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getAddition() {
		return addition;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setRegCity(String regCity) {
		this.regCity = regCity;
	}

	public String getOwner() {
		return owner;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getRegCity() {
		return regCity;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getTotal() {
		return total;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public String getAmount() {
		return amount;
	}

	public void setPeople(String people) {
		this.people = people;
	}

	public String getRoom() {
		return room;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getPeople() {
		return people;
	}

	public void setWaiter(String waiter) {
		this.waiter = waiter;
	}

	public String getNotes() {
		return notes;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public int getCalMode() {
		return calMode;
	}

}
