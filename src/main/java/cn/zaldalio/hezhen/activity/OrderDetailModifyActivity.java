/*
 * Edits the dishes of one carte, identified by the carteid and addition extras, and confirms it.
 * loadCarte fills the header and the FoodAdapter list from CarteInfoRequest and forgets any
 * pending changes. The adapter reports quantity changes through updateCarteNum and asks for new
 * totals through onTotal. On confirm, a wsMgrChangeCarteInfo request runs first if anything
 * changed, and only its listener starts wsMgrConfirmCarte. That reply sets the result and
 * finishes. 加菜 goes through OrderingActivity with request code 1 and reloads when it comes back
 * with data.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.FoodAdapter;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.app.App.WsMethod;
import cn.zaldalio.hezhen.handler.CarteInfoRequest;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.handler.WsHandler;
import cn.zaldalio.hezhen.model.DishItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 订单修改. Lists the dishes of one carte (carteid, addition) with +/- and number controls. 加菜
 * opens OrderingActivity, which sends the added dishes itself; 确认下单 sends the changed
 * quantities and confirms the order, then returns a non-zero result with carteid, addition and
 * newAmount.
 */
public class OrderDetailModifyActivity extends Activity implements View.OnClickListener {

	/**
	 * Read from the intent extras once in onCreate and sent unchanged with every request and in
	 * the result Intent.
	 */
	String mCarteid;
	String mAddition;

