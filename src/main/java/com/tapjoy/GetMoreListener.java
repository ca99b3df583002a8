/*
 * Dialog button handler that sets the static flags so both item lists reload and purchasing is
 * switched off, then calls openGetMore on the goods activity reached through the verify task.
 */
package com.tapjoy;

import android.content.DialogInterface;

class GetMoreListener implements DialogInterface.OnClickListener {
  final PurchaseVerifyTask purchaseTask;
  
  GetMoreListener(PurchaseVerifyTask _task) {
    purchaseTask = _task;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int id) {
    TJCVirtualGoods.reloadMyItemsFlag = true;
    TJCVirtualGoods.reloadStoreFlag = true;
    TJCVirtualGoods.canPurchase = false;
    purchaseTask.goods.openGetMore();
  }
}
