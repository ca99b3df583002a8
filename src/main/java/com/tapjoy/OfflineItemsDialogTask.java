/*
 * Runnable that builds and shows an alert saying the service could not be reached and only
 * downloaded items are shown, with an OK button that closes it. A BadTokenException from show,
 * thrown when the activity window is no longer valid, is ignored.
 */
package com.tapjoy;

import android.app.AlertDialog;
import android.view.WindowManager;

class OfflineItemsDialogTask implements Runnable {
  final TJCVirtualGoods goods;
  
  OfflineItemsDialogTask(TJCVirtualGoods _goods) {
    goods = _goods;
  }
  
  @Override
  public void run() {
    AlertDialog.Builder builder = new AlertDialog.Builder(goods);
    builder.setTitle("Can't load my items");
    builder.setPositiveButton("OK", new OfflineDialogOkListener(this));
    builder.setMessage("Service is unreachable.\nOnly showing downloaded items.");
    AlertDialog dialog = builder.create();
    try {
      dialog.show();
    } catch (WindowManager.BadTokenException e) {}
  }
}
