/*
 * Row click handler for appointment history. A tap on the phone label splits the bound item's
 * owner id on commas into ValueHolder choices and shows them in a ListSelectDialog. The same list
 * goes to an AppointmentHistoryPhoneListener, which dials the picked entry. The cancel button
 * hands the bound item to the adapter, and the confirm button calls the adapter with no arguments.
 */
package cn.zaldalio.hezhen.adapter;

import android.view.View;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.model.ItemRecord;
import cn.zaldalio.hezhen.model.ValueHolder;
import cn.zaldalio.hezhen.view.ListSelectDialog;

import java.util.ArrayList;

/**
 * One listener per bound row. It holds the item the row showed when bound and picks an action by
 * the id of the clicked view.
 */
class AppointmentHistoryItemClickListener implements View.OnClickListener {
    final AppointmentHistoryAdapter adapter;
    private final ItemRecord item;

    AppointmentHistoryItemClickListener(AppointmentHistoryAdapter adapter, ItemRecord item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(final View v) {
        // Clicks on views with other ids are ignored.
        switch (v.getId()) {
            case R.id.lblPhone:
                // 选择要拨打的号码

                ArrayList phoneNumbers = new ArrayList();
                // "a,b" gives two choices and a number without commas gives one. An empty string
                // gives one empty entry.
                String[] numbers = item.getOwnerId().split(",");
                for (String number : numbers) {
                    ValueHolder holder = new ValueHolder();
                    holder.setValue(number);
                    phoneNumbers.add(holder);
                }

                ListSelectDialog dlg = new ListSelectDialog(adapter.context
                        , "请选择拨打号码", phoneNumbers, R.layout.layout_phone);
                // The listener gets this same phoneNumbers list and the dialog. A click position
                // in the dialog therefore maps to the same ValueHolder, and the listener can close
                // the dialog after dialing.
                dlg.setItemClickListener(new AppointmentHistoryPhoneListener(this, phoneNumbers, dlg));
                dlg.show();
                break;
            case R.id.btnCancel:
                adapter.showCancelDialog(item);
                break;

            case R.id.btnConfirm:
                adapter.showConfirmDialog();
                break;
        }
    }

}
