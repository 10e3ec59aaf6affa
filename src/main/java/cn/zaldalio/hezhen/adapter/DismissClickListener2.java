package cn.zaldalio.hezhen.adapter;

import android.content.DialogInterface;

/**
 * Only closes the dialog. The adapter reference is kept but not read.
 */
class DismissClickListener2 implements DialogInterface.OnClickListener {
    final AppointmentHistoryAdapter adapter;

    DismissClickListener2(AppointmentHistoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
