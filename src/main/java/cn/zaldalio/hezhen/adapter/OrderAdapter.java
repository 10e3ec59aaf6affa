/*
 * List adapter for order records. Rows are inflated from one of two layouts chosen by the type
 * passed in, bound with customer, time, seat, id and status details, and every clickable control
 * in a row goes to one shared OrderClickListener. The adapter also starts the server calls behind
 * those controls (cancel, cancel all, mark prepared, cash pay, amount and pay-info lookups)
 * through WsHandler or CarteInfoRequest, giving each call a listener object that receives this
 * adapter. The order list is shared with the caller and changed in place, and notifyDataSetChanged
 * is overridden so each refresh also runs the duplicate check.
 */
package cn.zaldalio.hezhen.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.CarteInfoRequest;
import cn.zaldalio.hezhen.handler.WsHandler;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.FileLogger;
import cn.zaldalio.hezhen.util.Notifier;
import cn.zaldalio.hezhen.view.InfoDialog;
import cn.zaldalio.hezhen.view.PrintDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;

public class OrderAdapter extends BaseAdapter {
	Activity context;
	private List orders;
	private ViewPager pager;
	/**
	 * 1 selects the uncomplate layout with cancel and process buttons; any other value selects the
	 * complated layout, whose pay, prepared, detail, printer and status controls are bound in
	 * getView.
	 */
	private int orderType = 1;
	private Map cache = new HashMap();
	/**
	 * Loaded once and reused for every unpaid status label; bindStatus clears it before each
	 * rebind so a recycled label stops animating.
	 */
	private Animation riskAnimation;

	public OrderAdapter(Activity context, List orders, int type, ViewPager vp) {
		this.context = context;
		pager = vp;
		// A null list becomes an empty one; a non-null list is kept, not copied, so removals made
		// through this adapter show up in the caller's list.
		if (orders == null) {
			this.orders = new ArrayList();
		} else {
			this.orders = orders;
		}

		orderType = type;
		riskAnimation = AnimationUtils.loadAnimation(context, R.anim.risk_not_pay);
	}

	/**
	 * Sends no addition, so the request covers every order under the carte. CancelAllOrdersDoneListener
	 * receives the dialog to close.
	 */
	void cancelAllOrders(DialogInterface dialog, InfoRecord order) {
		// userid and shopid come from App.Global state at call time, not from the order, so they
		// reflect whoever is signed in when the dialog is confirmed.
		List params = new ArrayList();
		params.add(new BasicNameValuePair("userid", App.Global.getUserId()));
		params.add(new BasicNameValuePair("carteid", order.getCarteId()));
		params.add(new BasicNameValuePair("ownerid", order.getOwnerId()));
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		WsHandler handler = new WsHandler(context, App.WsMethod.wsMgrCancelAllCarte, params);
		handler.setListener(new CancelAllOrdersDoneListener(this, order, dialog));
		handler.execute();
	}

	/**
	 * A reservation other than "0" wins over a pre-carte; a null or empty one counts as none. For
	 * example, reservation "1" with preCarte 1 shows the reserve date and time, not the pre-carte ones.
	 */
	private void bindTimes(View view, InfoRecord order) {
		TextView lblmealDate = (TextView) view.findViewById(R.id.lblmealDate);
		TextView lblmealTime = (TextView) view.findViewById(R.id.lblmealTime);

		if (!StringUtils.isEmpty(order.getOrderId()) && !"0".equals(order.getOrderId())) {
			lblmealDate.setVisibility(View.VISIBLE);
			lblmealTime.setVisibility(View.VISIBLE);
			lblmealDate.setText("到店日期：" + order.getMealDate());
			lblmealTime.setText("到店时间：" + order.getMealTime());
		} else {
			if (order.getIsPreCarte() == 1) {
				lblmealDate.setVisibility(View.VISIBLE);
				lblmealTime.setVisibility(View.VISIBLE);
				lblmealDate.setText("到店日期：" + order.getPreMealDate());
				lblmealTime.setText("到店时间：" + order.getPreMealTime());
			} else {
				// Neither a reservation nor a pre-carte: both labels are hidden so a recycled row
				// cannot keep stale times.
				lblmealDate.setVisibility(View.GONE);
				lblmealTime.setVisibility(View.GONE);
			}
		}
	}

