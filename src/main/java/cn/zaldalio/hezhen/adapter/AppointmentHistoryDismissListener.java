/*
 * Button handler for an alert-style dialog: onClick closes whichever DialogInterface the framework
 * passes in, so one instance can serve any dialog.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

/**
 * Only closes the dialog. The adapter reference is kept but not read.
 */
class AppointmentHistoryDismissListener implements DialogInterface.OnClickListener {
    final AppointmentHistoryAdapter adapter;

    AppointmentHistoryDismissListener(AppointmentHistoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
