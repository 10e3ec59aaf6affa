/*
 * Handles the confirm button of the dialog DecreaseListener opens when a count would reach zero.
 * It writes 0 to the row's count field, hides the stepper buttons and shows the info panel. It
 * then finds the item with the same dish id in the adapter's list and stores the field text as its
 * quantity. Finally it asks the activity to retotal and refresh that item.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.zaldalio.hezhen.activity.OrderDetailModifyActivity;
import cn.zaldalio.hezhen.model.DishItem;

import java.util.Iterator;

class ConfirmZeroListener implements DialogInterface.OnClickListener
{
	final DecreaseListener decreaseListener;
	private final EditText txtCount;
	private final LinearLayout buttonLinear;
	private final LinearLayout infoLinear;
	private final DishItem item;

	ConfirmZeroListener(DecreaseListener decreaseListener, EditText txtCount, LinearLayout buttonLinear,
			LinearLayout infoLinear, DishItem item)
	{
		this.decreaseListener = decreaseListener;
		this.txtCount = txtCount;
		this.buttonLinear = buttonLinear;
		this.infoLinear = infoLinear;
		this.item = item;
	}
	public void onClick(DialogInterface dialog, int which)
	{
		txtCount.setText(String.valueOf(0));

		buttonLinear.setVisibility(View.GONE);
		infoLinear.setVisibility(View.VISIBLE);

		for (Iterator iter = decreaseListener.adapter.items.iterator(); iter.hasNext();)
		{
			DishItem item0 = (DishItem) iter.next();
			if (item0.getDishId().equals(
					item.getDishId()))
			{
				// Stores the field text, which is "0" here for both whole-number and float dishes.
				item0.setQuantity(txtCount.getText()
						.toString());
				((OrderDetailModifyActivity) (decreaseListener.adapter.context))
						.onTotal();
				((OrderDetailModifyActivity) decreaseListener.adapter.context)
						.updateCarteNum(item0);
				// Only the first item with a matching dish id is changed.
				break;
			}
		}

		dialog.dismiss();
	}
}
