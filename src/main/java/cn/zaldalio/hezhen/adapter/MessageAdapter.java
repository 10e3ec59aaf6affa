/*
 * List adapter that shows message records in rows inflated from item_message, with title, receive
 * time and a read or unread label, and that wires each row's delete label to a
 * DeleteClickListener. The message list is shared with the caller: getMessages returns it,
 * addMessages and clearMessages change it in place, and markRead sets the read status of records
 * with a given id. None of these call notifyDataSetChanged, so the list view refreshes only when
 * the caller notifies.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.model.ValueRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageAdapter extends BaseAdapter {
	Context context;
	private List messages;
	private Map cache = new HashMap();

	public MessageAdapter(Context context, List messages) {
		this.context = context;
		// A null list becomes an empty one; a given list is kept as it is
		if (messages == null) {
			this.messages = new ArrayList();
		} else {
			this.messages = messages;
		}
	}

	/**
	 * Each call rebinds every field and attaches a new delete listener, so a recycled view never
	 * keeps the previous row's message.
	 */
	private void bindMessage(View view, ValueRecord message) {
		((TextView) view.findViewById(R.id.lblTitle)).setText(message.getTitle());
		((TextView) view.findViewById(R.id.lblTime)).setText(message.getReceiveTime());
		TextView lblStatus = (TextView) view.findViewById(R.id.lblStatus);
		// Only the exact string "1" counts as read; any other value, including empty, shows
		// unread, and a null read status throws here.
		if (message.getReadStatus().equals("1")) {
			lblStatus.setText("已读");
			lblStatus.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sbutton_unused));
		} else {
			lblStatus.setText("未读");
			lblStatus.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.b_button));
		}
		((TextView) view.findViewById(R.id.lblDel)).setOnClickListener(new DeleteClickListener(this, message));
	}

	public List getMessages() {
		return messages;
	}

	public void markRead(String msgid) {
		for (Iterator localIterator = messages.iterator(); localIterator.hasNext();) {
			ValueRecord vr = (ValueRecord) localIterator.next();
			// Every record with a matching id is updated, not just the first; a record with a null
			// id throws NullPointerException.
			if (vr.getId().equals(msgid)) {
				vr.setReadStatus("1");
			}
		}
	}

	public void addMessages(List messages) {
		// Appends with no duplicate check; a null argument throws.
		this.messages.addAll(messages);
	}

	public void clearMessages() {
		if (messages != null) {
			messages.clear();
		}
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ValueRecord item = (ValueRecord) messages.get(position);

		View view = convertView;
		if (view == null) {
			view = View.inflate(context, R.layout.item_message, null);
		}
		bindMessage(view, item);
		return view;
	}
}
