/*
 * Click handler that dismisses the Dialog given to its constructor; it keeps the adapter in a
 * package-visible field, but onClick never reads it.
 */
package cn.zaldalio.hezhen.adapter;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog it was built with. Nothing is sent or saved.
 */
class AppointmentHistoryConfirmListener implements View.OnClickListener {
    final AppointmentHistoryAdapter adapter;
    private final Dialog dialog;

    AppointmentHistoryConfirmListener(AppointmentHistoryAdapter adapter, Dialog dialog) {
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
