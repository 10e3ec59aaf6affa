/*
 * Opens the adapter's number dialog when the count field is tapped, passing this row's item and
 * field so that the confirm writes back to both.
 */
package cn.zaldalio.hezhen.adapter;

import android.view.View;
import android.widget.EditText;

import cn.zaldalio.hezhen.model.DishItem;

class ShowNumberDialogListener implements View.OnClickListener
{
	final FoodAdapter adapter;
	private final DishItem item;
	private final EditText txtCount;

	ShowNumberDialogListener(FoodAdapter adapter, DishItem item, EditText txtCount)
	{
		this.adapter = adapter;
		this.item = item;
		this.txtCount = txtCount;

	}
	public void onClick(View source)
	{
		adapter.showNumberDialog(item, txtCount);
	}
}
