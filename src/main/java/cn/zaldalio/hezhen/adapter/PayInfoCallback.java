/*
 * Handles the reply to showPayInfo: the first element's "content" string is shown in a
 * PayInfoDialog titled 支付提示. A JSON error only prints the stack trace, so no dialog appears.
 */
package cn.zaldalio.hezhen.adapter;

import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.view.PayInfoDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class PayInfoCallback
  implements OnPushDataListener
{
  final OrderHistoryAdapter adapter;

  PayInfoCallback(OrderHistoryAdapter adapter)
  {
    this.adapter = adapter;
  }

  public void onPushDataEvent(List data) {
    try {
      JSONObject jo = (JSONObject)data.get(0);
      String info = jo.getString("content");
      PayInfoDialog dlg = new PayInfoDialog(this.adapter.activity, "支付提示", info);
      dlg.show();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
