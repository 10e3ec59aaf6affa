/*
 * Shows a read-only dish list: each item_food2 row gets the 1-based position, dish name, quantity
 * and unit from a DishItem. The list passed in is used as given, a null list becomes empty, and
 * addItems appends to it. getView reuses convertView and overwrites all four texts, so recycled
 * rows keep no stale values.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.model.DishItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoodSummaryAdapter extends BaseAdapter
{
	private List items;
	private Map cache = new HashMap();
	private Context context;

	public FoodSummaryAdapter(Context context, List items)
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

	/**
	 * Position 0 is shown as 1; the quantity string is shown exactly as stored, without parsing.
	 */
	private void bindItem(View v, DishItem item, int position)
	{
		((TextView) v.findViewById(R.id.lblFoodName))
				.setText(item.getDishName());
		((TextView) v.findViewById(R.id.lblNo)).setText(Integer
				.toString(position + 1));
		((TextView) v.findViewById(R.id.lblCount)).setText(item
				.getQuantity());
		((TextView) v.findViewById(R.id.lblUnit)).setText(item
				.getUnit());
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{

		DishItem item = (DishItem) items.get(position);

		View v = convertView;
		if (v == null)
		{
			v = View.inflate(context, R.layout.item_food2, null);
		}
		bindItem(v, item, position);

		return v;
	}
}
