/*
 * Runnable that builds the service-unreachable dialog with Cancel and Retry buttons, keeps it in
 * goods.serviceErrorDialog and shows it, ignoring any exception from show.
 */
package com.tapjoy;

import android.app.AlertDialog;

class ServiceErrorDialogTask implements Runnable {
  final TJCVirtualGoods goods;
  
  ServiceErrorDialogTask(TJCVirtualGoods _goods) {
    goods = _goods;
  }
  
  @Override
  public void run() {
    AlertDialog.Builder builder = new AlertDialog.Builder(goods);
    builder.setNegativeButton("Cancel", new RetryCancelListener(this));
    builder.setPositiveButton("Retry", new RetryConfirmListener(this));
    builder.setMessage("Service is unreachable.\nDo you want to try again?");
    goods.serviceErrorDialog = builder.create();
    try {
      goods.serviceErrorDialog.show();
    } catch (Exception e) {}
  }
}
