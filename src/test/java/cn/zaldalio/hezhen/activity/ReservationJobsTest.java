/*
 * Exercises the reservations tab and the reservation history screen through their adapters and
 * views. The tests cover the pending and confirmed lists, paging by pulling the list, switching
 * the confirmed filter between the user's own and all, confirming with a seat, cancelling,
 * dialling a guest and reloading history. Rows are bound fresh from the adapters and read field by
 * field, so assertions depend on the order the service returns. Every step that reaches the
 * service is followed by a wait on counts, toasts or visibility, because results arrive
 * asynchronously.
 */
package cn.zaldalio.hezhen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.zaldalio.hezhen.AppTestBase;
import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.view.InfoDialog;
import cn.zaldalio.hezhen.view.ListSelectDialog;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: the reservations tab (预约) and the reservation history. */
public class ReservationJobsTest extends AppTestBase {

	/**
	 * Opens the tab through its channel button and looks its activity up by the matching tag.
	 */
	static ReservationActivity openReservations(MainActivity main) {
		return openTab(main, R.id.channel2, MainActivity.TAB_TAG_RESERVATION);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The texts of a field over all rows of a list, joined by "|". */
	static String column(BaseAdapter adapter, int id) {
		// Rows "a" and "b" give "a|b"; the separator goes before every row but the first, and an
		// empty adapter gives "".
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is bound fresh, so the string reflects the adapter's current data.
			b.append(i == 0 ? "" : "|").append(text(adapter.getView(i, null, null), id));
		}
		return b.toString();
	}

	@Test
	public void listsShowPendingAndPageConfirmedMineOrAll() {
		ReservationActivity r = openReservations(loginToMain().get());
		// Both lists load by themselves when the tab opens; the first confirmed page holds 10
		// rows.
		waitUntil(() -> r.unConfirmedListAdapter.getCount() == 4 && r.confirmedListAdapter.getCount() == 10);
		View first = r.unConfirmedListAdapter.getView(0, null, null);
		assertEquals("NO：13900000003-7003", text(first, R.id.lblorderid));
		assertEquals("13900000003(赵先生)", text(first, R.id.lblPhone));
		// The pending row is for today, so it is compared with LocalDate.now() rather than a fixed
		// value.
		assertEquals("预约日期：" + LocalDate.now(), text(first, R.id.lblDate));
		assertEquals("到店时间：19:00", text(first, R.id.lblTime));
		assertEquals("订餐时段：晚餐", text(first, R.id.lblTimeRange));
		assertEquals("用餐人数：2人", text(first, R.id.lblPerson));
		// A cancelled reservation stays in the pending list with a disabled button.
		Button cancelled = r.unConfirmedListAdapter.getView(3, null, null).findViewById(R.id.btnCancel);
		assertEquals("已取消", cancelled.getText().toString());
		assertFalse(cancelled.isEnabled());

		// 已确认, 我的处理: 11 rows of 张三, page by page
		View mine = r.confirmedListAdapter.getView(0, null, null);
		assertEquals("NO：13900000011-7006", text(mine, R.id.lblorderid));
		assertEquals("座席：B02", text(mine, R.id.lblSeat));
		assertEquals("用餐人数：4人", text(mine, R.id.lblPerson));
		assertEquals("处理人：张三", text(mine, R.id.lblProcessman));
		// The pull appends page two: 10 + 1 = 11.
		pullList(r.confirmedListView, false);
		waitUntil(() -> r.confirmedListAdapter.getCount() == 11);
		assertTrue(column(r.confirmedListAdapter, R.id.lblorderid).endsWith("-7015"));
		// A further pull finds nothing, so the list keeps its 11 rows.
		pullList(r.confirmedListView, false);
		waitForToast("已没有更多数据");
		assertEquals(11, r.confirmedListAdapter.getCount());
		// A pull down reloads from page one, dropping back to 10.
		pullList(r.confirmedListView, true);
		waitUntil(() -> r.confirmedListAdapter.getCount() == 10);

		// 全部: a tap on the kind tab opens its menu
		click(r.getWindow().getDecorView(), R.id.radio1);
		click(r.popupView, R.id.lblMenu2);
		assertEquals("全部", r.radioMenu.getText().toString());
		// A row handled by another staff member shows the list has reloaded under the new filter.
		waitUntil(() -> column(r.confirmedListAdapter, R.id.lblProcessman).contains("李四"));
		assertEquals(10, r.confirmedListAdapter.getCount());
		// All holds 13 rows: 10 on page one and 3 on page two.
		pullList(r.confirmedListView, false);
		waitUntil(() -> r.confirmedListAdapter.getCount() == 13);
		// Refresh reloads page one only, whatever was paged in.
		click(r.getWindow().getDecorView(), R.id.lblRefresh);
		waitUntil(() -> r.confirmedListAdapter.getCount() == 10);
		assertTrue(column(r.confirmedListAdapter, R.id.lblorderid).contains("-7017"));
	}

