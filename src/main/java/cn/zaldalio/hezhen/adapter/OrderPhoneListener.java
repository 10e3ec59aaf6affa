/*
 * Item handler for a phone ListSelectDialog opened from OrderClickListener. It dials through
 * parent.controller.context, so it needs only the parent, the list the dialog shows and the dialog
 * to close.
 */
package cn.zaldalio.hezhen.adapter;

import android.view.View;
import android.widget.AdapterView;

import cn.zaldalio.hezhen.model.ValueHolder;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.view.ListSelectDialog;

import java.util.ArrayList;

/**
 * Dials the number picked in the phone dialog, then closes the dialog.
 */
class OrderPhoneListener implements AdapterView.OnItemClickListener {
    /**
     * Read at click time only to reach controller.context.
     */
    final OrderClickListener parent;
    private final ListSelectDialog dialog;
    /**
     * A raw list; each entry is cast to ValueHolder on click.
     */
    private final ArrayList phones;

    OrderPhoneListener(OrderClickListener parent, ArrayList phones, ListSelectDialog dialog) {
        this.parent = parent;
        this.phones = phones;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // position indexes the list the dialog was built from, and each item is a ValueHolder
        // holding one number.
        AppHelper.callPhone(parent.controller.context, ((ValueHolder) this.phones
                .get(position)).getValue());
        dialog.dismiss();

    }
}