	private void bindStatus(TextView textView, InfoRecord record) {
		// Clears any running animation first, because rows are recycled and only the unpaid branch
		// starts it again.
		textView.clearAnimation();
		if ("9".equals(record.getStatus())) {
			// Status "9" gets the paid label with an icon chosen by pay mode "0" to "6"; any other
			// pay mode leaves the label with whatever text, color and icon it last had.
			if ("0".equals(record.getPayMode())) {
				setStatusLabel(textView, "已支付", R.color.gray, R.drawable.alipay);
			} else if ("2".equals(record.getPayMode())) {
				setStatusLabel(textView, "已支付", R.color.gray, R.drawable.unionpay);
			} else if ("3".equals(record.getPayMode())) {
				setStatusLabel(textView, "已支付", R.color.gray, R.drawable.cash);
			} else if ("1".equals(record.getPayMode())) {
				setStatusLabel(textView, "已支付", R.color.gray, R.drawable.weixin);
			} else if ("4".equals(record.getPayMode())) {
				setStatusLabel(textView, "已支付", R.color.gray, R.drawable.pay_mode_bank_card);
			} else if ("5".equals(record.getPayMode())) {
				setStatusLabel(textView, "已支付", R.color.gray, R.drawable.pay_mode_pos);
			} else if ("6".equals(record.getPayMode())) {
				setStatusLabel(textView, "已支付", R.color.gray, R.drawable.pay_mode_other);
			}
		} else if ("1".equals(record.getStatus())) {
			setStatusLabel(textView, "未支付", R.color.chocolate, R.drawable.risk_red);
			textView.startAnimation(riskAnimation);
		} else if ("2".equals(record.getStatus())) {
			setStatusLabel(textView, "已取消", R.color.yellow, R.drawable.delete_red);
		} else {
			setStatusLabel(textView, "无法支付", R.color.yellow, R.drawable.risk_yellow);
		}
	}

	private void setStatusLabel(TextView lblStatus, String text, int textColor, int icon) {
		lblStatus.setText(text);
		lblStatus.setTextColor(context.getResources().getColor(textColor));
		Drawable drawable = context.getResources().getDrawable(icon);
		// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
		// to its minimum size first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		lblStatus.setCompoundDrawables(drawable, null, null, null);
	}

	void printOrder(InfoRecord record) {
		new PrintDialog(context, record.getCarteId(), record.getAddition(), record.getStatus()).show();
	}

	/**
	 * The addition is always sent empty. The passed values are handed through to OrderCashPayLauncher
	 * unchanged.
	 */
	final void fetchAmount(InfoRecord order, String ownerId, String room, String people, int calMode) {
		// The carte id comes from the order; city and shop id come from App.Global at call time.
		WsHandler handler = new WsHandler(context, App.WsMethod.wsGetCarteAmount);
		handler.addParam("city", App.Global.getCity()).addParam("shopid", App.Global.getShopId())
				.addParam("carteid", order.getCarteId()).addParam("addition", "");
		handler.setListener(new OrderCashPayLauncher(this, order, ownerId, room, people, calMode));
		handler.execute();
	}

	// Removes the first order matching both ids; null ids count as "0".
	void removeFirstMatch(String carteid, String addition) {
		// For example, removeFirstMatch(null, "2") removes the first order with carte id "0" and
		// addition "2".
		if (carteid == null) {
			carteid = "0";
		}
		if (addition == null) {
			addition = "0";
		}

		InfoRecord ir = null;
		for (Iterator localIterator = orders.iterator(); localIterator.hasNext();) {
			InfoRecord item = (InfoRecord) localIterator.next();
			if (carteid.equals(item.getCarteId()) && addition.equals(item.getAddition())) {
				ir = item;
				break;
			}
		}

		// If no order matched, ir is still null, and List.remove(null) removes only a null element
		// if the list holds one; the adapter is notified either way.
		orders.remove(ir);
		notifyDataSetChanged();
	}

	void cancelOrder(DialogInterface dialog, InfoRecord order) {
		List params = new ArrayList();
		params.add(new BasicNameValuePair("userid", App.Global.getUserId()));
		params.add(new BasicNameValuePair("addition", order.getAddition()));
		params.add(new BasicNameValuePair("carteid", order.getCarteId()));
		params.add(new BasicNameValuePair("ownerid", order.getOwnerId()));
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		// Differs from cancelAllOrders by also sending the order's addition and by calling the
		// single-carte cancel method.
		WsHandler handler = new WsHandler(context, App.WsMethod.wsMgrCancelCarte, params);
		handler.setListener(new CancelOrderDoneListener(this, order, dialog));
		handler.execute();
	}

