/*
 * Cancel button handler on the purchase retry dialog; it only cancels the dialog and never reads
 * the stored task.
 */
package com.tapjoy;

import android.content.DialogInterface;

class PurchaseCancelListener implements DialogInterface.OnClickListener {
  final PurchaseVerifyTask purchaseTask;
  
  PurchaseCancelListener(PurchaseVerifyTask _task) {
    purchaseTask = _task;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int id) {
    dialog.cancel();
  }
}
