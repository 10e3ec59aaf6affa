/*
 * Row click handler for the coupon list: it toggles the checkbox of the row's ItemViewHolder, so
 * the checkbox holds the only selection state and the owner field is never read.
 */
package cn.zaldalio.hezhen.adapter;

import android.view.View;

/**
 * Flips the box when the row is tapped, so any checked-change listener on the box runs as if the
 * box itself were tapped.
 */
class ChoiceItemClickListener implements View.OnClickListener {
    final CouponAdapter owner;
    private final ItemViewHolder holder;

    ChoiceItemClickListener(CouponAdapter owner, ItemViewHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (holder.checkBox.isChecked()) {
            holder.checkBox.setChecked(false);
        } else {
            holder.checkBox.setChecked(true);
        }
    }
}
