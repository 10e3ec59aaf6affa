/*
 * Handles the confirm button of the seat dialog. It checks that a seat was entered, sends the
 * confirm-order request with the seat and remark, and closes the dialog right away without waiting
 * for the answer.
 */
package cn.zaldalio.hezhen.adapter;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.WsHandler;
import cn.zaldalio.hezhen.model.ItemRecord;
import cn.zaldalio.hezhen.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

class ConfirmOrderClickListener implements android.view.View.OnClickListener {
    final AppointmentAdapter adapter;
    private final EditText seatInput;
    private final ItemRecord order;
    private final EditText remarkInput;
    private final Dialog dialog;

    ConfirmOrderClickListener(AppointmentAdapter appointmentAdapter,
            EditText seatInput,
            ItemRecord order,
            EditText remarkInput,
            Dialog dialog) {
        adapter = appointmentAdapter;
        this.seatInput = seatInput;
        this.order = order;
        this.remarkInput = remarkInput;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        // An empty seat field only shows a toast and keeps the dialog open so the user can fill it
        // in.
        if (seatInput.getText().toString() == null
                || "".equals(seatInput.getText().toString())) {
            AppHelper.showToast(adapter.context, "请填写座位号");
            return;
        }

        // Besides the seat and notes, the request carries the user and city from App.Global and
        // the record's owner, order and registration city. Unlike the cancel request, no shop id
        // is sent.
        List params = new ArrayList();
        params.add(new BasicNameValuePair("userid", App.Global.getUserId()));
        params.add(new BasicNameValuePair("ownerid", order.getOwnerId()));// 手机号
        params.add(new BasicNameValuePair("orderid", order.getOrderId()));
        params.add(new BasicNameValuePair("shopcity", App.Global.getCity()));
        params.add(new BasicNameValuePair("room", seatInput.getText()
                .toString()));
        params.add(new BasicNameValuePair("regcity", order.getRegCity()));
       
        // The notes go as typed; WsHandler URL-encodes every value as UTF-8.
        String notes=remarkInput.getText().toString();
        params.add(new BasicNameValuePair("notes", notes));

        WsHandler handler = new WsHandler(adapter.context,
                App.WsMethod.wsMgrConfirmOrder, params);
        // The dialog is passed on so the result listener can dismiss it after reloading the lists.
        handler.setListener(new ConfirmOrderResultListener(this,dialog));
        handler.execute();
        dialog.dismiss();
    }
}
