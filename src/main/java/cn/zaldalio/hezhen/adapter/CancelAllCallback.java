/*
 * Handles the server reply to a cancel-all request. It shows the reply's "info" text as a toast
 * and marks every row with the item's carteid as cancelled through updateStatusById. A JSON error
 * shows its message instead and leaves the rows unchanged.
 */
package cn.zaldalio.hezhen.adapter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.util.AppHelper;

class CancelAllCallback
  implements OnPushDataListener
{
  final OrderHistoryAdapter adapter;
  private final InfoRecord item;

  CancelAllCallback(OrderHistoryAdapter adapter, InfoRecord item)
  {
    this.adapter = adapter;
    this.item = item;
  }

  public void onPushDataEvent(List data) {
    try {
      // Only the first element is read, and it must be a JSONObject or the cast throws.
      JSONObject jo = (JSONObject)data.get(0);
      String info = jo.getString("info");
      AppHelper.showToast(this.adapter.activity, info);
      this.adapter.updateStatusById(this.item.getCarteId());
    } catch (JSONException e) {
      AppHelper.showToast(this.adapter.activity, e.getMessage());
    }
  }
}
