/*
 * Receives the amount of one addition and, once every addition of the order has answered, starts
 * the cash payment screen through CashPayLauncher. All collectors for one order share the
 * discounts list and the additions list. They hold the order totals only to pass them on.
 */
package cn.zaldalio.hezhen.adapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.util.JsonUtils;

class DiscountCollector implements OnPushDataListener {
	final CashPayLauncher parent;
	private final ArrayList discounts;
	private final List items;
	private final InfoRecord carte;
	private final String ownerId	;
	private final String room	;
	private final String people	;
	private final int calcMode;
	private final String discount	;
	private final String canCoupon	;
	private final String noCanCoupon	;
	private final String canCashCoupon	;
	private final String noCanCashCoupon	;

	DiscountCollector(CashPayLauncher cashPayLauncher, ArrayList discounts,
	        List items, InfoRecord carte, String ownerId, String room,
	        String people, int calMode, String amountDiscount,
	        String amountCanCoupon, String amountNoCanCoupon,
	        String amountCanCashCoupon, String amountNoCanCashCoupon) {
	    parent = cashPayLauncher;
	    this.discounts = discounts;
	    this.items = items;
	    this.carte = carte;
	    this.ownerId = ownerId;
	    this.room = room;
	    this.people = people;
	    calcMode = calMode;
	    discount = amountDiscount;
	    canCoupon = amountCanCoupon;
	    noCanCoupon = amountNoCanCoupon;
	    canCashCoupon = amountCanCashCoupon;
	    noCanCashCoupon = amountNoCanCashCoupon;
	}

	@Override
	public void onPushDataEvent(List datas) {
		try {
			String amountDiscount = JsonUtils.optString(((JSONObject) datas.get(0)),"amountDiscount","-1");
			// Each answer appends its discount, which defaults to "-1", in whatever order the
			// requests finish.
			discounts.add(amountDiscount);

			// all additions answered
			if (discounts.size() == items.size()) {

				parent.launchCashPay(carte, ownerId, room, people, calcMode,
						discount, canCoupon, noCanCoupon, canCashCoupon, noCanCashCoupon, discounts);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
