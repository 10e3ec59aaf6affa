/*
 * A dialog whose list is filled in onCreate: the stored items go into a TextItemAdapter, and the
 * stored listener goes onto the ListView. The constructor and the setter only keep references, so
 * nothing is built until the dialog is first shown.
 */
package cn.zaldalio.hezhen.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.TextItemAdapter;
import cn.zaldalio.hezhen.model.ValueHolder;

import java.util.List;

/**
 * Dialog with a title and a list of ValueHolder rows to pick from. The item listener gets the row
 * position in items and is expected to close the dialog itself. The context must be an Activity,
 * because TextItemAdapter inflates its rows through it.
 */
public class ListSelectDialog extends Dialog {

	Context context;
	/**
	 * The caller chooses the layout, unlike InfoDialog, whose layout is fixed.
	 */
	int layoutRes;// 布局文件
	private String title = "";
	private List<ValueHolder> items;
	private AdapterView.OnItemClickListener itemClickListener;

	public ListSelectDialog(Context context, String title, List<ValueHolder> items, int layoutRes) {
		super(context, R.style.dialogStyle);
		this.context = context;
		this.title = title;
		this.items = items;
		this.layoutRes = layoutRes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must hold lblTitle1 and lstItems.
		setContentView(layoutRes);

		((TextView) findViewById(R.id.lblTitle1)).setText(title);

		ListView listView = (ListView) findViewById(R.id.lstItems);
		listView.setAdapter(new TextItemAdapter((Activity) context, items, listView));
		// With no listener set, taps on rows do nothing and the dialog stays open.
		listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Read in onCreate, so set it before the dialog is first shown.
	 */
	public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
}
