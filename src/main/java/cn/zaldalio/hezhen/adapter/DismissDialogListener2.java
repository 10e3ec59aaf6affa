package cn.zaldalio.hezhen.adapter;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog it was built with. Nothing is sent or saved.
 */
class DismissDialogListener2 implements View.OnClickListener {
    final AppointmentHistoryAdapter adapter;
    private final Dialog dialog;

    DismissDialogListener2(AppointmentHistoryAdapter adapter, Dialog dialog) {
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
