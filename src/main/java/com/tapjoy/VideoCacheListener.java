/*
 * Callbacks for the video cache starting, failing with an integer error code, and completing.
 */
package com.tapjoy;

public abstract interface VideoCacheListener
{
  public abstract void onStart();

  public abstract void onError(int error);

  public abstract void onComplete();
}
