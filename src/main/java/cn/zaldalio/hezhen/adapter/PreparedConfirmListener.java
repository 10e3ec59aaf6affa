/*
 * Confirm-button listener created by confirmPrepared. It dismisses the dialog first and then sends
 * the prepared request for the held item through sendPrepared.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

import cn.zaldalio.hezhen.model.InfoRecord;

class PreparedConfirmListener
  implements DialogInterface.OnClickListener
{
  final OrderHistoryAdapter adapter;
  private final InfoRecord item;

  PreparedConfirmListener(OrderHistoryAdapter adapter, InfoRecord item)
  {
    this.adapter = adapter;
    this.item = item;
  }

  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    this.adapter.sendPrepared(this.item);
  }
}
