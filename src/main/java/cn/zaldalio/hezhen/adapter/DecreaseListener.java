/*
 * Handles the minus button of a food row. It reads the count field and lowers it by one, as an int
 * or as a one-decimal float depending on the item's couponDish flag. If the result stays above
 * zero, it writes the result to the field and to the matching item in the adapter's list, then
 * asks the activity to retotal. If the result would reach zero, it leaves the field untouched and
 * opens an InfoDialog whose buttons go to CancelDecreaseListener and ConfirmZeroListener.
 */
package cn.zaldalio.hezhen.adapter;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.activity.OrderDetailModifyActivity;
import cn.zaldalio.hezhen.model.DishItem;
import cn.zaldalio.hezhen.util.FloatConstants;
import cn.zaldalio.hezhen.util.NumberFormatUtil;
import cn.zaldalio.hezhen.view.InfoDialog;

import java.util.Iterator;

class DecreaseListener implements View.OnClickListener
{
	final FoodAdapter adapter;
	private final EditText txtCount;
	private final DishItem item;
	private final LinearLayout buttonLinear;
	private final LinearLayout infoLinear;

	DecreaseListener(FoodAdapter adapter, EditText txtCount, DishItem item,
			LinearLayout buttonLinear, LinearLayout infoLinear)
	{
		this.adapter = adapter;
		this.txtCount = txtCount;
		this.item = item;
		this.buttonLinear = buttonLinear;
		this.infoLinear = infoLinear;

	}
	/**
	 * Whole-number dishes step down by 1: "3" becomes "2". At 1 or below, or with the field emptied,
	 * the confirm dialog opens instead of the field changing.
	 */
	public void onClick(View source)
	{
		boolean confirm = false;
		String count = txtCount.getText().toString().trim();
		if ("".equals(count))
		{
			count = "0";
		}

		if (item.getCouponDish() == 0)
		{
			// Integer.parseInt throws NumberFormatException if the field holds a decimal such as
			// "1.5".
			int itemsNum = Integer.parseInt(count);
			itemsNum -= 1;
			count = String.valueOf(itemsNum);
			if (itemsNum <= 0)
			{
				count = "0";
				confirm = true;
			}
		}
		else
		{
			Float count0 = Float.parseFloat(count);
			count0 -= 1;
			count0 = NumberFormatUtil.roundOneDecimal(count0);
			count = String.valueOf(count0);
			// The test uses the tolerance rather than 0, so a small positive remainder at or below
			// it also counts as zero and opens the dialog.
			if (count0 <= FloatConstants.tolerance)
			{
				count = "0.0";
				confirm = true;
			}
		}

		if (!confirm)
		{
			txtCount.setText(String.valueOf(count));
			// The context is cast to OrderDetailModifyActivity, so the adapter must be built with
			// that activity; only the first item with the same dish id is updated.
			for (Iterator iter = adapter.items.iterator(); iter.hasNext();)
			{
				DishItem item0 = (DishItem) iter.next();
				if (item0.getDishId()
						.equals(item.getDishId()))
				{
					item0.setQuantity(count);
					((OrderDetailModifyActivity) (adapter.context))
							.onTotal();
					((OrderDetailModifyActivity) adapter.context)
							.updateCarteNum(item0);
					break;
				}
			}
			return;
		}

		// 弹出消息提示框
		InfoDialog dialog = new InfoDialog(adapter.context, "提示",
				adapter.context.getResources()
						.getString(R.string.ordernum_changed_info));

		// Confirm sets the field and the quantity to 0; cancel keeps both as they were.
		dialog
				.setCancelButtonClickListener(new CancelDecreaseListener(this, txtCount));

		dialog.setConfirmButtonClickListener(new ConfirmZeroListener(this, txtCount, buttonLinear,
			     infoLinear, item));
		dialog.show();
	}
}
