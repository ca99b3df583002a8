/*
 * Pair of callbacks marking the start and end of a load.
 */
package com.tapjoy;

public interface LoadCallback {
  void onLoadStart();
  
  void onLoadEnd();
}
