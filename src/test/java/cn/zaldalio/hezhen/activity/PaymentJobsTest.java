/*
 * Drives the cash-payment flow through real screens under Robolectric: log in, reach the orders
 * tab or the order history, tap cash on a row, then work the pay screen, the coupon picker and the
 * confirm dialog. Each screen the app starts is built by hand from the intent the previous screen
 * fired, and its result is handed back with returnResult, so build, click and returnResult calls
 * follow the real navigation order. Loading is asynchronous, so every step waits on visible state
 * before the next. Amounts on screen are checked against what the service records, read back
 * through ws as a separate HTTP client.
 */
package cn.zaldalio.hezhen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.zaldalio.hezhen.AppTestBase;
import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.model.CashCoupon;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.view.PayInfoDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PaymentJobsTest extends AppTestBase {

	/** Logs in and shows the orders tab with its confirmed list loaded. */
	private static OrderActivity ordersTab(String phone, String password) {
		// get() yields the login activity, which must reach MainActivity before anything else can
		// be built.
		LoginActivity login = login(phone, password).get();
		// MainActivity is not launched by itself here; it is built from the intent LoginActivity
		// fired and taken through setup.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, waitForStarted(login, MainActivity.class)).setup().get();
		// The orders tab is the one shown at start; showing its content starts its activity.
		main.getTabHost().getCurrentView();
		// The tab's activity is looked up by its tag; the cast holds only while that tag maps to
		// OrderActivity.
		OrderActivity orders = (OrderActivity) main.getLocalActivityManager().getActivity(MainActivity.TAB_TAG_ORDER);
		// Callers receive the tab only once at least one confirmed row is bound, so row() can
		// search a loaded list.
		waitUntil(() -> orders.confirmedListAdapter.getCount() > 0);
		return orders;
	}

	/** A freshly bound row of the list for (carteid, addition). */
	private static View row(BaseAdapter adapter, List<InfoRecord> rows, String carteid, String addition) {
		// Searches by carte id and addition together, since one carte can appear as several rows,
		// for example 5010-0 and 5010-1.
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getCarteId().equals(carteid) && rows.get(i).getAddition().equals(addition)) {
				// A null convertView and parent make the adapter bind a fresh, unattached view for
				// position i, reflecting current data.
				return adapter.getView(i, null, null);
			}
		}
		// Reached when the row is not loaded yet, for example because it sits on a page not pulled
		// in.
		throw new AssertionError("no row " + carteid + "-" + addition);
	}

	private static Dialog dialogSaying(String text) {
		// Dialogs without lblContent are skipped before the cast, so only dialogs that have that
		// text view can match.
		return waitForDialog(d -> d.findViewById(R.id.lblContent) != null
				&& ((TextView) d.findViewById(R.id.lblContent)).getText().toString().contains(text));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Builds the pay screen the app started and waits for the shop-wide coupon to be applied. */
	private static CashPayActivity payScreen(Activity from) {
		CashPayActivity pay = Robolectric.buildActivity(CashPayActivity.class, waitForStarted(from, CashPayActivity.class)).setup().get();
		// Waiting for lblCoupon to show keeps amount assertions from reading the pay screen before
		// the coupon is applied.
		waitUntil(() -> pay.findViewById(R.id.lblCoupon).getVisibility() == View.VISIBLE);
		return pay;
	}

	/** 使用代金券 → the coupon screen, with its rule dialog showing. */
	private static CashCouponActivity couponScreen(CashPayActivity pay, String rule) {
		// The coupon button starts the coupon screen, which first shows a rule dialog that must be
		// confirmed.
		click(pay.getWindow().getDecorView(), R.id.choose_cash_coupon);
		CashCouponActivity coupons = Robolectric.buildActivity(CashCouponActivity.class, waitForStarted(pay, CashCouponActivity.class)).setup().get();
		// The rule text carries the cap, so matching it also checks how the cap was computed.
		click(dialogSaying(rule).getWindow().getDecorView(), R.id.confirm_btn);
		waitUntil(() -> coupons.unUsedAdapter.getCount() > 0);
		return coupons;
	}

	/** Taps a coupon row; returns whether its box stays checked. */
	private static boolean pick(CashCouponActivity coupons, int position) {
		// The box is read from the same view that was clicked; a coupon past the cap or count rule
		// comes back unchecked.
		View row = coupons.unUsedAdapter.getView(position, null, null);
		click(row, R.id.rootView);
		return ((CheckBox) row.findViewById(R.id.choose_btn)).isChecked();
	}

	/** Hands the finished screen's result to the one that started it, as the framework does. */
	private static void returnResult(Activity to, Activity from) {
		// Screens here are built by hand, so the result the finished screen set is passed to the
		// starter along with the intent that launched it.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static void confirmPay(CashPayActivity pay) {
		// OK only opens the confirm dialog; the payment goes out after its confirm button.
		click(pay.getWindow().getDecorView(), R.id.choose_ok_btn);
		click(dialogSaying("确定完成支付").getWindow().getDecorView(), R.id.confirm_btn);
	}

	/** A call to the service as another device would make it. */
	private String ws(String city, String method, String query) throws Exception {
		// Builds a plain GET to the test server's HTTP port with the city in both host and path;
		// the query is passed as given, unencoded.
		URL url = new URL("http://" + city + ".api.example:" + server.getHttpPort() + "/" + city + "/ws/" + method + "?" + query);
		try (InputStream in = url.openStream()) {
			// The reply is read whole and decoded as UTF-8 so Chinese labels can be matched with
			// contains.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void cashPaymentWithCappedCouponsOnOrdersTab() throws Exception {
		OrderActivity orders = ordersTab(PHONE, PASSWORD);
		List<InfoRecord> rows = orders.confirmedListAdapter.getOrders();
		pullList(orders.confirmedListView, false); // the addition 5010-1 is on page 2
		// A pull up appends the next page to the same list, so the count passes 10.
		waitUntil(() -> rows.size() > 10);
		// Addition 0 pays the whole carte, so the pay screen lists both additions.
		click(row(orders.confirmedListAdapter, rows, "5010", "0"), R.id.pay_use_cash);
		CashPayActivity pay = payScreen(orders);
		assertEquals("消费金额：328.2 元", text(pay, R.id.lblContent));
		assertEquals("全场优惠9.0折", text(pay, R.id.lblCoupon));
		// 328.2 × 90% = 295.4, calmode 1 rounds half up
		assertEquals("295.0", text(pay, R.id.payAmountText));
		// One line per addition: 257.8 + 70.4 = 328.2, the total shown above.
		ListView additions = pay.findViewById(R.id.addtionInfo);
		String both = additions.getAdapter().getItem(0) + " " + additions.getAdapter().getItem(1);
		// The two lines are joined and searched, so their order is not asserted.
		assertTrue(both, additions.getCount() == 2 && both.contains(":257.8 元") && both.contains(":70.4 元"));

		// rule 1: the cap is min(295.4 − 24.0 not coupon-eligible, shop cap 25)
		CashCouponActivity coupons = couponScreen(pay, "最多可以使用 25.0 元代金券");
		// Coupons are collected in adapter order, which differs from passcode order.
		List<String> listed = new ArrayList<String>();
		for (Object c : coupons.unUsedAdapter.getItems()) {
			listed.add(((CashCoupon) c).getPassCode());
		}
		assertEquals("[880002, 880001, 880004]", listed.toString());
		// The first two picks fill the 25.0 cap, so the third is refused.
		assertTrue(pick(coupons, 0));
		assertTrue(pick(coupons, 1));
		assertFalse("past the cap the box springs back", pick(coupons, 2));
		// choose_ok_btn sets the coupon screen's result; returnResult then applies it to the pay
		// screen.
		click(coupons.getWindow().getDecorView(), R.id.choose_ok_btn);
		returnResult(pay, coupons);
		assertEquals("已选中 2 张优惠券，共计 25.0 元", text(pay, R.id.choose_cash_coupon));
		// 295.4 − 25.0 = 270.4, which calmode 1 rounds half up to 270.0.
		assertEquals("270.0", text(pay, R.id.payAmountText));

		pay.findViewById(R.id.pay_type_pos).performClick(); // no click listener: the group hears the check
		confirmPay(pay);
		// Only a finished pay screen has a result to hand back; orders then drops the paid carte.
		waitUntil(pay::isFinishing);
		returnResult(orders, pay);
		waitForToast("现金支付成功");
		// No row of carte 5010 remains, so both additions left the confirmed list.
		for (InfoRecord r : rows) {
			assertFalse(r.getCarteId().equals("5010"));
		}
		// Checks the stored record: POS as method, 25.0 taken by coupons and 270.0 received.
		String info = ws("jinan", "wsGetPayInfo", "shopid=1001&city=jinan&carteid=5010");
		assertTrue(info, info.contains("支付方式：POS") && info.contains("代金券抵扣：￥25.0") && info.contains("实收金额：￥270.0"));
		String used = ws("jinan", "wsCashCouponList", "userid=13900000001&type=1");
		// Only the two picked coupons are marked used; the refused 880004 is not.
		assertTrue(used, used.contains("880001") && used.contains("880002") && !used.contains("880004"));
	}

	@Test
	public void cashPaymentInHistoryWithAdjustment() throws Exception {
		OrderActivity orders = ordersTab(PHONE, PASSWORD);
		click(orders.getWindow().getDecorView(), R.id.lblMenu);
		// The menu is a popup window, so its content is reached through the application's latest
		// popup, not the activity's window.
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.lblHistoryFoods);
		OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class, waitForStarted(orders, OrderHistoryActivity.class)).setup().get();
		waitUntil(() -> history.adapter.getCount() > 0);
		// Carte 5020 is paid from the history screen rather than from the orders tab.
		click(row(history.adapter, history.adapter.getOrders(), "5020", "0"), R.id.pay_use_cash);
		CashPayActivity pay = payScreen(history);
		assertEquals("36.0", text(pay, R.id.payAmountText));

		// An adjustment with two decimals is refused with a toast before any amount check.
		type(pay.getWindow().getDecorView(), R.id.adjustamount, "12.55");
		confirmPay(pay);
		waitForToast("您输入的小数位数过长！");
		// More than the 36.0 due after the shop's coupon, though less than the 40.0 before it.
		type(pay.getWindow().getDecorView(), R.id.adjustamount, "38");
		confirmPay(pay);
		waitForToast("您输入的数字不可大于总金额！");
		// A refused amount leaves the pay screen open for another try.
		assertFalse(pay.isFinishing());

		type(pay.getWindow().getDecorView(), R.id.adjustamount, "30.5");
		// The note holds a space and an ampersand, so it must come back from the service verbatim.
		type(pay.getWindow().getDecorView(), R.id.adjustnote, "熟客 & 抹零");
		confirmPay(pay);
		waitUntil(pay::isFinishing);
		returnResult(history, pay);
		// After the result the row stays in history; it is rebound fresh so its new status is
		// read.
		View paid = row(history.adapter, history.adapter.getOrders(), "5020", "0");
		assertEquals("已支付", ((TextView) paid.findViewById(R.id.payStatus)).getText().toString());
		click(paid, R.id.payStatus);
		// The adjusted 30.5 replaces the 36.0 due as the amount received.
		String content = ((TextView) dialogSaying("实收金额").findViewById(R.id.lblContent)).getText().toString();
		assertTrue(content, content.contains("支付方式：现金") && content.contains("调整金额：￥30.5（熟客 & 抹零）")
				&& content.contains("实收金额：￥30.5"));
	}

	@Test
	public void refusedPaymentReleasesCouponAndStaysOnScreen() throws Exception {
		// An account of another shop, whose coupon rule and shop-wide offer differ from the first
		// test's.
		OrderActivity orders = ordersTab("13800000003", "654321");
		click(row(orders.confirmedListAdapter, orders.confirmedListAdapter.getOrders(), "6002", "0"), R.id.pay_use_cash);
		CashPayActivity pay = payScreen(orders);
		assertEquals("开业立减10.0元", text(pay, R.id.lblCoupon));
		// 258.8 − 10 = 248.8, calmode 3 rounds any decimal up
		assertEquals("249.0", text(pay, R.id.payAmountText));

		// rule 0: one coupon, capped locally by the coupon-eligible amount
		CashCouponActivity coupons = couponScreen(pay, "最多可以使用 258.8 元代金券");
		// Rule 0 allows one coupon, so the second tap is undone and a toast explains why.
		assertTrue(pick(coupons, 0));
		assertFalse(pick(coupons, 1));
		waitForToast("只能使用一张代金券");
		click(coupons.getWindow().getDecorView(), R.id.choose_ok_btn);
		// Confirming warns that a cash coupon and the shop-wide offer don't combine; accepting
		// keeps the coupon.
		click(dialogSaying("不能与全场优惠同时使用").getWindow().getDecorView(), R.id.confirm_btn);
		returnResult(pay, coupons);
		// split mode (usewhole 0): the cash coupon replaces the shop-wide one, 258.8 − 20 = 238.8
		assertEquals("239.0", text(pay, R.id.payAmountText));

		// Another client marks the carte paid first, so the confirm below is refused by the
		// service.
		ws("qingdao", "wsShopPaidSucess", "shopid=2001&city=qingdao&carteid=6002&paymode=6");
		confirmPay(pay);
		waitForToast("该订单没有待支付的账单");
		String query = "userid=13900000007&city=qingdao&shopid=2001&type=0";
		// The coupon held for the refused payment must reappear as unused (type 0); the service is
		// polled until it does.
		waitUntil(() -> {
			try {
				return ws("qingdao", "wsCashCouponList", query).contains("880008");
			} catch (Exception e) {
				// waitUntil's condition can't throw checked exceptions, so the failure is wrapped.
				throw new RuntimeException(e);
			}
		});
		// Lets queued work run, so isFinishing is read after anything the refusal scheduled.
		settle();
		assertFalse(pay.isFinishing());
	}

	@Test
	public void payInfoOnlyForPaidRows() {
		OrderActivity orders = ordersTab(PHONE, PASSWORD);
		List<InfoRecord> rows = orders.confirmedListAdapter.getOrders();
		// Carte 5017 is unpaid; tapping its status must open no pay-info dialog.
		click(row(orders.confirmedListAdapter, rows, "5017", "0"), R.id.payStatus);
		settle();
		// Every dialog shown in the run is checked, not only the latest.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse("nothing asked for an unpaid row", d instanceof PayInfoDialog);
		}
		click(row(orders.confirmedListAdapter, rows, "5015", "0"), R.id.payStatus);
		String content = ((TextView) dialogSaying("支付方式").findViewById(R.id.lblContent)).getText().toString();
		// Fields come in a fixed order, one per line; the match stops before the payment time.
		assertTrue(content, content.startsWith("订单号：1001-5015\n支付方式：POS\n消费金额：￥89.6\n实收金额：￥90.0\n收款人：张三\n支付时间："));
	}
}