	// Removes the last order matching both ids.
	void removeLastMatch(String carteid, String addition) {
		// Unlike removeFirstMatch, the scan runs to the end so the last match is kept, and null
		// ids are not replaced: a null carteid throws NullPointerException.
		InfoRecord ir = null;
		for (Iterator localIterator = orders.iterator(); localIterator.hasNext();) {
			InfoRecord item = (InfoRecord) localIterator.next();
			if (carteid.equals(item.getCarteId()) && addition.equals(item.getAddition())) {
				ir = item;
			}
		}
		orders.remove(ir);
		notifyDataSetChanged();
	}

	void loadPayInfo(InfoRecord order) {
		// Only orders with status "9" start the pay-info request; for any other status the call
		// does nothing.
		if ("9".equals(order.getStatus())) {
			WsHandler handler = new WsHandler(context, App.WsMethod.wsGetPayInfo)
					.addParam("shopid", App.Global.getShopId()).addParam("city", App.Global.getCity())
					.addParam("carteid", order.getCarteId());
			handler.setListener(new PayNoticeListener(this));
			handler.execute();
		}
	}

	// Logs and reports orders that appear more than once in the list.
	private void checkDuplicates() {
		boolean passed = true;
		for (Iterator localIterator1 = orders.iterator(); localIterator1.hasNext();) {
			InfoRecord order = (InfoRecord) localIterator1.next();
			// match counts the order itself, so one occurrence gives 1 and only counts above 1 are
			// reported. An order that appears twice gives 2 for each copy, so it is logged and
			// shown as a toast twice.
			int match = 0;
			// Every pair is compared, so the cost grows with the square of the list size on every
			// refresh; a null carte id or addition throws.
			for (Iterator localIterator2 = orders.iterator(); localIterator2.hasNext();) {
				InfoRecord or = (InfoRecord) localIterator2.next();
				if (order.getCarteId().equals(or.getCarteId()) && order.getAddition().equals(or.getAddition())) {
					match++;
				}
			}

			if (match > 1) {
				passed = false;
				FileLogger.appendLog("**********" + order.getCarteId() + "-" + order.getAddition() + " 重复(" + match
						+ ")！！！！");
				Notifier.showToast(context, order.getCarteId() + "-" + order.getAddition() + " 重复(" + match + ")！！！！");
			}
		}
		// The whole list's toString is logged after every check, whether it passed or not.
		if (passed) {
			FileLogger.appendLog("数据正确" + orders.toString());
		} else {
			FileLogger.appendLog("数据重复" + orders.toString());
		}
	}

	void confirmCancel(final InfoRecord order) {
		String msg = context.getResources().getString(R.string.order_cancel_info);
		// Integer.valueOf throws NumberFormatException for a non-numeric addition. For example,
		// cancelling 12-0 while 12-1 is in the list shows the warning that its additional orders
		// are cancelled too, instead of the default string.
		if (Integer.valueOf(order.getAddition()).intValue() == 0) {
			if (hasAddition(order.getCarteId())) {
				msg = "取消此订单将同时取消所有的加单。";
			}
		}

		InfoDialog dialog = new InfoDialog(context, "提示", msg);
		dialog.setCancelButtonClickListener(new DismissDialogListener(this));
		dialog.setConfirmButtonClickListener(new OrderCancelConfirmListener(this, order));
		dialog.show();
	}

	private boolean hasAddition(String carteid) {
		boolean flag = false;
		for (Iterator localIterator = orders.iterator(); localIterator.hasNext();) {
			InfoRecord order = (InfoRecord) localIterator.next();
			// Returns true at the first order of this carte whose addition is above 0; the break
			// stops the scan there.
			if ((order.getCarteId().equals(carteid)) && (Integer.valueOf(order.getAddition()).intValue() > 0)) {
				flag = true;
				break;
			}
		}

		return flag;
	}

	void confirmPrepared(final InfoRecord order) {
		String name = order.getOwner();
		// Shows the owner's name when there is one, otherwise the owner id; TextUtils.isEmpty
		// treats null and "" alike.
		String msg = "已为顾客 (" + (TextUtils.isEmpty(name) ? order.getOwnerId() : name) + ") 准备好菜品了吗？";
		InfoDialog dialog = new InfoDialog(context, "备菜确定", msg);
		dialog.setConfirmButtonClickListener(new OrderPreparedConfirmListener(this, order));
		dialog.setCancelButtonClickListener(new CloseDialogListener(this));
		dialog.show();
	}

