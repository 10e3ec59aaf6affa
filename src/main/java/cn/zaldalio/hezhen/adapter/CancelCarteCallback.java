/*
 * Bound to one InfoRecord when built, so each request gets its own instance. On reply, the
 * record's carte id and addition choose the row that OrderHistoryAdapter.updateOrderStatus
 * changes, and every toast goes to page.activity.
 */
package cn.zaldalio.hezhen.adapter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.util.AppHelper;

/**
 * Shows the server's "info" message for a push on an order's carte, then marks that carte's row
 * (updateOrderStatus) so the list reflects the change.
 */
class CancelCarteCallback implements OnPushDataListener {
	/**
	 * Named page but holds the adapter; the adapter's activity field is the toast context.
	 */
	final OrderHistoryAdapter page;
	private final InfoRecord carte;

	CancelCarteCallback(OrderHistoryAdapter orderHistoryAdapter, InfoRecord carte) {
	    page = orderHistoryAdapter;
	    this.carte = carte;
	}

	@Override
	public void onPushDataEvent(List datas) {
		try {

			// Only the first element is read. If "info" is missing, the error text is shown and
			// the row is not marked.
			JSONObject res = (JSONObject) datas.get(0);
			AppHelper.showToast(page.activity, res.getString("info"));
			page.updateOrderStatus(carte.getCarteId(), carte.getAddition());

		} catch (JSONException e) {
			AppHelper.showToast(page.activity, e.getMessage());
		}
	}
}
