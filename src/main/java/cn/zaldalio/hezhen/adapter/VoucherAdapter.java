/*
 * Shows a list of ExchangeHistory vouchers: getView inflates an item_voucher row when none is
 * recycled, and bindVoucher fills its content, coupon number, owner and time labels. clear and
 * addItems change the backing list without notifying the list view, so the screen refreshes only
 * when notifyDataSetChanged is called.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.model.ExchangeHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的凭证的adapter
 */
public class VoucherAdapter extends BaseAdapter {
    private Map cache = new HashMap();
    private List items;
    private Context context;

    public VoucherAdapter(Context context, List items) {
        this.context = context;
        // A null list becomes an empty ArrayList so getCount and addItems work; a non-null list is
        // kept by reference and shared with the caller.
        if (items == null) {
            this.items = new ArrayList();
        } else {
            this.items = items;
        }
    }

    /**
     * Every label is looked up again on each bind, so a recycled row simply has all four texts
     * overwritten.
     */
    private void bindVoucher(View view, ExchangeHistory voucher) {

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(voucher.getNotes());

        TextView lblVoucherNum = (TextView) view
                .findViewById(R.id.lblVoucherNum);
        lblVoucherNum.setText("券号：" + voucher.getCouponNo());

        TextView lblPerson = (TextView) view.findViewById(R.id.lblPerson);
        lblPerson.setText("兑换人：" + voucher.getOwnerId());

        TextView lblTime = (TextView) view.findViewById(R.id.lblTime);
        lblTime.setText("兑换时间：" + voucher.getDateTime());
    }

    public void clear() {
        items.clear();
    }

    public void addItems(List list) {
        items.addAll(list);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift after clear or after items are added.
        return position;
    }

    @Override
    public View getView(int index, View rowView, ViewGroup parent) {
        ExchangeHistory voucher = (ExchangeHistory) items.get(index);

        if (rowView == null) {
            rowView = View.inflate(context, R.layout.item_voucher, null);
        }

        bindVoucher(rowView, voucher);
        return rowView;
    }
}
