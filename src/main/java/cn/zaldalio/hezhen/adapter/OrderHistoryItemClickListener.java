/*
 * Per-row click dispatcher for the order history list. Most ids pass the bound InfoRecord to an
 * OrderHistoryAdapter method: cancel, pay info, print, cash pay or prepared. The phone label
 * builds ValueHolder choices from the owner id and shows them in a ListSelectDialog, whose
 * OrderHistoryPhoneListener dials the pick. The detail label opens the read-only detail screen
 * with this record's keys, and the process button starts the modify screen. Every screen and
 * dialog uses adapter.activity as its context.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.Intent;
import android.view.View;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.activity.OrderDetailModifyActivity;
import cn.zaldalio.hezhen.activity.OrderDetailReadOnlyActivity;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.model.ValueHolder;
import cn.zaldalio.hezhen.util.Notifier;
import cn.zaldalio.hezhen.view.ListSelectDialog;

import java.util.ArrayList;

/**
 * One click handler per row. It dispatches by view id to the adapter, acting on the bound record.
 */
class OrderHistoryItemClickListener implements View.OnClickListener {
  final OrderHistoryAdapter adapter;
  private final InfoRecord item;

  OrderHistoryItemClickListener(OrderHistoryAdapter adapter, InfoRecord item) {
    this.adapter = adapter;
    this.item = item;
  }

  /**
   * Ids not listed fall through the switch and do nothing. btnProcess is the last case, so its
   * missing break has no effect.
   */
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnCancel:
        this.adapter.confirmCancelOrder(this.item);
        break;
      case R.id.lblPhone:
      	ArrayList<ValueHolder> pls = new ArrayList();

        // getOwnerId may hold several numbers separated by commas; each one becomes a choice in the
        // dialog.
        String[] phones = this.item.getOwnerId().split(",");
        for (String p : phones) {
          ValueHolder vh = new ValueHolder();
          vh.setValue(p);
          pls.add(vh);
        }
        ListSelectDialog d = new ListSelectDialog(this.adapter.activity, "请选择拨打号码", pls, R.layout.layout_phone);
        // The listener gets pls itself, so a picked position indexes the same entries the dialog
        // shows.
        d.setItemClickListener(new OrderHistoryPhoneListener(this, pls, d));
        d.show();
        break;
      case R.id.lblDetail:
        Intent intent = new Intent(this.adapter.activity, OrderDetailReadOnlyActivity.class);

        // carteid and addition together name the order to show.
        intent.putExtra("carteid", this.item.getCarteId());
        intent.putExtra("addition", this.item.getAddition());

        // The value from 2 and canEdit go to the detail screen. Cancelled (2) and paid (9) orders
        // open read-only. The result returns to the activity with request code 1.
        intent.putExtra("from", 2);
        // The constants come first in equals, so a null status gives canEdit true instead of
        // throwing.
        if (("2".equals(this.item.getStatus())) || ("9".equals(this.item.getStatus()))) {
          intent.putExtra("canEdit", false);
        } else {
          intent.putExtra("canEdit", true);
        }

        this.adapter.activity.startActivityForResult(intent, 1);
        break;
      case R.id.payStatus:
        // Shows the raw status and pay mode codes before asking for pay info.
        Notifier.showToast(this.adapter.activity, "status : '" + this.item.getStatus() + "'    paymode : '" + this.item.getPayMode() + "'");
        this.adapter.showPayInfo(this.item);
        break;
      case R.id.lblPrinter:
        this.adapter.printOrder(this.item);
        break;
      case R.id.pay_use_cash:
        this.adapter.payByCash(this.item);
        break;
      case R.id.carte_prepared:
        this.adapter.confirmPrepared(this.item);
        break;
      // Opens the edit screen with no extras.
      case R.id.btnProcess:
        Intent mintent = new Intent(adapter.activity, OrderDetailModifyActivity.class);

       adapter.activity.startActivity(mintent);

    }
  }}
