/*
 * Fetches the image at view.imageUrl on the running thread and decodes it into view.bitmap.
 * Network and I/O errors are swallowed and leave view.bitmap as it was, while data that
 * BitmapFactory cannot decode sets it to null.
 */
package com.tapjoy;

import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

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
			// The stream is read from the connection configured with the timeouts above.
			InputStream input = connection.getInputStream();
			try
			{
				view.bitmap = BitmapFactory.decodeStream(input);
			}
			finally
			{
				input.close();
			}
		}
		catch (Exception e)
		{

		}
	}
}