	@Test
	public void aFilterWithNoReservationsEmptiesTheListAndShowsTheEmptyView() {
		// 赵六 has confirmed no reservations: 全部 lists the shop's, 我的处理 none.
		LoginActivity login = login("13800000004", PASSWORD).get();
		ReservationActivity r = openReservations(
				Robolectric.buildActivity(MainActivity.class, waitForStarted(login, MainActivity.class)).setup().get());
		// Switching to all and waiting for its full page first means the later empty result can't
		// be the list's initial state.
		click(r.getWindow().getDecorView(), R.id.radio1);
		click(r.popupView, R.id.lblMenu2);
		waitUntil(() -> r.confirmedListAdapter.getCount() == 10);
		// Back to the user's own filter, which has no rows: the list empties and the empty view
		// shows.
		click(r.getWindow().getDecorView(), R.id.radio1);
		click(r.popupView, R.id.lblMenu1);
		waitUntil(() -> r.confirmedEmptyView.getVisibility() == View.VISIBLE);
		assertEquals(0, r.confirmedListAdapter.getCount());
	}

	@Test
	public void confirmAsksSeatThenMovesRowToConfirmedPage() {
		// Shop 2001 has one pending reservation (8001), so confirming it empties the pending page.
		LoginActivity login = login("13800000003", "654321").get();
		ReservationActivity r = openReservations(
				Robolectric.buildActivity(MainActivity.class, waitForStarted(login, MainActivity.class)).setup().get());
		waitUntil(() -> r.unConfirmedListAdapter.getCount() == 1 && r.confirmedListAdapter.getCount() == 1);
		// performClick returns true only when a click listener ran, so this also checks the button
		// is wired.
		assertTrue(r.unConfirmedListAdapter.getView(0, null, null).findViewById(R.id.btnConfirm).performClick());
		// The seat dialog is found by its seat field.
		Dialog dialog = waitForDialog(d -> d.findViewById(R.id.txtSeat) != null);
		// Without a seat the confirm is refused and the dialog stays open.
		click(dialog.getWindow().getDecorView(), R.id.btnConfirm);
		assertTrue(ShadowToast.showedToast("请填写座位号"));
		assertTrue(dialog.isShowing());

		type(dialog.getWindow().getDecorView(), R.id.txtSeat, "H05");
		type(dialog.getWindow().getDecorView(), R.id.txtRemark, "靠窗 两位");
		// A seat and remark let the confirm go through.
		click(dialog.getWindow().getDecorView(), R.id.btnConfirm);
		waitForToast("预约已确认，座位：H05");
		waitUntil(() -> r.unConfirmedEmptyView.getVisibility() == View.VISIBLE
				&& column(r.confirmedListAdapter, R.id.lblorderid).contains("-8001"));
		// The pending list is empty and showPageIndex moves to 1 after the confirm.
		assertEquals(0, r.unConfirmedListAdapter.getCount());
		assertEquals(1, r.showPageIndex);
		View row = r.confirmedListAdapter.getView(0, null, null);
		assertEquals("NO：13900000006-8001", text(row, R.id.lblorderid));
		assertEquals("座席：H05", text(row, R.id.lblSeat));
		assertEquals("处理人：王五", text(row, R.id.lblProcessman));
	}

