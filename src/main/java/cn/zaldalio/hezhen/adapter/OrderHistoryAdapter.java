/*
 * Backs the order history list: getView binds each InfoRecord row to labels, status icons and
 * buttons, and one OrderHistoryItemClickListener per row is shared by that row's clickable views.
 * User actions go through InfoDialog confirmations and then WsHandler or CarteInfoRequest calls to
 * the server. Reply callbacks in this package, such as CancelAllCallback and PrepareCallback, call
 * package-private methods like updateStatusById and markOrderAdded to change rows in place. Each
 * of these row updates ends in notifyDataSetChanged, which also scans for repeated
 * carteid-addition pairs.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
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
import cn.zaldalio.hezhen.activity.OrderHistoryActivity;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.CarteInfoRequest;
import cn.zaldalio.hezhen.handler.WsHandler;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.util.FileLogger;
import cn.zaldalio.hezhen.util.Notifier;
import cn.zaldalio.hezhen.view.InfoDialog;
import cn.zaldalio.hezhen.view.PrintDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * List adapter for the order history screen. Each row is an InfoRecord identified by the pair
 * carteid (getCarteId) and addition (getAddition). Addition 0 is the main order; a positive addition is
 * an added order under the same carteid.
 */
public class OrderHistoryAdapter extends BaseAdapter {

	/**
	 * Raw-typed but read as InfoRecord everywhere; the caller's list is kept as given, so changes
	 * made by either side show up in both.
	 */
	@SuppressWarnings("rawtypes")
	private List orders;
	/**
	 * Package-visible so the callback and listener classes can show toasts and dialogs on it.
	 */
	OrderHistoryActivity activity;
	/**
	 * Loaded once in the constructor and started on the pay-status label of each unpaid row.
	 */
	private Animation flashAnimation;
	@SuppressWarnings("rawtypes")
	private Map statusMap = new HashMap();

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public OrderHistoryAdapter(OrderHistoryActivity activity, List orders) {
		super();
		this.activity = activity;
		// A null list becomes an empty one, so getCount and the loops never see null.
		if (orders == null) {
			this.orders = new ArrayList();
		} else {
			this.orders = orders;
		}

		// The same Animation instance is shared by all unpaid rows.
		flashAnimation = AnimationUtils.loadAnimation(activity, R.anim.risk_not_pay);
	}

	/**
	 * Asks for confirmation before sending the prepared request. The name shown is getOwner, or
	 * getOwnerId when getOwner is empty.
	 */
	final void confirmPrepared(final InfoRecord item) {
		String ownername = item.getOwner();
		String name = TextUtils.isEmpty(ownername) ? item.getOwnerId() : ownername;
		String msg = "已为顾客 (" + name + ") 准备好菜品了吗？";
		InfoDialog infoDialog = new InfoDialog(this.activity, "备菜确定", msg);
		// The confirm listener dismisses the dialog first and then calls sendPrepared.
		infoDialog.setConfirmButtonClickListener(new PreparedConfirmListener(this, item));
		infoDialog.setCancelButtonClickListener(new DismissOnClickListener(this));
		infoDialog.show();
	}

	/**
	 * Sends the prepared request for one carteid and addition, along with the row's waiter;
	 * PrepareCallback marks the row prepared when the reply arrives.
	 */
	final void sendPrepared(InfoRecord item) {
		new WsHandler(this.activity, App.WsMethod.wsMgrPreparedCarte).addParam("city", App.Global.getCity()).addParam("shopid", App.Global.getShopId())
				.addParam("carteid", item.getCarteId()).addParam("addition", item.getAddition())
				.addParam("waiter", item.getWaiter()).setListener(new PrepareCallback(this, item)).execute();
	}

	public List getOrders() {
		return this.orders;
	}