	void removeOrdersByCarte(String carteid) {
		if (carteid == null) {
			carteid = "0";
		}
		// Matches are collected first and removed afterwards with removeAll, because removing from
		// orders while iterating it would throw ConcurrentModificationException. Orders of the
		// carte are removed whatever their addition.
		List items = new ArrayList();
		for (Iterator localIterator = orders.iterator(); localIterator.hasNext();) {
			InfoRecord ir = (InfoRecord) localIterator.next();
			if (carteid.equals(ir.getCarteId())) {
				items.add(ir);
			}
		}

		orders.removeAll(items);
		notifyDataSetChanged();
	}

	final void markPrepared(InfoRecord order) {
		// Sends the order's waiter with its carte id and addition; PrepareDoneListener receives
		// this adapter and the order.
		WsHandler handler = new WsHandler(context, App.WsMethod.wsMgrPreparedCarte)
				.addParam("city", App.Global.getCity()).addParam("shopid", App.Global.getShopId())
				.addParam("carteid", order.getCarteId()).addParam("addition", order.getAddition())
				.addParam("waiter", order.getWaiter());
		handler.setListener(new PrepareDoneListener(this, order));
		handler.execute();
	}

	final void payByCash(InfoRecord order) {
		List params = new ArrayList();
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		params.add(new BasicNameValuePair("carteid", order.getCarteId()));
		params.add(new BasicNameValuePair("addition", order.getAddition()));
		// Uses CarteInfoRequest instead of WsHandler, and passes the request itself to
		// OrderCashPayListener along with the order.
		CarteInfoRequest request = new CarteInfoRequest(context, params);
		request.setListener(new OrderCashPayListener(this, order, request));
		request.execute();
	}

	final List collectUnpaidOrders(InfoRecord order) {
		// Collects the orders of the same carte with status "1", at most one per addition; a later
		// record whose addition is already collected is skipped. For example, 7-0 (status 1), 7-1
		// (status 1), 7-1 (status 1) and 7-2 (status 9) give 7-0 and the first 7-1.
		List orderIds = new ArrayList();
		for (Iterator localIterator1 = orders.iterator(); localIterator1.hasNext();) {
			InfoRecord o = (InfoRecord) localIterator1.next();
			if ((order.getCarteId().equals(o.getCarteId())) && (o.getStatus().equals("1"))) {
				boolean match = false;
				for (Iterator localIterator2 = orderIds.iterator(); localIterator2.hasNext();) {
					InfoRecord or = (InfoRecord) localIterator2.next();
					if (or.getAddition().equals(o.getAddition())) {
						match = true;
						break;
					}
				}

				if (!match) {
					orderIds.add(o);
				}
			}
		}

		return orderIds;
	}

	public List getOrders() {
		return orders;
	}

	public void payCash(String carteid) {
		// Removes every order of the carte, whatever its addition, then notifies and shows the
		// success toast; the toast appears even when nothing matched, and a null carteid throws.
		List rd = new ArrayList();
		for (Iterator localIterator = orders.iterator(); localIterator.hasNext();) {
			InfoRecord o = (InfoRecord) localIterator.next();
			if (carteid.equals(o.getCarteId())) {
				rd.add(o);
			}
		}

		orders.removeAll(rd);
		notifyDataSetChanged();
		AppHelper.showToast(context, context.getResources().getString(R.string.cash_pay_notify_success));
	}

	public void addOrders(List orders) {
		// Appends without notifying, so the duplicate check runs only at the next
		// notifyDataSetChanged.
		this.orders.addAll(orders);
	}

	public void clearOrders() {
		orders.clear();
	}

