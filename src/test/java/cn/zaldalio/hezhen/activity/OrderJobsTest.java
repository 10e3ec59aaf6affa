/*
 * Robolectric tests that walk the waiter's order tab end to end: log in, reach the order activity
 * inside MainActivity, and act on rows of the unconfirmed and confirmed lists. Rows are keyed as
 * "carteId-addition" strings. Each started screen is built by the test from the intent the parent
 * started. Its result goes back only through returnTo, so a parent never reacts to a child until
 * the test delivers it. Expected rows, counts, amounts and toasts all come from the service the
 * test logs in against, and each test begins from a fresh login.
 */
package cn.zaldalio.hezhen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zaldalio.hezhen.AppTestBase;
import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.OrderAdapter;
import cn.zaldalio.hezhen.adapter.OrderHistoryAdapter;
import cn.zaldalio.hezhen.model.DishItem;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.view.InfoDialog;
import cn.zaldalio.hezhen.view.InputNumberDialog;
import cn.zaldalio.hezhen.view.ListSelectDialog;
import cn.zaldalio.hezhen.view.PayInfoDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OrderJobsTest extends AppTestBase {

	/**
	 * Read from the app's resources when the class loads, so answer() matches the plain cancel
	 * question exactly as the app shows it.
	 */
	private static final String CANCEL_INFO = RuntimeEnvironment.getApplication().getString(R.string.order_cancel_info);
	/**
	 * Kept as a literal: the question asked when a main order with additions is cancelled, and
	 * answer() needs the exact text.
	 */
	private static final String WARNING = "取消此订单将同时取消所有的加单。";

	/** Logs in; the main screen shows its first tab, the orders, with both lists loaded. */
	private static OrderActivity openOrders() {
		// loginToMain gives an activity controller; its activity is the main screen, which shows
		// the order tab first.
		return orders(loginToMain().get());
	}

	private static OrderActivity orders(MainActivity main) {
		main.getTabHost().getCurrentView();
		// The order screen is an embedded activity, reached through the main screen's local
		// activity manager under its tab tag.
		OrderActivity o = (OrderActivity) main.getLocalActivityManager().getActivity(MainActivity.TAB_TAG_ORDER);
		// Both lists must hold a row before a test indexes into them, so this waits for both. A
		// waiter with no confirmed cartes never satisfies it, which is why the empty-filter test
		// builds the tab itself.
		waitUntil(() -> o.unConfirmedListAdapter.getCount() > 0 && o.confirmedListAdapter.getCount() > 0);
		return o;
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup drives the activity through creation to the resumed, visible state, so its views
		// and initial loading have begun.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static View root(Activity a) {
		// The decor view is the window root, so findViewById from it reaches every view of the
		// screen.
		return a.getWindow().getDecorView();
	}

	private static View root(Dialog d) {
		return d.getWindow().getDecorView();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** "carte-addition" of each row of an order list. */
	private static List<String> rows(BaseAdapter list) {
		// A main order has addition 0 and its additions count up, so carte 5003 with one addition
		// gives "5003-0" and "5003-1".
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			InfoRecord r = (InfoRecord) list.getItem(i);
			ids.add(r.getCarteId() + "-" + r.getAddition());
		}
		return ids;
	}

	/** The row the list shows for carte-addition, bound as the list binds it. */
	private static View row(BaseAdapter list, String no) {
		// Each call binds a new view with no convert view or parent, so a row taken before the
		// list changes no longer reflects the list and must be fetched again.
		return list.getView(rows(list).indexOf(no), null, null);
	}

	/** Waits for the question with this text and presses one of its buttons. */
	private static void answer(String message, int button) {
		// Only an InfoDialog whose content text equals the message exactly is chosen; any other
		// dialog is ignored while waiting.
		click(root(waitForDialog(d -> d instanceof InfoDialog && message.equals(text(root(d), R.id.lblContent)))), button);
	}

	/** Hands the finished child's result back to the screen that started it. */
	private static void returnTo(Activity parent, Intent request, Activity child) {
		// The child has to have called finish before its result code and intent are final, so this
		// waits for that first.
		waitUntil(child::isFinishing);
		// Passing the same request intent that waitForStarted returned lets the shadow find the
		// matching request code, as the system would on return.
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static View dish(OrderDetailModifyActivity m, String name) {
		// Looks a dish up by its shown name across the whole adapter and binds it against the real
		// list view; an unknown name gives null.
		for (int i = 0; i < m.adapter.getCount(); i++) {
			if (name.equals(((DishItem) m.adapter.getItem(i)).getDishName())) {
				return m.adapter.getView(i, null, m.listView);
			}
		}
		return null;
	}

	private static String totals(OrderDetailModifyActivity m) {
		// Item count and amount joined by a space, e.g. "4 54.0".
		return m.lblNumber.getText() + " " + m.lblAmount.getText();
	}

	private static void typeNumber(View dishRow, String number) {
		// Tapping the count field opens the number dialog; the typed value is confirmed there, and
		// the app applies it or refuses it.
		click(dishRow, R.id.txtCount);
		Dialog d = waitForDialog(x -> x instanceof InputNumberDialog);
		type(root(d), R.id.number, number);
		click(root(d), R.id.confirm_btn);
	}

	private static int icon(View row) {
		// Index 0 of the compound drawables is the left icon, and the shadow reports the resource
		// it was made from, so it can be compared with R.drawable ids.
		return shadowOf(((TextView) row.findViewById(R.id.payStatus)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private static PopupWindow popup() {
		// The application shadow remembers the last popup shown, which is the filter or menu popup
		// just opened by a click.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void orderListsShowRowsPageAndFilter() {
		OrderActivity o = openOrders();
		OrderAdapter mine = o.confirmedListAdapter;
		// The unconfirmed page lists rows in the service's order, additions included as their own
		// rows.
		assertEquals(List.of("5010-2", "5003-0", "5003-1", "5002-0", "5001-0"), rows(o.unConfirmedListAdapter));
		View pre = row(o.unConfirmedListAdapter, "5002-0");
		// Six labels joined by spaces; the order date is today's, so the expected text is built
		// from LocalDate.now().
		assertEquals("NO：1001-5002-0 13900000003(赵先生) 下单日期：" + LocalDate.now() + " 下单时间：10:15 坐席：A05 用餐人数：3人",
				text(pre, R.id.lblorderid) + " " + text(pre, R.id.lblPhone) + " " + text(pre, R.id.lblDate) + " "
						+ text(pre, R.id.lblTime) + " " + text(pre, R.id.lblSeat) + " " + text(pre, R.id.lblPerson));
		assertEquals(View.VISIBLE, pre.findViewById(R.id.pre_carte_icon).getVisibility());
		assertEquals(View.VISIBLE, row(o.unConfirmedListAdapter, "5010-2").findViewById(R.id.imgStatus).getVisibility());

		// The second page: my confirmed cartes, page 1, with pay status and pay-mode icons.
		((ViewPager) o.findViewById(R.id.viewpager)).setCurrentItem(1);
		// The confirmed list loads its first page when its page is shown; that page holds 10 rows.
		waitUntil(() -> mine.getCount() == 10);
		View reserved = row(mine, "5011-0");
		assertEquals(View.VISIBLE, reserved.findViewById(R.id.reservation_icon).getVisibility());
		assertEquals("未支付", text(reserved, R.id.payStatus));
		assertEquals(View.VISIBLE, reserved.findViewById(R.id.pay_use_cash).getVisibility());
		assertEquals("已取消", text(row(mine, "5016-0"), R.id.payStatus));
		assertEquals("已支付", text(row(mine, "5014-0"), R.id.payStatus));
		assertEquals(R.drawable.alipay, icon(row(mine, "5014-0")));
		assertEquals(R.drawable.pay_mode_pos, icon(row(mine, "5015-1")));

		// Pull up appends page 2; a pull down loads page 1 again.
		pullList(o.confirmedListView, false);
		// Page 2 adds one row, giving 11; the pull down then replaces everything with page 1
		// again, back to 10.
		waitUntil(() -> mine.getCount() == 11);
		assertEquals(View.GONE, row(mine, "5010-1").findViewById(R.id.pay_use_cash).getVisibility());
		pullList(o.confirmedListView, true);
		waitUntil(() -> mine.getCount() == 10);

		// The tab opens the filter: 全部 lists every waiter's cartes, 我的处理 only mine.
		click(root(o), R.id.radio1);
		// Tapping the radio tab opens the filter popup; its menu items change which waiter's
		// cartes the confirmed list asks for.
		PopupWindow filter = popup();
		click(filter.getContentView(), R.id.lblMenu2);
		// 5020-0 belongs to another waiter, so it appears only under 全部.
		waitUntil(() -> rows(mine).contains("5020-0"));
		assertEquals("全部", o.radioMenu.getText().toString());
		click(root(o), R.id.radio1);
		click(filter.getContentView(), R.id.lblMenu1);
		// Back under 我的处理 the other waiter's row is gone and the first page holds 10 rows again.
		waitUntil(() -> !rows(mine).contains("5020-0") && mine.getCount() == 10);
	}

	@Test
	public void aFilterWithNoCartesEmptiesTheListAndShowsTheEmptyView() {
		// 赵六 has confirmed no cartes: 全部 lists the shop's, 我的处理 none.
		LoginActivity login = login("13800000004", PASSWORD).get();
		// The main screen is built from the intent the login started, rather than through
		// orders(), whose wait on a non-empty confirmed list this waiter could never meet.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, waitForStarted(login, MainActivity.class)).setup().get();
		main.getTabHost().getCurrentView();
		OrderActivity o = (OrderActivity) main.getLocalActivityManager().getActivity(MainActivity.TAB_TAG_ORDER);
		// With no cartes of this waiter, the confirmed page shows its empty view instead of rows.
		waitUntil(() -> o.confirmedEmptyView.getVisibility() == View.VISIBLE);
		click(root(o), R.id.radio1);
		click(popup().getContentView(), R.id.lblMenu2);
		// 全部 brings rows in and hides the empty view; switching back must empty the adapter and
		// show the view again.
		waitUntil(() -> o.confirmedListAdapter.getCount() == 10 && o.confirmedEmptyView.getVisibility() == View.GONE);
		click(root(o), R.id.radio1);
		click(popup().getContentView(), R.id.lblMenu1);
		waitUntil(() -> o.confirmedEmptyView.getVisibility() == View.VISIBLE);
		assertEquals(0, o.confirmedListAdapter.getCount());
	}

	@Test
	public void processOrderAddsDishesChangesCountsAndConfirms() {
		OrderActivity o = openOrders();
		click(row(o.unConfirmedListAdapter, "5001-0"), R.id.btnProcess);
		Intent process = waitForStarted(o, OrderDetailModifyActivity.class);
		OrderDetailModifyActivity m = start(OrderDetailModifyActivity.class, process);
		// Carte 5001-0 holds three dishes, four items in all, for 54.0.
		waitUntil(() -> m.adapter.getCount() == 3);
		assertEquals("4 54.0", totals(m));

		// 加菜 opens the menu for this carte; a 凉拌木耳 added there is on the carte on return.
		click(root(m), R.id.btnAdd);
		Intent menu = waitForStarted(m, OrderingActivity.class);
		// The menu is opened for the same carte and addition as the carte being processed.
		assertEquals("5001-0", menu.getStringExtra("carteid") + "-" + menu.getStringExtra("addition"));
		OrderingActivity add = start(OrderingActivity.class, menu);
		// The first fragment's list view exists only after the fragment is laid out, so the wait
		// covers it as well as the loaded foods.
		waitUntil(() -> add.mFoods.size() == 3 && add.fragments.size() > 0
				&& ((OrderingFragment) add.fragments.get(0)).listFood != null);
		ListView foods = ((OrderingFragment) add.fragments.get(0)).listFood;
		for (int i = 0; i < foods.getCount(); i++) {
			// Dish 105 is selected once from the first page of the menu.
			if ("105".equals(((DishItem) foods.getAdapter().getItem(i)).getDishId())) {
				click(foods.getAdapter().getView(i, null, foods), R.id.imgSelect);
			}
		}
		click(root(add), R.id.btnConfirm);
		returnTo(m, menu, add);
		waitUntil(() -> m.adapter.getCount() == 4);
		// One dish more and 16.0 more: 5 items for 70.0.
		assertEquals("5 70.0", totals(m));

		// One more 宫保鸡丁 adds 38.0: 6 items, 108.0.
		click(dish(m, "宫保鸡丁"), R.id.number_add);
		assertEquals("6 108.0", totals(m));
		// Setting 米饭 to 5 adds three items at 2.0 each: 9 items, 114.0.
		typeNumber(dish(m, "米饭"), "5");
		assertEquals("9 114.0", totals(m));
		View cucumber = dish(m, "拍黄瓜");
		// Lowering a dish already on the carte asks first; once confirmed, the row shows its
		// layInfo mark and totals fall by 12.0 to 8 items, 102.0.
		click(cucumber, R.id.number_dec);
		answer(m.getString(R.string.ordernum_changed_info), R.id.confirm_btn);
		assertEquals(View.VISIBLE, cucumber.findViewById(R.id.layInfo).getVisibility());
		assertEquals("8 102.0", totals(m));

		// 确认下单: back on the tab, the carte has left the unconfirmed page for my confirmed list.
		click(root(m), R.id.btnConfirm);
		returnTo(o, process, m);
		// After the confirmed carte returns, the tab switches to its second page, the confirmed
		// list.
		assertEquals(1, o.showPageIndex);
		waitUntil(() -> o.confirmedListAdapter.getCount() == 10);
		// The new confirmed carte is not on the first page, so page 2 is pulled in to find it.
		pullList(o.confirmedListView, false);
		waitUntil(() -> rows(o.confirmedListAdapter).contains("5001-0"));
		click(row(o.confirmedListAdapter, "5001-0"), R.id.lblDetail);
		OrderDetailReadOnlyActivity detail = start(OrderDetailReadOnlyActivity.class,
				waitForStarted(o, OrderDetailReadOnlyActivity.class));
		waitUntil(() -> detail.adapter.getCount() == 3);
		// The read-only detail shows the totals that were just confirmed.
		assertEquals("8 102.0", detail.lblNumber.getText() + " " + detail.lblAmount.getText());
		o.findViewById(R.id.radio0).performClick();
		// Back on the first page, only four unconfirmed rows remain, without 5001-0.
		waitUntil(() -> o.unConfirmedListAdapter.getCount() == 4);
		assertFalse(rows(o.unConfirmedListAdapter).contains("5001-0"));
	}

	@Test
	public void processingCountsAWeighedDishOnceAndRefusesBadNumbers() {
		OrderActivity o = openOrders();
		click(row(o.unConfirmedListAdapter, "5002-0"), R.id.btnProcess);
		OrderDetailModifyActivity m = start(OrderDetailModifyActivity.class, waitForStarted(o, OrderDetailModifyActivity.class));
		waitUntil(() -> m.adapter.getCount() == 3);
		// 5002-0 starts at 6 items for 187.0, with 清蒸鲈鱼 at 1.5.
		assertEquals("6 187.0", totals(m));
		View fish = dish(m, "清蒸鲈鱼");
		// The fish is sold by weight: minus takes 1 off, from 1.5 to 0.5, and 58.0 off the amount,
		// yet the item count stays 6 because the dish counts once.
		click(fish, R.id.number_dec);
		assertEquals("0.5", text(fish, R.id.txtCount));
		assertEquals("6 129.0", totals(m));
		// Going below zero is asked first; 取消 keeps the count, and + counts on from it.
		click(fish, R.id.number_dec);
		answer(m.getString(R.string.ordernum_changed_info), R.id.cancel_btn);
		click(fish, R.id.number_add);
		assertEquals("1.5", text(fish, R.id.txtCount));
		assertEquals("6 187.0", totals(m));
		// 1.25 is refused with a toast and leaves the totals as they were.
		typeNumber(fish, "1.25");
		assertTrue(ShadowToast.showedToast("数据格式错误"));
		assertEquals("6 187.0", totals(m));
		// 2.5 is accepted: 187.0 plus 58.0 gives 245.0.
		typeNumber(fish, "2.5");
		assertEquals("6 245.0", totals(m));
		// 1.5 for the beer is not taken, so the totals stay the same.
		typeNumber(dish(m, "趵突泉啤酒"), "1.5");
		assertEquals("6 245.0", totals(m));
		// An emptied count counts as 0: + makes it 1.
		View beer = dish(m, "趵突泉啤酒");
		type(beer, R.id.txtCount, "");
		// With the field emptied, plus counts up from 0.
		click(beer, R.id.number_add);
		assertEquals("1", text(beer, R.id.txtCount));
	}

	@Test
	public void detailShowsDishesAndRemovesACancelledAddition() {
		OrderActivity o = openOrders();
		OrderAdapter mine = o.confirmedListAdapter;
		click(row(mine, "5015-0"), R.id.lblDetail);
		OrderDetailReadOnlyActivity paid = start(OrderDetailReadOnlyActivity.class,
				waitForStarted(o, OrderDetailReadOnlyActivity.class));
		waitUntil(() -> paid.adapter.getCount() == 2);
		// The first row shows its position, name, weighed quantity and unit.
		View fish = paid.adapter.getView(0, null, null);
		assertEquals("1 清蒸鲈鱼 1.2 斤", text(fish, R.id.lblNo) + " " + text(fish, R.id.lblFoodName) + " "
				+ text(fish, R.id.lblCount) + " " + text(fish, R.id.lblUnit));
		// A paid carte shows no action buttons in its detail.
		assertEquals(View.GONE, paid.findViewById(R.id.layButtons).getVisibility());

		// An unpaid addition is removed (result 6): the row leaves the list and history opens.
		pullList(o.confirmedListView, false);
		waitUntil(() -> mine.getCount() == 11);
		// 5010-1 is only on page 2, so that page is pulled in first.
		click(row(mine, "5010-1"), R.id.lblDetail);
		Intent request = waitForStarted(o, OrderDetailReadOnlyActivity.class);
		OrderDetailReadOnlyActivity d = start(OrderDetailReadOnlyActivity.class, request);
		waitUntil(() -> d.adapter.getCount() == 2);
		// For an addition the cancel button reads 删除加单; the carte shows 2 items for 84.0.
		assertEquals("2 84.0 删除加单", d.lblNumber.getText() + " " + d.lblAmount.getText() + " " + text(root(d), R.id.btnCancelOrder));
		click(root(d), R.id.btnCancelOrder);
		answer(CANCEL_INFO, R.id.confirm_btn);
		// The toast names the removed order by shop, carte and addition.
		waitForToast("取消成功：NO.1001-5010-1");
		returnTo(o, request, d);
		assertFalse(rows(mine).contains("5010-1"));
		// After the removal the tab also opens the order history.
		waitForStarted(o, OrderHistoryActivity.class);
	}

	@Test
	public void detailCancelsAWholeCarteOrChangesIt() {
		OrderActivity o = openOrders();
		OrderAdapter mine = o.confirmedListAdapter;
		click(row(mine, "5017-0"), R.id.lblDetail);
		Intent request = waitForStarted(o, OrderDetailReadOnlyActivity.class);
		OrderDetailReadOnlyActivity d = start(OrderDetailReadOnlyActivity.class, request);
		waitUntil(() -> d.adapter.getCount() == 2);
		click(root(d), R.id.btnCancelOrder);
		answer(CANCEL_INFO, R.id.confirm_btn);
		// 5017-0 has one addition, so cancelling the main order cancels both orders, as the toast
		// counts.
		waitForToast("撤单成功：共2张单");
		returnTo(o, request, d);
		// Neither the main order nor its addition is left in the list.
		assertFalse(rows(mine).contains("5017-0") || rows(mine).contains("5017-1"));
		waitForStarted(o, OrderHistoryActivity.class);

		// 修改 opens the processing screen; its confirmation comes back as result 8 with the amount.
		click(row(mine, "5011-0"), R.id.lblDetail);
		Intent request2 = waitForStarted(o, OrderDetailReadOnlyActivity.class);
		OrderDetailReadOnlyActivity d2 = start(OrderDetailReadOnlyActivity.class, request2);
		click(root(d2), R.id.btnModify);
		Intent modify = waitForStarted(d2, OrderDetailModifyActivity.class);
		OrderDetailModifyActivity m = start(OrderDetailModifyActivity.class, modify);
		waitUntil(() -> m.adapter.getCount() == 3);
		click(dish(m, "油爆海螺"), R.id.number_add);
		click(root(m), R.id.btnConfirm);
		returnTo(d2, modify, m);
		// The detail finishes with result 8 and passes on the new amount after one more 油爆海螺.
		assertEquals(8, shadowOf(d2).getResultCode());
		assertEquals("292.0", shadowOf(d2).getResultIntent().getStringExtra("newAmount"));
		returnTo(o, request2, d2);
		// A changed carte stays in the confirmed list.
		assertTrue(rows(mine).contains("5011-0"));
	}

	@Test
	public void cancelAsksFirstAndTheCarteLeavesTheUnconfirmedList() {
		OrderActivity o = openOrders();
		OrderAdapter pending = o.unConfirmedListAdapter;
		click(row(pending, "5003-0"), R.id.btnCancel);
		// 取消 on the warning leaves all five rows.
		answer(WARNING, R.id.cancel_btn);
		assertEquals(5, pending.getCount());
		// A main order with an addition: after the warning the whole carte is cancelled.
		click(row(pending, "5003-0"), R.id.btnCancel);
		answer(WARNING, R.id.confirm_btn);
		// With its addition, 5003-0 cancels two orders in one step.
		waitForToast("撤单成功：共2张单");
		// Both 5003 rows are gone; the other three keep their order.
		assertEquals(List.of("5010-2", "5002-0", "5001-0"), rows(pending));
		waitForStarted(o, OrderHistoryActivity.class);
		// An addition alone gets the plain cancel question, not the warning.
		click(row(pending, "5010-2"), R.id.btnCancel);
		answer(CANCEL_INFO, R.id.confirm_btn);
		waitForToast("取消成功：NO.1001-5010-2");
		assertEquals(List.of("5002-0", "5001-0"), rows(pending));
		waitForStarted(o, OrderHistoryActivity.class);
		// The loop empties the unconfirmed list; each cancel opens the history again.
		for (String no : List.of("5002-0", "5001-0")) {
			click(row(pending, no), R.id.btnCancel);
			answer(CANCEL_INFO, R.id.confirm_btn);
			waitForStarted(o, OrderHistoryActivity.class);
		}
		// 刷新: the service holds no unconfirmed carte now, so the empty view shows.
		click(root(o), R.id.lblRefresh);
		waitUntil(() -> o.unConfirmedEmptyView.getVisibility() == View.VISIBLE);
		// With no rows the list is hidden while the empty view shows.
		assertEquals(View.GONE, o.unConfirmedListView.getVisibility());
	}

	@Test
	public void preparedRowLeavesTheListAndReturnsMarked() {
		OrderActivity o = openOrders();
		OrderAdapter mine = o.confirmedListAdapter;
		// 5017-0 shows no prepared button.
		assertEquals(View.GONE, row(mine, "5017-0").findViewById(R.id.carte_prepared).getVisibility());
		click(row(mine, "5012-0"), R.id.carte_prepared);
		// Confirming the question names the customer and marks the carte as prepared.
		answer("已为顾客 (周先生) 准备好菜品了吗？", R.id.confirm_btn);
		waitUntil(() -> !rows(mine).contains("5012-0"));
		// The service recorded it: the list loaded again shows the row with the prepared mark.
		((ViewPager) o.findViewById(R.id.viewpager)).setCurrentItem(1);
		waitUntil(() -> rows(mine).contains("5012-0"));
		View marked = row(mine, "5012-0");
		assertEquals(View.VISIBLE, marked.findViewById(R.id.pre_carte_icon).getVisibility());
		// A prepared row carries the pre-carte icon and today's date as its meal date.
		assertEquals("到店日期：" + LocalDate.now(), text(marked, R.id.lblmealDate));
	}

	@Test
	public void historyPagesPastCartesWithTheirRowActions() {
		OrderActivity o = openOrders();
		click(root(o), R.id.lblMenu);
		// The history screen is opened from the more menu's popup.
		click(popup().getContentView(), R.id.lblHistoryFoods);
		OrderHistoryActivity h = start(OrderHistoryActivity.class, waitForStarted(o, OrderHistoryActivity.class));
		OrderHistoryAdapter past = h.adapter;
		waitUntil(() -> past.getCount() == 10);
		pullList(h.listView, false);
		// History pages like the confirmed list: 10 rows, 14 after page 2, and 10 again after a
		// pull down.
		waitUntil(() -> past.getCount() == 14);
		pullList(h.listView, true);
		waitUntil(() -> past.getCount() == 10);

		View paid = row(past, "5019-0");
		assertEquals(R.drawable.pay_mode_bank_card, icon(paid));
		click(paid, R.id.payStatus);
		Dialog info = waitForDialog(d -> d instanceof PayInfoDialog);
		// Tapping the pay status opens the pay details, which name the pay mode.
		assertTrue(text(root(info), R.id.lblContent).contains("支付方式：银行卡"));
		click(paid, R.id.lblPhone);
		((ListView) waitForDialog(x -> x instanceof ListSelectDialog).findViewById(R.id.lstItems)).performItemClick(null, 0, 0);
		assertEquals("tel:13900000005", shadowOf(h).getNextStartedActivity().getDataString());
		click(row(past, "5020-0"), R.id.pay_use_cash);
		// Cash payment gets the carte id alone, without the addition.
		assertEquals("5020", waitForStarted(h, CashPayActivity.class).getStringExtra("carteid"));

		// Detail, 取消订单 (result 7): the history keeps the row and shows it cancelled.
		click(row(past, "5020-0"), R.id.lblDetail);
		Intent request = waitForStarted(h, OrderDetailReadOnlyActivity.class);
		OrderDetailReadOnlyActivity d = start(OrderDetailReadOnlyActivity.class, request);
		waitUntil(() -> d.adapter.getCount() == 3);
		click(root(d), R.id.btnCancelOrder);
		answer(CANCEL_INFO, R.id.confirm_btn);
		returnTo(h, request, d);
		// Cancelling from history (result 7) keeps the row there but shows it as cancelled.
		assertEquals("已取消", text(row(past, "5020-0"), R.id.payStatus));
	}

	@Test
	public void tappingThePhoneDialsThePickedNumber() {
		OrderActivity o = openOrders();
		click(row(o.unConfirmedListAdapter, "5001-0"), R.id.lblPhone);
		Dialog pick = waitForDialog(d -> d instanceof ListSelectDialog);
		assertEquals("请选择拨打号码", text(root(pick), R.id.lblTitle1));
		ListView numbers = (ListView) pick.findViewById(R.id.lstItems);
		// This row offers a single number to dial.
		assertEquals(1, numbers.getCount());
		numbers.performItemClick(null, 0, 0);
		Intent dial = shadowOf(o).getNextStartedActivity();
		// The first started activity is the dial intent for the row's number.
		assertEquals(Intent.ACTION_DIAL + " tel:13900000002", dial.getAction() + " " + dial.getDataString());
		// Picking a number also closes the selection dialog.
		assertFalse(pick.isShowing());
	}

	@Test
	public void moreMenuOnEveryTabOpensTheFourScreens() {
		MainActivity main = loginToMain().get();
		int[] items = { R.id.lblHistoryFoods, R.id.lblReservation, R.id.lblExchange, R.id.lblSet };
		// items and screens are parallel: each menu entry opens the screen at the same index.
		List<Class<? extends Activity>> screens = List.of(OrderHistoryActivity.class, ReservationHistoryActivity.class,
				CouponHistoryActivity.class, SettingActivity.class);
		// The same more menu is checked on all four tabs; orders() also waits until the order
		// tab's lists have loaded.
		for (Activity a : List.<Activity>of(orders(main), openTab(main, R.id.channel2, MainActivity.TAB_TAG_RESERVATION),
				openTab(main, R.id.channel3, MainActivity.TAB_TAG_COUPON), openTab(main, R.id.channel4, MainActivity.TAB_TAG_MESSAGE))) {
			for (int i = 0; i < items.length; i++) {
				click(root(a), R.id.lblMenu);
				PopupWindow menu = popup();
				click(menu.getContentView(), items[i]);
				waitForStarted(a, screens.get(i));
				// Picking an entry also closes the popup.
				assertFalse(menu.isShowing());
			}
		}
	}
}
