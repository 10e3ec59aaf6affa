/*
 * Shows appointment records (ItemRecord) as list rows, using one of two row layouts chosen by
 * mode, and opens the cancel and confirm dialogs for a row. getView connects each row's phone
 * label and both buttons to an AppointmentItemClickListener. That listener calls back into
 * showCancelDialog or showConfirmDialog, and the dialog listeners then send the web request and
 * refresh the hosting screen. The context is shared with every listener through the
 * package-visible field. It must be an Activity for the confirm dialog and a ReservationActivity
 * for the result listeners.
 */
package cn.zaldalio.hezhen.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.model.ItemRecord;
import cn.zaldalio.hezhen.view.InfoDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppointmentAdapter extends BaseAdapter {

	/**
	 * Package-visible so the listener classes in this package can reach it for dialogs, toasts and
	 * web requests.
	 */
	Context context;
	private List items;
	private ViewPager pager;
	private Map tags = new HashMap<String, Integer>();
	/**
	 * A value of 1 selects the unconfirmed-row layout and leaves the seat and handler labels
	 * unset; any other value uses the confirmed layout and fills them.
	 */
	private int mode = 1;

	public AppointmentAdapter(Context context, List items, int mode,
			ViewPager pager) {
		this.context = context;
		this.pager = pager;
		// A null list is replaced by an empty one so getCount, getView and addItems work without
		// null checks.
		if (items == null) {
			this.items = new ArrayList();
		} else {
			this.items = items;
		}
		this.mode = mode;

	}

	/**
	 * Yes/no prompt: its confirm button sends the cancel request for this record, and its cancel
	 * button only closes the prompt.
	 */
	void showCancelDialog(ItemRecord ord) {
		InfoDialog dialog = new InfoDialog(context, "提示",
				context.getResources().getString(R.string.appointment_cancel_info));
		dialog.setCancelButtonClickListener(new DismissClickListener(this));
		dialog.setConfirmButtonClickListener(new CancelOrderClickListener(this,
				ord));
		dialog.show();
	}

	/**
	 * Builds the seat and remark dialog for confirming ord. The context is cast to Activity to
	 * read the display size, so any other context type throws ClassCastException.
	 */
	final void showConfirmDialog(ItemRecord ord) { 
		final Dialog orderDialog = new Dialog(context, R.style.dialogStyle);
		orderDialog.setContentView(R.layout.layout_appointment_confirm);

		// 自定义布局
		Window dialogWindow = orderDialog.getWindow();

		WindowManager m = ((Activity) context).getWindowManager();

		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
		WindowManager.LayoutParams dp = dialogWindow.getAttributes(); // 获取对话框当前的参数值

		// For example, a display 1080 pixels wide gives a dialog width of 972.
		dp.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		dialogWindow.setAttributes(dp);

		final EditText txtSeat = (EditText) dialogWindow
				.findViewById(R.id.txtSeat);
		final EditText txtRemark = (EditText) dialogWindow
				.findViewById(R.id.txtRemark);

		((Activity) context).getIntent().getExtras();

		// The confirm button's listener checks the seat field, sends the request and closes this
		// dialog.
		dialogWindow.findViewById(R.id.btnConfirm)
				.setOnClickListener(new ConfirmOrderClickListener(this, txtSeat,
						ord, txtRemark, orderDialog));
		
		  dialogWindow.findViewById(R.id.btnCancel).setOnClickListener(new DialogCancelListener(this,orderDialog));
		  orderDialog.show();
	}

	public void clear() {
		if (items != null) {
			items.clear();
		}
	}

	/**
	 * Appends without notifying the list, so the caller must call notifyDataSetChanged to see the
	 * new rows; passing null throws.
	 */
	public void addItems(List items) {
		this.items.addAll(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever clear or addItems reorders the
		// contents.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final ItemRecord item = (ItemRecord) items.get(position);
		// The layout is chosen only when inflating; a recycled view is reused as it is, which
		// works because mode is fixed for the adapter's lifetime.
		if (convertView == null) {
			if (mode == 1) {
				view = View.inflate(context, R.layout.item_appointment_uncomfirm,
						null);
			} else {
				view = View.inflate(context, R.layout.item_appointment_confirm,
						null);
			}
		}

		// A fresh listener is bound on every call and dispatches on the clicked view's id, so a
		// recycled view always acts on the current row's record.
		View.OnClickListener listener = new AppointmentItemClickListener(this,
				item);
		TextView txtPhone = (TextView) view.findViewById(R.id.lblPhone);
		txtPhone.setOnClickListener(listener);

		final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(listener);

		Button btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(listener);

		if (mode != 1) {
			((TextView) view.findViewById(R.id.lblSeat)).setText("座席："
					+ item.getRoom());
			((TextView) view.findViewById(R.id.lblProcessman)).setText("处理人："
					+ item.getWaiter());
		}

		txtPhone.setText(item.getOwnerId() + "(" + item.getName() + ")");

		((TextView) view.findViewById(R.id.lblDate)).setText("预约日期："
				+ item.getDate());
		((TextView) view.findViewById(R.id.lblTime)).setText("到店时间："
				+ item.getTime());
		((TextView) view.findViewById(R.id.lblorderid)).setText("NO："
				+ item.getOwnerId() + "-" + item.getOrderId());

		// Codes 1 to 4 map to breakfast, lunch, dinner and late-night meal. Any other code leaves
		// the label empty, and a null code throws.
		String mealTime = "";
		if (item.getDinner().equals("1")) {
			mealTime = "早餐";
		} else if (item.getDinner().equals("2")) {
			mealTime = "午餐";
		} else if (item.getDinner().equals("3")) {
			mealTime = "晚餐";
		} else if (item.getDinner().equals("4")) {
			mealTime = "夜宵";
		}

		((TextView) view.findViewById(R.id.lblTimeRange)).setText("订餐时段："
				+ mealTime);
		((TextView) view.findViewById(R.id.lblPerson)).setText("用餐人数："
				+ item.getSeat() + "人");

		// A status that is not an integer throws NumberFormatException. Status 1 keeps the cancel
		// button active, and any status above 1 shows it as cancelled and disabled. A status of 0
		// or below leaves the button as the view already had it, which on a recycled view is the
		// previous row's state.
		int status = Integer.parseInt(item.getStatus());
		if (status == 1) {
			// 状态为1的预约，可取消
			btnCancel.setTextColor(context.getResources().getColor(
					R.color.White));
			btnCancel.setText("取消");
			btnCancel.setEnabled(true);
		} else if (status > 1) {
			// 状态大于1的预约
			btnCancel.setTextColor(context.getResources().getColor(
					R.color.bluelight));
			btnCancel.setText("已取消");
			btnCancel.setEnabled(false);
		}

		return view;
	}

}
