/*
 * Loads one page of store items from storeUrl in the background, with the spinner shown meanwhile.
 * On success the page is appended to goods.storeItems, and onStoreItemsLoaded is told where the
 * new rows begin. On failure the empty view is shown only if no items are loaded, and onStoreEmpty
 * is called. Cancelling recycles every loaded icon bitmap.
 */
package com.tapjoy;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;

class StoreItemsLoadTask  extends AsyncTask {
  final TJCVirtualGoods goods;
  
  StoreItemsLoadTask(TJCVirtualGoods _goods) {
    goods = _goods;
  }
  
  /**
   * Returns null on a null or empty reply or on any exception; the parser gets 0 here.
   */
  protected ArrayList fetchItems(Void... params) {
    ArrayList items = null;
    String itemData = "";
    try {
      itemData = TJCVirtualGoods.serviceClient.request(goods.storeUrl, 25);
      if (itemData != null && itemData.length() > 0) {
        items = VirtualGoodParser.parseItems(itemData, 0, goods);
      }
    } catch (Exception e) {}
    return items;
  }

  protected void showItems(ArrayList items) {
    goods.storeProgress.setVisibility(View.GONE);
    goods.storeItemsButton.setEnabled(true);
    // There is no local fallback here; pages already shown stay in place.
    if (items == null) {
      if (goods.storeItems.size() < 1) {
        TJCVirtualGoods.storeEmptyView.setVisibility(View.VISIBLE);
      }
      goods.onStoreEmpty();
    } else {
      // With 25 items shown and 10 fetched, beforeCount is 25, so only indexes 25 to 34 are
      // reported.
      int beforeCount = goods.storeItems.size();
      goods.storeItems.addAll(items);
      goods.onStoreItemsLoaded(beforeCount, TJCVirtualGoods.listKey);
    }
  }
  
  @Override
  protected void onPreExecute() {
    goods.storeProgress.bringToFront();
    goods.storeProgress.setVisibility(View.VISIBLE);
    TJCVirtualGoods.storeEmptyView.setVisibility(View.GONE);
  }

  
  /**
   * Every non-null icon is cast to BitmapDrawable, so store icons must be bitmap drawables.
   */
  @Override
  protected void onCancelled() {
    int size = goods.storeItems.size();
    for (int i = 0; i < size; i++) {
      if (((VirtualGood)goods.storeItems.get(i)).getIcon() != null) {
        ((BitmapDrawable)((VirtualGood)goods.storeItems.get(i)).getIcon()).getBitmap().recycle();
      }
    }
  }

  
  @Override
  protected Object doInBackground(Object[] params) {
    return fetchItems();
  }

  @Override
  protected void onPostExecute(Object result) {
    showItems((ArrayList) result);
  }
}
