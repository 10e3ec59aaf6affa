/*
 * Gathers the amounts the cash payment screen needs and then starts it. onPushDataEvent reads the
 * order's totals from the first JSON object of a response. collectDiscounts then sends one amount
 * request per addition of the order, each with its own DiscountCollector, and all collectors
 * append to one shared list. When that list holds as many entries as there are additions, the
 * collector calls launchCashPay, which packs everything into an intent for CashPayActivity.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.Intent;

import cn.zaldalio.hezhen.activity.CashPayActivity;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.handler.WsHandler;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class CashPayLauncher implements OnPushDataListener {
	final OrderHistoryAdapter page;
	private final InfoRecord carte;
	private final String ownerId;
	private final String room;
	private final String people;
	private final int calcMode;

	CashPayLauncher(OrderHistoryAdapter orderHistoryAdapter, InfoRecord carte,
	        String ownerId, String room, String people, int calMode) {
	    page = orderHistoryAdapter;
	    this.carte = carte;
	    this.ownerId = ownerId;
	    this.room = room;
	    this.people = people;
	    this.calcMode = calMode;
	}

	@Override
	public void onPushDataEvent(List datas) {
		try {
			// The three coupon totals default to "-1" when absent and the two cash-coupon totals
			// default to "0"; all are kept as strings.
			String amountDiscount = JsonUtils.optString(
					(JSONObject) datas.get(0), "amountDiscount", "-1");
			String amountCanCoupon = JsonUtils.optString(
					(JSONObject) datas.get(0), "amountCanCoupon", "-1");
			String amountNoCanCoupon = JsonUtils.optString(
					(JSONObject) datas.get(0), "amountNoCanCoupon", "-1");
			String amountCanCashCoupon = JsonUtils.optString(
					(JSONObject) datas.get(0), "amountCanCashCoupon", "0");
			String amountNoCanCashCoupon = JsonUtils.optString(
					(JSONObject) datas.get(0), "amountNoCanCashCoupon", "0");

			collectDiscounts(carte,
					amountCanCoupon, amountNoCanCoupon,amountCanCashCoupon,amountNoCanCashCoupon, amountDiscount);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Requests the discount of every addition; the collector opens the cash pay page once all have answered
	private ArrayList collectDiscounts(InfoRecord carte,
			String amountCanCoupon, String amountNoCanCoupon,String amountCanCashCoupon,String amountNoCanCashCoupon,
			String amountDiscount) {
		ArrayList discounts = new ArrayList();
		// Every collector gets the same discounts list and this same additions list, which is how
		// they count the answers. If there are no additions, no request is sent and the payment
		// screen is not opened from here.
		List additionRecords = page.findAdditions(carte);
		for (InfoRecord record : (List<InfoRecord>)additionRecords) {
			
			// Each request asks for the amount of one addition of the same carte id, in the
			// current city and shop.
			WsHandler handler = new WsHandler(page.activity,
					App.WsMethod.wsGetCarteAmount);
			handler.addParam("city", App.Global.getCity())
					.addParam("shopid", App.Global.getShopId())
					.addParam("carteid", this.carte.getCarteId())
					.addParam("addition", record.getAddition());
			handler.setListener(new DiscountCollector(this,
					discounts,
					additionRecords,
					this.carte, ownerId,
					room, people, calcMode,
					amountDiscount, amountCanCoupon, amountNoCanCoupon,amountCanCashCoupon,amountNoCanCashCoupon));
			handler.execute();
		}
		Collections.reverse(discounts);
		return discounts;
	}

	/**
	 * Called by DiscountCollector once every addition has answered. discounts holds one amount
	 * string per addition, in the order the collectors were called.
	 */
	final void launchCashPay(InfoRecord carte, String ownerId, String room,
			String people, int calMode, String amountDiscount,
			String amountCanCoupon, String amountNoCanCoupon,String amountCanCashCoupon,String amountNoCanCashCoupon,
			ArrayList discounts) {
		Intent intent = new Intent(page.activity, CashPayActivity.class);

		intent.putExtra("amountDiscount", amountDiscount);
		intent.putExtra("amountCanCoupon", amountCanCoupon);
		intent.putExtra("amountNoCanCoupon", amountNoCanCoupon);
		intent.putExtra("amountCanCoupon", amountCanCoupon);
		intent.putExtra("amountNoCanCoupon", amountNoCanCoupon);
		intent.putExtra("amountCanCashCoupon", amountCanCashCoupon);
		intent.putExtra("amountNoCanCashCoupon", amountNoCanCashCoupon);
		intent.putExtra("calmode", calMode);
		intent.putExtra("room", room);
		intent.putExtra("people", carte.getPeople());
		intent.putExtra("orderTime", carte.getDate()+" "+carte.getTime());
		intent.putExtra("orderName", carte.getOwner());
		intent.putExtra("telphone", carte.getOwnerId());
		intent.putExtra("additionAmounts", discounts);
		intent.putExtra("carteid", carte.getCarteId());
		intent.putExtra("addition", carte.getAddition());
		intent.putExtra("orderid", carte.getOrderId());
		intent.putExtra("isPreCarte", carte.getIsPreCarte());
		
		// The result comes back to the adapter's activity with request code 11.
		page.activity.startActivityForResult(intent, 11);
	}
}
