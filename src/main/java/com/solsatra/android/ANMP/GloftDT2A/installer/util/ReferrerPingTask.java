/*
 * Reports the stored install referrer to the server: it builds a GET URL with
 * action=InstallReferrer and the referrer text, sends it, and then sets a preference flag so later
 * runs send nothing.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer.util;

import com.solsatra.android.ANMP.GloftDT2A.common.DeviceUtils;
import com.solsatra.android.ANMP.GloftDT2A.installer.IReferrerReceiver;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

final class ReferrerPingTask implements Runnable
{
	ReferrerPingTask()
	{
	}

	public void run()
	{
		try
		{
			String urlStr = ServerConfig.buildUrl(ServerConfig.baseUrl);
			String rfrLine = IReferrerReceiver.getReferrer(DeviceUtils.getContext());
			// No request is made when no referrer is stored or it is empty.
			if ((rfrLine == null) || (rfrLine.compareTo("") == 0))
				return;

			urlStr = new StringBuilder().append(urlStr).append("&enc=1").toString();
			urlStr = new StringBuilder().append(urlStr).append(new StringBuilder().append("&action=InstallReferrer&").append(rfrLine).toString()).toString();
			
			// The trc_SentIR flag makes the report one-time, though the URL is still built on each
			// run before this check.
			if (!DeviceUtils.getBooleanPreference("trc_SentIR", false, ServerConfig.prefTag))
			{
				HttpURLConnection mConn = (HttpURLConnection) new URL(urlStr).openConnection();
				mConn.setConnectTimeout(ServerConfig.timeout);
				mConn.setReadTimeout(ServerConfig.timeout);
				mConn.setRequestMethod("GET");
				mConn.setRequestProperty("Connection", "close");

				try
				{
					mConn.getResponseCode();
				}
				finally
				{
					mConn.disconnect();
				}
				// The flag is set only after the request returns without throwing; an exception
				// such as an unknown host skips this line, so a later run retries.
				DeviceUtils.putPreference("trc_SentIR", Boolean.valueOf(true), ServerConfig.prefTag);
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