	/**
	 * Marks every row with this carteid, the main order and its additions alike, as paid (status
	 * 9) in cash (pay mode 3), which showPayStatus renders with the cash icon. A null carteid
	 * throws at equals.
	 */
	public void markPaid(String carteid) {
		for (InfoRecord item : (List<InfoRecord>) this.orders) {
			if (carteid.equals(item.getCarteId())) {
				item.setStatus("9");
				item.setPayMode("3");
			}
		}
		notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	public void addOrders(List orders) {
		this.orders.addAll(orders);
	}

	/**
	 * Like addOrders, this does not refresh the list on its own.
	 */
	public void clearOrders() {
		this.orders.clear();
	}

	public int getCount() {
		return this.orders.size();
	}

	public Object getItem(int position) {
		return this.orders.get(position);
	}

	/**
	 * The position serves as the id, so an id names a different row once rows are added or
	 * cleared.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View converView, ViewGroup parent) {
		final InfoRecord it = (InfoRecord) this.orders.get(position);
		int carteCountNum = 0;

		// Row views are recycled, so each view below is set in every branch; leaving one unset
		// would show the previous row's state.
		if (converView == null) {
			converView = View.inflate(this.activity, R.layout.item_order_complated, null);
		}

		// Shared by the cancel, phone, detail, printer, pay-status and cash-pay views of this row.
		final OrderHistoryItemClickListener itemClickListener = new OrderHistoryItemClickListener(this, it);

		// 加菜提示图标
		ImageView imgStatus = (ImageView) converView.findViewById(R.id.imgStatus);
		// A non-numeric addition leaves carteCountNum at 0, so the added-order icon is hidden
		// instead of the row failing.
		try {
			carteCountNum = Integer.parseInt(it.getAddition());
		} catch (Exception localException1) {
		}

		String status = it.getStatus();

		if (carteCountNum > 0) {
			imgStatus.setVisibility(View.VISIBLE);
		} else {
			imgStatus.setVisibility(View.GONE);
		}

		View btnCancelLayout = converView.findViewById(R.id.btnCancelLayout);
		if ((!StringUtils.isEmpty(it.getOrderId())) && (!"0".equals(it.getOrderId())) && (!"2".equals(status))
				&& (!"9".equals(it.getStatus()))) {
			btnCancelLayout.setVisibility(View.GONE);
		} else {
			btnCancelLayout.setVisibility(View.GONE);
		}
		Button btnCancel = (Button) converView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(itemClickListener);

		TextView lblPhone = (TextView) converView.findViewById(R.id.lblPhone);
		lblPhone.setOnClickListener(itemClickListener);

		TextView lblDetail = (TextView) converView.findViewById(R.id.lblDetail);
		lblDetail.setOnClickListener(itemClickListener);

		TextView lblPrinter = (TextView) converView.findViewById(R.id.lblPrinter);
		lblPrinter.setOnClickListener(itemClickListener);

		TextView payStatus = (TextView) converView.findViewById(R.id.payStatus);
		payStatus.setOnClickListener(itemClickListener);

		TextView lblorderid = (TextView) converView.findViewById(R.id.lblorderid);
		lblorderid.setText(new StringBuilder(String.valueOf(it.getCarteId())).append("-").append(it.getAddition()).toString());

		// A reservation is a row whose orderId is non-empty and not "0"; only reservations show
		// the reservation icon. The label reads NO：shop-carteid-addition, for example NO：12-345-0.
		if ((!StringUtils.isEmpty(it.getOrderId())) && (!"0".equals(it.getOrderId()))) {
			lblorderid.setText("NO：" + App.Global.getShopId() + "-" + it.getCarteId() + "-" + it.getAddition());
			converView.findViewById(R.id.reservation_icon).setVisibility(View.VISIBLE);
		} else {
			lblorderid.setText("NO：" + App.Global.getShopId() + "-" + it.getCarteId() + "-" + it.getAddition());
			converView.findViewById(R.id.reservation_icon).setVisibility(View.GONE);
		}

		Button btnPay = (Button) converView.findViewById(R.id.pay_use_cash);
		// The cash button appears only for unpaid main orders (status 1, addition 0). Here
		// getAddition must parse as an integer.
		if (("1".equals(it.getStatus())) && (Integer.valueOf(it.getAddition()).intValue() == 0)) {
			btnPay.setVisibility(View.VISIBLE);
			btnPay.setOnClickListener(itemClickListener);
		} else {
			btnPay.setVisibility(View.GONE);
		}

		// Sets the status text, colour and icon, and starts the flash for unpaid rows.
		showPayStatus(payStatus, it);

		// An isPreCarte of 1 marks the order as prepared; markOrderAdded sets it.
		if (it.getIsPreCarte() == 1) {
			converView.findViewById(R.id.pre_carte_icon).setVisibility(View.VISIBLE);
		} else {
			converView.findViewById(R.id.pre_carte_icon).setVisibility(View.GONE);
		}

		// 备菜按钮
		converView.findViewById(R.id.carte_prepared).setVisibility(View.GONE);
		TextView lblProcessman = (TextView) converView.findViewById(R.id.lblProcessman);
		lblProcessman.setText("处理人：" + it.getWaiter());
		// Shows the owner id followed by the owner name in brackets.
		lblPhone.setText(it.getOwnerId() + "(" + it.getOwner() + ")");
		TextView lblDate = (TextView) converView.findViewById(R.id.lblDate);
		lblDate.setText("下单日期：" + it.getDate());
		TextView lblTime = (TextView) converView.findViewById(R.id.lblTime);
		lblTime.setText("下单时间：" + it.getTime());
		TextView lblSeat = (TextView) converView.findViewById(R.id.lblSeat);
		lblSeat.setText("坐席：" + it.getRoom());
		TextView lblPerson = (TextView) converView.findViewById(R.id.lblPerson);
		lblPerson.setText("用餐人数：" + it.getPeople() + "人");

		/**
		 * 到店日期
		 * **/
		showArrivalTime(converView, it);

		return converView;
	}

