/*
 * Retry button on the purchase retry dialog; it calls retryLoad on the goods activity reached
 * through the verify task.
 */
package com.tapjoy;

import android.content.DialogInterface;

class PurchaseRetryListener implements DialogInterface.OnClickListener {
  final PurchaseVerifyTask purchaseTask;
  
  PurchaseRetryListener(PurchaseVerifyTask _task) {
    purchaseTask = _task;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int id) {
    purchaseTask.goods.retryLoad();
  }
}
