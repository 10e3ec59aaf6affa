/*
 * Handles the plus button of a food row. It raises the count field by one, as an int or a
 * one-decimal float according to the item's couponDish flag, and shows the button panel. It then
 * copies the new field text into the adapter's item with the same dish id and calls onTotal and
 * updateCarteNum on the activity.
 */
package cn.zaldalio.hezhen.adapter;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.zaldalio.hezhen.activity.OrderDetailModifyActivity;
import cn.zaldalio.hezhen.model.DishItem;
import cn.zaldalio.hezhen.util.NumberFormatUtil;

import java.util.Iterator;

class IncreaseListener implements View.OnClickListener
{
	final FoodAdapter adapter;
	private final EditText txtCount;
	private final DishItem item;
	private final LinearLayout buttonLinear;
	private final LinearLayout infoLinear;

	IncreaseListener(FoodAdapter adapter, EditText txtCount, DishItem item,
			LinearLayout buttonLinear, LinearLayout infoLinear)
	{
		this.adapter = adapter;
		this.txtCount = txtCount;
		this.item = item;
		this.buttonLinear = buttonLinear;
		this.infoLinear = infoLinear;
	}

	public void onClick(View source)
	{
		String count = txtCount.getText().toString().trim();

		// Whole-number dishes go "2" to "3". Float dishes add 1 through roundOneDecimal, so "0.0"
		// becomes "1.0". An emptied field counts as 0. Either way, the buttons are shown afterwards.
		if ("".equals(count))
		{
			count = "0";
		}
		if (item.getCouponDish() == 0)
		{
			// Integer.parseInt throws NumberFormatException if the field holds a decimal such as
			// "2.5".
			int itemsNum = Integer.parseInt(count);
			itemsNum += 1;
			count = String.valueOf(itemsNum);
			txtCount.setText(count);
		}
		else
		{
			Float count0 = Float.parseFloat(count);
			count0 += 1;
			count0 = NumberFormatUtil.roundOneDecimal(count0);
			count = String.valueOf(count0);
			txtCount.setText(count);
		}

		buttonLinear.setVisibility(View.VISIBLE);
		infoLinear.setVisibility(View.GONE);

		// There is no break here, so every item with the same dish id gets the new count and each
		// match triggers its own retotal.
		for (Iterator iter = adapter.items.iterator(); iter.hasNext();)
		{
			DishItem item0 = (DishItem) iter.next();
			if (item0.getDishId().equals(
					item.getDishId()))
			{
				item0.setQuantity(txtCount.getText()
						.toString());
				((OrderDetailModifyActivity) (adapter.context))
						.onTotal();
				((OrderDetailModifyActivity) adapter.context)
						.updateCarteNum(item0);
			}
		}
	}
}
