/*
 * Dialog button handler that only cancels its dialog; the stored goods reference is not read.
 */
package com.tapjoy;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
  final TJCVirtualGoods goods;
  
  DismissListener(TJCVirtualGoods _goods) {
    goods = _goods;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int id) {
    dialog.cancel();
  }
}
