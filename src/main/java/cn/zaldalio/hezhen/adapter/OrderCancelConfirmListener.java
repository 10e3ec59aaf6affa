/*
 * Positive-button handler of the cancel confirmation. It chooses between the adapter's whole-order
 * and single-addition cancel paths, and passes the dialog along so the reply handler can dismiss
 * it.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

import cn.zaldalio.hezhen.model.InfoRecord;

class OrderCancelConfirmListener implements DialogInterface.OnClickListener
{
	final OrderAdapter adapter;
	private final InfoRecord order;

	OrderCancelConfirmListener(OrderAdapter adapter, InfoRecord order)
	{
		this.adapter = adapter;
		this.order = order;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Addition 0 is the main order, and its cancellation covers all additions; otherwise only
		// that addition is cancelled. A non-numeric or null addition throws NumberFormatException.
		if (Integer.valueOf(order.getAddition()) == 0)
		{
			adapter.cancelAllOrders(dialog, order);
		}
		else
		{
			adapter.cancelOrder(dialog, order);
		}
	}
}
