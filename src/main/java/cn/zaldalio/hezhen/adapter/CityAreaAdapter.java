/*
 * Binds each ValueHolder in the list to the text view of an item_city_area row, inflating a row
 * only when convertView offers none to reuse.
 */
package cn.zaldalio.hezhen.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.model.ValueHolder;
import cn.zaldalio.hezhen.view.LhobaGridView;

import java.util.List;

public class CityAreaAdapter extends ArrayAdapter {
	List items = null;
	Activity activity = null;

	public CityAreaAdapter(Activity activity, List items,
						   LhobaGridView listView) {
		// Items go to ArrayAdapter, which getItem reads from, and the same list is also kept in
		// items.
		super(activity, 0, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 绑定列表
		activity = (Activity) getContext();
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_city_area, null);
		}
		
		TextView lblText = (TextView) convertView
				.findViewById(R.id.text_item);
		// Each item is cast to ValueHolder, so any other type in the list throws
		// ClassCastException here.
		ValueHolder holder = (ValueHolder) getItem(position);
		lblText.setText(holder.getValue());

		return convertView;
	}
}
