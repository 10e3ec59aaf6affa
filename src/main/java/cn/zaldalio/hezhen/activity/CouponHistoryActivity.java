/*
 * Lists the exchange history of the current shop in a pull-to-refresh list, fetched one page at a
 * time through ExchangeHistoryHandler. A header pull resets to page 1 and replaces the rows, and a
 * footer pull requests the next page and appends it. The first load happens in onCreate. A
 * canceled child result that carries data triggers a fresh reload from page 1.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.VoucherAdapter;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.ExchangeHistoryHandler;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshBase;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 *
 * 历史兑换Activity
 */
public class CouponHistoryActivity extends Activity implements View.OnClickListener {
	/**
	 * The value passed to loadData decides whether the adapter is cleared before the response is
	 * added; only ACTION_UP clears it.
	 */
	private final String ACTION_UP = "1";
	private final String ACTION_DOWN = "2";

	private boolean isLoading = true;
	/**
	 * One-based page number sent as "offset" with the shop ID.
	 */
	int page = 1;

	VoucherAdapter adapter;// 保存Adapter对象的引用

	PullToRefreshListView listView;

	private Activity activity;
	private View view;
	private String newsTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.activity_reservation_history, null);
		setContentView(view);

		initView();
		loadData("");
	}

	private void  initView() {
		// 头部
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText("历史兑换");
		findViewById(R.id.top_back).setOnClickListener(this);

		// The list is looked up on the inflated root view that was passed to setContentView.
		listView = (PullToRefreshListView) view.findViewById(R.id.lstHistory);
		listView.setMode(PullToRefreshBase.Mode.BOTH);

		adapter = new VoucherAdapter(this, null);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// 显示上次刷新时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (refreshView.isHeaderShown()) {
					// 刷新数据
					page = 1;
					loadData(ACTION_UP);
				} else {
					// 获取更多数据
					page++;
					// 查询更早的数据
					loadData(ACTION_DOWN);
				}
			}
		});
	}

	/**
	 * 加载数据
	 */
	final void loadData(final String action) {

		List param = new ArrayList();
		param.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		// 第几页
		param.add(new BasicNameValuePair("offset", Integer.toString(page)));

		ExchangeHistoryHandler handler = new ExchangeHistoryHandler(this, param);
		handler.setListener(new OnPushDataListener(){
			@Override
			public void onPushDataEvent(List response) {
				listView.onRefreshComplete();

				// Comparison is by reference against the ACTION_UP constant, so only calls that
				// pass that constant itself replace the rows.
				if (action == ACTION_UP) {
					adapter.clear();
				}
				adapter.addItems(response);
				adapter.notifyDataSetChanged();
			}
		});
		handler.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_CANCELED result that carries a non-null intent reloads the first page;
		// every other result leaves the list as it is.
		if (resultCode == RESULT_CANCELED) {
			if (data != null) {
				page = 1; // 重新加载
				loadData(ACTION_UP);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.top_back :// 退出
				finish();
				break;

			default :
				break;
		}
	}
}