	@Test
	public void cancelAsksThenServiceMarksItCancelled() {
		ReservationActivity r = openReservations(loginToMain().get());
		waitUntil(() -> r.unConfirmedListAdapter.getCount() == 4);
		// 7001 (刘女士) is the second row
		assertTrue(r.unConfirmedListAdapter.getView(1, null, null).findViewById(R.id.btnCancel).performClick());
		// Nothing is sent until the InfoDialog's confirm button.
		Dialog ask = waitForDialog(d -> d instanceof InfoDialog);
		assertEquals("确定要取消此预约吗？", text(ask.getWindow().getDecorView(), R.id.lblContent));
		click(ask.getWindow().getDecorView(), R.id.confirm_btn);
		waitForToast("预约已取消");
		// The count stays 4: rows 1 and 3 both show the cancelled label, the one just cancelled
		// and the one cancelled before.
		waitUntil(() -> r.unConfirmedListAdapter.getCount() == 4
				&& "已取消|已取消".equals(text(r.unConfirmedListAdapter.getView(1, null, null), R.id.btnCancel)
						+ "|" + text(r.unConfirmedListAdapter.getView(3, null, null), R.id.btnCancel)));
		// Position 1 still holds the same reservation, so cancelling did not reorder the list.
		assertEquals("NO：13900000002-7001", text(r.unConfirmedListAdapter.getView(1, null, null), R.id.lblorderid));
	}

	@Test
	public void phoneOnRowOpensDialerForPickedNumber() {
		ReservationActivity r = openReservations(loginToMain().get());
		waitUntil(() -> r.unConfirmedListAdapter.getCount() == 4);
		assertTrue(r.unConfirmedListAdapter.getView(0, null, null).findViewById(R.id.lblPhone).performClick());
		// The picker offers one number for this guest.
		Dialog pick = waitForDialog(d -> d instanceof ListSelectDialog);
		ListView phones = pick.findViewById(R.id.lstItems);
		assertEquals(1, phones.getCount());
		// A null view still fires the item-click listener for position 0.
		phones.performItemClick(null, 0, 0);
		// Robolectric records the started intent instead of launching it; ACTION_DIAL fills in the
		// number without placing a call.
		Intent dial = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900000003", dial.getData().toString());
		// Picking a number closes the picker.
		assertFalse(pick.isShowing());
	}

	@Test
	public void historyListsPastReservationsAndReloads() {
		ReservationActivity r = openReservations(loginToMain().get());
		click(r.getWindow().getDecorView(), R.id.lblMenu);
		// The history screen is reached from the tab's menu popup and built from the intent it
		// fired.
		click(r.popupView, R.id.lblReservation);
		ReservationHistoryActivity h = Robolectric.buildActivity(ReservationHistoryActivity.class,
				waitForStarted(r, ReservationHistoryActivity.class)).setup().get();
		// History has 4 rows, all on one page.
		waitUntil(() -> h.adapter.getCount() == 4);
		assertEquals("13900000002-7020|13900000005-7021|13900000001-7022|13900000004-7023",
				column(h.adapter, R.id.lblorderid).replace("NO：", ""));
		View row = h.adapter.getView(0, null, null);
		// History rows are from the day before today.
		assertEquals("预约日期：" + LocalDate.now().minusDays(1), text(row, R.id.lblDate));
		assertEquals("座席：A04", text(row, R.id.lblSeat));
		assertEquals("用餐人数：4人", text(row, R.id.lblPerson));
		assertEquals("处理人：张三", text(row, R.id.lblProcessman));
		// A pull down reloads; the header hiding marks the reload finished, and the count stays 4.
		pullList(h.listView, true);
		waitUntil(() -> !h.listView.isHeaderShown());
		assertEquals(4, h.adapter.getCount());
		// A pull up asks for page two, which is empty: a toast and no change.
		pullList(h.listView, false);
		waitForToast("未查询到相关数据");
		assertEquals(4, h.adapter.getCount());
	}
}
