/*
 * Dialog button listener that only closes the dialog; confirmPrepared uses it for its cancel
 * button.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

class DismissOnClickListener
  implements DialogInterface.OnClickListener
{
  final OrderHistoryAdapter adapter;

  DismissOnClickListener(OrderHistoryAdapter adapter)
  {
    this.adapter = adapter;
  }

  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
