/*
 * Sends one GET request to the server base URL plus the given query, with enc=1 appended, and
 * reads only the response code before disconnecting.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

final class PingTask implements Runnable
{
	final String query;

	PingTask(String query)
	{
		this.query = query;
	}

	public void run()
	{
		try
		{
			String urlStr = new StringBuilder().append(ServerConfig.buildUrl(ServerConfig.baseUrl)).append(query).toString();
			urlStr = new StringBuilder().append(urlStr).append("&enc=1").toString();
			HttpURLConnection mConn = (HttpURLConnection) new URL(urlStr).openConnection();
			mConn.setConnectTimeout(ServerConfig.timeout);
			mConn.setReadTimeout(ServerConfig.timeout);
			mConn.setRequestMethod("GET");
			mConn.setRequestProperty("Connection", "close");

			try
			{
				// Reading the response code makes the request go out; the body is ignored, and any
				// failure, including an unknown host, is caught and dropped below.
				mConn.getResponseCode();
			}
			finally
			{
				mConn.disconnect();
			}
		}
		catch (UnknownHostException e)
		{
		}
		catch (Exception e)
		{
		}
	}
}
