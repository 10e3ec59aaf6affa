/*
 * Reply handler for cancelling a single addition of an order. It toasts the server's info and
 * removes the matching row through OrderAdapter.removeLastMatch. It then returns RESULT_CANCELED
 * with an OrderHistoryActivity intent, dismisses the dialog and opens that screen.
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

class CancelOrderDoneListener implements OnPushDataListener
{
	final OrderAdapter adapter;
	private final InfoRecord order;
	private final DialogInterface dialog;

	CancelOrderDoneListener(OrderAdapter adapter, InfoRecord order, DialogInterface dialog)
	{
		this.adapter = adapter;
		this.order = order;
		this.dialog = dialog;
	}

	public void onPushDataEvent(List data)
	{
		// Same contract as the delivery listener: data.get(0) must hold "info". On a JSONException
		// only the message is shown, and nothing is marked or dismissed.
		try
		{
			AppHelper.showToast(adapter.context, ((JSONObject)data.get(0)).getString("info"));
			// The order is removed by carteid and addition, before the history screen is opened.
			adapter
					.removeLastMatch(order.getCarteId(),
							order.getAddition());

			Intent it2 = new Intent(adapter.context, OrderHistoryActivity.class);
			// The declared type of adapter.context provides setResult and startActivity directly,
			// so no cast is needed.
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
