/*
 * Dialog button listener whose click handler takes no action; the adapter is only taken as a
 * constructor argument.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {
    final AppointmentHistoryAdapter adapter;

    EmptyClickListener(AppointmentHistoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
