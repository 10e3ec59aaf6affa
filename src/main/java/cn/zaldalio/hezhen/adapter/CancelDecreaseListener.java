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
	 * Always writes "1", whatever the value was before. The item's stored quantity is not changed.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		txtCount.setText(String.valueOf(1));
		dialog.dismiss();
	}
}
