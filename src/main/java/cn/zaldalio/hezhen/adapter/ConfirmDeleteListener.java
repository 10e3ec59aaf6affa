/*
 * Confirm-button handler for the message delete dialog. It deletes the message by id through a
 * MessageDao, closes the database, asks the hosting MyMessageActivity to reload, and then
 * dismisses the dialog.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

import cn.zaldalio.hezhen.activity.MyMessageActivity;
import cn.zaldalio.hezhen.db.MessageDao;
import cn.zaldalio.hezhen.model.ValueRecord;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
	final DeleteClickListener parent;
	private final ValueRecord message;

	ConfirmDeleteListener(DeleteClickListener deleteclicklistener, ValueRecord message) {
		parent = deleteclicklistener;
		this.message = message;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MessageDao dao = new MessageDao(parent.parent.context);
		dao.deleteMessageById(message.getId());
		dao.closeDb();
		((MyMessageActivity) parent.parent.context).reLoad();
		dialog.dismiss();
	}
}
