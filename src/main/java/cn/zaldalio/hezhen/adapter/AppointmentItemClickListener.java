/*
 * Routes clicks on an appointment row by view id. The phone label offers the record's numbers for
 * dialling, and the two buttons open the adapter's cancel or confirm dialog.
 */
package cn.zaldalio.hezhen.adapter;

import android.view.View;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.model.ItemRecord;
import cn.zaldalio.hezhen.model.ValueHolder;
import cn.zaldalio.hezhen.view.ListSelectDialog;

import java.util.ArrayList;

class AppointmentItemClickListener implements View.OnClickListener {
	final AppointmentAdapter adapter;
	private final ItemRecord item;

	AppointmentItemClickListener(AppointmentAdapter appointmentAdapter,
	        ItemRecord item) {
	    adapter = appointmentAdapter;
	    this.item = item;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lblPhone:
			// The owner id may hold several numbers separated by commas; for example, "a,b" gives
			// two ValueHolder entries, one per line of the selection dialog.
			ArrayList phones = new ArrayList();
			for(String p:item.getOwnerId().split(","))
			{
				ValueHolder holder= new ValueHolder();
				holder.setValue(p);
				phones.add(holder);
			}
			
			ListSelectDialog selectDialog = new ListSelectDialog(adapter.context,
					"请选择拨打号码", phones, R.layout.layout_phone);
			selectDialog.setItemClickListener(new AppointmentPhoneListener(this,
					phones, selectDialog));
			selectDialog.show();
			
			break;
		case R.id.btnCancel:
			adapter.showCancelDialog(item);
			break;
		case R.id.btnConfirm:
			adapter.showConfirmDialog(item);
			break;
		}

	}

}
