/*
 * Callback through which a chosen VirtualGood is handed to a listener.
 */
package com.tapjoy;

public interface ItemSelectionListener {
  public void onItemSelected(VirtualGood item);
}
