/*
 * Reply handler for cancelling a main order together with all its additions. When the reply
 * carries "info", it shows that text and drops every row of the order's carte from the
 * OrderAdapter. It then sets a RESULT_CANCELED result with an OrderHistoryActivity intent,
 * dismisses the confirm dialog and starts that activity.
 */
package cn.zaldalio.hezhen.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import cn.zaldalio.hezhen.activity.OrderHistoryActivity;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.util.AppHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class CancelAllOrdersDoneListener implements OnPushDataListener
{
	final OrderAdapter adapter;
	private final InfoRecord order;
	private final DialogInterface dialog;

	CancelAllOrdersDoneListener(OrderAdapter adapter, InfoRecord order, DialogInterface dialog)
	{
		this.adapter = adapter;
		this.order = order;
		this.dialog = dialog;
	}

	@Override
	public void onPushDataEvent(List data)
	{
		// The first element must be a JSONObject with "info". If the key is missing, only an error
		// toast is shown: the order's rows stay and the dialog stays open. An empty list is not
		// caught here.
		try
		{
			AppHelper.showToast(adapter.context, ((JSONObject) data.get(0)).getString("info"));
			// The carte's rows are removed before the result is set and the dialog is dismissed.
			// setResult needs adapter.context to be an Activity.
			adapter.removeOrdersByCarte(order.getCarteId());

			// One intent serves both as result data for the caller and as the launch intent for
			// the history screen.
			Intent it2 = new Intent(adapter.context, OrderHistoryActivity.class);
			adapter.context.setResult(Activity.RESULT_CANCELED, it2);
			dialog.dismiss();
			adapter.context.startActivity(it2);
		}
		catch (JSONException e)
		{
			AppHelper.showToast(adapter.context, e.getMessage());
		}
	}
}