	ListView listView;
	FoodAdapter adapter;
	TextView lblNumber;
	TextView lblAmount;
	/**
	 * Dishes whose quantity was changed here and not sent yet. FoodAdapter's listeners add to it
	 * through updateCarteNum; a reload empties it.
	 */
	List changedFoods = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail_modify);

		mCarteid = getIntent().getStringExtra("carteid");
		mAddition = getIntent().getStringExtra("addition");

		initView();
		loadCarte();
	}

	private void initView() {
		// 头部
		((TextView) findViewById(R.id.top_title)).setText("订单修改");
		findViewById(R.id.top_back).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.lstFood);
		// Starts with no items; loadCarte fills it after the server replies.
		adapter = new FoodAdapter(this, null);
		listView.setAdapter(adapter);

		lblNumber = (TextView) findViewById(R.id.lblNumber);
		lblAmount = (TextView) findViewById(R.id.lblAmount);

		findViewById(R.id.btnAdd).setOnClickListener(this);
		findViewById(R.id.btnConfirm).setOnClickListener(this);
	}

	/**
	 * 加载订单信息. The list is replaced, so a reload after 加菜 shows the carte as the server
	 * holds it now.
	 */
	final void loadCarte() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		params.add(new BasicNameValuePair("carteid", mCarteid));
		params.add(new BasicNameValuePair("addition", mAddition));
		// Final so the listener can read the header getters of the same request that delivered the
		// dishes.
		final CarteInfoRequest carteInfoRequest = new CarteInfoRequest(this, params);
		carteInfoRequest.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List dishes) {
				((TextView) findViewById(R.id.lblOrderNo)).setText("NO：" + App.Global.getShopId() + "-" + mCarteid + "-" + mAddition);
				((TextView) findViewById(R.id.lblOwner)).setText(carteInfoRequest.getOwnerId() + "(" + carteInfoRequest.getOwner() + ")");
				((TextView) findViewById(R.id.lblSeat)).setText("坐席：" + carteInfoRequest.getRoom());
				((TextView) findViewById(R.id.lblPerson)).setText("用餐人数：" + carteInfoRequest.getPeople() + "人");
				// The server's count and amount are shown until a quantity changes here.
				lblNumber.setText(carteInfoRequest.getTotal());
				lblAmount.setText(carteInfoRequest.getAmount());

				// Clearing before adding keeps a reload from listing every dish twice.
				adapter.clear();
				adapter.addItems(dishes);
				adapter.notifyDataSetChanged();
				// The list now matches the server, so earlier pending changes must not trigger a
				// change request on confirm.
				changedFoods.clear();
			}
		});
		carteInfoRequest.execute();
	}

	/**
	 * Recounts the item number and the amount from the whole list, as OrderingActivity does.
	 */
	public void onTotal() {
		OrderingActivity.showTotal(adapter.getItems(), lblNumber, lblAmount);
	}

	/**
	 * Notes a dish whose quantity changed, so 确认下单 sends the new quantities first.
	 */
	public void updateCarteNum(DishItem item) {
		// contains keeps a dish listed once however often its quantity changes; the request itself
		// sends the whole list anyway.
		if (!changedFoods.contains(item)) {
			changedFoods.add(item);
		}
	}

	/**
	 * 加菜: OrderingActivity sends the added dishes itself and returns RESULT_CANCELED with an
	 * Intent; then the carte is loaded again.
	 */
	private void addFoods() {
		Intent intent = new Intent(this, OrderingActivity.class);
		intent.putExtra("carteid", mCarteid);
		intent.putExtra("addition", mAddition);
		// Request code 1 is the only case onActivityResult handles.
		startActivityForResult(intent, 1);
	}

	/**
	 * 确认下单: changed quantities are sent first (确认修改), then the order is confirmed.
	 */
	private void onConfirm() {
		// With nothing changed the change request is skipped and the order is confirmed straight
		// away.
		if (changedFoods.isEmpty()) {
			confirmCarte();
			return;
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		params.add(new BasicNameValuePair("userid", App.Global.getUserId()));
		params.add(new BasicNameValuePair("shopcity", App.Global.getCity()));
		params.add(new BasicNameValuePair("carteid", mCarteid));
		params.add(new BasicNameValuePair("addition", mAddition));
		// Taken from the labels, which hold the server's values until onTotal recounts them after
		// a change.
		params.add(new BasicNameValuePair("total", lblNumber.getText().toString()));

		// The whole list as "id:quantity:price", comma-joined; a dish brought to zero is sent with
		// quantity 0.
		params.add(new BasicNameValuePair("dishes", OrderingActivity.joinDishes(adapter.getItems())));
		params.add(new BasicNameValuePair("amount", lblAmount.getText().toString()));

		// Confirmation is started only from this listener, so the changes are stored before the
		// order is confirmed.
		WsHandler wsHandler = new WsHandler(this, WsMethod.wsMgrChangeCarteInfo, params);
		wsHandler.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List result) {
				// Cleared before confirming, so if the confirm request does not finish and the
				// user taps again, only the confirm is sent.
				changedFoods.clear();
				confirmCarte();
			}
		});
		wsHandler.execute();
	}

	private void confirmCarte() {
		List params = new ArrayList();
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		params.add(new BasicNameValuePair("userid", App.Global.getUserId()));
		params.add(new BasicNameValuePair("carteid", mCarteid));
		params.add(new BasicNameValuePair("addition", mAddition));

		WsHandler wsHandler = new WsHandler(this, WsMethod.wsMgrConfirmCarte, params);
		wsHandler.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List result) {
				// Any non-zero result tells the caller to reload; the detail screen passes the
				// new amount on.
				Intent intent = new Intent();
				intent.putExtra("carteid", mCarteid);
				intent.putExtra("addition", mAddition);
				// The amount comes from the label, which is either the server's value or the local
				// recount.
				intent.putExtra("newAmount", lblAmount.getText().toString());
				// RESULT_OK is -1, which is non-zero, so OrderDetailReadOnlyActivity treats it as
				// a change.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		wsHandler.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// OrderingActivity gives an Intent only when it sent dishes (or was left after
			// ordering); a plain back gives none and nothing changed.
			if (resultCode == RESULT_CANCELED && data != null) {
				loadCarte();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:// 退出
			// Leaves with no result set, so the caller receives RESULT_CANCELED and no Intent.
			finish();
			break;
		case R.id.btnAdd:
			addFoods();
			break;
		case R.id.btnConfirm:
			onConfirm();
			break;
		}
	}
}
