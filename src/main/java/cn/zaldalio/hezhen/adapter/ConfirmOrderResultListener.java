/*
 * Reacts to the confirm-order answer by showing its info text, reloading the reservation screen
 * and closing the seat dialog. The adapter's context must be a ReservationActivity, or the casts
 * throw.
 */
package cn.zaldalio.hezhen.adapter;

import android.app.Dialog;

import cn.zaldalio.hezhen.activity.ReservationActivity;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.util.AppHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ConfirmOrderResultListener implements OnPushDataListener {
    final ConfirmOrderClickListener parent;
    private final Dialog dialog;

    ConfirmOrderResultListener(ConfirmOrderClickListener confirmOrderClickListener, Dialog orderDialog) {
        parent = confirmOrderClickListener;
        this.dialog = orderDialog;
    }

    @Override
    public void onPushDataEvent(List datas) {
        try {

            // Only the first element is read, and an empty list throws. If "info" is missing, the
            // exception message is shown and both the reload and dismiss steps are skipped.
            JSONObject res = (JSONObject) datas.get(0);
            AppHelper.showToast(parent.adapter.context, res.getString("info"));
            ((ReservationActivity) parent.adapter.context)
                    .loadOrderList();
            ((ReservationActivity) parent.adapter.context)
                    .openConfirmedListPage();
            ((ReservationActivity) parent.adapter.context)
                    .loadOrderListByWaiter("1");
            dialog.dismiss();

        } catch (JSONException e) {
            AppHelper.showToast(parent.adapter.context, e.getMessage());
        }
    }
}
