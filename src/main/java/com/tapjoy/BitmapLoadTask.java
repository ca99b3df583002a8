package com.tapjoy;

import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads view.imageUrl and stores the decoded bitmap; on failure the bitmap stays unchanged.
 */
class BitmapLoadTask implements Runnable
{
	final TapjoyVideoView view;

	BitmapLoadTask(TapjoyVideoView view)
	{
		this.view = view;
	}

	public void run()
	{
		try
		{
			URL url = new URL(view.imageUrl);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(25000);

			connection.connect();
			// A second connection is opened here, and it does not get the timeouts set above.
			InputStream input = url.openConnection().getInputStream();
			view.bitmap = BitmapFactory.decodeStream(input);
		}
		catch (Exception e)
		{

		}
	}
}
