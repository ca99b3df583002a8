package com.solsatra.android.wrapper;

/**
 * The tracking server of TrackingTask: its address (the system property wrapper.tracking), the
 * data of the next hit and the connect time-out.
 */
final class TrackingConfig
{
	static String serverUrl = System.getProperty("wrapper.tracking");
	static String trackingData = "";
	static int connectTimeout = 10000;

	static String getServerUrl(String data)
	{
		return serverUrl + data;
	}
}
