/*
 * Applies the count typed into InputNumberDialog. An empty entry becomes "0" or "0.0" depending on
 * couponDish. The text goes to the row's count view and to each list item with the same dish id,
 * the activity retotals, and then the dialog is cancelled.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.activity.OrderDetailModifyActivity;
import cn.zaldalio.hezhen.model.DishItem;
import cn.zaldalio.hezhen.view.InputNumberDialog;

import java.util.Iterator;

class NumberConfirmListener implements DialogInterface.OnClickListener
{
	final FoodAdapter adapter;
	private final InputNumberDialog dialog;
	private final DishItem item;
	private final TextView lblCount;

	NumberConfirmListener(FoodAdapter adapter, InputNumberDialog dialog, DishItem item,
			TextView lblCount)
	{
		this.adapter = adapter;
		this.dialog = dialog;
		this.item = item;
		this.lblCount = lblCount;
	}
	public void onClick(DialogInterface dialog0, int which)
	{
		// Reads from the stored InputNumberDialog, not from dialog0, the interface passed in with
		// the click.
		EditText input = (EditText) dialog
				.findViewById(R.id.number);
		String inputText = input.getText().toString();
		if ("".equals(inputText))
		{
			if (item.getCouponDish() == 0)
			{
				inputText = "0";
			}
			else
			{
				inputText = "0.0";
			}
		}
		// The text is stored without parsing, so whatever the dialog accepts becomes the quantity.
		lblCount.setText(String.valueOf(inputText));

		for (Iterator iter = adapter.items.iterator(); iter.hasNext();)
		{
			DishItem item0 = (DishItem) iter.next();
			if (item0.getDishId().equals(
					item.getDishId()))
			{
				item0.setQuantity(inputText);
				((OrderDetailModifyActivity) (adapter.context))
						.onTotal();
				((OrderDetailModifyActivity) adapter.context)
						.updateCarteNum(item0);
			}
		}
		dialog0.cancel();
	}
}
