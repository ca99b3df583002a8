/*
 * Button handler bound to one VirtualGood; a click calls cancelLoad for that item on the goods
 * activity.
 */
package com.tapjoy;

import android.content.DialogInterface;

class VirtualGoodConfirmListener implements DialogInterface.OnClickListener {
  final TJCVirtualGoods goods;
  final VirtualGood item;
  
  VirtualGoodConfirmListener(TJCVirtualGoods _goods, VirtualGood _item) {
    goods = _goods;
    item = _item;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int id) {
    goods.cancelLoad(item);
  }
}
