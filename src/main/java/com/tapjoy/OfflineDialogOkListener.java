/*
 * OK button handler for the offline items dialog; it only cancels the dialog and never reads the
 * stored task.
 */
package com.tapjoy;

import android.content.DialogInterface;

class OfflineDialogOkListener implements DialogInterface.OnClickListener {
  final OfflineItemsDialogTask task;
  
  OfflineDialogOkListener(OfflineItemsDialogTask _task) {
    task = _task;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int id) {
    dialog.cancel();
  }
}
