/*
 * Confirm handler bound to one InfoRecord when built; the clicked dialog comes from the framework,
 * and the adapter's markPrepared does the work.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

import cn.zaldalio.hezhen.model.InfoRecord;

class OrderPreparedConfirmListener implements DialogInterface.OnClickListener
{
	final OrderAdapter adapter;
	private final InfoRecord order;

	OrderPreparedConfirmListener(OrderAdapter adapter, InfoRecord order)
	{
		this.adapter = adapter;
		this.order = order;
	}
	public void onClick(DialogInterface dialog, int which)
	{
		// Dismisses the dialog first, then hands the order to markPrepared.
		dialog.dismiss();

		adapter.markPrepared(order);
	}
}
