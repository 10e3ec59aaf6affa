/*
 * Reply handler that starts the cash pay flow for one order: when its request returns, it calls
 * OrderAdapter.fetchAmount with the owner id, room, people and calc mode held by the
 * CarteInfoRequest it was built with.
 */
package cn.zaldalio.hezhen.adapter;

import java.util.List;

import cn.zaldalio.hezhen.handler.CarteInfoRequest;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.model.InfoRecord;

class OrderCashPayListener implements OnPushDataListener {
    private final InfoRecord order;
    final OrderAdapter controller;
    private final CarteInfoRequest payInfo;

    OrderCashPayListener(OrderAdapter controller, InfoRecord order, CarteInfoRequest payInfo) {
        this.controller = controller;
        this.order = order;
        this.payInfo = payInfo;
    }

    /**
     * The message content is ignored. Amounts are fetched again using values read from payInfo
     * when the event fires.
     */
    @Override
    public void onPushDataEvent(List msg) {
        controller.fetchAmount(order, payInfo.getOwnerId(), payInfo.getRoom(), payInfo.getPeople(),
                payInfo.getCalMode());

    }
}
