/*
 * OK button on the purchase error dialog; it cancels the dialog stored in
 * goods.purchaseErrorDialog, not the one passed in.
 */
package com.tapjoy;

import android.content.DialogInterface;

class PurchaseErrorOkListener implements DialogInterface.OnClickListener {
  final PurchaseVerifyTask purchaseTask;
  
  PurchaseErrorOkListener(PurchaseVerifyTask _task) {
    purchaseTask = _task;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int id) {
    purchaseTask.goods.purchaseErrorDialog.cancel();
  }
}
