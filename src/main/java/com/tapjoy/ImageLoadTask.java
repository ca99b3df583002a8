/*
 * Downloads one item's icon off the UI thread from the item's icon URL. Back on the UI thread, it
 * frees its slot in the goods image queue and sets the drawable on both the item and the view. Any
 * failure yields a null drawable, which still goes through showImage.
 */
package com.tapjoy;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class ImageLoadTask extends AsyncTask {
  final TJCVirtualGoods goods;
  private ImageView imageView;
  private VirtualGood item;
  
  ImageLoadTask(TJCVirtualGoods _goods) {
    goods = _goods;
  }
  
  /**
   * params must be {ImageView, VirtualGood} in that order; the fields are set here so showImage
   * can reach them; the timeouts are 15 s to connect and 30 s to read.
   */
  protected Drawable loadImage(Object... params) {
    Drawable icon;
    imageView = (ImageView) params[0];
    item = (VirtualGood) params[1];
    
    try {
      URL url = new URL(item.getIconUrl());
      URLConnection conn = url.openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      conn.connect();
      InputStream is = new BufferedInputStream(conn.getInputStream());
      try {
        icon = Drawable.createFromStream(is, "src");
      } finally {
        is.close();
      }
    } catch (Exception e) {
      icon = null;
    }
    
    return icon;
  }

  protected void showImage(Drawable icon) {
    // The queue slot is released first so a pending icon load can start.
    goods.imageQueue.onTaskComplete(this);
    item.setIcon(icon);
    imageView.setImageDrawable(icon);
  }
  
  @Override
  protected Object doInBackground(Object[] params) {
    return loadImage(params);
  }

  @Override
  protected void onPostExecute(Object result) {
    showImage((Drawable) result);
  }
}
