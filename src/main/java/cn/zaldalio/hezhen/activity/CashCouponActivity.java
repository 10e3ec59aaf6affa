/*
 * Shows the user's unused cash coupons in a pull-to-refresh list, lets them pick some and returns
 * the chosen total, IDs and per-coupon amounts to the caller through setResult. When opened with
 * openType 1, switchOpenMode reads the bill figures from the intent extras, then
 * getAmountToQueryMax derives the base amount and loadMaxCashCouponAmount fixes the usable
 * ceiling, locally or from the server, before showing the rule dialog. The adapter reports each
 * tick and untick through addCashAmount and minusCashAmount, which keep couponAmount, couponIds
 * and choosedCashCouponCount in step. On confirm, getCouponAmounts trims the amounts to the
 * ceiling and onConfirm packs the result. Result code 1 means coupons were chosen, 2 means coupons
 * were declined, and 3 means there was nothing payable.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.CashAmountCallback;
import cn.zaldalio.hezhen.adapter.CouponAdapter;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.CashCouponListHandler;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.handler.WsHandler;
import cn.zaldalio.hezhen.model.CashCoupon;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.JsonUtils;
import cn.zaldalio.hezhen.util.Notifier;
import cn.zaldalio.hezhen.util.NumberFormatUtil;
import cn.zaldalio.hezhen.view.InfoDialog;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshBase;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CashCouponActivity extends Activity implements View.OnClickListener, CashAmountCallback {

	/** 打开方式 */
	private int openType;
	/**
	 * Tells the list callback whether the response replaces the adapter contents (LIST_REFRESH) or
	 * is appended to them (LIST_APPEND).
	 */
	private static final int LIST_REFRESH = 0;
	private static final int LIST_APPEND = 1;

	/**
	 * Set by getAmountToQueryMax, and read by loadMaxCashCouponAmount to choose between a server
	 * query and using amountToQueryMax directly; it is true exactly when rule is 1 and the base
	 * amount is not negative.
	 */
	private boolean needToQuery;
	/** 是否有代金券 */
	private boolean haveCoupon = false;
	/** 是否可使用全单优惠，1：是；0：否 */
	private int useWhole;
	/** 代金券使用规则，1：需从服务器查询最高可用金额；0：只能选择一张代金券 */
	private int rule;
	/** 买单金额 */
	private BigDecimal amount;
	/** 用户userid */
	private String userid;
	/** 实际消费金额可以参与代金券的部分 */
	private BigDecimal amountCanCashCoupon = new BigDecimal("0");
	/** 实际消费金额不可参与代金券的部分 */
	private BigDecimal amountNoCanCashCoupon = new BigDecimal("0");
	/** 实际支付金额 */
	private BigDecimal payAmountAfterCut = new BigDecimal("0");
	/** 查询最大代金券的金额 */
	private BigDecimal amountToQueryMax = new BigDecimal("0");

	/** 未使用列表 */
	PullToRefreshListView unUsedList;
	/** 未使用列表的适配器 */
	CouponAdapter unUsedAdapter;
	/**
	 * One-based page number that loadUnUsedCoupons sends as "offset"; a header pull resets it to 1
	 * and a footer pull increments it.
	 */
	int currentUnUsedPage = 1;

	/** 空白提示 */
	LinearLayout noneUnUsed;

	private Button chooseOkBtn;

	/** 已选择代金券数量 */
	int choosedCashCouponCount = 0;
	/** 已选择代金券ids */
	ArrayList couponIds = new ArrayList();
	/** 已选择代金券各自的金额 */
	ArrayList couponAmounts = new ArrayList();
	/** 可使用最大代金券金额 */
	BigDecimal maxCashCouponAmount = new BigDecimal("0");
	/** 选中的代金券总金额 */
	BigDecimal couponAmount = new BigDecimal("0.0");

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.choose_ok_btn:
				getCouponAmounts();
				onConfirm(intent);
				break;
			case R.id.textViewBack :
				onBack();
				break;
			default :
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_coupon);
		initView();
		switchOpenMode();
		// getAmountToQueryMax may already have finished the activity with result 3 when the
		// payable base was negative, so the list is not built or loaded in that case.
		if (isFinishing()) {
			return;
		}
		initUnUsedList();
		// 加载未使用优惠券列表
		loadUnUsedCoupons(LIST_REFRESH);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
		}
		// The back key only triggers onBack here; returning false leaves the event unconsumed.
		return false;
	}

	/**
	 * 计算查询code金额
	 *
	 */
	private void getAmountToQueryMax() {
		// The base is payAmountAfterCut minus amountNoCanCashCoupon only when coupons exist and
		// full-order discounts are allowed, and amountCanCashCoupon otherwise; rule alone decides
		// needToQuery. For example, with payAmountAfterCut 100 and amountNoCanCashCoupon 20, the
		// base is 80.
		needToQuery = false; // 默认不需要从服务器查询最高使用代金券金额
		if (haveCoupon) {
			if (useWhole == 1) {
				if (rule == 1) {
					amountToQueryMax = payAmountAfterCut.subtract(amountNoCanCashCoupon);
					needToQuery = true;
				} else {
					amountToQueryMax = payAmountAfterCut.subtract(amountNoCanCashCoupon);
					needToQuery = false;
				}
			} else {
				if (rule == 1) {
					amountToQueryMax = amountCanCashCoupon;
					needToQuery = true;
				} else {
					amountToQueryMax = amountCanCashCoupon;
					needToQuery = false;
				}
			}
		} else {
			if (rule == 1) {
				amountToQueryMax = new BigDecimal(amountCanCashCoupon.toString());
				needToQuery = true;
			} else {
				// 无需查询，在本地计算。
				amountToQueryMax = new BigDecimal(amountCanCashCoupon.toString());
				needToQuery = false;
			}
		}
		BigDecimal zero = new BigDecimal("0");
		// 金额为负时直接返回
		if (amountToQueryMax.compareTo(zero) < 0) {
			amountToQueryMax = zero;
			needToQuery = false;
			setResult(3, new Intent());
			finish();
		}
	}

	/**
	 * 获得优惠券面额集合
	 */
	private void getCouponAmounts() {
		// Looks up the face value of each selected ID in the adapter's loaded items, in selection
		// order, and sums them; IDs no longer in the loaded pages contribute nothing.
		BigDecimal selectedTotal = new BigDecimal("0");
		this.couponAmounts.clear();

		// 获取所有选中代金券的金额
		for (String couponId : (ArrayList<String>) this.couponIds) {
			for (CashCoupon coupon : (List<CashCoupon>) unUsedAdapter.getItems()) {
				if (couponId.equals(coupon.getPassCode())) {
					this.couponAmounts.add(coupon.getFaceValue()); // 添加到集合
					selectedTotal = selectedTotal.add(new BigDecimal(coupon.getFaceValue())); // 加入计算
				}
			}
		}

		// 与maxCashCouponAmount和couponAmount的较小者比较
		float amount = Math.min(couponAmount.floatValue(), maxCashCouponAmount.floatValue());
		BigDecimal couponAmountMax = new BigDecimal(
				String.valueOf(NumberFormatUtil.roundOneDecimal(amount)));

		// 如果所选代金券额度之和超出兑现上限，则对最后一张进行截取
		if (selectedTotal.compareTo(couponAmountMax) > 0) {
			BigDecimal recentAdd = new BigDecimal(
					this.couponAmounts.remove(this.couponAmounts.size() - 1).toString());
			BigDecimal lastAmount = couponAmountMax
					.subtract(selectedTotal.subtract(recentAdd));
			this.couponAmounts.add(lastAmount.toString());
		}
	}

	/**
	 * 初始化未使用优惠券列表
	 */
	private void initUnUsedList() {
		unUsedList = (PullToRefreshListView) findViewById(R.id.lstOrder);
		unUsedList.setMode(PullToRefreshBase.Mode.BOTH);
		// The adapter's last constructor argument follows openType, so only the openType 1 launch
		// gets 1 there.
		if (openType == 1) {
			unUsedAdapter = new CouponAdapter(this, new ArrayList(), 1, 1);
		} else {
			unUsedAdapter = new CouponAdapter(this, new ArrayList(), 1, 0);
		}
		unUsedList.setAdapter(unUsedAdapter);
		// 设置列表刷新事件
		setOnUnUsedListRefresh();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		TextView title = (TextView) findViewById(R.id.textViewTitle);
		title.setText("代金券");
		findViewById(R.id.textViewBack).setOnClickListener(this);
		noneUnUsed = (LinearLayout) findViewById(R.id.layNone);

		chooseOkBtn = (Button) findViewById(R.id.choose_ok_btn);
		chooseOkBtn.setOnClickListener(this);
	}

	/**
	 * 从服务器获取最大代金券使用金额
	 */
	private void loadMaxCashCouponAmount() {
		if (!needToQuery) {
			// Without a server query, the ceiling is simply the base computed in
			// getAmountToQueryMax.
			maxCashCouponAmount = amountToQueryMax;
			showRule();
		} else {
			// 从服务器查询
			WsHandler handler = new WsHandler(this, App.WsMethod.wsMaxCashCouponAmount);
			// 城市
			handler.addParam("city", App.Global.getCity());
			// 店铺id
			handler.addParam("shopid", App.Global.getShopId());
			// 金额
			handler.addParam("amount", amountToQueryMax.toString());

			handler.setListener(new OnPushDataListener() {
				@Override
				public void onPushDataEvent(List response) {
					JSONObject object = (JSONObject) response.get(0);
					try {
						int result = JsonUtils.optInteger(object, "result", 0);
						// A non-positive result keeps the previous ceiling, which is zero on first
						// load, yet the rule dialog still shows. A JSONException skips the dialog
						// entirely.
						if (result > 0) {
							String maxCashCouponAmountStr = JsonUtils.optString(object, "maxcashcouponamount", "0");
							maxCashCouponAmount = new BigDecimal(maxCashCouponAmountStr);
						} else {
							Notifier.logMessage("未查询到代金券使用上限。");
						}
						showRule();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			handler.execute();
		}
	}

	/**
	 * 加载未使用代金券列表
	 */
	final void loadUnUsedCoupons(final int action) {
		List param = new ArrayList();
		param.add(new BasicNameValuePair("userid", userid));
		param.add(new BasicNameValuePair("city", App.Global.getCity()));

		// 0:未使用
		param.add(new BasicNameValuePair("type", "0"));

		// 第几页
		param.add(new BasicNameValuePair("offset", Integer.toString(currentUnUsedPage)));

		// Only the checkout launch filters the list by shop and by the base amount; other launches
		// fetch every unused coupon for the user in the current city.
		if (openType == 1) {
			// 传递使用代金券
			param.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
			param.add(new BasicNameValuePair("amount", amountToQueryMax.toString()));
		}

		CashCouponListHandler handler = new CashCouponListHandler(this, param);
		handler.setListener(new OnPushDataListener(){
			@Override
			public void onPushDataEvent(List response) {
				unUsedList.onRefreshComplete();

				// On a refresh, an empty or null response shows the empty-state layout and the old
				// rows are cleared; an appended page always hides that layout.
				if (action == LIST_REFRESH) {
					if (response == null || response.size() == 0) {
						noneUnUsed.setVisibility(View.VISIBLE);
					} else {
						noneUnUsed.setVisibility(View.GONE);
					}
					unUsedAdapter.clear();
				} else {
					noneUnUsed.setVisibility(View.GONE);
				}

				unUsedAdapter.addItems(response);
				unUsedAdapter.notifyDataSetChanged();
			}
		});
		handler.execute();
	}

	/**
	 * 点击返回按钮时执行,是否返回代金券
	 */
	private void onBack() {
		if (openType == 1) {
			// 使用代金券,显示确认弹窗
			final InfoDialog infoDilog = new InfoDialog(this, "提示", "确定不使用代金券吗？");
			// 确定
			infoDilog.setConfirmButtonClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent data = new Intent();
					// Declining sends a zero amount, empty JSON-like arrays and a count of 0 under
					// result code 2, so the caller can reset any coupon discount.
					data.putExtra("amountCashCoupon", 0F);
					data.putExtra("couponIds", "[]");
					data.putExtra("couponAmounts", "[]");
					data.putExtra("couponNum", 0);
					setResult(2, data);
					finish();
				}
			});
			// 取消
			infoDilog.setCancelButtonClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			infoDilog.show();
		} else {
			// 直接返回
			finish();

		}
	}

	/**
	 * 点击确定按钮时执行,是否返回代金券
	 */
	private void onConfirm(final Intent data) {
		// 添加代金券金额数组集合
		getCouponAmounts();

		// 如果代金券不能与全场优惠同时使用，则提示放弃全场优惠。
		if (useWhole == 0) {
			// 不可同时使用
			final InfoDialog infoDilog = new InfoDialog(this, "提示", "您选的代金券不能与全场优惠同时使用，若继续使用代金券将视为放弃全场优惠");
			// 取消
			infoDilog.setCancelButtonClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			infoDilog.setConfirmButtonClickListener(
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// The reported amount is capped at the ceiling, matching the trimmed last
					// entry in couponAmounts. couponIds and couponAmounts travel as their
					// List.toString forms.
					data.putExtra("amountCashCoupon", Math.min(couponAmount.floatValue(), maxCashCouponAmount.floatValue()));
					data.putExtra("couponIds", couponIds.toString());
					data.putExtra("couponNum", choosedCashCouponCount);
					data.putExtra("couponAmounts", couponAmounts.toString());
					setResult(1, data);
					finish();
				}
			});
			infoDilog.show();
		} else if (useWhole == 1) {
			data.putExtra("amountCashCoupon", Math.min(couponAmount.floatValue(), maxCashCouponAmount.floatValue()));
			data.putExtra("couponIds", couponIds.toString());
			data.putExtra("couponNum", choosedCashCouponCount);
			data.putExtra("couponAmounts", couponAmounts.toString());
			setResult(1, data);
			finish();
		}
	}

	/**
	 * 设置列表刷新事件
	 */
	private void setOnUnUsedListRefresh() {
		unUsedList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

				@Override
				public void onRefresh(PullToRefreshBase refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(),
							System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);

					// 更新显示上次刷新的时间
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					// 刷新数据
					if (refreshView.isHeaderShown()) {
						currentUnUsedPage = 1;
						loadUnUsedCoupons(LIST_REFRESH);
					} else {
						currentUnUsedPage++;
						loadUnUsedCoupons(LIST_APPEND);
					}
				}
			});
	}

	/**
	 * The amount shown is payAmountAfterCut when full-order discounts apply and the raw bill
	 * amount otherwise. Rules 0 and 1 show the same message, and any other rule shows an empty
	 * dialog.
	 */
	final void showRule() {
		BigDecimal amountShouldToPay = new BigDecimal("0");

		// 实际要支付的金额，目前实际支付金额是实际支付金额或买单金额
		if (useWhole == 1) {
			amountShouldToPay = payAmountAfterCut;
		} else {
			amountShouldToPay = amount;
		}

		InfoDialog infoDilog = null;
		if (rule == 0) {
			infoDilog = new InfoDialog(this, "提示", "您使用了 "
					+ amountShouldToPay.toString() + " 元，最多可以使用 "
					+ maxCashCouponAmount.toString() + " 元代金券。选择代金券金额差额不退");
		} else if (rule == 1) {
			infoDilog = new InfoDialog(this, "提示", "您使用了 "
					+ amountShouldToPay.toString() + " 元，最多可以使用 "
					+ maxCashCouponAmount.toString() + " 元代金券。选择代金券金额差额不退");
		} else {
			infoDilog = new InfoDialog(this, "提示", "");
		}

		// 确定
		infoDilog.setConfirmButtonClickListener(
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		infoDilog.setCancelButtonClickListener(
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		infoDilog.show();
	}

	private void switchOpenMode() {
		Bundle extras = this.getIntent().getExtras();
		// With no extras, or an openType other than 1, every bill field keeps its default, so
		// amountToQueryMax and the ceiling stay zero and userid stays null.
		if (extras != null) {
			openType = extras.getInt("openType");

			// 先赋值一些参数
			switch (openType) {
				// 从买单过来
				case 1 :
					rule = extras.getInt("rule");
					useWhole = extras.getInt("useWhole");
					amount = new BigDecimal(extras.getString("amount"));
					userid = extras.getString("userid");
					haveCoupon = extras.getBoolean("haveCoupon");
					amountCanCashCoupon = new BigDecimal(extras.getString("amountCanCashCoupon"));
					amountNoCanCashCoupon = new BigDecimal(extras.getString("amountNoCanCashCoupon"));
					payAmountAfterCut = new BigDecimal(extras.getString("payAmountAfterCut"));
					// 计算查询codes金额
					getAmountToQueryMax();
					if (isFinishing()) {
						break;
					}

					// 获取最大代金券使用金额
					loadMaxCashCouponAmount();
					break;
			}
		}
	}

	@Override
	public boolean addCashAmount(String couponId, String orderAmount) {

		// RULE=0的情况下只能选择一张代金券
		if(rule == 0 && choosedCashCouponCount == 1) {
			// 只能使用一张代金券
			App.showToastMessage("只能使用一张代金券");
			return false;
		}

		BigDecimal amount = new BigDecimal(orderAmount);

		// The check compares the ceiling with the total before this coupon is added, so the coupon
		// that crosses the ceiling is still accepted. With a ceiling of 60, a total of 40 and a 50
		// coupon, the total becomes 90 and only later picks are refused; getCouponAmounts later
		// trims the overshoot.
		boolean canAdd = maxCashCouponAmount.compareTo(couponAmount) > 0;
		// 如果已达到最高可兑换的代金券额，则不添加
		if (canAdd) {
			couponAmount = couponAmount.add(amount);
			couponIds.add(couponId);
			choosedCashCouponCount++;
		}

		Notifier.logMessage(this.couponAmount.toString() + "  " + this.couponIds.toString());
		return canAdd;
	}

	@Override
	public boolean minusCashAmount(String couponId, String orderAmount) {
		// Subtracts unconditionally, then clamps the total and the count at zero so repeated
		// unticks cannot drive them negative. The method always reports success.
		couponAmount = couponAmount.subtract(new BigDecimal(orderAmount));

		choosedCashCouponCount--;
		couponIds.remove(couponId);

		if (couponAmount.compareTo(new BigDecimal(0)) < 0) {
			couponAmount = new BigDecimal(0);
		}

		if (choosedCashCouponCount < 0) {
			choosedCashCouponCount = 0;
		}

		Notifier.logMessage(this.couponAmount.toString() + "  " + this.couponIds.toString());
		return true;
	}
}
