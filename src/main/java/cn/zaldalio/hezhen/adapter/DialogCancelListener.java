/*
 * Closes the seat dialog from its cancel button without sending any request.
 */
package cn.zaldalio.hezhen.adapter;

import android.app.Dialog;
import android.view.View;

class DialogCancelListener implements android.view.View.OnClickListener {
	final AppointmentAdapter adapter;
	private final Dialog orderDialog;

	DialogCancelListener(AppointmentAdapter appointmentAdapter,
	        Dialog orderDialog) {
	    adapter = appointmentAdapter;
	    this.orderDialog = orderDialog;
	}

	@Override
	public void onClick(View v) {
		orderDialog.dismiss();
	}
}
