/*
 * Downloads one asset URL into manager.assetDir on the thread that runs it, then advances
 * manager.assetQueue so that queued assets are fetched one after another. The file is named after
 * the URL's last path segment, cut at its first dot. A timeout, any other exception or a
 * zero-length result counts as a failure. In both cases the queue head is dropped and the new
 * head, if there is one, is handed to manager.downloadAsset.
 */
package com.tapjoy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

class AssetDownloadTask implements Runnable
{
	final VideoCacheManager manager;

	final String url;

	AssetDownloadTask(VideoCacheManager manager, String url)
	{
		this.manager = manager;
		this.url = url;
	}

	public void run()
	{
		long current = System.currentTimeMillis();
		File destFile = null;
		OutputStream out = null;
		BufferedInputStream in = null;
		boolean incomplete = false;
		boolean isError = false;

		try
		{
			URL srcURL = new URL(url);
			URLConnection connection = srcURL.openConnection();

			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.connect();

			in = new BufferedInputStream(connection.getInputStream());
			File temp = new File(manager.assetDir);

			String location = url.substring(0, url.lastIndexOf("/") + 1);
			String filename = url.substring(url.lastIndexOf("/") + 1);
			// For .../img/logo.big.png this gives logo. A segment without a dot makes indexOf
			// return -1, so substring throws and the download takes the error path.
			String basename = filename.substring(0, filename.indexOf('.'));

			boolean mkdirError = temp.mkdirs();
			if (mkdirError)
			{
			}

			destFile = new File(manager.assetDir, basename);
			out = new FileOutputStream(destFile);

			byte[] data = new byte[1024];
			long total = 0;

			int count;
			while ((count = in.read(data)) != -1)
			{
				total += count;
				out.write(data, 0, count);
			}

			out.close();
			in.close();
			// An empty body is treated like a failed transfer.
			incomplete = ((destFile.length() == 0) ? true : false);
		}
		catch (SocketTimeoutException e)
		{
			incomplete = true;
			isError = true;
		}
		catch (Exception e)
		{
			incomplete = true;
			isError = true;
		}

		// close the streams of an incomplete download
		if (incomplete == true)
		{
			try
			{
				in.close();
				out.close();
			}
			catch (Exception e)
			{

			}
		}

		// Success or failure removes the queue head, and the next queued asset is started.
		if ((incomplete == false) && (isError == false))
		{
			// On success the head is removed without a size check, so the queue must still hold an
			// entry at this point.
			manager.assetQueue.removeElementAt(0);

			if (manager.assetQueue.size() > 0)
			{
				manager.downloadAsset((String) manager.assetQueue.elementAt(0));
			}
		}
		else if (manager.assetQueue.size() > 0)
		{
			manager.assetQueue.removeElementAt(0);

			if (manager.assetQueue.size() > 0)
			{
				manager.downloadAsset((String) manager.assetQueue.elementAt(0));
			}
		}
	}
}
