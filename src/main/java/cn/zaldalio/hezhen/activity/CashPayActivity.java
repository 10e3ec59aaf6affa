/*
 * Runs the cash-settlement screen for one order. getBundleData reads the order amounts from the
 * intent, onCreate fills the labels and the list of earlier order rounds, and loadTotalCoupon asks
 * the server for a coupon and sets the discounted total. The user may pick cash coupons in
 * CashCouponActivity, and onActivityResult folds the answer into the payable amount through
 * countAmountAfterCashCoupon. Confirming runs a fixed chain: getAdjustAmount validates the
 * adjustment, lockCashCoupon locks any chosen cash coupons, and NotifyWSCashPaySuccess reports the
 * payment, returning result 2 on success or unlocking the coupons on failure. All steps share the
 * amount and coupon fields as mutable state.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.app.App.WsMethod;
import cn.zaldalio.hezhen.handler.ResultCallbackHandler;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.handler.ResultListener;
import cn.zaldalio.hezhen.handler.WsHandler;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.FloatConstants;
import cn.zaldalio.hezhen.util.JsonUtils;
import cn.zaldalio.hezhen.util.NumberFormatUtil;
import cn.zaldalio.hezhen.util.Notifier;
import cn.zaldalio.hezhen.view.InfoDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks and the pay-type radio group, so onClick and onCheckedChanged
 * dispatch on view ids instead of using separate listener objects.
 */
