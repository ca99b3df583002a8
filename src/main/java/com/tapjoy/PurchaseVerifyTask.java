/*
 * Asks the service whether a VirtualGood may be bought, then drives the resulting dialogs. The
 * background step sends the item id and parses the reply into fields: an error message, an allowed
 * flag and a failure marker. onPostExecute reads those fields to show a retry dialog on failure,
 * an error dialog with a get-more option when the purchase is refused, or the download
 * confirmation when it is allowed. After any reply that did not fail, the store list is cleared
 * and reloaded from its start.
 */
package com.tapjoy;

import android.app.AlertDialog;
import android.os.AsyncTask;

import java.util.ArrayList;

class PurchaseVerifyTask extends AsyncTask {
  final TJCVirtualGoods goods;
  
  /**
   * These three fields are written by verifyPurchase on the worker thread and read by onVerified
   * after it, so each instance serves a single run.
   */
  String errorMessage = null;
  boolean failed = false;
  boolean purchaseAllowed = false;
  
  PurchaseVerifyTask(TJCVirtualGoods _goods) {
    goods = _goods;
  }
  
  /**
   * Only params[0] is used. The parsed list is read as index 0 the message, index 1 the allowed
   * flag (the text "false" means refused) and index 2 a string whose non-empty value marks
   * failure. A null or empty reply, an empty list or any exception also marks failure. The item is
   * always returned so onVerified can act on it.
   */
  protected VirtualGood verifyPurchase(VirtualGood... params) {
    VirtualGood item = params[0];
    String itemData = null;
    
    try {
      itemData = TJCVirtualGoods.serviceClient.request(((VirtualGood)item).getItemId());
      if (itemData != null && itemData.length() > 0) {
        ArrayList itemDetail = VirtualGoodParser.parsePurchase(itemData, goods);
        if (itemDetail != null && itemDetail.size() > 0) {
          if (!((String)itemDetail.get(2)).equals("")) {
            failed = true;
          }
          errorMessage = (String)itemDetail.get(0);
          if (((String)itemDetail.get(1)).equals("false")) {
            purchaseAllowed = false;
          } else {
            purchaseAllowed = true;
          }
        } else {
          failed = true;
        }
      } else {
        failed = true;
      }
      
    } catch (Exception e) {
      failed = true;
    }
    
    return item;
  }
  
  protected void onVerified(VirtualGood item) {
    goods.purchaseRetryDialog = goods.purchaseRetryDialog;
    goods.verifyingDialog.cancel();
    // On failure the item is kept in goods.pendingItem before the Retry/Cancel dialog is shown.
    if (failed) {
      goods.pendingItem = item;
      goods.purchaseRetryDialog = new AlertDialog.Builder(goods)
                                           .setMessage("Service is unreachable.\nDo you want to try again?")
                                           .setNegativeButton("Cancel", new PurchaseCancelListener(this))
                                           .setPositiveButton("Retry", new PurchaseRetryListener(this))
                                           .create();
      try {
        if (goods.purchaseRetryDialog != null) {
          goods.purchaseRetryDialog.show();
        }
      } catch (Exception e) {}
    } else {
      ((VirtualGood)item).getItemId();
      // On a refusal, the server text "Balance too low" (any case) is replaced with a fuller
      // sentence; errorMessage is dereferenced, so a refusing reply must carry a message.
      if (!purchaseAllowed) {
        goods.progressDialog.cancel();
        if (errorMessage.equalsIgnoreCase("Balance too low")) {
          errorMessage = "You do not have enough balance to purchase this item.";
        }
        goods.purchaseErrorDialog = new AlertDialog.Builder(goods).setTitle("").setMessage(errorMessage)
                                               .setPositiveButton("OK", new PurchaseErrorOkListener(this))
                                               .setNegativeButton("Get More", new GetMoreListener(this))
                                               .create();
        try {
          goods.purchaseErrorDialog.show();
        } catch (Exception e) {}
      } else {
        // When allowed, the download confirmation is opened and completion is reported with the
        // server message and the item.
        goods.openConfirmDownloadDialog(goods);
        goods.callOnPurchaseDone(errorMessage, item);
      }
    }
    // This runs after a refusal as well as an allowed purchase; storeUrl goes back to 0 before the
    // store list is cleared and reloaded.
    if (!failed) {
      goods.storeUrl = 0;
      goods.storeItemsContainer.removeAllViews();
      goods.storeItems.clear();
      goods.storeLoadTask = new StoreItemsLoadTask(goods);
      goods.storeLoadTask.execute(new Void[0]);
    }
  }
  
  @Override
  protected Object doInBackground(Object[] params) {
    // The cast needs execute to receive an actual VirtualGood[] array, not loose arguments, which
    // would arrive as an Object[].
    return verifyPurchase((VirtualGood[]) params);
  }

  @Override
  protected void onPostExecute(Object result) {
    onVerified((VirtualGood) result);
  }
}
