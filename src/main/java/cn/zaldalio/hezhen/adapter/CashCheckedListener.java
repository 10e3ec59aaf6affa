/*
 * Reacts to a coupon checkbox toggle by asking the adapter's activity, when it implements
 * CashAmountCallback, to add or remove the coupon's pass code and face value. A refusal flips the
 * checkbox back, and the coupon's used flag follows the outcome.
 */
package cn.zaldalio.hezhen.adapter;

import android.widget.CompoundButton;

import cn.zaldalio.hezhen.model.CashCoupon;

class CashCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final CouponAdapter owner;
    private final int position;
    private final ItemViewHolder holder;

    CashCheckedListener(CouponAdapter owner, int position, ItemViewHolder holder) {
        this.owner = owner;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
        // Stays false when the activity does not implement the callback; in that case neither the
        // checkbox nor the coupon changes.
        boolean okChecked = false;
        if (checked == true) {
            if (owner.activity instanceof CashAmountCallback) {
                CashCoupon c = (CashCoupon) owner.items.get(position);
                okChecked = ((CashAmountCallback) owner.activity).addCashAmount(c.getPassCode(), c.getFaceValue());
                if (okChecked == false) {
                    holder.checkBox.setChecked(false);
                }
                // Used becomes true only when the add was accepted.
                c.setUsed(okChecked);
            }
        } else {
            if (owner.activity instanceof CashAmountCallback) {
                CashCoupon c = (CashCoupon) owner.items.get(position);
                okChecked = ((CashAmountCallback) owner.activity).minusCashAmount(c.getPassCode(), c.getFaceValue());
                if (okChecked == false) {
                    holder.checkBox.setChecked(true);
                }
                // Used stays true when the removal is refused and becomes false when it is
                // accepted.
                c.setUsed(!okChecked);
            }
        }
    }
}