public class CashPayActivity extends Activity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Matched against the server's coupontype. In loadTotalCoupon a cash coupon subtracts a fixed
	 * amount, and any other type is applied as a discount in tenths.
	 */
	public static final int COUPON_TYPE_DISCOUNT = 0;
	public static final int COUPON_TYPE_CASH = 1;
	private static final int COUPON_USER_TYPE_MY = 0;
	private static final int COUPON_USER_TYPE_ALL = 1;

	TextView payAmountText;
	/**
	 * 折扣后的应付款
	 */
	Float payAmountAfterCut;
	private Float amountDiscount;
	/**
	 * 可以使用优惠券的地方原价
	 */
	Float amountCanCoupon;
	/**
	 * 打折前总价格
	 */
	Float amountBeforeCut = 0f;

	/**
	 * Set by loadTotalCoupon from the server's coupon total and forwarded to CashCouponActivity;
	 * it stays true until that response arrives.
	 */
	public boolean haveCoupon = true;
	/**
	 * Stays "-1" until loadTotalCoupon finds a coupon, which sets it to "1".
	 * NotifyWSCashPaySuccess adds coupon fields only for these two values, and for "1" it also
	 * sends this value as couponusertype.
	 */
	public String useCoupon = "-1";// 是否使用普通优惠券
	public String couponId = "-1"; // 优惠券ID
	public int couponType; // 优惠券类型
	public String couponno = "-1";
	public String couponPassCode = ""; // 优惠券随机码（现金优惠券，代金券）
	/**
	 * Holds the cash value for a cash coupon, or the discount in tenths otherwise, so 8 means
	 * paying 80% of amountCanCoupon.
	 */
	public float couponCotent; // 优惠券内容
	public int couponUserType; // 优惠券使用类型

	String telphone = ""; // 用户手机号
	private ArrayList<String> additionAmounts; // 加点顺序及金额
	private String addtion; // 加点
	private String orderid; // 订单号
	private TextView lblContent;
	private String payType;
	private RadioGroup payTypes;
	private String adjustamountString; // 调整金额 缺省-1

	/**
	 * Selects the rounding used by the three format methods. 1 rounds to nearest, 2 drops the
	 * fraction, and 3 moves up to the next whole number when the first decimal digit is non-zero.
	 * Other values leave the amount unchanged.
	 */
	private int calmode;

	// 不能使用优惠券的地方原价
	Float amountNoCanCoupon;

	int layoutRes;

	// 现金 代金券
	private Float payAmountAfterCutAndCashCoupon;

	/**
	 * Total of the chosen cash coupons as returned by CashCouponActivity; it is reset to zero when
	 * the user chooses none.
	 */
	private Float amountCashCoupon; // 使用代金券金额
	Float amountCanCashCoupon = 0f; // 订单中可使用代金券原价
	Float amountNoCanCashCoupon = 0f; // 订单中不可使用代金券原价
	/**
	 * Bracketed list text from CashCouponActivity, where "[]" means no cash coupon. lockCashCoupon
	 * and unLockCashCoupon strip the outer brackets and spaces to get the passcode list.
	 */
	private String cashCouponIds = "[]"; // 使用的现金券编码
	private int cashCouponNum; // 使用的现金券张数
	private TextView chooseCashCouponBtn; // 使用代金券quan
	private Button confirmBtn;

	String carteid;
	private String room = "";
	private String people;
	// 现金 代金券

	private String orderTime = "";
	private String orderName = "";
	private EditText adjustamount;
	/**
	 * Template for each row of the addition list: #index# becomes the 1-based round number and
	 * #eachAmount# the rounded amount.
	 */
	private String itemText = "第#index#次下单:#eachAmount# 元";
	/**
	 * Null until chooseCashCoupon gets a successful rule response. NotifyWSCashPaySuccess treats
	 * null like any value other than 0.
	 */
	protected Integer cashCouponUseWhole;
	protected Integer cashCouponRule;
	int isPreCarte;
	private boolean cancelViible = true;
	private DialogInterface.OnClickListener confirmButtonClickListener;
	private DialogInterface.OnClickListener cancelButtonClickListener;

	/**
	 * Per-coupon amounts from CashCouponActivity in the same bracketed form as cashCouponIds;
	 * lockCashCoupon sends them with the brackets and spaces stripped.
	 */
	private String couponAmounts = "[]";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_pay);
		// Must run before the labels are filled, because they read room, orderTime,
		// amountBeforeCut and the other fields it sets.
		getBundleData();

		// titlebar
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewTitle.setText("现金支付");
		findViewById(R.id.textViewBack).setOnClickListener(this);
		((Button) findViewById(R.id.choose_ok_btn)).setOnClickListener(this);

		lblContent = (TextView) findViewById(R.id.lblContent);
		payAmountText = (TextView) findViewById(R.id.payAmountText);

		// The label text holds a "##" placeholder, which is replaced with the undiscounted total.
		lblContent.setText(lblContent.getText().toString()
				.replace("##", String.valueOf(amountBeforeCut)));

		// Shows the undiscounted total until loadTotalCoupon's response replaces it with the
		// discounted figure.
		payAmountText.setText(String.valueOf(amountBeforeCut));

		confirmBtn = (Button) findViewById(R.id.choose_ok_btn);
		confirmBtn.setOnClickListener(this);
		chooseCashCouponBtn = (TextView) findViewById(R.id.choose_cash_coupon);
		chooseCashCouponBtn.setOnClickListener(this);
		payTypes = (RadioGroup) findViewById(R.id.pay_type);
		payTypes.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.pay_type_cash)).setChecked(true);
		// setChecked notifies the listener only when the state changes, so the default paymode "3"
		// is also assigned directly.
		payType = "3";
		adjustamount = (EditText) findViewById(R.id.adjustamount);

		TextView lblCoupon = (TextView) findViewById(R.id.lblCoupon);

		TextView txtRoom = (TextView) findViewById(R.id.lblRoom);
		txtRoom.setText(txtRoom.getText().toString().replace("##", room));
		TextView txtOrderTime = (TextView) findViewById(R.id.lblOrderTime);
		txtOrderTime.setText(txtOrderTime.getText().toString()
				.replace("##", orderTime));
		TextView txtOrderName = (TextView) findViewById(R.id.lblOrderName);
		txtOrderName
				.setText(txtOrderName.getText().toString().replace("##", orderName));
		TextView txtTelphone = (TextView) findViewById(R.id.lblTelphone);
		txtTelphone.setText(txtTelphone.getText().toString()
				.replace("##", telphone));

		ListView listView=(ListView)findViewById(R.id.addtionInfo);
		ArrayList<Map<String,String>> addtionData=new ArrayList<Map<String,String>>();
		// Builds one row per earlier order round, numbered from 1, by filling the two placeholders
		// of itemText.
		for (int i=0;i<additionAmounts.size();i++){
			String addtionAmount=String.valueOf(NumberFormatUtil.roundOneDecimal(Float.valueOf(additionAmounts.get(i))));
			Map<String, String> map=new HashMap<String,String>();  
            map.put("amount", itemText.replace("#eachAmount#", addtionAmount).replace("#index#", String.valueOf(i+1)));  
            addtionData.add(map);  
		}
		SimpleAdapter adapter = new SimpleAdapter(this, addtionData, R.layout.item_cash_pay_addition_list, new String[] { "amount" }, new int[] { R.id.addition_amount });
        listView.setAdapter(adapter);
		// Sets the list height to three rows regardless of how many entries it holds.
		setListViewHeightBasedOnChildren(listView);
		// 加载优惠券信息
		loadTotalCoupon(lblContent, lblCoupon);
	}

	/**
	 * Asks for confirmation before paying. Only the confirm button continues, and only if the
	 * adjustment passes validation, into lockCashCoupon, which ends in NotifyWSCashPaySuccess.
	 */
	private void onCashPay() {
		InfoDialog dialog = new InfoDialog(this, "提示", "确定完成支付");
		dialog.setCancelButtonClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog.setConfirmButtonClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// A rejected adjustment stops here: nothing is locked and nothing is sent.
				if (getAdjustAmount()) {
					lockCashCoupon();
				}
			}
		});
		dialog.show();

	}

	/**
	 * Reports the finished payment to wsShopPaidSucess with the order, pay mode, adjustment and
	 * coupon usage. lockCashCoupon calls it directly when no cash coupon is chosen, and otherwise
	 * only after a positive lock result.
	 */
	final void NotifyWSCashPaySuccess() {
		// step2：提交支付成功
		List params = new ArrayList();
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		// 加盟店所在城市
		params.add(new BasicNameValuePair("city", App.Global.getCity()));

		params.add(new BasicNameValuePair("carteid", carteid));
		params.add(new BasicNameValuePair("regcity", App.Global.getCity()));
		// 订单实际总金额
		params.add(new BasicNameValuePair("spent", String
				.valueOf(NumberFormatUtil.roundOneDecimal(amountBeforeCut))));
		params.add(new BasicNameValuePair("paymode", payType));
		params.add(new BasicNameValuePair("userid", String.valueOf(telphone)));
		// 订单编号
		params.add(new BasicNameValuePair("orderid", orderid));
		params.add(new BasicNameValuePair("room", room));
		params.add(new BasicNameValuePair("people", people));
		// 格式化打折前后的总金额
		formatAmountBeforeCutByCalMode();
		// Together with the call above, this overwrites amountBeforeCut and payAmountAfterCut with
		// their calmode-rounded values, which the couponamount below then uses. "spent" was added
		// earlier, so it carries the total from before this rounding.
		formatAmountAfterCutByCalMode();
		// adjustamountString was set by getAdjustAmount before this call, and "-1" means the field
		// was left empty.
		params.add(new BasicNameValuePair("adjustamount", adjustamountString));
		// 调整原因
		params.add(new BasicNameValuePair("adjustnote", getAdjustNote()));
		ResultCallbackHandler handler = new ResultCallbackHandler(this,
				WsMethod.wsShopPaidSucess, params);
		// With "-1", every coupon field is sent as -1 and couponuse as 0.
		if (useCoupon == "-1") {
			// 没有使用任何优惠券
			handler.addParam("couponuse", "0");
			handler.addParam("couponusertype", "-1");
			handler.addParam("couponid", "-1");
			handler.addParam("coupontype", "-1");
			handler.addParam("coupondiscount", "-1");
			handler.addParam("couponcash", "-1");
			handler.addParam("couponamount", "-1");
			handler.addParam("couponexchanged", "-1");
		} else {
			// The ordinary coupon is reported when no cash coupon is chosen or when the rule is
			// not 0. With rule 0 and chosen cash coupons, countAmountAfterCashCoupon priced the
			// order from amountBeforeCut, so the coupon is reported as unused.
			if (useCoupon.equals("1")) {
				// 使用了普通优惠券
				if ((!TextUtils.isEmpty(cashCouponIds) && "[]"
						.equals(cashCouponIds))
						|| cashCouponUseWhole == null
						|| cashCouponUseWhole != 0) {
					// 普通优惠券计入本次支付（未分单使用代金券）

					float couponamount = NumberFormatUtil
							.roundOneDecimal(amountBeforeCut
									- payAmountAfterCut);
					// couponamount is the rounded difference of the two totals; for example, 100.0
					// before and 80.0 after gives 20.0.
					handler.addParam("couponuse", "1");
					handler.addParam("couponusertype", useCoupon);
					handler.addParam("couponid", couponId);
					handler.addParam("coupontype", String.valueOf(couponType));
					// coupondiscount and couponcash carry couponCotent only for their own coupon
					// type, and -1 for the other type.
					handler.addParam(
							"coupondiscount",
							couponType == COUPON_TYPE_DISCOUNT ? String
									.valueOf(couponCotent) : "-1");
					handler.addParam("couponcash",
							couponType == COUPON_TYPE_CASH ? String
									.valueOf(couponCotent) : "-1");
					handler.addParam("couponamount",
							String.valueOf(couponamount));
					handler.addParam("couponexchanged", "-1");
				} else {
					handler.addParam("couponuse", "0");
					handler.addParam("couponusertype", "-1");
					handler.addParam("couponid", "-1");
					handler.addParam("coupontype", "-1");
					handler.addParam("coupondiscount", "-1");
					handler.addParam("couponcash", "-1");
					handler.addParam("couponamount", "-1");
					handler.addParam("couponexchanged", "-1");
				}
			}
		}
		// 使用代金券
		if (!TextUtils.isEmpty(cashCouponIds) && !"[]".equals(cashCouponIds)) {
			// Derived from cashCouponIds alone: an empty string or "[]" sends 0.
			handler.addParam("usecashcoupon", "1");
		} else {
			handler.addParam("usecashcoupon", "0");
		} 
		handler.setResultListener(new ResultListener() {
			@Override
			public void onResultSuccess(List result) {
				JSONObject data = (JSONObject) result.get(0);
				try {
					// On "1" the caller receives result code 2 with carteid and isPreCarte. Any
					// other value unlocks the cash coupons and shows the server's info text.
					if ("1".equals(data.getString("result"))) {
						// step3：提交成功，返回上一界面
						Intent intent = new Intent();
						intent.putExtra("carteid", carteid);
						intent.putExtra("isPreCarte", isPreCarte);
						setResult(2, intent);
						finish();
					} else {
						unLockCashCoupon();
						App.showToastMessage(JsonUtils.optString(data,"info", ""));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// A failed request also calls unLockCashCoupon before showing the message.
			@Override
			public void onResultError(String msg) {
				unLockCashCoupon();
				App.showToastMessage(msg);
			}

		});

		handler.execute();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps the checked radio button to the paymode code that NotifyWSCashPaySuccess sends; ids
		// not listed leave payType unchanged.
		switch (checkedId) {
		case R.id.pay_type_cash:
			payType = "3";
			break;
		case R.id.pay_type_pos:
			payType = "5";
			break;
		case R.id.pay_type_other:
			payType = "6";
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textViewBack:
			onBack();
			break;
		case R.id.choose_ok_btn:
			onCashPay();
			break;
		case R.id.choose_cash_coupon:
			chooseCashCoupon();
			break;

		default:
			break;
		}
	}

	/**
	 * 使用代金券弹出层
	 */
	private void chooseCashCoupon() {
		// step1：查年代金券规则
		WsHandler wsHandler = new WsHandler(CashPayActivity.this,
				App.WsMethod.wsCashCouponSet);
		wsHandler.addParam("shopid", App.Global.getShopId())
				.addParam("city", App.Global.getCity());
		// Fetches the shop's cash-coupon rules first. CashCouponActivity needs usewhole and rule,
		// and the stored usewhole later decides how countAmountAfterCashCoupon and
		// NotifyWSCashPaySuccess price the order.
		wsHandler.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List result) {
				// 服务器返回数据
				JSONObject resultData = (JSONObject) result.get(0);
				try {
					int serverResult = JsonUtils.optInteger(resultData,"result", 0);
					if (serverResult == 1) {
						// usewhole defaults to 1 and rule to 0 when the response lacks them.
						cashCouponUseWhole = JsonUtils.optInteger(resultData, "usewhole",
								1); // 现金券整单/分单标示 1-整单 0-分单
						cashCouponRule = JsonUtils.optInteger(resultData, "rule", 0);
						Intent intent = new Intent(CashPayActivity.this,
								CashCouponActivity.class);
						// 传入可使用代金券的额度
						setCanUseCashCouponAmount(intent);
						intent.putExtra("shopid", App.Global.getShopId()); // 加盟店所在店铺
						intent.putExtra("shopCity", App.Global.getCity());
						intent.putExtra("rule", cashCouponRule); // 现金券规则
						intent.putExtra("userid", telphone);
						intent.putExtra("useWhole", cashCouponUseWhole); // 现金券可否分单使用
						intent.putExtra("openType", 1);
						// Request code 1 is the only one onActivityResult handles.
						startActivityForResult(intent, 1);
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

			// Passes the totals as strings. payAmountAfterCut here already includes the ordinary
			// coupon if loadTotalCoupon has answered.
			private void setCanUseCashCouponAmount(Intent intent) {
				intent.putExtra("amount", String.valueOf(NumberFormatUtil
						.roundOneDecimal(amountBeforeCut))); // 购买基数要传到选择代金券的界面
				intent.putExtra("haveCoupon", haveCoupon); // 是否已经使用了打折券
				intent.putExtra("amountCanCashCoupon", String
						.valueOf(NumberFormatUtil
								.roundOneDecimal(amountCanCashCoupon))); // 订单中可使用代金券的原价
				intent.putExtra("amountNoCanCashCoupon", String
						.valueOf(NumberFormatUtil
								.roundOneDecimal(amountNoCanCashCoupon))); // 订单中不可使用代金券的原价
				intent.putExtra(
						"payAmountAfterCut",
						String.valueOf(NumberFormatUtil
								.roundOneDecimal(payAmountAfterCut))); // 打折后的订单总金额
			}
		});
		wsHandler.execute();
	}

	/**
	 * 根据用户选择的现金券去折算实际应付款金额
	 */
	private void countAmountAfterCashCoupon() {

		// With rule 1 the cash coupons come off the discounted total, so 80.0 minus 30.0 gives
		// 50.0. With rule 0 and chosen coupons they come off the undiscounted total instead, so
		// 100.0 minus 30.0 gives 70.0. Any other value ignores the cash coupons. Unboxing needs
		// the rule set by chooseCashCoupon.
		if (cashCouponUseWhole == 1) {
			payAmountAfterCutAndCashCoupon = NumberFormatUtil
					.roundOneDecimal(payAmountAfterCut - amountCashCoupon);
		} else if (cashCouponUseWhole == 0) {
			if (!TextUtils.isEmpty(cashCouponIds) && "[]".equals(cashCouponIds)) {
				payAmountAfterCutAndCashCoupon = NumberFormatUtil
						.roundOneDecimal(payAmountAfterCut);
			} else {
				payAmountAfterCutAndCashCoupon = NumberFormatUtil
						.roundOneDecimal(amountBeforeCut - amountCashCoupon);
			}
		} else {
			payAmountAfterCutAndCashCoupon = NumberFormatUtil
					.roundOneDecimal(payAmountAfterCut);
		}
		// Results at or below FloatConstants.tolerance are stored as 0. This includes negative
		// results when the coupons exceed the total.
		if (payAmountAfterCutAndCashCoupon <= FloatConstants.tolerance) {
			payAmountAfterCutAndCashCoupon = 0f;
		}
		// Only the displayed text goes through calmode; the stored value is not rounded by it.
		payAmountText.setText(String
				.valueOf(formatNumberByCalMode(payAmountAfterCutAndCashCoupon)));
		Notifier.logMessage("使用代金券：" + amountCashCoupon + "代金券编号："
				+ cashCouponIds);
		chooseCashCouponBtn.setText("已选中 " + cashCouponNum + " 张优惠券，共计 "
				+ amountCashCoupon + " 元");
	}

	// 数字格式化函数（余数二舍三入，优先进一）
	final Float formatNumberByCalMode(Float number) {
		// Returns a rounded copy and changes no field. The two methods below apply the same rules
		// in place to amountBeforeCut and payAmountAfterCut.
		Float amount = number;
		Float intPart;
		Float digitDivision = 0F;
		int digitMaxValue;

		switch (calmode) {
		// 四舍五入
		case 1:
			// Math.round rounds halves up, so 12.5 gives 13.0 and 12.4 gives 12.0.
			amount = (float) Math.round(amount);
			break;
		// 向下取整（省去小数位）
		case 2:
			intPart = (float) amount.intValue();
			amount = intPart;
			break;
		// 二舍三入
		case 3:
			digitMaxValue = 10;
			// 无效数字
			digitDivision = Float.valueOf(amount * digitMaxValue);
			// Mode 3 tests the first decimal digit: 12.5 times 10 is 125, the remainder is 5, so
			// the result is 13.0. 12.0 gives remainder 0 and stays 12.0. The integer remainder is
			// compared with 0.9, so any digit from 1 to 9 rounds up.
			if ((digitDivision.intValue() % digitMaxValue) >= 0.9) {
				// 自动进1
				intPart = (float) amount.intValue();
				intPart++;
				amount = intPart;
			}
			break;
		}
		// Every mode ends with roundOneDecimal, so an unknown calmode only gets that step.
		return NumberFormatUtil.roundOneDecimal(amount);
	}

	// 根据取整方式重新格式化打折前总金额
	private void formatAmountBeforeCutByCalMode() {
		Float intPart;

		switch (calmode) {
		// 四舍五入
		case 1:
			// Mutates the field, so every later read, including the couponamount in
			// NotifyWSCashPaySuccess, sees the rounded total.
			amountBeforeCut = (float) Math.round(amountBeforeCut);
			break;
		// 向下取整（省去小数位）
		case 2:
			// Truncates toward zero, so 12.9 becomes 12.0.
			intPart = (float) amountBeforeCut.intValue();
			amountBeforeCut = intPart;
			break;
		// 二舍三入
		case 3:
			int digitMaxValue = 10;
			// 无效数字
			Float digitDivision = Float.valueOf(amountBeforeCut
					* digitMaxValue);
			if ((digitDivision.intValue() % digitMaxValue) >= 0.9) {
				// 自动进1
				intPart = (float) amountBeforeCut.intValue();
				intPart++;
				amountBeforeCut = intPart;
			}
			break;
		}
	}

	// 根据取整方式重新格式化打折后总金额
	private void formatAmountAfterCutByCalMode() {
		Float intPart;

		switch (calmode) {
		// 四舍五入
		case 1:
			payAmountAfterCut = (float) Math.round(payAmountAfterCut);
			break;
		// 向下取整（省去小数位）
		case 2:
			intPart = (float) payAmountAfterCut.intValue();
			payAmountAfterCut = intPart;
			break;
		// 二舍三入
		case 3:
			int digitMaxValue = 10;
			// 无效数字
			Float digitDivision = Float.valueOf(payAmountAfterCut
					* digitMaxValue);
			// Same first-digit rule as formatNumberByCalMode, applied to payAmountAfterCut in
			// place.
			if ((digitDivision.intValue() % digitMaxValue) >= 0.9) {
				// 自动进1
				intPart = (float) payAmountAfterCut.intValue();
				intPart++;
				payAmountAfterCut = intPart;
			}
			break;
		}
	}
 
	/**
	 * Validates the optional adjustment text and stores it in adjustamountString for
	 * NotifyWSCashPaySuccess. On any rejection it sets the string to "0" and returns false.
	 */
	final boolean getAdjustAmount() {
		boolean result = true;
		int pointIndex;

		adjustamountString = adjustamount.getText().toString();
		// 待调整金额
		Float testAmount = Float.valueOf(0F);
		try {
			// An empty field is accepted and sent as "-1".
			if (TextUtils.isEmpty(adjustamountString)) {
				adjustamountString = "-1";
			} else {
				// The value must be from 0 up to payAmountAfterCutAndCashCoupon, so 60 is rejected
				// when 50.0 is payable.
				testAmount = Float.valueOf(adjustamountString);
				// 调整金额必须大于等于零
				if (testAmount < 0F) {
					App.showToastMessage("您输入的数字格式有误！");
					adjustamountString = "0";
					result = false;
				} else {
					// 不能大于总金额
					if (testAmount > payAmountAfterCutAndCashCoupon) {
						App.showToastMessage("您输入的数字不可大于总金额！");
						adjustamountString = "0";
						result = false;
					} else {
						// Only one decimal digit passes: "3.2" is accepted, while "3.25" leaves a
						// two-character fraction and is rejected.
						pointIndex = adjustamountString.indexOf(".");
						// 小数位数
						if (pointIndex > -1) {
							// 小数点两位以上
							if (adjustamountString.substring(pointIndex + 1)
									.length() >= 2) {
								App.showToastMessage("您输入的小数位数过长！");
								adjustamountString = "0";
								result = false;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Non-numeric text makes Float.valueOf throw. This branch rejects it with only a
			// console line and no toast.
			System.out.println("您输入的数字格式有误！");
			adjustamountString = "0";
			result = false;
		}

		return result;
	}

	/**
	 * 调整金额的原因
	 */
	private String getAdjustNote() {
		EditText adjustnoteEdit = (EditText) findViewById(R.id.adjustnote);
		String adjustNoteText = adjustnoteEdit.getText().toString();
		if (TextUtils.isEmpty(adjustNoteText)) {
			adjustNoteText = "";
		}
		return adjustNoteText;
	}

	/**
	 * Copies the order data from the launching intent. The amounts arrive as strings and are
	 * parsed with Float.valueOf, so those keys must hold numbers. Both payable fields start at the
	 * undiscounted total until the coupon response arrives, and without extras every field keeps
	 * its default.
	 */
	private void getBundleData() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			amountDiscount = Float.valueOf(extras.getString("amountDiscount"));
			amountDiscount = NumberFormatUtil.roundOneDecimal(amountDiscount);
			amountCanCoupon = Float
					.valueOf(extras.getString("amountCanCoupon"));
			amountCanCoupon = NumberFormatUtil.roundOneDecimal(amountCanCoupon);
			amountNoCanCoupon = Float.valueOf(extras
					.getString("amountNoCanCoupon"));
			amountNoCanCoupon = NumberFormatUtil
					.roundOneDecimal(amountNoCanCoupon);
			// The undiscounted total is the eligible part plus the non-eligible part, for example
			// 50.0 + 30.0 = 80.0.
			amountBeforeCut = NumberFormatUtil.roundOneDecimal(amountCanCoupon
					+ amountNoCanCoupon);
			amountBeforeCut = NumberFormatUtil.roundOneDecimal(amountBeforeCut);

			amountCanCashCoupon = Float.valueOf(extras
					.getString("amountCanCashCoupon"));
			amountCanCashCoupon = NumberFormatUtil
					.roundOneDecimal(amountCanCashCoupon);
			amountNoCanCashCoupon = Float.valueOf(extras
					.getString("amountNoCanCashCoupon"));
			amountNoCanCashCoupon = NumberFormatUtil
					.roundOneDecimal(amountNoCanCashCoupon);

			payAmountAfterCut = amountBeforeCut;
			payAmountAfterCutAndCashCoupon = amountBeforeCut;
			calmode = extras.getInt("calmode");
			room = extras.getString("room");
			people = extras.getString("people");
			orderTime = extras.getString("orderTime");
			orderName = extras.getString("orderName");
			telphone = extras.getString("telphone");
			additionAmounts = extras.getStringArrayList("additionAmounts");
			carteid = extras.getString("carteid");
			addtion= extras.getString("addition");
			orderid = extras.getString("orderid");
			isPreCarte = extras.getInt("isPreCarte");
		}
	}

	/**
	 * Sizes the list to three row heights measured from the first row, plus the dividers between
	 * all entries. With 40-pixel rows, five entries and 2-pixel dividers, the height is 120 + 8 =
	 * 128.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取listview的adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		// 固定列表高度为三个子项的高度
		View listItem = listAdapter.getView(0, null, listView);
		// 计算子项View 的宽高
		listItem.measure(0, 0);
		// measure(0, 0) passes unspecified specs, so the row reports its natural height.
		int totalHeight = listItem.getMeasuredHeight() * 3;

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Asks wsGetAllUserCouponExt for a coupon on this carte and sets useCoupon, the coupon fields
	 * and payAmountAfterCut from the response.
	 */
	private void loadTotalCoupon(final TextView lblContent, final TextView lblCoupon) {
		Bundle extras = getIntent().getExtras();
		WsHandler wsHandler = new WsHandler(this, App.WsMethod.wsGetAllUserCouponExt, false);
		wsHandler.addParam("shopid", App.Global.getShopId())
				.addParam("city", App.Global.getCity())
				.addParam("carteid", extras.getString("carteid"));
		wsHandler.setListener(new OnPushDataListener() {
			@Override
			public void onPushDataEvent(List result) {
				try {
					JSONObject data = (JSONObject) result.get(0);
					haveCoupon = Integer.valueOf(data.getString("total")) > 0 ? true : false;
					if (haveCoupon) {
						String couponName = data.getString("tip");
						lblCoupon.setVisibility(View.VISIBLE);
						// 使用了普通优惠券
						useCoupon = "1";
						// 不区分自己和他人的优惠券
						couponUserType = COUPON_USER_TYPE_ALL;
						couponId = data.getString("couponid");
						couponType = Integer.valueOf(data.getString("coupontype"));
						couponCotent = Float.valueOf(couponType == COUPON_TYPE_CASH ? data.getString("cash") : data.getString("discount"));
						
						// A cash coupon reduces only the eligible part, floored at 0, before the
						// other part is added. An eligible 50.0, another 30.0 and a 60.0 coupon
						// give 0 + 30.0 = 30.0.
						if (couponType == COUPON_TYPE_CASH) {
							payAmountAfterCut = amountCanCoupon - couponCotent;
							if (payAmountAfterCut <= 0) {
								payAmountAfterCut = 0F;
							}
							payAmountAfterCut += amountNoCanCoupon;
							if (payAmountAfterCut <= 0) {
								payAmountAfterCut = 0F;
							}
							payAmountAfterCut = NumberFormatUtil
									.roundOneDecimal(payAmountAfterCut);
							lblCoupon.setText(couponName + String.valueOf(couponCotent) + "元");
						} else {
							// A discount multiplies the eligible part by couponCotent/10, so 8 on
							// an eligible 50.0 gives 40.0, plus 30.0 makes 70.0.
							payAmountAfterCut = amountCanCoupon * (couponCotent / 10);
							if (payAmountAfterCut <= 0) {
								payAmountAfterCut = 0F;
							}
							payAmountAfterCut += amountNoCanCoupon;
							if (payAmountAfterCut <= 0) {
								payAmountAfterCut = 0F;
							}
							payAmountAfterCut = NumberFormatUtil
									.roundOneDecimal(payAmountAfterCut);
							lblCoupon.setText(couponName + String.valueOf(couponCotent) + "折");
						}
					} else {
						lblCoupon.setVisibility(View.GONE);
						payAmountAfterCut = amountCanCoupon + amountNoCanCoupon;
						payAmountAfterCut = NumberFormatUtil
								.roundOneDecimal(payAmountAfterCut);
					}
					// Resets the cash-coupon total to the new figure. A JSON error skips this and
					// keeps the totals from getBundleData.
					payAmountAfterCutAndCashCoupon = payAmountAfterCut;
					payAmountText.setText(String
							.valueOf(formatNumberByCalMode(payAmountAfterCut)));
				} catch (JSONException e) {

				}
			}
		});
		wsHandler.execute();
	};

	/**
	 * Leaves with result code 1 and an empty intent, distinct from the 2 set after a reported
	 * payment.
	 */
	private void onBack() {
		Intent intent = new Intent();
		setResult(1, intent);
		finish();
	}

	/**
	 * Locks the chosen cash coupons before the payment is reported. With none chosen, "[]" strips
	 * to empty and it goes straight to NotifyWSCashPaySuccess. A non-positive lock result is only
	 * logged and reports nothing.
	 */
	final void lockCashCoupon() {

		// Drops the first and last characters and all spaces, so "[a, b]" becomes "a,b".
		String passcodes = cashCouponIds.substring(1,
				cashCouponIds.length() - 1).replaceAll(" ", "");
		String cashcouponamounts = couponAmounts.substring(1,
				couponAmounts.length() - 1).replaceAll(" ", "");
		// step2.1:锁定现金券
		if (TextUtils.isEmpty(passcodes)) {
			NotifyWSCashPaySuccess();
		} else {
			Bundle extras = getIntent().getExtras();
			WsHandler handler = new WsHandler(CashPayActivity.this,
					App.WsMethod.wsLockCashCoupon);
			handler.addParam("userid", telphone)
					.addParam("city", App.Global.getCity())
					.addParam("shopid", App.Global.getShopId())
					.addParam("passcodes", passcodes)
					.addParam("carteid", extras.getString("carteid"))
					.addParam("cashcouponamounts", cashcouponamounts);
			handler.setListener(new OnPushDataListener() {
				@Override
				public void onPushDataEvent(List result) {
					JSONObject resultData = (JSONObject) result.get(0);
					int reuslt;
					try {
						reuslt = JsonUtils.optInteger(resultData, "result", 0);
						if (reuslt > 0) {
							NotifyWSCashPaySuccess();
						} else {
							Notifier.logMessage("代金券锁定失败！");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			handler.execute();
		}
	}

	/**
	 * Sends wsLockCashCoupon again, without passcodes and with an empty cashcouponamounts. It runs
	 * only when cash coupons were chosen, and its outcome is only logged.
	 */
	final void unLockCashCoupon() {
		String passcodes = cashCouponIds.substring(1,
				cashCouponIds.length() - 1).replaceAll(" ", "");
		// step2.1:解锁现金券
		if (!TextUtils.isEmpty(passcodes)) {
			Bundle extras = getIntent().getExtras();
			WsHandler handler = new WsHandler(CashPayActivity.this,
					App.WsMethod.wsLockCashCoupon);
			handler.addParam("userid", telphone)
					.addParam("city", App.Global.getCity())
					.addParam("shopid", App.Global.getShopId())
					.addParam("carteid", extras.getString("carteid"))
					.addParam("cashcouponamounts", "");
			handler.setListener(new OnPushDataListener() {
				@Override
				public void onPushDataEvent(List result) {
					JSONObject resultData = (JSONObject) result.get(0);
					int reuslt;
					try {
						reuslt = JsonUtils.optInteger(resultData, "result", 0);
						if (reuslt > 0) {
							Notifier.logMessage("代金券解锁成功！");
						} else {
							Notifier.logMessage("代金券解锁失败！");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			handler.execute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1 from chooseCashCoupon is handled. Result codes other than 1 to 3 leave
		// the cash-coupon state as it was.
		switch (requestCode) {
		case 1: // 选取代金券返回
			switch (resultCode) {
			// 选取代金券成功
			case 1:
				// 获取分页传递的参数变量
				amountCashCoupon = data.getFloatExtra("amountCashCoupon", 0F); // 使用的代金券金额
				cashCouponIds = data.getStringExtra("couponIds"); // 使用的现金券编码
				cashCouponNum = data.getIntExtra("couponNum", 0); // 使用的现金券张数
				// Kept for lockCashCoupon alongside the ids above.
				couponAmounts = data.getStringExtra("couponAmounts");
												// 计算出当前订单使用代金券之后的应付款
				countAmountAfterCashCoupon();
				break;
			// 未选取代金券
			case 2:
				// Choosing nothing clears the selection, and countAmountAfterCashCoupon then
				// recomputes the total and the label from the cleared fields.
				payAmountAfterCutAndCashCoupon = NumberFormatUtil
						.roundOneDecimal(payAmountAfterCut); // 计算出当前订单使用代金券之后的应付款
				amountCashCoupon = 0F; // 使用的代金券金额
				cashCouponIds = "[]"; // 使用的代金券编码
				cashCouponNum = 0; // 使用的代金券张数
				couponAmounts = "[]";
				countAmountAfterCashCoupon();
				break;
			// 可折扣金额已为0，无需使用代金券
			case 3:
				payAmountAfterCutAndCashCoupon = NumberFormatUtil
						.roundOneDecimal(payAmountAfterCut); // 计算出当前订单使用代金券之后的应付款
				amountCashCoupon = 0F; // 使用的代金券金额
				cashCouponIds = "[]"; // 使用的代金券编码
				cashCouponNum = 0; // 使用的代金券张数
				couponAmounts = "[]";
				countAmountAfterCashCoupon();
				// This case also rounds payAmountAfterCut by calmode in place, after the payable
				// amount was computed from it.
				formatAmountAfterCutByCalMode();
				// 1.显示一个提示toast
				App.showToastMessage("可折扣金额已为 ￥0 ，无需再使用优惠券。 ");
				break;
			}
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key goes through onBack, so the caller gets result code 1. Returning false
		// reports the event as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
		}
		return false;
	}
}
