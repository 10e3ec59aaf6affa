/*
 * Dialog button handler that closes the dialog it was clicked in; it also keeps the delete
 * listener that created it.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final DeleteClickListener parent;

	CancelDialogListener(DeleteClickListener deleteclicklistener) {
		parent = deleteclicklistener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
