/*
 * Shows a pushed payment notice in a dialog, titled 支付提示, using the adapter's context. It reads
 * the "content" string from the first list element, which must be a JSONObject.
 */
package cn.zaldalio.hezhen.adapter;

import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.view.PayInfoDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class PayNoticeListener implements OnPushDataListener {
    final OrderAdapter controller;

    PayNoticeListener(OrderAdapter controller) {
        this.controller = controller;
    }

    @Override
    public void onPushDataEvent(List msg) {
        try {
            String noticeContent = ((JSONObject) msg.get(0))
                    .getString("content");
            PayInfoDialog dialog = new PayInfoDialog(controller.context,
                    "支付提示", noticeContent);
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
