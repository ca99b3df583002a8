/*
 * Retry button on the service error dialog. It stores a fresh StoreItemsLoadTask in
 * goods.storeLoadTask and runs it, since an AsyncTask instance can run only once, then cancels the
 * dialog.
 */
package com.tapjoy;

import android.content.DialogInterface;

class RetryConfirmListener implements DialogInterface.OnClickListener  {
  final ServiceErrorDialogTask task;
  
  RetryConfirmListener(ServiceErrorDialogTask _task) {
    task = _task;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int id) {
    task.goods.storeLoadTask = new StoreItemsLoadTask(task.goods);
    task.goods.storeLoadTask.execute(new Void[0]);
    dialog.cancel();
  }
}
