package com.solsatra.android.wrapper;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Sends one GET to the tracking server URL and logs only the response code; the body is never
 * read.
 */
final class TrackingTask implements Runnable
{

	@Override
	public void run()
	{
		HttpURLConnection httpurlconnection = null;
		try
		{
			String s = TrackingConfig.getServerUrl(TrackingConfig.trackingData);
			Log.d("Tracking", (new StringBuilder()).append("serverURL ").append(s).toString());
			httpurlconnection = (HttpURLConnection)(new URL(s)).openConnection();
			httpurlconnection.setConnectTimeout(TrackingConfig.connectTimeout);
			httpurlconnection.setRequestMethod("GET");
			httpurlconnection.setRequestProperty("Connection", "close");
			// getResponseCode is what actually sends the request, so removing this line would stop
			// the hit from being sent.
			s = (new StringBuilder()).append("response: ").append(httpurlconnection.getResponseCode()).toString();
			Log.d("Tracking", s);
		}
		catch(UnknownHostException e)
		{
			Log.d("Tracking", "No internet avaliable");
			return;
		}
		catch(Exception expt)
		{
			expt.printStackTrace();
		}
		finally
		{
			if(httpurlconnection != null)
			{
				httpurlconnection.disconnect();
			}
		}
		return;
	}
}
