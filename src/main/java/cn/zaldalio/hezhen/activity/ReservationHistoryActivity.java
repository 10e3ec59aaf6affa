/*
 * Shows the shop's history list with pull-to-refresh paging in both directions. loadData sends the
 * shop id and the current page as "offset" through HistoryOrderRequest. Its callback replaces the
 * items on ACTION_UP and appends them for any other action. The first load passes "", so it
 * appends page 1 to the empty adapter. A RESULT_CANCELED result that carries data reloads the list
 * from page 1.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.AppointmentHistoryAdapter;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.HistoryOrderRequest;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshBase;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReservationHistoryActivity extends Activity implements
		OnClickListener {
	private final String ACTION_UP = "1";
	private final String ACTION_DOWN = "2";
	private View view;
	private Activity activity;

	PullToRefreshListView listView;
	private String newsTitle;

	private boolean isLoading = true;
	int page = 1;
	AppointmentHistoryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.activity_reservation_history, null);
		setContentView(view);
		initView();
		loadData("");
	}
 
	private void initView() {
		((TextView) findViewById(R.id.top_title)).setText("历史预约");
		findViewById(R.id.top_back).setOnClickListener(this);

		// Looked up on the inflated root view, which is the same view passed to setContentView.
		listView = (PullToRefreshListView) view.findViewById(R.id.lstHistory);
		listView.setMode(Mode.BOTH);
		adapter = new AppointmentHistoryAdapter(this, null);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull-down resets to page 1 and replaces the items; a pull-up increments the
				// page and appends, so after one pull-up the request sends offset "2".
				if (refreshView.isHeaderShown()) {
					page = 1;
					loadData(ACTION_UP);
				} else {
					page++;
					loadData(ACTION_DOWN);
				}
			}
		});
	}

	final void loadData(final String action) {
		List<NameValuePair> parm = new ArrayList<NameValuePair>();
		parm.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		parm.add(new BasicNameValuePair("offset", Integer.toString(page)));
		HistoryOrderRequest task = new HistoryOrderRequest(this, parm);
		task.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List reservations) {
				listView.onRefreshComplete();
				// With ACTION_UP, an empty response leaves the list blank; there is no separate
				// empty view. Any other action always appends, even an empty page.
				if (action == ACTION_UP)
					adapter.clear();
				adapter.addItems(reservations);
				adapter.notifyDataSetChanged();
			}
		});
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode only, so any child activity that returns RESULT_CANCELED with a
		// non-null Intent triggers a reload from page 1.
		switch (resultCode) {
		case Activity.RESULT_CANCELED:

			// 重新加载历史预约
			if (data != null) {
				page = 1;
				loadData(ACTION_UP);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		}
	}

}
