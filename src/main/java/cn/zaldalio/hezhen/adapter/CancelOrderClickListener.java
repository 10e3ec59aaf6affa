/*
 * Handles the confirm button of the cancel prompt by sending a cancel-order web request for one
 * record. It then closes the prompt at once, without waiting for the answer.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.WsHandler;
import cn.zaldalio.hezhen.model.ItemRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

class CancelOrderClickListener implements DialogInterface.OnClickListener {
    final AppointmentAdapter adapter;
    private final ItemRecord order;

    CancelOrderClickListener(AppointmentAdapter appointmentAdapter,
            ItemRecord order) {
        adapter = appointmentAdapter;
        this.order = order;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The request carries the signed-in user, shop and city from App.Global, plus the record's
        // owner, order and registration city.
        List params = new ArrayList();
        params.add(new BasicNameValuePair("userid", App.Global.getUserId()));
        params.add(new BasicNameValuePair("ownerid", order.getOwnerId()));
        params.add(new BasicNameValuePair("orderid", order.getOrderId()));

        params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
        params.add(new BasicNameValuePair("shopcity", App.Global.getCity()));
        // A cancellation is always sent with status 0 and empty notes.
        params.add(new BasicNameValuePair("status", "0"));
        params.add(new BasicNameValuePair("regcity", order.getRegCity()));
        params.add(new BasicNameValuePair("notes", ""));

        WsHandler handler = new WsHandler(adapter.context,
                App.WsMethod.wsMgrCancelOrderCarte, params);
        // The result listener shows the server's message and reloads the lists on the hosting
        // activity.
        handler.setListener(new CancelOrderResultListener(this));
        handler.execute();
        dialog.dismiss();
    }
}