	/**
	 * 预约单显示到店时间
	 */
	private void showArrivalTime(View convertview, InfoRecord item) {
		// Reservations (getOrderId not "0") show their meal date and time. Prepared orders show
		// their pre-meal date and time. getOrderId must be non-null here.
		TextView lblmealDate = (TextView) convertview.findViewById(R.id.lblmealDate);
		TextView lblmealTime = (TextView) convertview.findViewById(R.id.lblmealTime);

		if (!item.getOrderId().equals("0")) {
			lblmealDate.setVisibility(View.VISIBLE);
			lblmealTime.setVisibility(View.VISIBLE);

			lblmealDate.setText("到店日期：" + item.getMealDate());
			lblmealTime.setText("到店时间：" + item.getMealTime());
		} else if (item.getIsPreCarte() == 1)
		{
			lblmealDate.setVisibility(View.VISIBLE);
			lblmealTime.setVisibility(View.VISIBLE);

			lblmealDate.setText("到店日期：" + item.getPreMealDate());
			lblmealTime.setText("到店时间：" + item.getPreMealTime());

		} else {// 不显示到店时间
			lblmealDate.setVisibility(View.GONE);
			lblmealTime.setVisibility(View.GONE);
		}

	}

	/**
	 * 显示支付状态
	 */
	private void showPayStatus(TextView txtstatus, InfoRecord item) {
		// The label is recycled with its row, so a flash started for an unpaid row must be stopped
		// before rebinding.
		txtstatus.clearAnimation();
		// 9支付完成 1未支付 2已取消
		if ("9".equals(item.getStatus())) {
			// Pay modes 0 to 6 each pick an icon; any other mode leaves the label's text and icon
			// as they were.
			if ("0".equals(item.getPayMode())) {
				setStatusView(txtstatus, "已支付", R.color.gray, R.drawable.alipay);
			} else if ("2".equals(item.getPayMode())) {
				setStatusView(txtstatus, "已支付", R.color.gray, R.drawable.unionpay);
			} else if ("3".equals(item.getPayMode())) {
				setStatusView(txtstatus, "已支付", R.color.gray, R.drawable.cash);
			} else if ("1".equals(item.getPayMode())) {
				setStatusView(txtstatus, "已支付", R.color.gray, R.drawable.weixin);
			} else if ("4".equals(item.getPayMode())) {
				setStatusView(txtstatus, "已支付", R.color.gray, R.drawable.pay_mode_bank_card);
			} else if ("5".equals(item.getPayMode())) {
				setStatusView(txtstatus, "已支付", R.color.gray, R.drawable.pay_mode_pos);
			} else if ("6".equals(item.getPayMode())) {
				setStatusView(txtstatus, "已支付", R.color.gray, R.drawable.pay_mode_other);
			}
		} else if ("1".equals(item.getStatus())) {
			setStatusView(txtstatus, "未支付", R.color.chocolate, R.drawable.risk_red);
			txtstatus.startAnimation(flashAnimation);
		} else if ("2".equals(item.getStatus())) {
			setStatusView(txtstatus, "已取消", R.color.yellow, R.drawable.delete_red);
		} else {
			// Any status other than 9, 1 or 2, null included, shows 无法支付.
			setStatusView(txtstatus, "无法支付", R.color.yellow, R.drawable.risk_yellow);
		}
	}

