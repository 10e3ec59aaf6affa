/*
 * Item click handler for the phone picker built by AppointmentHistoryItemClickListener. It reaches
 * the adapter's context through the stored click listener, dials the ValueHolder value at the
 * clicked position, then dismisses the picker.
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
 * Places a call to the number picked in the dialog. The position indexes the same list the dialog
 * shows, so both must keep the same order.
 */
class AppointmentHistoryPhoneListener implements AdapterView.OnItemClickListener {
    /**
     * Kept only to reach adapter.context when a number is clicked.
     */
    final AppointmentHistoryItemClickListener clickListener;
    /**
     * A raw list of ValueHolder entries, one per number; the cast in onItemClick fails if any
     * other type is added.
     */
    private final ArrayList phones;
    private final ListSelectDialog dialog;

    AppointmentHistoryPhoneListener(AppointmentHistoryItemClickListener clickListener, ArrayList phones, ListSelectDialog dialog) {
        this.clickListener = clickListener;
        this.phones = phones;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The adapter's context must be an Activity. The dialog is closed after the call is
        // started.
        AppHelper.callPhone((Activity) clickListener.adapter.context, ((ValueHolder) phones.get(position)).getValue());
        dialog.dismiss();
    }
}
