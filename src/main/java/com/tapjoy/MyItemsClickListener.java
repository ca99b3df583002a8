/*
 * Click handler that starts TJCVirtualGoods with the download activity's URL parameters and the
 * my_items_tab flag set. It then finishes the download activity so it is not left on the back
 * stack.
 */
package com.tapjoy;

import android.content.Intent;
import android.view.View;

class MyItemsClickListener implements View.OnClickListener {
  final DownloadVirtualGood downloadActivity;
  
  MyItemsClickListener(DownloadVirtualGood _goods) {
    downloadActivity = _goods;
  }
  
  @Override
  public void onClick(View v) {
    Intent intent = new Intent(downloadActivity, TJCVirtualGoods.class);
    intent.putExtra("URL_PARAMS", downloadActivity.urlParams);
    intent.putExtra("my_items_tab", true);
    downloadActivity.startActivity(intent);
    downloadActivity.finish();
  }
}