	private void setStatusView(TextView txtView, String string, int textColor, int icon) {
		txtView.setText(string);
		// Resource ids are resolved against the activity's resources.
		txtView.setTextColor(activity.getResources().getColor(textColor));
		Drawable drawable = activity.getResources().getDrawable(icon);
		/// 这一步必须要做,否则不会显示.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		txtView.setCompoundDrawables(drawable, null, null, null);
	}

	/***
	 * 打印即时单
	 */
	void printOrder(InfoRecord item) {
		// 打印是否成功不做判断.
		new PrintDialog(activity, item.getCarteId(), item.getAddition(), item.getStatus()).show();
	}

	/**
	 * 加载需要支付的总额
	 */
	final void loadCarteAmount(InfoRecord item, String ownerId, String room, String people, int calMode) {
		// Addition is sent empty, so the amount is asked for the whole carteid. CashPayLauncher
		// receives the result together with the owner, room, people and calc mode.
		WsHandler handler = new WsHandler(this.activity, App.WsMethod.wsGetCarteAmount);
		handler.addParam("city", App.Global.getCity()).addParam("shopid", App.Global.getShopId())
				.addParam("carteid", item.getCarteId()).addParam("addition", "");
		handler.setListener(new CashPayLauncher(this, item, ownerId, room, people, calMode));
		handler.execute();
	}

