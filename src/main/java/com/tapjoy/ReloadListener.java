/*
 * Dialog button handler whose only action is calling retryLoad on the goods activity.
 */
package com.tapjoy;

import android.content.DialogInterface;

class ReloadListener implements DialogInterface.OnClickListener {
  final TJCVirtualGoods goods;
  
  ReloadListener(TJCVirtualGoods _goods) {
    goods = _goods;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int id) {
    goods.retryLoad();
  }
}
