/*
 * Dialog button listener that only dismisses the dialog; onClick does not use the adapter it
 * holds.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

class CancelOnClickListener
  implements DialogInterface.OnClickListener
{
  final OrderHistoryAdapter adapter;

  CancelOnClickListener(OrderHistoryAdapter adapter)
  {
    this.adapter = adapter;
  }

  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
