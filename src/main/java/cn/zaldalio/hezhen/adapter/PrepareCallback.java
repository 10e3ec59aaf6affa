/*
 * Handles the reply to sendPrepared. It ignores the data, shows a success toast and calls
 * markOrderAdded, so the matching row's isPreCarte becomes 1.
 */
package cn.zaldalio.hezhen.adapter;

import java.util.List;

import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.util.Notifier;

class PrepareCallback
  implements OnPushDataListener
{
  final OrderHistoryAdapter adapter;
  private final InfoRecord item;

  PrepareCallback(OrderHistoryAdapter adapter, InfoRecord item)
  {
    this.adapter = adapter;
    this.item = item;
  }

  public void onPushDataEvent(List data) {
    Notifier.showToast(this.adapter.activity, "备菜成功！");
    this.adapter.markOrderAdded(this.item.getCarteId(), this.item.getAddition());
  }
}