	public void markPaid(String carteid) {
		// Every order of the carte gets status "9" and pay mode "3", which bindStatus shows as
		// paid with the cash icon.
		for (Iterator localIterator = orders.iterator(); localIterator.hasNext();) {
			InfoRecord ir = (InfoRecord) localIterator.next();
			if (carteid.equals(ir.getCarteId())) {
				ir.setStatus("9");
				ir.setPayMode("3");
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an order's id changes when rows before it are
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InfoRecord item = (InfoRecord) orders.get(position);

		View v = convertView;
		// A recycled view already has the right layout, because orderType is set only in the
		// constructor and never changes.
		if (v == null) {
			if (orderType == 1)
				v = View.inflate(context, R.layout.item_order_uncomplate, null);
			else {
				v = View.inflate(context, R.layout.item_order_complated, null);
			}
		}

		TextView lblPhone = (TextView) v.findViewById(R.id.lblPhone);

		// One listener is created per bind and shared by every clickable control in the row.
		OrderClickListener ocl = new OrderClickListener(this, item);
		lblPhone.setOnClickListener(ocl);
		if (orderType == 1) {
			((Button) v.findViewById(R.id.btnCancel)).setOnClickListener(ocl);
			((Button) v.findViewById(R.id.btnProcess)).setOnClickListener(ocl);
		} else {
			((Button) v.findViewById(R.id.btnCancel)).setOnClickListener(ocl);

			((TextView) v.findViewById(R.id.lblDetail)).setOnClickListener(ocl);
			((TextView) v.findViewById(R.id.lblProcessman)).setText("处理人：" + item.getWaiter());
			((TextView) v.findViewById(R.id.lblPrinter)).setOnClickListener(ocl);
		}

		ImageView imgStatus = (ImageView) v.findViewById(R.id.imgStatus);
		// Integer.parseInt throws on a null or non-numeric addition; any addition above 0 shows
		// imgStatus.
		if (Integer.parseInt(item.getAddition()) > 0)
			imgStatus.setVisibility(View.VISIBLE);
		else {
			imgStatus.setVisibility(View.GONE);
		}
		lblPhone.setText(item.getOwnerId() + "(" + item.getOwner() + ")");
		((TextView) v.findViewById(R.id.lblDate)).setText("下单日期：" + item.getDate());
		((TextView) v.findViewById(R.id.lblTime)).setText("下单时间：" + item.getTime());
		((TextView) v.findViewById(R.id.lblSeat)).setText("坐席：" + item.getRoom());
		((TextView) v.findViewById(R.id.lblPerson)).setText("用餐人数：" + item.getPeople() + "人");
		TextView lblorderid = (TextView) v.findViewById(R.id.lblorderid);
		lblorderid.setText(item.getCarteId() + "-" + item.getAddition());
		// Both branches write the same id text and differ only in the reservation icon, which is
		// shown when the order id is non-empty and not "0".
		if ((StringUtils.isEmpty(item.getOrderId())) || ("0".equals(item.getOrderId()))) {
			lblorderid.setText("NO：" + App.Global.getShopId() + "-" + item.getCarteId() + "-" + item.getAddition());
			v.findViewById(R.id.reservation_icon).setVisibility(View.GONE);
		} else {
			lblorderid.setText("NO：" + App.Global.getShopId() + "-" + item.getCarteId() + "-" + item.getAddition());
			v.findViewById(R.id.reservation_icon).setVisibility(View.VISIBLE);
		}

		if (item.getIsPreCarte() == 1)
			v.findViewById(R.id.pre_carte_icon).setVisibility(View.VISIBLE);
		else {
			v.findViewById(R.id.pre_carte_icon).setVisibility(View.GONE);
		}
		// Only the second layout's pay, prepared, cancel-layout and status controls are bound
		// here.
		if (orderType != 1) {
			Button payUseCash = (Button) v.findViewById(R.id.pay_use_cash);
			Button carte_prepared = (Button) v.findViewById(R.id.carte_prepared);
			// A paid order shows the prepared button and hides cash pay. An unpaid base order
			// (addition 0) shows cash pay, and an unpaid order with an addition above 0 shows
			// neither.
			if ("9".equals(item.getStatus())) {
				payUseCash.setVisibility(View.GONE);
				carte_prepared.setVisibility(View.VISIBLE);
				carte_prepared.setOnClickListener(ocl);
			} else {
				carte_prepared.setVisibility(View.GONE);
				if (Integer.valueOf(item.getAddition()).intValue() > 0) {
					payUseCash.setVisibility(View.GONE);
				} else {
					payUseCash.setVisibility(View.VISIBLE);
					payUseCash.setOnClickListener(ocl);
				}
			}

			View btnLayout = v.findViewById(R.id.btnCancelLayout);
			if ((!StringUtils.isEmpty(item.getOrderId())) && (!"0".equals(item.getOrderId()))
					&& (!"2".equals(item.getStatus())) && (!"9".equals(item.getStatus())))
				btnLayout.setVisibility(View.GONE);
			else {
				btnLayout.setVisibility(View.GONE);
			}

			if (1 == item.getIsPreCarte()) {
				btnLayout.setVisibility(View.GONE);
			} else {
				btnLayout.setVisibility(View.GONE);
			}

			TextView payStatus = (TextView) v.findViewById(R.id.payStatus);
			payStatus.setOnClickListener(ocl);
			// bindStatus runs on every bind, so a recycled status label loses its old animation.
			bindStatus(payStatus, item);
		}

		// Runs for both layouts, so both must contain lblmealDate and lblmealTime, or the lookups
		// return null and binding throws.
		bindTimes(v, item);
		return v;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Every refresh, including those from the removal and payment helpers above, runs the
		// duplicate check and logs the whole list.
		checkDuplicates();
	}
}
