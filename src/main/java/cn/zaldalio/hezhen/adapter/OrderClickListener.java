/*
 * Handles taps inside one order row, with each listener bound to a single order and the adapter
 * that created it. The tapped view's id picks the action: a phone-number picker dialog, a detail
 * or modify screen started for a result, or a call back into the adapter to print, pay in cash,
 * load pay info, mark prepared or cancel. Every path uses the adapter's context to show dialogs
 * and start activities.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.Intent;
import android.view.View;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.activity.OrderActivity;
import cn.zaldalio.hezhen.activity.OrderDetailModifyActivity;
import cn.zaldalio.hezhen.activity.OrderDetailReadOnlyActivity;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.model.ValueHolder;
import cn.zaldalio.hezhen.view.ListSelectDialog;

import java.util.ArrayList;

class OrderClickListener implements View.OnClickListener {
    private final InfoRecord order;
    final OrderAdapter controller;

    OrderClickListener(OrderAdapter controller, InfoRecord order) {
        this.controller = controller;
        this.order = order;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lblPhone:
                // 显示电话选择拨打对话框
                ArrayList phones = new ArrayList();
                // Splitting on commas turns a value like "111,222" into two selectable entries,
                // and a value without commas into exactly one.
                for (String phone : order.getOwnerId().split(",")) {
                    ValueHolder holder = new ValueHolder();
                    holder.setValue(phone);
                    phones.add(holder);
                }
                final ListSelectDialog d = new ListSelectDialog(controller.context, "请选择拨打号码", phones,
                        R.layout.layout_phone);
                // The listener receives the same list and dialog, so a picked position maps
                // straight to its holder.
                d.setItemClickListener(new OrderPhoneListener(this, phones, d));
                d.show();
                break;
            case R.id.lblDetail:
                // 订单详情页
                Intent intent = new Intent(controller.context, OrderDetailReadOnlyActivity.class);
                intent.putExtra("carteid", order.getCarteId());
                intent.putExtra("addition", order.getAddition());
                intent.putExtra("from", 5);

                // Only status "2" or "9" opens the detail screen read-only; any other value, null
                // included, since "2".equals(null) is false, allows editing.
                if ("2".equals(order.getStatus())
                        || "9".equals(order.getStatus())) {

                    intent.putExtra("canEdit", false);
                } else {
                    intent.putExtra("canEdit", true);
                }
                // Request code 1 lets the activity tell a detail-screen result apart from the
                // modify screen's code 5.
                controller.context.startActivityForResult(intent,
                        1);
                break;
            case R.id.lblPrinter:
                controller.printOrder(order);
                break;
            case R.id.pay_use_cash:
                // 现金
                controller.payByCash(order);
                break;
            case R.id.payStatus:
                controller.loadPayInfo(order);
                break;
            case R.id.carte_prepared:
                // 订单准备
                controller.confirmPrepared(order);
                break;
            case R.id.btnCancel:
                controller.confirmCancel(order);
                break;
            case R.id.btnProcess:
                // 订单修改
                Intent orderIntent = new Intent(controller.context,
                        OrderDetailModifyActivity.class);
                orderIntent.putExtra("carteid", order.getCarteId());
                orderIntent.putExtra("addition", order.getAddition());
                orderIntent.putExtra(
                        "isprecarte",
                        order.getIsPreCarte());
                ((OrderActivity) controller.context).startActivityForResult(
                        orderIntent, 5);

                break;
        }
    }
}
