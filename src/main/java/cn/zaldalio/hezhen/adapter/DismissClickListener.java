/*
 * Closes the cancel prompt from its cancel button; no request is sent.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener{
    
    final AppointmentAdapter adapter;

    DismissClickListener( AppointmentAdapter adapter){
        this.adapter=adapter;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
