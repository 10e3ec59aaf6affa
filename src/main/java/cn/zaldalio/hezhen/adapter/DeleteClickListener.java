/*
 * Click handler for a message row's delete label. It shows an InfoDialog asking for confirmation,
 * with a cancel listener that only dismisses and a confirm listener that deletes this row's
 * message.
 */
package cn.zaldalio.hezhen.adapter;

import android.view.View;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.model.ValueRecord;
import cn.zaldalio.hezhen.view.InfoDialog;

class DeleteClickListener implements View.OnClickListener {
	private final ValueRecord message;

	DeleteClickListener(MessageAdapter parent, ValueRecord message) {
		this.parent = parent;
		this.message = message;
	}

	final MessageAdapter parent;

	@Override
	public void onClick(View v) {
		InfoDialog dialog = new InfoDialog(parent.context, "提示", parent.context.getResources().getString(
				R.string.message_delete_info));

		dialog.setCancelButtonClickListener(new CancelDialogListener(this));
		// The message is the one captured when the row was bound, so confirming deletes the row
		// this listener was created for.
		dialog.setConfirmButtonClickListener(new ConfirmDeleteListener(this, message));
		dialog.show();
	}
}
