/*
 * Lets a staff member redeem a diner's coupon by number and opens a menu that leads to the history
 * and settings screens. The activity listens to its own title-bar menu icon and exchange button
 * through one onClick switch. onExchange sends the trimmed number with the shop and user ids from
 * App.Global, then shows the server's reply. showMenu builds the popup the first time it is called
 * and keeps it in popupWindow for later taps. While the popup is shown the activity window is
 * dimmed, and dismissing it restores full opacity.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.ExchangeRequest;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券（积分换赠菜）Tab: the staff member types a diner's coupon number and redeems it. The
 * redemptions are listed afterwards in CouponHistoryActivity (历史兑换).
 */
public class CouponActivity extends Activity implements OnClickListener {
	/**
	 * Root view inflated once in initView and used as the content view.
	 */
	private View view;
	EditText txtCouponNo;

	/**
	 * Built on the first showMenu call and reused on later calls, so the item listeners are
	 * attached only once.
	 */
	View popupView;
	PopupWindow popupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		view = View.inflate(this, R.layout.activity_coupon, null);
		setContentView(view);
		((TextView) findViewById(R.id.textViewTitle)).setText(App.Global.getUserId());
		((ImageView) findViewById(R.id.lblMenu)).setOnClickListener(this);

		txtCouponNo = (EditText) findViewById(R.id.txtCouponNo);
		((Button) findViewById(R.id.btnExchange)).setOnClickListener(this);
	}

	/**
	 * 兑换：sends the coupon number with the shop and the staff member's id, who is recorded as the
	 * waiter of the redemption. Nothing is sent while the field is empty.
	 */
	private void onExchange() {
		// Trimmed, so a field holding only spaces counts as empty and sends nothing.
		final String couponNo = txtCouponNo.getText().toString().trim();
		if (couponNo.equals("")) {
			AppHelper.showToast(this, "请输入兑换券号");
			return;
		}

		List<NameValuePair> parm = new ArrayList<NameValuePair>();
		parm.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		parm.add(new BasicNameValuePair("userid", App.Global.getUserId()));
		parm.add(new BasicNameValuePair("couponno", couponNo));
		// The request gets this activity and the parameter list; the reply comes back through the
		// listener set below.
		ExchangeRequest request = new ExchangeRequest(this, parm);
		request.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List resultList) {
				// ExchangeRequest passes on any reply that has a result, so a refusal arrives here
				// too: its info is shown the same way, and only a success clears the field.
				JSONObject object = (JSONObject) resultList.get(0);
				try {
					AppHelper.showToast(CouponActivity.this,
							JsonUtils.optString(object, "info", ""));
					// Only the string "1" counts as success. A reply with no "result" key makes
					// getString throw, and the catch below shows the exception message instead.
					if (object.getString("result").equals("1")) {
						txtCouponNo.setText("");
					}
				} catch (JSONException e) {
					AppHelper.showToast(CouponActivity.this, e.getMessage());
				}
			}
		});
		// The field is not cleared or disabled while the request runs, so a second tap sends the
		// same number again.
		request.execute();
	}

	private void showMenu(View view) {
		// Checks the field, not popupView, so the inflate and every listener below run only on the
		// first call.
		if (popupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			popupView = inflater.inflate(R.layout.layout_more_menu, null);
			popupView.findViewById(R.id.lblHistoryFoods).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									OrderHistoryActivity.class);
							startActivity(intent);
							// Each item dismisses the popup after starting its screen, which also
							// runs the dismiss listener that restores the window's opacity.
							popupWindow.dismiss();
						}
					});
			popupView.findViewById(R.id.lblReservation).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									ReservationHistoryActivity.class);
							startActivity(intent);
							popupWindow.dismiss();
						}
					});
			popupView.findViewById(R.id.lblExchange).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									CouponHistoryActivity.class);
							startActivity(intent);
							popupWindow.dismiss();
						}
					});
			popupView.findViewById(R.id.lblSet).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									SettingActivity.class);
							startActivity(intent);
							popupWindow.dismiss();
						}
					});
			popupWindow = new PopupWindow(popupView,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		// 设置背景，以便点击外部可关闭窗口
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.back));
		// Dims the whole activity window to 40% opacity while the menu is open; onDismiss sets it
		// back to 1.0.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = (float) 0.4;
		getWindow().setAttributes(lp);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// getWidth returns the width given to the constructor, WRAP_CONTENT (-2), so on a
		// 720-pixel-wide display xPos = 360 - (-1) = 361.
		int xPos = wm.getDefaultDisplay().getWidth() / 2
				- popupWindow.getWidth() / 2;
		// Shown 10 pixels below the anchor, which is the menu icon passed in from onClick.
		popupWindow.showAsDropDown(view, xPos, 10);
		// 关闭时恢复窗口透明度
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = (float) 1.0;
				getWindow().setAttributes(lp);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the menu icon and the exchange button are registered here; any other id does
		// nothing.
		switch (v.getId()) {
		case R.id.lblMenu:
			showMenu(v);
			break;
		case R.id.btnExchange:
			onExchange();
			break;
		}
	}
}
