/*
 * Reacts to the cancel-order answer by showing its info text and reloading the reservation screen.
 * The adapter's context must be a ReservationActivity, or the casts throw.
 */
package cn.zaldalio.hezhen.adapter;

import cn.zaldalio.hezhen.activity.ReservationActivity;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.util.AppHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class CancelOrderResultListener implements OnPushDataListener {
    final CancelOrderClickListener parent;

    CancelOrderResultListener(CancelOrderClickListener cancelOrderClickListener) {
        parent = cancelOrderClickListener;
    }

    @Override
    public void onPushDataEvent(List datas) {
        try {

            // Only the first element is read, and an empty list throws. A missing "info" key is
            // reported as a toast with the exception message, and the reloads are skipped.
            JSONObject res = (JSONObject) datas.get(0);
            AppHelper.showToast(parent.adapter.context, res.getString("info"));
            ((ReservationActivity) parent.adapter.context)
                    .loadOrderList();
            ((ReservationActivity) parent.adapter.context)
                    .openConfirmedListPage();
            ((ReservationActivity) parent.adapter.context)
                    .loadOrderListByWaiter("1");

        } catch (JSONException e) {
            AppHelper.showToast(parent.adapter.context, e.getMessage());
        }
    }
}
