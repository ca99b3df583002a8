/*
 * Loads one page of the user's own items. onPreExecute shows the spinner and hides the empty view,
 * and the background step requests up to 25 items from myItemsUrl and parses them. onPostExecute
 * either appends the page to goods.myItems or, when nothing could be fetched or parsed, rebuilds
 * the list from locally stored items. Cancelling recycles the bitmap of every loaded icon.
 */
package com.tapjoy;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;

class MyItemsLoadTask extends AsyncTask {
  final TJCVirtualGoods goods;
  
  MyItemsLoadTask(TJCVirtualGoods _goods) {
    goods = _goods;
  }
  
  /**
   * Returns null on a null or empty reply or on any exception, and showItems treats null as
   * offline; the parser gets 1 here where the store task passes 0.
   */
  protected ArrayList fetchItems(Void... params) {
    ArrayList items = null;
    String itemData = "";
    try {
      itemData = TJCVirtualGoods.serviceClient.requestMyItems(goods.myItemsUrl, 25);
      if (itemData != null && itemData.length() > 0) {
        items = VirtualGoodParser.parseItems(itemData, 1, goods);
      }
    } catch (Exception e) {}
    return items;
  }

  protected void showItems(ArrayList items) {
    goods.myItemsProgress.setVisibility(View.GONE);
    goods.myItemsButton.setEnabled(true);
    // A null result resets the views, the list, the cache and VirtualGood.totalCount, then refills
    // the list from local items and notifies from index 0.
    if (items == null) {
      goods.myItemsContainer.removeAllViews();
      goods.myItems.clear();
      goods.myItems.addAll(VirtualGoodParser.loadLocalItems(TJCVirtualGoods.listKey));
      goods.itemCache.items.clear();
      VirtualGood.totalCount = 0;
      goods.resetItemList();
      goods.notifyItemsInserted(0, TJCVirtualGoods.listKey);
      
    } else {
      // beforeCount makes notifyItemsInserted cover only the new rows: with 25 existing and 10
      // fetched, it notifies from index 25.
      int beforeCount = goods.myItems.size();
      goods.myItems.addAll(items);
      goods.notifyItemsInserted(beforeCount, TJCVirtualGoods.listKey);
      
      // An empty page leaves hasMoreItems and the page unchanged.
      if (items.size() > 0) {
        goods.hasMoreItems = true;
        goods.updatePage(VirtualGood.totalCount, TJCVirtualGoods.listKey);
      }
      
      if (goods.myItems.size() < 1) {
        TJCVirtualGoods.myItemsEmptyView.setVisibility(View.VISIBLE);
      }
    }
  }
  
  @Override
  protected void onPreExecute() {
    goods.myItemsProgress.bringToFront();
    goods.myItemsProgress.setVisibility(View.VISIBLE);
    TJCVirtualGoods.myItemsEmptyView.setVisibility(View.GONE);
  }
  
  /**
   * Every non-null icon is cast to BitmapDrawable, so icons must be bitmap drawables.
   */
  @Override
  protected void onCancelled() {
    int size = goods.myItems.size();
    for (int i = 0; i < size; i++) {
      if (((VirtualGood)goods.myItems.get(i)).getIcon() != null) {
        ((BitmapDrawable)((VirtualGood)goods.myItems.get(i)).getIcon()).getBitmap().recycle();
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
