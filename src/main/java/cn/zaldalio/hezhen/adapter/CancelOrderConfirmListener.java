/*
 * Confirm-button listener for the cancel dialog. Addition 0 cancels the whole carteid through
 * cancelAllCartes, and any other addition cancels just that row through cancelCarte; the dialog is
 * then dismissed.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

import cn.zaldalio.hezhen.model.InfoRecord;

class CancelOrderConfirmListener
  implements DialogInterface.OnClickListener
{
  final OrderHistoryAdapter adapter;
  private final InfoRecord item;

  CancelOrderConfirmListener(OrderHistoryAdapter adapter, InfoRecord item)
  {
    this.adapter = adapter;
    this.item = item;
  }

  public void onClick(DialogInterface dialog, int which) {
    // getAddition must parse as an integer, or valueOf throws NumberFormatException.
    if (Integer.valueOf(this.item.getAddition()).intValue() == 0)
      this.adapter.cancelAllCartes(dialog, this.item);
    else {
      this.adapter.cancelCarte(dialog, this.item);
    }
    dialog.dismiss();
  }
}
