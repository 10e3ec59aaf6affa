package cn.zaldalio.hezhen.adapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.util.JsonUtils;

/**
 * One instance per sub-order request. It carries the main order's amounts unchanged through to
 * startCashPay.
 */
class OrderDiscountCollector implements OnPushDataListener {
    final OrderCashPayLauncher parent;
    private final ArrayList amountAddition;
    private final List lst;
    private final InfoRecord order;
    private final String payDiscount;
    private final String room;
    private final String carteCode;
    private final int calmode;
    private final String amountDiscount;
    private final String amountCanCoupon;
    private final String noCanCoupon;
    private final String amountCanCashCoupon;
    private final String amountNoCanCashCoupon;

    OrderDiscountCollector(OrderCashPayLauncher parent, ArrayList amountAddition, List lst, InfoRecord order, String payDiscount, String room, String carteCode, int calmode, String amountDiscount, String amountCanCoupon, String noCanCoupon, String amountCanCashCoupon, String amountNoCanCashCoupon) {
        this.parent = parent;
        this.amountAddition = amountAddition;
        this.lst = lst;
        this.order = order;
        this.payDiscount = payDiscount;
        this.room = room;
        this.carteCode = carteCode;
        this.calmode = calmode;
        this.amountDiscount = amountDiscount;
        this.amountCanCoupon = amountCanCoupon;
        this.noCanCoupon = noCanCoupon;
        this.amountCanCashCoupon = amountCanCashCoupon;
        this.amountNoCanCashCoupon = amountNoCanCashCoupon;
    }

    @Override
    public void onPushDataEvent(List msg) {
        String amount;
        try {
            amount = JsonUtils.optString(
                    ((JSONObject) msg.get(0)),
                    "amountDiscount", "-1");

            // A missing amountDiscount is stored as "-1" and still counts toward completion.
            amountAddition.add(amount);
            // 已经回应所有子订单
            if (amountAddition.size() == lst
                    .size()) {
                parent.startCashPay(order,
                        payDiscount,
                        room, carteCode,
                        calmode, amountDiscount, amountCanCoupon, noCanCoupon, amountCanCashCoupon, amountNoCanCashCoupon, amountAddition);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
