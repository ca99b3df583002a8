/*
 * Downloads one video URL into manager.videoDir and names the file by the same rule as asset
 * downloads: the last path segment, cut at its first dot. A timeout, an exception or an empty file
 * only reports engine.onError(2) and leaves the queue and the maps unchanged. On success, the
 * video at the head of pendingQueue gets the file path and its id is written to the
 * TapjoyVideoPrefs preferences. The video then moves from pendingVideos to readyVideos and leaves
 * the queue. After that, the cache is saved, assets are refreshed and engine.onStart() is called.
 */
package com.tapjoy;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

class VideoDownloadTask implements Runnable
{
	final VideoCacheManager manager;
	final String url;

	VideoDownloadTask(VideoCacheManager manager, String url)
	{
		this.manager = manager;
		this.url = url;
	}

	public void run()
	{
		long current = System.currentTimeMillis();
		boolean incomplete = false;
		boolean isError = false;
		File destFile = null;
		OutputStream out = null;
		BufferedInputStream in = null;

		try
		{
			URL srcURL = new URL(url);
			URLConnection connection = srcURL.openConnection();

			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.connect();

			in = new BufferedInputStream(connection.getInputStream());
			File temp = new File(manager.videoDir);

			String location = url.substring(0, url.lastIndexOf("/") + 1);
			String filename = url.substring(url.lastIndexOf("/") + 1);
			String basename = filename.substring(0, filename.indexOf('.'));

			boolean mkdirError = temp.mkdirs();
			if (mkdirError)
			{
			}

			destFile = new File(manager.videoDir, basename);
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
			// An empty body is handled like a failed transfer.
			incomplete = ((destFile.length() == 0) ? true : false);
		}
		catch (SocketTimeoutException e)
		{
			incomplete = true;
			isError = true;
		}
		catch (Exception e)
		{
			// Only isError is set here, but both flags are tested together below, so the outcome
			// is the same as for a timeout.
			isError = true;
		}

		// close the streams of an incomplete or failed download
		if ((incomplete == true) || (isError == true))
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{

			}
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception e)
			{

			}
		}

		if ((incomplete == true) || (isError == true))
		{
			VideoCacheManager.engine.onError(2); // video download failed
		}
		else
		{
			// The file is credited to the id at the head of pendingQueue rather than matched by
			// url, so downloads must follow queue order.
			String videoId = (String) manager.pendingQueue.elementAt(0);
			VideoData video = (VideoData) manager.pendingVideos.get(videoId);
			video.localPath = destFile.getAbsolutePath();

			SharedPreferences prefs = manager.context.getSharedPreferences("TapjoyVideoPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// The id is used as both the key and the value in the preferences.
			editor.putString(videoId, videoId);
			editor.commit();

			manager.readyVideos.put(videoId, video);
			manager.pendingVideos.remove(videoId);
			manager.pendingQueue.removeElementAt(0);

			manager.saveVideoCache();

			// download assets
			manager.refreshAssetCache();

			VideoCacheManager.engine.onStart();
		}
	}
}
