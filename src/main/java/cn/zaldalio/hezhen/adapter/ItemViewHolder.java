/*
 * Holds the views of one coupon row; CashCheckedListener uses checkBox to revert a refused toggle.
 */
package cn.zaldalio.hezhen.adapter;

import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ItemViewHolder {
    final CouponAdapter owner;

    public ItemViewHolder(CouponAdapter owner) {
        this.owner = owner;
    }

    public RelativeLayout layout;
    public TextView titleView;
    public TextView subtitleView;
    public TextView validityView;
    public TextView faceValueView;
    public CheckBox checkBox;
}
