/*
 * Shows one carte's header and dishes from CarteInfoRequest, and offers cancel and modify when the
 * canEdit extra is true. Cancel first asks through an InfoDialog. isMainOrder then picks
 * whole-carte or single-addition cancellation, and either request ends with result 7 or 6 and
 * finish. Modify opens OrderDetailModifyActivity with request code 5. A non-zero result from it is
 * passed on as result 8 with the new amount. The carteInfoRequest field is kept after loading
 * because the cancel request reads the owner id from it.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.FoodSummaryAdapter;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.CarteInfoRequest;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.handler.WsHandler;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.view.InfoDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情 (只读). Opened for request code 1 with the extras carteid, addition and canEdit. When
 * canEdit is true the order can be cancelled or modified here, and the caller is told through the
 * result: 6 an addition cancelled, 7 the whole carte cancelled, 8 an amount changed (newAmount).
 */
public class OrderDetailReadOnlyActivity extends Activity implements View.OnClickListener {

	/**
	 * From the intent extras; addition must hold an integer, because isMainOrder parses it.
	 */
	String carteid;
	String addition;
	/**
	 * False for cancelled (2) and paid (9) orders: no action buttons then.
	 */
	private boolean canEdit;

	ListView listView;
	FoodSummaryAdapter adapter;
	TextView lblNumber;
	TextView lblAmount;
	/**
	 * Keeps the header values of the loaded carte; the cancel requests need its ownerid.
	 */
	CarteInfoRequest carteInfoRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail_readonly);

		Intent intent = getIntent();
		carteid = intent.getStringExtra("carteid");
		addition = intent.getStringExtra("addition");
		// Defaults to false, so an intent without the extra gets a view-only screen.
		canEdit = intent.getBooleanExtra("canEdit", false);

		initView();
		loadCarte();
	}

	private void initView() {
		// 头部
		((TextView) findViewById(R.id.top_title)).setText("订单详情");
		findViewById(R.id.top_back).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.lstFood);
		adapter = new FoodSummaryAdapter(this, null);
		listView.setAdapter(adapter);

		lblNumber = (TextView) findViewById(R.id.lblNumber);
		lblAmount = (TextView) findViewById(R.id.lblAmount);

		Button btnCancelOrder = (Button) findViewById(R.id.btnCancelOrder);
		btnCancelOrder.setOnClickListener(this);
		// Addition 0 is the main order, whose cancellation covers the whole carte; an addition is
		// only removed by itself.
		if (isMainOrder()) {
			btnCancelOrder.setText("取消订单");
		} else {
			btnCancelOrder.setText("删除加单");
		}
		findViewById(R.id.btnModify).setOnClickListener(this);

		// The buttons and their listeners are set up either way; only their container's visibility
		// changes.
		if (canEdit) {
			findViewById(R.id.layButtons).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layButtons).setVisibility(View.GONE);
		}
	}

	private boolean isMainOrder() {
		// Parsed each time; "0" and "00" both mean the main order. A null or non-numeric addition
		// throws NumberFormatException.
		return Integer.valueOf(addition).intValue() == 0;
	}

	/**
	 * 加载订单信息
	 */
	private void loadCarte() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		params.add(new BasicNameValuePair("carteid", carteid));
		params.add(new BasicNameValuePair("addition", addition));
		// Kept in the field before execute, so cancelCarte reads the owner id from the same
		// request object.
		carteInfoRequest = new CarteInfoRequest(this, params);
		carteInfoRequest.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List dishes) {
				((TextView) findViewById(R.id.lblOrderNo)).setText("NO：" + App.Global.getShopId() + "-" + carteid + "-" + addition);
				((TextView) findViewById(R.id.lblOwner)).setText(carteInfoRequest.getOwnerId() + "(" + carteInfoRequest.getOwner() + ")");
				((TextView) findViewById(R.id.lblSeat)).setText("坐席：" + carteInfoRequest.getRoom());
				((TextView) findViewById(R.id.lblPerson)).setText("用餐人数：" + carteInfoRequest.getPeople() + "人");
				((TextView) findViewById(R.id.lblDate)).setText("下单时间：" + carteInfoRequest.getDate() + " " + carteInfoRequest.getTime());
				((TextView) findViewById(R.id.lblNotes)).setText("备注：" + carteInfoRequest.getNotes());
				lblNumber.setText(carteInfoRequest.getTotal());
				lblAmount.setText(carteInfoRequest.getAmount());

				// No clear first, because the carte is loaded only once per screen.
				adapter.addItems(dishes);
				adapter.notifyDataSetChanged();
			}
		});
		carteInfoRequest.execute();
	}

	/**
	 * 取消确认
	 */
	private void confirmCancel() {
		InfoDialog infoDialog = new InfoDialog(this, "提示", getResources().getString(R.string.order_cancel_info));
		infoDialog.setCancelButtonClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		infoDialog.setConfirmButtonClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The dialog is dismissed before the request starts; the choice between main order
				// and addition is made here, at confirmation time.
				cancelCarte(isMainOrder());
			}
		});
		infoDialog.show();
	}

	/**
	 * 取消订单: a main order is cancelled with all its additions (the caller removes every row of
	 * the carte, result 7); an addition alone (the caller removes it, result 6).
	 */
	private void cancelCarte(final boolean all) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", App.Global.getUserId()));
		// A whole-carte cancel sends no addition, so the server gets the carte without narrowing
		// it to one addition.
		if (!all) {
			params.add(new BasicNameValuePair("addition", addition));
		}
		params.add(new BasicNameValuePair("carteid", carteid));
		// Read from the loaded carte, so cancelling before the load reply arrives sends whatever
		// the request holds then.
		params.add(new BasicNameValuePair("ownerid", carteInfoRequest.getOwnerId()));
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		WsHandler handler = new WsHandler(this, all ? App.WsMethod.wsMgrCancelAllCarte
				: App.WsMethod.wsMgrCancelCarte, params);
		handler.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List data) {
				// The toast is shown, then the result is set and the screen finishes.
				showInfo(data);
				Intent intent = new Intent();
				intent.putExtra("carteid", carteid);
				if (!all) {
					intent.putExtra("addition", addition);
				}
				// 7 and 6 are the codes OrderHistoryActivity matches under request code 1; the
				// Intent carries an addition only for 6.
				setResult(all ? 7 : 6, intent);
				finish();
			}
		});
		handler.execute();
	}

	/**
	 * Shows the server's "info" text of the first reply object.
	 */
	private void showInfo(List data) {
		try {
			AppHelper.showToast(this, ((JSONObject) data.get(0)).getString("info"));
		} catch (JSONException e) {
			AppHelper.showToast(this, e.getMessage());
		}
	}

	/**
	 * 修改订单
	 */
	private void modifyCarte() {
		Intent intent = new Intent(this, OrderDetailModifyActivity.class);
		intent.putExtra("carteid", carteid);
		intent.putExtra("addition", addition);
		// Request code 5 is the only one onActivityResult handles.
		startActivityForResult(intent, 5);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 5:
			// Any non-zero result means the carte was changed: the caller gets the new amount
			// (result 8).
			if (resultCode != RESULT_CANCELED) {
				Intent intent = new Intent();
				intent.putExtra("carteid", carteid);
				intent.putExtra("addition", addition);
				// data is the Intent OrderDetailModifyActivity passes with its result; a non-zero
				// result without one would throw here.
				intent.putExtra("newAmount", data.getStringExtra("newAmount"));
				setResult(8, intent);
				finish();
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
		case R.id.btnCancelOrder:
			confirmCancel();
			break;
		case R.id.btnModify:
			modifyCarte();
			break;
		}
	}
}
