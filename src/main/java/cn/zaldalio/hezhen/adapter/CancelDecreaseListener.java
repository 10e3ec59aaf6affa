package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;
import android.widget.EditText;

class CancelDecreaseListener implements DialogInterface.OnClickListener
{
	final DecreaseListener decreaseListener;
	private final EditText txtCount;

	CancelDecreaseListener(DecreaseListener decreaseListener, EditText txtCount)
	{
		this.decreaseListener = decreaseListener;
		this.txtCount = txtCount;
	}
	/**
	 * The decrease left the field and the item's stored quantity as they were, so closing the
	 * question keeps both.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
