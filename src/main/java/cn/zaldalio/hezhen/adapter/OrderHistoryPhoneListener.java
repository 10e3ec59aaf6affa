/*
 * Phone-picker item handler created by OrderHistoryItemClickListener; it passes
 * parent.adapter.activity and the chosen ValueHolder's value to AppHelper.callPhone.
 */
package cn.zaldalio.hezhen.adapter;

import android.view.View;
import android.widget.AdapterView;

import cn.zaldalio.hezhen.model.ValueHolder;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.view.ListSelectDialog;

import java.util.ArrayList;

/**
 * Calls the number picked in the phone dialog, then closes the dialog. The click position indexes
 * the same list the dialog was built from.
 */
class OrderHistoryPhoneListener
  implements AdapterView.OnItemClickListener
{
  final OrderHistoryItemClickListener parent;
  /**
   * Every entry must be a ValueHolder, since onItemClick casts the entry at the clicked position.
   */
  private final ArrayList phoneList;
  private final ListSelectDialog dialog;

  OrderHistoryPhoneListener(OrderHistoryItemClickListener parent, ArrayList phoneList, ListSelectDialog dialog)
  {
    this.parent = parent;
    this.phoneList = phoneList;
    this.dialog = dialog;
  }

  public void onItemClick(AdapterView adapterView, View view, int position, long id) {
    // No cast is applied here, so adapter.activity is passed with the type it is declared with.
    AppHelper.callPhone(this.parent.adapter.activity, ((ValueHolder)this.phoneList.get(position)).getValue());
    this.dialog.dismiss();
  }
}
