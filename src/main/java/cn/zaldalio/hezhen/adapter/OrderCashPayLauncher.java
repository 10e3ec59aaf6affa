/*
 * Builds the input for the cash payment screen in two stages. onPushDataEvent reads the main
 * order's amounts from the first reply object, then queryAmounts sends one wsGetCarteAmount
 * request for each unpaid addition returned by collectUnpaidOrders, each with its own
 * OrderDiscountCollector. All collectors share one list, and the collector that brings its size up
 * to the number of additions calls back into startCashPay. startCashPay packs everything into an
 * intent for CashPayActivity, and the constructor's ownerId, room, people and calmode are passed
 * along unchanged to that final call.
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

/**
 * Takes the main order's amount reply, asks for the amount of each unpaid sub-order, and opens the
 * cash pay screen once every sub-order has replied.
 */
class OrderCashPayLauncher implements OnPushDataListener {
    /**
     * Supplies context and collectUnpaidOrders; the collectors reach this launcher through their
     * parent field.
     */
    final OrderAdapter controller;
    private final InfoRecord order;
    private final String ownerId;
    private final String room;
    private final String people;
    /**
     * Passed through untouched and sent as the int extra calmode.
     */
    private final int calmode;

    OrderCashPayLauncher(OrderAdapter controller, InfoRecord order, String ownerId, String room,
                            String people, int calmode) {
        this.controller = controller;
        this.order = order;
        this.ownerId = ownerId;
        this.room = room;
        this.people = people;
        this.calmode = calmode;
    }

    /**
     * onPushDataEvent ignores the returned list; the list that reaches startCashPay is the shared
     * one the collectors fill.
     */
    private ArrayList queryAmounts(final InfoRecord order,
                                   final String amountCanCoupon, final String amountNoCanCoupon,
                                   final String amountCanCashCoupon, final String amountNoCanCashCoupon, final String amountDiscount) {
        // 逐个请求子订单金额
        final ArrayList amountAddition = new ArrayList();

        // If there are no unpaid sub-orders, no request is sent and startCashPay is never reached.
        final List additions = controller.collectUnpaidOrders(order);

        for (Object object : additions) {
            InfoRecord addition = (InfoRecord) object;
            // A new handler for each addition. Every request names the main order's carte id and
            // differs only in the addition value.
            WsHandler h = new WsHandler(controller.context,
                    App.WsMethod.wsGetCarteAmount);
            h.addParam("city", App.Global.getCity())
                    .addParam("shopid", App.Global.getShopId())
                    .addParam("carteid", order.getCarteId())
                    .addParam("addition", addition.getAddition());
            // All collectors share amountAddition and additions. Amounts are appended in reply order
            // with no link to their sub-order, and completion is judged by count alone.
            h.setListener(new OrderDiscountCollector(this, amountAddition, additions, order, ownerId, room, people, calmode, amountDiscount, amountCanCoupon, amountNoCanCoupon, amountCanCashCoupon, amountNoCanCashCoupon));

            h.execute();
        }
        // Reverses only what the shared list holds when the loop ends; entries that collectors
        // append afterwards are not reordered.
        Collections.reverse(amountAddition);
        return amountAddition;
    }

    /**
     * Passes the amounts on as the strings received and opens CashPayActivity with request code
     * 11.
     */
    void startCashPay(final InfoRecord order,
                      final String ownerId, final String room,
                      final String people, final int calmode, final String amountDiscount, String amountCanCoupon, String noCanCoupon, String amountCanCashCoupon, String noCanCashCoupon, ArrayList amountAddition) {

        Intent intent = new Intent(controller.context, CashPayActivity.class);

        intent.putExtra("amountDiscount",
                amountDiscount);
        intent.putExtra("amountCanCoupon",
                amountCanCoupon);
        intent.putExtra("amountNoCanCoupon",
                noCanCoupon);

        intent.putExtra("amountCanCoupon",
                amountCanCoupon);
        intent.putExtra("amountNoCanCoupon",
                noCanCoupon);

        intent.putExtra("amountCanCashCoupon",
                amountCanCashCoupon);

        intent.putExtra("amountNoCanCashCoupon",
                noCanCashCoupon);

        intent.putExtra("calmode", calmode);
        intent.putExtra("room", room);
        // The people extra is read from the order record, not from the people parameter.
        intent.putExtra("people", order.getPeople());
        // Date and time are joined with a single space into one extra.
        intent.putExtra("orderTime", order.getDate() + " " + order.getTime());

        intent.putExtra("orderName", order.getOwner());
        // The telphone extra carries the whole owner id string, which the phone pickers treat as
        // possibly holding several comma-separated numbers.
        intent.putExtra("telphone", order.getOwnerId());
        // A raw ArrayList goes through the Serializable overload of putExtra.
        intent.putExtra("additionAmounts", amountAddition);
        intent.putExtra("carteid",
                order.getCarteId());
        intent.putExtra("addition",
                order.getAddition());
        intent.putExtra("orderid",
                order.getOrderId());
        intent.putExtra("isPreCarte",
                order.getIsPreCarte());
        controller.context.startActivityForResult(
                intent, 11);
    }

    @Override
    public void onPushDataEvent(List msg) {
        // Missing discount and coupon amounts default to "-1", while the two cash-coupon amounts
        // default to "0".
        String amountDiscount, amountCanCoupon, amountNoCanCoupon, amountCanCashCoupon, amountNoCanCashCoupon;
        // Reads only the first element of msg. An empty list throws IndexOutOfBoundsException,
        // which is not caught here.
        try {
            // Its result is not kept, so amountNoDiscount never reaches the cash pay screen.
            JsonUtils.optString(
                    ((JSONObject) msg.get(0)),
                    "amountNoDiscount", "-1");

            amountDiscount = JsonUtils.optString(
                    ((JSONObject) msg.get(0)),
                    "amountDiscount", "-1");

            amountCanCoupon = JsonUtils.optString(
                    ((JSONObject) msg.get(0)),
                    "amountCanCoupon", "-1");

            amountNoCanCoupon = JsonUtils.optString(
                    ((JSONObject) msg.get(0)),
                    "amountNoCanCoupon", "-1");

            amountCanCashCoupon = JsonUtils
                    .optString((JSONObject) msg.get(0),
                            "amountCanCashCoupon", "0");

            amountNoCanCashCoupon = JsonUtils.optString(
                    ((JSONObject) msg.get(0)),
                    "amountNoCanCashCoupon", "0");
            // The main order's amounts travel into every collector, and the returned list is
            // discarded here.
            queryAmounts(order, amountCanCoupon, amountNoCanCoupon, amountCanCashCoupon, amountNoCanCashCoupon, amountDiscount);

        } catch (JSONException e) {
            // A JSONException is only printed, so no request is sent and the pay screen does not
            // open.
            e.printStackTrace();
        }
    }
}
