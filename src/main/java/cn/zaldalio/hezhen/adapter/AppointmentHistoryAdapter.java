/*
 * Binds appointment records (ItemRecord) to rows that show seat, handler, owner, date, time, order
 * number, party size and meal period. The adapter keeps a reference to the caller's list, and
 * clear and addItems change that list in place. getView hides the line and button layouts on every
 * row. It gives the phone label and both buttons one new AppointmentHistoryItemClickListener per
 * bind, so actions follow the item shown. The two dialog methods work only when the context is an
 * Activity, because showConfirmDialog casts it.
 */
package cn.zaldalio.hezhen.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.model.ItemRecord;
import cn.zaldalio.hezhen.view.InfoDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 预约和确认的adapter
 */
public class AppointmentHistoryAdapter extends BaseAdapter {
    private Map cache = new HashMap();
    /**
     * Holds ItemRecord objects; getView casts each element and fails on anything else.
     */
    private List items;
    Context context;

    /**
     * A null list becomes an empty one, so getCount returns 0. A non-null list is kept by
     * reference, so clear and addItems also change the caller's list.
     */
    public AppointmentHistoryAdapter(Context context, List items) {
        this.context = context;
        if (items == null) {
            this.items = new ArrayList();
        } else {
            this.items = items;
        }
    }

    /**
     * 取消订单
     */
    void showCancelDialog(final ItemRecord item) {
        // Cancelling only closes this dialog. The confirm button's listener does nothing.
        InfoDialog dlg = new InfoDialog(context, "提示", context.getResources().getString(R.string.appointment_cancel_info));
        dlg.setCancelButtonClickListener(new AppointmentHistoryDismissListener(this));
        dlg.setConfirmButtonClickListener(new EmptyClickListener(this));
        dlg.show();
    }

    /**
     * 确认订单
     */
    final void showConfirmDialog() {
        // The context must be an Activity, because it is cast to Activity for the display and the
        // intent extras.
        final Dialog dialog = new Dialog(context, R.style.dialogStyle);
        // The dialog is sized after setContentView, through its window's layout parameters.
        dialog.setContentView(R.layout.layout_appointment_confirm);

        // 获取对话框的窗体
        Window win = dialog.getWindow();

        // 通过context对象获取Display引用
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = win.getAttributes(); // 获取对话框当前的参数值

        // 通过Display对象获取到width
        p.width = (int) (display.getWidth() * 0.9); // 宽度设置为屏幕的0.9
        win.setAttributes(p); // 设置生效

        EditText txtRemark = (EditText) win.findViewById(R.id.txtRemark);
        Bundle bl = ((Activity) context).getIntent().getExtras();

        // The confirm button in the dialog only closes it.
        win.findViewById(R.id.btnConfirm).setOnClickListener(new AppointmentHistoryConfirmListener(this, dialog));
        dialog.show();
    }

    public void clear() {
        items.clear();
    }

    public void addItems(List list) {
        items.addAll(list);
    }

    @Override
    public int getCount() {
        // Follows the list directly, so the caller must call notifyDataSetChanged after clear or
        // addItems.
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when the list changes.
        return position;
    }

    /**
     * Rows are recycled, so every label and listener is set again on each call. Otherwise a reused
     * row would keep the previous item's text and actions. Both layouts are hidden on every row.
     */
    @Override
    public View getView(int index, View rowView, ViewGroup parent) {
        ItemRecord item = (ItemRecord) items.get(index);

        if (rowView == null) {
            rowView = View.inflate(context, R.layout.item_appointment_confirm, null);
        }
        // A new listener is made for each bind, so clicks act on the item shown now, not on the
        // one the recycled row first held.
        AppointmentHistoryItemClickListener clickLsr = new AppointmentHistoryItemClickListener(this, item);
        LinearLayout layLine = (LinearLayout) rowView.findViewById(R.id.layLine);
        // Both layouts are hidden on every bind, so a recycled row never shows them.
        layLine.setVisibility(View.GONE);
        LinearLayout layButton = (LinearLayout) rowView.findViewById(R.id.layButton);
        layButton.setVisibility(View.GONE);
        TextView lblPhone = (TextView) rowView.findViewById(R.id.lblPhone);
        lblPhone.setOnClickListener(clickLsr);
        Button btnCancel = (Button) rowView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(clickLsr);
        Button btnConfirm = (Button) rowView.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(clickLsr);

        TextView lblSeat = (TextView) rowView.findViewById(R.id.lblSeat);
        lblSeat.setText("座席：" + item.getRoom());
        TextView lblProcessman = (TextView) rowView.findViewById(R.id.lblProcessman);
        lblProcessman.setText("处理人：" + item.getWaiter());
        // The phone field may hold several numbers separated by commas. They are shown here as one
        // string.
        lblPhone.setText(item.getOwnerId() + "(" + item.getName() + ")");
        TextView lblDate = (TextView) rowView.findViewById(R.id.lblDate);
        lblDate.setText("预约日期：" + item.getDate());
        TextView lblTime = (TextView) rowView.findViewById(R.id.lblTime);
        lblTime.setText("到店时间：" + item.getTime());
        TextView lblorderid = (TextView) rowView.findViewById(R.id.lblorderid);
        // The number joins the owner id and the order id, e.g. owner "13800000000" and order "25"
        // give "NO：13800000000-25".
        lblorderid.setText("NO：" + item.getOwnerId() + "-" + item.getOrderId());
        TextView lblPerson = (TextView) rowView.findViewById(R.id.lblPerson);
        lblPerson.setText("用餐人数：" + item.getSeat() + "人");

        TextView lblTimeRange = (TextView) rowView.findViewById(R.id.lblTimeRange);
        // Meal period codes "1" to "4" map to names. Any other code leaves only the prefix. A null
        // period throws NullPointerException.
        String timeName = "";
        // Compared as strings, so a period of "01" matches none of the codes and leaves the name
        // empty.
        if (item.getDinner().equals("1")) {
            timeName = "早餐";
        } else if (item.getDinner().equals("2")) {
            timeName = "午餐";
        } else if (item.getDinner().equals("3")) {
            timeName = "晚餐";
        } else if (item.getDinner().equals("4")) {
            timeName = "夜宵";
        }

        lblTimeRange.setText("订餐时段：" + timeName);

        return rowView;
    }
}
