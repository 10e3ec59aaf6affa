/*
 * Shows a cash-payment confirmation dialog for an order: it fills the room, time, name and phone
 * placeholders, lists each extra order amount, then asks the server for a shop-wide coupon and
 * works out the amount due. onCreate drives the flow. It inflates the layout, wires both buttons
 * to the caller's DialogInterface listeners, builds the addition list and calls loadTotalCoupon.
 * The callback of loadTotalCoupon fills the coupon fields and payAmountAfterCut, then calls
 * chooseCashCoupon. The public coupon fields hold the state this flow leaves for callers to read.
 */
package cn.zaldalio.hezhen.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.activity.CashCouponActivity;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.app.App.WsMethod;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.handler.WsHandler;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.JsonUtils;
import cn.zaldalio.hezhen.util.NumberFormatUtil;
import cn.zaldalio.hezhen.util.Notifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CashPayDialog extends Dialog implements android.view.View.OnClickListener {

	int layoutRes;// 布局文件
	/**
	 * Button texts and cancel visibility are applied only in onCreate, so their setters take
	 * effect only if called before the dialog is first shown.
	 */
	private String confirmButtonText = "确定";// 右边按钮
	private String cancelButtonText = "取消"; // 左边按钮
	private boolean cancelViible = true;

	private Button confirmBtn;// 确定
	private Button cancelBtn;// 取消

	private DialogInterface.OnClickListener confirmButtonClickListener; // 确定按钮的点击事件
	private DialogInterface.OnClickListener cancelButtonClickListener; // 取消按钮的的点击事件

	Context context;

	private String room = "";
	private String orderTime = "";
	private String orderName = "";
	private String telphone = "";
	private int calmode;
	public Float amountDiscount;
	public Float amountCanCoupon;// 可用优惠券的金额
	public Float amountNoCanCoupon;// 不可用优惠券的金额
	public boolean haveCoupon = true;
	/**
	 * Amount due, set only inside loadTotalCoupon's callback; it is null until then, so
	 * formatAmountByCalMode must not run before that callback assigns it.
	 */
	public Float payAmountAfterCut;
	public static final int COUPON_TYPE_DISCOUNT = 0;// 折扣券
	public static final int COUPON_TYPE_CASH = 1;// 现金券
	public int couponType;
	/**
	 * useCoupon, couponId, couponType, couponCotent and couponUserType keep their defaults, such
	 * as "-1", unless the server reports a shop-wide coupon.
	 */
	public String useCoupon = "-1";
	public float couponCotent;
	public String couponId = "-1";
	public String couponno = "-1";
	public String couponPassCode = "";
	private static final int COUPON_USER_TYPE_MY = 0;
	private static final int COUPON_USER_TYPE_ALL = 1;
	public int couponUserType;
	private ArrayList additionAmounts;
	/**
	 * Row template: #index# becomes the 1-based order number and #eachAmount# the amount string,
	 * e.g. index 0 with "25" gives 第1次下单:25 元.
	 */
	private String itemText = "第#index#次下单:#eachAmount# 元";

	private CashCouponActivity chooseDialog;

	/**
	 * 现金支付Dialog
	 * 
	 * @param context
	 */
	public CashPayDialog(Context context, String amountDiscount, String amountCanCoupon, String amountNoCanCoupon,
			int calmode, String room, String orderTime, String orderName, String telphone, ArrayList additionAmounts) {
		super(context, R.style.dialogStyle);
		this.context = context;
		layoutRes = R.layout.layout_cash_pay_dialog;
		// Float.valueOf throws NumberFormatException for a non-numeric string, so every amount
		// argument must be a parseable number.
		this.amountDiscount = Float.valueOf(amountDiscount);
		this.amountCanCoupon = Float.valueOf(amountCanCoupon);
		this.amountNoCanCoupon = Float.valueOf(amountNoCanCoupon);
		this.calmode = calmode;
		this.room = room;
		this.orderTime = orderTime;
		this.orderName = orderName;
		this.telphone = telphone;
		this.additionAmounts = additionAmounts;
	}

	/**
	 * 获取商家的代金券规则，不支持同时使用时给出提示
	 */
	final void chooseCashCoupon() {

		// Requests the shop's cash-coupon rules by shop id and city; the reply is handled later in
		// the listener, not on return from execute.
		WsHandler wsHandler = new WsHandler(context, WsMethod.wsCashCouponSet);
		wsHandler.addParam("shopid", App.Global.getShopId()).addParam("city", App.Global.getCity());
		wsHandler.setListener(new OnPushDataListener() {
			@Override
			public void onPushDataEvent(List al) {

				// The first element of the pushed list is taken as the JSON response.
				JSONObject json = (JSONObject) al.get(0);
				JSONObject cash_coupon_set;

				try {
					// 取出返回是否成功
					Integer result = JsonUtils.optInteger(json, "result", 0);
					// 取出代金券规则
					cash_coupon_set = JsonUtils.optJSONObject(json, "cashcouponset", null);

					// 服务器返回操作成功且json对象中有代金券规则时
					if (result == 1 && cash_coupon_set != null) {
						// When absent, usewhole defaults to 1 and rule to 0.
						int usewhole = JsonUtils.optInteger(cash_coupon_set, "usewhole", 1);
						int rule = JsonUtils.optInteger(cash_coupon_set, "rule", 0);
						// 有全场优惠且商家不支持同时使用时，禁止使用代金券
						if (haveCoupon && (!haveCoupon || usewhole != 1)) {
							// 弹出提示信息，禁止使用优惠券
							App.showToastMessage("商家不支持同时享受全场优惠和代金券");
						}
					} else {
						Notifier.logMessage("服务器结果result为0，或没有代金券规则信息。");
						App.showToastMessage("T_T，暂时无法使用优惠券。");
					}
				} catch (JSONException e) {

					Notifier.logMessage("服务器结果解析错误");
					App.showToastMessage("T_T，暂时无法使用优惠券。");
					e.printStackTrace();
				}
			}
		});
		wsHandler.execute();
	}

	/**
	 * Rounds payAmountAfterCut by calmode: 1 rounds half up (48.5 → 49), 2 drops the fraction
	 * (48.9 → 48), 3 rounds up when the first decimal digit is non-zero (12.3 → 123 % 10 = 3 → 13,
	 * while 12.05 → 120 % 10 = 0 → stays 12.05); any other mode leaves it unchanged.
	 */
	final void formatAmountByCalMode() {

		switch (calmode) {
		case 1:
			payAmountAfterCut = (float) Math.round(payAmountAfterCut);
			break;
		case 2:
			payAmountAfterCut = (float) payAmountAfterCut.intValue();
			break;
		case 3:
			if ((int) (payAmountAfterCut * 10) % 10 >= 0.9) {
				payAmountAfterCut = (float) (payAmountAfterCut.intValue() + 1);
			}
			break;
		}
	}
	
	 /**  
	    * 加载全场优惠并计算待支付金额
	    * 
	    * @param output 显示待支付金额
	    * @param lblCoupon 显示优惠内容
	    */
	   private void loadTotalCoupon(final TextView output,final  TextView  lblCoupon){

	   	WsHandler wsHandler = new WsHandler(context, WsMethod.wsGetAllCoupon,false);
	    	wsHandler.addParam("shopid", App.Global.getShopId())
	    	.addParam("city", App.Global.getCity());
	    	wsHandler.setListener(new OnPushDataListener() {

	    		@Override
	    		public void onPushDataEvent(List al) {

	    			 try {
					JSONObject json = (JSONObject) al.get(0);
					// haveCoupon is true only when the server's total is above zero.
					haveCoupon = Integer.valueOf(json.getString("total")) > 0 ?true:false;


	    		if (haveCoupon) {
					lblCoupon.setVisibility(View.VISIBLE);
	    				
	    				useCoupon = "1";
	    				couponUserType=COUPON_USER_TYPE_ALL;
	    				couponId = json.getString("couponid");

	    				// 赋值优惠券类型
	    				couponType = Integer.valueOf(json.getString("coupontype"));

	    				// Holds the cash amount for cash coupons, otherwise the discount in
	    				// tenths, e.g. 8 means paying 80%.
	    				couponCotent = Float
	    						.valueOf(couponType == COUPON_TYPE_CASH ? json.getString("cash") : json
	    								.getString("discount"));

	    				// 待支付的金额
	    				if (couponType == COUPON_TYPE_CASH) {

						// Only the coupon-eligible part is reduced and floored at zero before the
						// ineligible part is added back: can 50, cash 10, no-can 8.5 gives 40 +
						// 8.5 = 48.5, which calmode 1 turns into 49.
						payAmountAfterCut = amountCanCoupon
								- couponCotent;
						payAmountAfterCut = payAmountAfterCut <= 0 ? 0
								: payAmountAfterCut;

						payAmountAfterCut = payAmountAfterCut
								+ amountNoCanCoupon;
						payAmountAfterCut = payAmountAfterCut <= 0 ? 0
								: payAmountAfterCut;
						formatAmountByCalMode();
						payAmountAfterCut = NumberFormatUtil.roundOneDecimal(payAmountAfterCut);
						
						// Fills the "..." placeholder in the layout text with the coupon value and
						// its unit.
						lblCoupon.setText(lblCoupon.getText().toString().replace("...", couponCotent+"元"));
						
					} else {//计算折扣

						// Discount case: can 50 at 8 gives 50 × 0.8 = 40, plus no-can 8.5 = 48.5,
						// before calmode and one-decimal rounding.
						payAmountAfterCut = amountCanCoupon
								* (couponCotent / 10);
						payAmountAfterCut = payAmountAfterCut <= 0 ? 0
								: payAmountAfterCut;

						payAmountAfterCut = payAmountAfterCut
								+ amountNoCanCoupon;
						payAmountAfterCut = payAmountAfterCut <= 0 ? 0
								: payAmountAfterCut;

						formatAmountByCalMode();
						payAmountAfterCut = NumberFormatUtil
								.roundOneDecimal(payAmountAfterCut);
						
						lblCoupon.setText(lblCoupon.getText().toString().replace("...", couponCotent+"折"));
						
					}

	    		} else {

					lblCoupon.setVisibility(View.GONE);

					// Without a shop-wide coupon the plain sum is shown, rounded to one decimal
					// but not passed through formatAmountByCalMode.
					payAmountAfterCut = amountCanCoupon + amountNoCanCoupon;

					payAmountAfterCut = NumberFormatUtil.roundOneDecimal(payAmountAfterCut);

	    		}

	    		// Replaces the ## placeholder; once it is consumed, running this again on the same
	    		// view leaves the text unchanged.
	    		output.setText(output.getText().toString().replace("##",String.valueOf(payAmountAfterCut)));
					
				} catch (JSONException e) {
					// If parsing fails before the output line, the amount label keeps its
					// placeholder.
					Notifier.logMessage("服务器结果解析错误");
					App.showToastMessage("T_T，暂时无法使用优惠券。");
				}

	    		// The cash-coupon rule check runs after every coupon reply, whether parsing
	    		// succeeded or not.
	    		chooseCashCoupon();
	    			 
	    		 }
	    	});

	    	wsHandler.execute();

	   }


	/**
	 * 重新设置ListView的高度，以三个子项的高度显示
	 * 
	 * @param listView
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {

		// 获取listview的adapter
		ListAdapter listAdapter = listView.getAdapter();
		// With no rows there is none to measure, and the list keeps its wrap_content height.
		if (listAdapter == null || listAdapter.getCount() == 0) {
			return;
		}
		int totalHeight = 0;

		// Only the first row is measured and its height tripled, so all rows are taken to share
		// one height; measure(0, 0) passes unspecified specs in both directions.
		View listItem = listAdapter.getView(0, null, listView);
		listItem.measure(0, 0); // 计算子项View 的宽高
		totalHeight = listItem.getMeasuredHeight() * 3;

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
		listView.setLayoutParams(params);

	}

	@Override
	public void onClick(View v) {
		// Forwards taps to the caller's listeners, which are called without a null check and so
		// must be set before the matching button is tapped.
		switch (v.getId()) {
		case R.id.confirm_btn:
			confirmButtonClickListener.onClick(CashPayDialog.this, DialogInterface.BUTTON_POSITIVE);
			break;
		case R.id.cancel_btn:
			cancelButtonClickListener.onClick(CashPayDialog.this, DialogInterface.BUTTON_NEGATIVE);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes);
		getWindow();

		confirmBtn = (Button) findViewById(R.id.confirm_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);

		confirmBtn.setText(confirmButtonText);
		cancelBtn.setText(cancelButtonText);

		cancelBtn.setVisibility(cancelViible ? View.VISIBLE : View.GONE);

		confirmBtn.setTextColor(0xFF1E90FF);
		cancelBtn.setTextColor(0xFF1E90FF);

		confirmBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		
		final TextView output = (TextView) findViewById(R.id.lblContent);

		final TextView lblCoupon = (TextView) findViewById(R.id.lblCoupon);
		final TextView lblRoom = (TextView) findViewById(R.id.lblRoom);
		// Each info label carries a ## placeholder in its layout text that is replaced with the
		// matching constructor value.
		lblRoom.setText(lblRoom.getText().toString().replace("##", room));

		final TextView lblOrderTime = (TextView) findViewById(R.id.lblOrderTime);
		lblOrderTime.setText(lblOrderTime.getText().toString().replace("##", orderTime));

		final TextView lblOrderName = (TextView) findViewById(R.id.lblOrderName);
		lblOrderName.setText(lblOrderName.getText().toString().replace("##", orderName));

		final TextView lblTelphone = (TextView) findViewById(R.id.lblTelphone);
		lblTelphone.setText(lblTelphone.getText().toString().replace("##", telphone));

		// 将额外的信息放入列表中
		ListView additionList = (ListView) findViewById(R.id.addtionInfo);
		List<Map<String, String>> additionRows = new ArrayList<Map<String, String>>();
		// additionAmounts must be non-null and hold only Strings, because each element is cast.
		for (int i = 0; i < additionAmounts.size(); i++) {
			String eachAmount = (String) additionAmounts.get(i);
			Map<String, String> additionRow = new HashMap<String, String>();
			additionRow.put("amount", itemText.replace("#eachAmount#", eachAmount).replace("#index#", String.valueOf(i+1)));
			additionRows.add(additionRow);
		}
		SimpleAdapter listAdapter = new SimpleAdapter(context, additionRows, R.layout.item_cash_pay_addition_list,
				new String[] { "amount" }, new int[] { R.id.addition_amount });
		additionList.setAdapter(listAdapter);
		// Called after setAdapter so the first row can be built and measured.
		setListViewHeightBasedOnChildren(additionList);

		// Starts the asynchronous coupon request last, once both labels it updates have been
		// looked up.
		loadTotalCoupon(output,lblCoupon);

	}

	public void setCancelButtonClickListener(DialogInterface.OnClickListener cancelButtonClickListener) {
		this.cancelButtonClickListener = cancelButtonClickListener;
	}

	public void setCancelButtonText(String cancelButtonText) {
		this.cancelButtonText = cancelButtonText;
	}

	public void setCancelButtonVisible(boolean cancelViible) {
		this.cancelViible = cancelViible;
	}

	public void setConfirmButtonClickListener(DialogInterface.OnClickListener confirmButtonClickListener) {
		this.confirmButtonClickListener = confirmButtonClickListener;
	}

	public void setConfirmButtonText(String confirmButtonText) {
		this.confirmButtonText = confirmButtonText;
	}

}
