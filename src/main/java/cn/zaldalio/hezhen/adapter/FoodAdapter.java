/*
 * Backs the editable dish list of an order: each row shows an index, name, unit and a count field
 * with minus and plus buttons. bindItem attaches new listeners on every bind. They change the
 * count field and the matching DishItem in the shared items list, then call back into the context,
 * which must be an OrderDetailModifyActivity. A zero quantity hides the button panel and shows the
 * info panel, while any other value shows the buttons. Tapping the count opens an
 * InputNumberDialog whose confirm goes to NumberConfirmListener.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.model.DishItem;
import cn.zaldalio.hezhen.util.FloatConstants;
import cn.zaldalio.hezhen.view.InputNumberDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoodAdapter extends BaseAdapter
{
	List items;
	private Map cache = new HashMap();
	Context context;

	/**
	 * A null list becomes an empty ArrayList, so getCount and the listeners' loops always have a
	 * list; a non-null list is kept as given, so quantity changes reach the caller's items.
	 */
	public FoodAdapter(Context context, List items)
	{
		this.context = context;
		if (items == null)
		{
			this.items = new ArrayList();
		}
		else
		{
			this.items = items;
		}
	}

	public List getItems()
	{
		return items;
	}

	public void addItems(List items)
	{
		this.items.addAll(items);
	}

	/**
	 * Guards against null even though the constructor already replaces a null list.
	 */
	public void clear()
	{
		if (items != null)
		{
			items.clear();
		}
	}

	public int getCount()
	{
		return items.size();
	}

	public Object getItem(int position)
	{
		return items.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	private void bindItem(View v, DishItem item, int position)
	{
		((TextView) v.findViewById(R.id.lblFoodName))
				.setText(item.getDishName());
		((TextView) v.findViewById(R.id.lblNo)).setText(Integer
				.toString(position + 1));
		((TextView) v.findViewById(R.id.lblUnit)).setText(item
				.getUnit());

		LinearLayout buttonLinear = (LinearLayout) v
				.findViewById(R.id.layButton);
		LinearLayout infoLinear = (LinearLayout) v
				.findViewById(R.id.layInfo);

		EditText txtCount = (EditText) v.findViewById(R.id.txtCount);
		txtCount.setText(item.getQuantity());
		// Not focusable, so the field cannot be edited with the keyboard; a tap goes to
		// ShowNumberDialogListener instead.
		txtCount.setFocusable(false);

		txtCount.setOnClickListener(new ShowNumberDialogListener(this,
				item, txtCount));

		((ImageView) v.findViewById(R.id.number_dec))
				.setOnClickListener(new DecreaseListener(this,
						txtCount, item, buttonLinear, infoLinear));

		((ImageView) v.findViewById(R.id.number_add))
				.setOnClickListener(new IncreaseListener(this,
						txtCount, item, buttonLinear, infoLinear));

		// Whole-number dishes hide the buttons only at exactly 0, and parseInt throws on "" or a
		// decimal. Float dishes hide them below the tolerance, so "0.0" shows the info panel.
		if (item.getCouponDish() == 0)
		{
			if (Integer.parseInt(item.getQuantity()) == 0)
			{
				buttonLinear.setVisibility(View.GONE);
				infoLinear.setVisibility(View.VISIBLE);
			}
			else
			{
				buttonLinear.setVisibility(View.VISIBLE);
				infoLinear.setVisibility(View.GONE);
			}
		}
		else if (Float.parseFloat(item.getQuantity()) < FloatConstants.tolerance)
		{
			buttonLinear.setVisibility(View.GONE);
			infoLinear.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonLinear.setVisibility(View.VISIBLE);
			infoLinear.setVisibility(View.GONE);
		}
	}

	final void showNumberDialog(DishItem item, final TextView lblCount)
	{
		InputNumberDialog dialog = new InputNumberDialog(context,
				"请输入数量", "", item, 3,
				1);

		dialog
				.setConfirmButtonClickListener(new NumberConfirmListener(this, dialog,
						item, lblCount));

		dialog.show();
	}

	/**
	 * Reuses convertView; bindItem resets texts, listeners and panel visibility, so a recycled row
	 * carries nothing over from its previous item.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{

		DishItem item = (DishItem) items.get(position);

		View v = convertView;
		if (v == null)
		{
			v = View.inflate(context, R.layout.item_food, null);
		}
		bindItem(v, item, position);

		return v;
	}
}
