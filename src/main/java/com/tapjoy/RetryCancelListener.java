/*
 * Cancel button on the service error dialog; it only cancels the dialog and never reads the stored
 * task.
 */
package com.tapjoy;

import android.content.DialogInterface;

class RetryCancelListener implements DialogInterface.OnClickListener {
  final ServiceErrorDialogTask task;
  
  RetryCancelListener(ServiceErrorDialogTask _task) {
    task = _task;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int id) {
    dialog.cancel();
  }
}
