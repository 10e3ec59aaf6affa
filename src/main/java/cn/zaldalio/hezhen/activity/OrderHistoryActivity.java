/*
 * Lists the shop's past orders page by page in a pull-to-refresh list that can be pulled both
 * ways. The page field and the action string tie each refresh to loadData. A pull down resets page
 * to 1 and replaces the rows, and a pull up raises page and appends. onActivityResult updates rows
 * in place after the detail screen (request code 1: results 6, 7, 8) or cash payment (request code
 * 11: result 2) returns, without reloading from the server.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.OrderHistoryAdapter;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.HistoryCarteRequest;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshBase;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 *
 * 历史订单Activity
 */
public class OrderHistoryActivity extends Activity implements View.OnClickListener {
	/**
	 * Compared by reference in loadData, so only these constants themselves select clear or
	 * append.
	 */
	private final String ACTION_UP = "1";
	private final String ACTION_DOWN = "2";

	/**
	 * Page numbers start at 1 and are sent as "offset".
	 */
	int page = 1;

	OrderHistoryAdapter adapter;// 保存Adapter对象的引用

	PullToRefreshListView listView;

	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same screen as the other history lists: a title bar and one pull-to-refresh list.
		view = View.inflate(this, R.layout.activity_reservation_history, null);
		setContentView(view);

		initView();
		// "" is neither action, so the first page is appended to the still-empty adapter.
		loadData("");
	}

	private void initView() {
		// 头部
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText("历史订单");
		findViewById(R.id.top_back).setOnClickListener(this);

		listView = (PullToRefreshListView) view.findViewById(R.id.lstHistory);
		// BOTH enables the pull-down header and the pull-up footer, which onRefresh tells apart
		// with isHeaderShown.
		listView.setMode(PullToRefreshBase.Mode.BOTH);

		adapter = new OrderHistoryAdapter(this, null);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The current time becomes the last-updated label before the load starts, whether
				// or not it succeeds.
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// 显示上次刷新时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Pull-down goes back to page 1 and replaces the list. Pull-up asks for the next
				// page and appends it.
				if (refreshView.isHeaderShown()) {
					// 刷新数据
					page = 1;
					loadData(ACTION_UP);
				} else {
					// 获取更多数据
					page++;
					loadData(ACTION_DOWN);
				}
			}
		});
	}

	/**
	 * 加载历史订单
	 */
	final void loadData(final String action) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		// 第几页
		params.add(new BasicNameValuePair("offset", Integer.toString(page)));

		// Each call makes a new request. Pulls that overlap can finish in either order, each
		// applying its own action.
		HistoryCarteRequest request = new HistoryCarteRequest(this, params);
		request.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List cartes) {
				// Always ends the refresh animation, whatever the response holds.
				listView.onRefreshComplete();

				// Only ACTION_UP clears the list; every other action adds the page below the rows
				// already shown.
				if (action == ACTION_UP) {
					adapter.clearOrders();
				}
				// Rows are added to what remains after the optional clear, in the order the server
				// returned them.
				adapter.addOrders(cartes);
				adapter.notifyDataSetChanged();
			}
		});
		request.execute();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case 1:
			// 订单详情页返回. History keeps cancelled rows and shows them as cancelled (status
			// "2"), as the row's own cancel button does, instead of removing them.
			switch (resultCode) {
			case 6:
				// 删除附加菜式: only that addition is cancelled
				String carteid = data.getStringExtra("carteid");
				String addition = data.getStringExtra("addition");
				// Stops at the first row with the same carte and addition and marks only that one
				// cancelled.
				for (InfoRecord carteRcd : (List<InfoRecord>) adapter.getOrders()) {
					if (carteRcd.getCarteId().equals(carteid) && carteRcd.getAddition().equals(addition)) {
						carteRcd.setStatus("2");
						break;
					}
				}
				adapter.notifyDataSetChanged();
				break;
			case 7:
				// 取消整个订单: the main order and all its additions
				carteid = data.getStringExtra("carteid");
				// No break here: the main order and every addition of the carte are marked.
				for (InfoRecord carteRcd : (List<InfoRecord>) adapter.getOrders()) {
					if (carteRcd.getCarteId().equals(carteid)) {
						carteRcd.setStatus("2");
					}
				}
				adapter.notifyDataSetChanged();
				break;
			case 8:
				// 修改附加菜式: the row keeps the new amount
				carteid = data.getStringExtra("carteid");
				addition = data.getStringExtra("addition");
				String newAmount = data.getStringExtra("newAmount");
				// No break, so every row with that carte and addition gets the new amount.
				for (InfoRecord carteRcd : (List<InfoRecord>) adapter.getOrders()) {
					if (carteRcd.getCarteId().equals(carteid) && carteRcd.getAddition().equals(addition)) {
						carteRcd.setAmount(newAmount);
					}
				}
				adapter.notifyDataSetChanged();
				break;
			}
			break;
		// Cash payment returns with request code 11; only result code 2 changes a row.
		case 11:
			// 现金支付返回
			switch (resultCode) {
			case 2:
				String carteid = data.getStringExtra("carteid");
				// A paid carte stays in the history, pre-order or not, so both kinds are marked
				// paid with the cash mode.
				adapter.markPaid(carteid);
				break;
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:// 退出
			finish();
			break;

		default:
			break;
		}
	}
}