	/**
	 * Cancels only the first row that matches both carteid and addition. Null arguments count as
	 * "0", so (null, null) targets row 0-0.
	 */
	void updateOrderStatus(String carteid, String addition) {
		if (carteid == null)
			carteid = "0";
		if (addition == null)
			addition = "0";
		for (InfoRecord item : (List<InfoRecord>) this.orders) {
			if ((carteid.equals(item.getCarteId())) && (addition.equals(item.getAddition()))) {
				item.setStatus("2");
				break;
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * 取消本条信息
	 */
	void cancelCarte(DialogInterface dialog, final InfoRecord item) {
		// Sends userid, addition, carteid, ownerid and shopid to the single-cancel method;
		// CancelCarteCallback receives the reply.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", App.Global.getUserId()));
		params.add(new BasicNameValuePair("addition", item.getAddition()));
		params.add(new BasicNameValuePair("carteid", item.getCarteId()));
		params.add(new BasicNameValuePair("ownerid", item.getOwnerId()));
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		WsHandler handler = new WsHandler(this.activity, App.WsMethod.wsMgrCancelCarte, params);
		handler.setListener(new CancelCarteCallback(this, item));
		handler.execute();
	}

	/**
	 * 取消所有信息
	 */
	void cancelAllCartes(DialogInterface dialog, InfoRecord item) {
		// No addition is sent here, unlike cancelCarte, so the request covers the whole carteid;
		// CancelAllCallback then marks every row with that carteid as cancelled.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", App.Global.getUserId()));
		params.add(new BasicNameValuePair("carteid", item.getCarteId()));
		params.add(new BasicNameValuePair("ownerid", item.getOwnerId()));
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		WsHandler handler = new WsHandler(this.activity, App.WsMethod.wsMgrCancelAllCarte, params);
		handler.setListener(new CancelAllCallback(this, item));
		handler.execute();
	}

	/**
	 * 已支付订单显示支付信息
	 */
	void showPayInfo(InfoRecord item) {
		// Only paid rows query the server; for any other status the call does nothing and shows no
		// message.
		if ("9".equals(item.getStatus())) {
			WsHandler handler = new WsHandler(this.activity, App.WsMethod.wsGetPayInfo).addParam("shopid", App.Global.getShopId())
					.addParam("city", App.Global.getCity()).addParam("carteid", item.getCarteId());
			handler.setListener(new PayInfoCallback(this));
			handler.execute();
		}
	}

	/**
	 * 更新状态
	 */
	void updateStatusById(String id) {
		// Unlike updateOrderStatus, this goes through the whole list, so the main order and all of
		// its additions become status 2.
		if (id == null)
			id = "0";
		for (InfoRecord it : (List<InfoRecord>) this.orders) {
			if (!id.equals(it.getCarteId()))
				continue;
			it.setStatus("2");
		}

		notifyDataSetChanged();
	}

	/**
	 * Sets isPreCarte to 1 on every row that matches both carteid and addition; getView then shows
	 * the prepared icon and the pre-meal date and time. A null carteid throws at equals.
	 */
	void markOrderAdded(String carteid, String addition) {
		for (InfoRecord it : (List<InfoRecord>) this.orders) {
			if ((carteid.equals(it.getCarteId())) && (addition.equals(it.getAddition()))) {
				it.setIsPreCarte(1);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Requests the details for this carteid and addition; CashPayListener receives the result
	 * together with the request object itself.
	 */
	final void payByCash(InfoRecord item) {
		List params = new ArrayList();
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		params.add(new BasicNameValuePair("carteid", item.getCarteId()));
		params.add(new BasicNameValuePair("addition", item.getAddition()));
		CarteInfoRequest request = new CarteInfoRequest(this.activity, params);
		request.setListener(new CashPayListener(this, item, request));
		request.execute();
	}

	/**
	 * Every refresh also runs warnDuplicateOrders, which compares all pairs of rows.
	 */
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		warnDuplicateOrders();
	}

	/**
	 * Returns true as soon as a row with this carteid has an addition above 0. A matching row
	 * whose addition is non-numeric throws NumberFormatException.
	 */
	private boolean hasAddition(String carteid) {
		boolean add = false;

		for (InfoRecord it : (List<InfoRecord>) this.orders) {
			if (!it.getCarteId().equals(carteid))
				continue;
			int intAddition = Integer.valueOf(it.getAddition()).intValue();
			if (intAddition <= 0)
				continue;
			add = true;
			break;
		}

		return add;
	}

	/**
	 * Collects the unpaid (status 1) rows of the item's carteid, main order included, keeping the
	 * first row for each addition value. For example, rows 7-0, 7-1 and 7-1 all unpaid give 7-0
	 * and 7-1. A row with a null status throws.
	 */
	final List findAdditions(InfoRecord item) {
		List additions = new ArrayList();
		for (InfoRecord it : (List<InfoRecord>) this.orders) {
			if ((!item.getCarteId().equals(it.getCarteId())) || (!it.getStatus().equals("1")))
				continue;
			boolean exists = false;
			for (InfoRecord kept : (List<InfoRecord>) additions) {
				if (!kept.getAddition().equals(it.getAddition()))
					continue;
				exists = true;
				break;
			}

			if (!exists) {
				additions.add(it);
			}

		}

		return additions;
	}

	/**
	 * Only a main order that has rows with positive additions gets the warning that its additions
	 * are cancelled too; every other case uses order_cancel_info. The confirm listener then picks
	 * cancelAllCartes or cancelCarte by the same addition test.
	 */
	void confirmCancelOrder(InfoRecord item) {
		String msg;
		if (Integer.valueOf(item.getAddition()).intValue() == 0) {
			boolean add = hasAddition(item.getCarteId());
			if (add) {
				msg = "取消此订单将同时取消所有的加单。";
			} else {
				msg = this.activity.getResources().getString(R.string.order_cancel_info);
			}
		} else {
			msg = this.activity.getResources().getString(R.string.order_cancel_info);
		}

		InfoDialog infoDialog = new InfoDialog(this.activity, "提示", msg);
		infoDialog.setCancelButtonClickListener(new CancelOnClickListener(this));
		infoDialog.setConfirmButtonClickListener(new CancelOrderConfirmListener(this, item));
		infoDialog.show();
	}

	/**
	 * Each row is compared with every row, itself included, so a count of 1 is normal. Every row
	 * in a repeated group logs and toasts, so three rows of 345-1 give three warnings, each
	 * reading 重复(3). A null carteid or addition throws.
	 */
	private void warnDuplicateOrders() {
		for (InfoRecord i : (List<InfoRecord>) this.orders) {
			int count = 0;
			for (InfoRecord j : (List<InfoRecord>) this.orders) {
				if ((!i.getCarteId().equals(j.getCarteId())) || (!i.getAddition().equals(j.getAddition())))
					continue;
				count++;
			}

			if (count > 1) {
				FileLogger.appendLog("**********" + i.getCarteId() + "-" + i.getAddition() + " 重复(" + count + ")！！！！");

				Notifier.showToast(this.activity, new StringBuilder(String.valueOf(i.getCarteId())).append("-")
						.append(i.getAddition()).append(" 重复(").append(count).append(")！！！！").toString());
			}
		}
	}
}
