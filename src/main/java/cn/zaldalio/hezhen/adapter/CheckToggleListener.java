/*
 * Flips the check box of one row's ItemViewHolder, so a click on whatever view carries this
 * listener toggles the box.
 */
package cn.zaldalio.hezhen.adapter;

import android.view.View;

class CheckToggleListener implements android.view.View.OnClickListener {
	final CouponAdapter owner;
	private final ItemViewHolder item;

	CheckToggleListener(CouponAdapter couponAdapter, ItemViewHolder item) {
	    owner = couponAdapter;
	    this.item = item;
	}

	@Override
	public void onClick(View v) {
		
		if(item.checkBox.isChecked())
		{
			  item.checkBox.setChecked(false);
		}
		else{
		      item.checkBox.setChecked(true);
		}
	}
}
