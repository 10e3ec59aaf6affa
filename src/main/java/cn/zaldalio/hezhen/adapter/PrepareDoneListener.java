package cn.zaldalio.hezhen.adapter;

import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.util.Notifier;

import java.util.List;

class PrepareDoneListener implements OnPushDataListener
{
	final OrderAdapter adapter;
	private final InfoRecord order;

	PrepareDoneListener(OrderAdapter adapter, InfoRecord order)
	{
		this.adapter = adapter;
		this.order = order;
	}

	@Override
	public void onPushDataEvent(List data)
	{
		// The success toast shows without reading the response data. The order is then removed by
		// carteid and addition.
		Notifier.showToast(adapter.context, "备菜成功！");

		adapter.removeFirstMatch(order.getCarteId(), order
				.getAddition());
	}
}
