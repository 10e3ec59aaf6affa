/*
 * Reply handler for one addition's amount request, sent by OrderCashPayLauncher.queryAmounts. Each
 * reply appends its amountDiscount to the list shared by every collector of that round. The
 * collector that sees the list reach the size of the shared additions list calls
 * parent.startCashPay, passing the main order's values it received when built. The other fields
 * only carry those values through.
 */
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
    /**
     * Shared with the launcher and every sibling collector; its size is the completion counter.
     */
    private final ArrayList amountAddition;
    /**
     * Only its size is read, as the number of replies expected.
     */
    private final List additions;
    private final InfoRecord order;
    private final String ownerId;
    private final String room;
    private final String people;
    private final int calmode;
    private final String amountDiscount;
    private final String amountCanCoupon;
    private final String noCanCoupon;
    private final String amountCanCashCoupon;
    private final String amountNoCanCashCoupon;

    OrderDiscountCollector(OrderCashPayLauncher parent, ArrayList amountAddition, List additions, InfoRecord order, String ownerId, String room, String people, int calmode, String amountDiscount, String amountCanCoupon, String noCanCoupon, String amountCanCashCoupon, String amountNoCanCashCoupon) {
        this.parent = parent;
        this.amountAddition = amountAddition;
        this.additions = additions;
        this.order = order;
        this.ownerId = ownerId;
        this.room = room;
        this.people = people;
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
            if (amountAddition.size() == additions
                    .size()) {
                // Example: with three additions, the first two replies only append. The third
                // makes the size 3 and opens the pay screen, passing the shared list itself.
                parent.startCashPay(order,
                        ownerId,
                        room, people,
                        calmode, amountDiscount, amountCanCoupon, noCanCoupon, amountCanCashCoupon, amountNoCanCashCoupon, amountAddition);
            }
        } catch (JSONException e) {
            // A JSONException skips the append, so the count never reaches the total and
            // startCashPay is not called.
            e.printStackTrace();
        }
    }
}
