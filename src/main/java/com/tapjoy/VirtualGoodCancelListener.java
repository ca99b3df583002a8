/*
 * Cancel listener for a dialog tied to one VirtualGood; whenever that dialog is cancelled, it
 * calls cancelLoad for the item on the goods activity.
 */
package com.tapjoy;

import android.content.DialogInterface;

class VirtualGoodCancelListener implements DialogInterface.OnCancelListener {
  final TJCVirtualGoods goods;
  final VirtualGood item;
  
  VirtualGoodCancelListener(TJCVirtualGoods _goods, VirtualGood _item) {
    goods = _goods;
    item = _item;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    goods.cancelLoad(item);
  }
}
