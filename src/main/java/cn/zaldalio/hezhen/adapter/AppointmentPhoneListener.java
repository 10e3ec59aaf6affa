/*
 * Item click handler for a phone picker opened from AppointmentItemClickListener. At click time it
 * reads the Activity through parent.adapter.context, dials the chosen ValueHolder's value through
 * AppHelper.callPhone, then dismisses the ListSelectDialog.
 */
package cn.zaldalio.hezhen.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import cn.zaldalio.hezhen.model.ValueHolder;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.view.ListSelectDialog;

import java.util.ArrayList;

/**
 * Calls the number picked from the list, then closes the picker.
 */
class AppointmentPhoneListener implements AdapterView.OnItemClickListener {
	/**
	 * The onItemClick parameter named parent shadows this field, so the method reaches the field
	 * as this.parent.
	 */
	final AppointmentItemClickListener parent;
	private final ArrayList phones;
	private final ListSelectDialog selectDialog;

	AppointmentPhoneListener(
	        AppointmentItemClickListener appointmentItemClickListener,
	        ArrayList phones, ListSelectDialog selectDialog) {
	    parent = appointmentItemClickListener;
	    this.phones = phones;
	    this.selectDialog = selectDialog;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// The position indexes phones, which is the same list the dialog shows. The adapter
		// context must be an Activity.
		AppHelper.callPhone((Activity) this.parent.adapter.context,
				((ValueHolder) phones.get(position)).getValue());
		selectDialog.dismiss();
	}
}
