/*
 * Closes the dialog when its button is clicked; the order adapter it stores plays no part in the
 * click.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener
{
	final OrderAdapter adapter;

	CloseDialogListener(OrderAdapter adapter)
	{
		this.adapter = adapter;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

}
