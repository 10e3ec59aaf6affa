package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

import cn.zaldalio.hezhen.model.InfoRecord;

class StatusClickListener implements DialogInterface.OnClickListener
{
	final OrderAdapter adapter;
	private final InfoRecord order;

	StatusClickListener(OrderAdapter adapter, InfoRecord order)
	{
		this.adapter = adapter;
		this.order = order;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Status "0" means payment, and any other number means delivery. A non-numeric or null
		// status throws NumberFormatException.
		if (Integer.valueOf(order.getStatus()) == 0)
		{
			adapter.onPaymentOrder(dialog, order);
		}
		else
		{
			adapter.onOrderDelivered(dialog, order);
		}
	}
}
