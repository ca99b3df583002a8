/*
 * Stand-in for the Tapjoy SDK's app and device information (the publisher's app id, the user
 * id, the request parameters and the award verifier). The Tapjoy server is the stand-in
 * TapjoyServerStub on localhost: the setting R.string.tapjoy_server_url, or the system property
 * tapjoy.server.url, takes the place of https://ws.tapjoyads.com in every request.
 */
package com.tapjoy;

import android.content.Context;

import com.solsatra.android.ANMP.GloftDT2A.R;

public class AppInfo
{
	static final String TAPJOY_HOST = "https://ws.tapjoyads.com";

	private static AppInfo instance = new AppInfo();
	private static Context context;
	private static String appId = "";
	private static String userId = "";

	public static void init(Context ctx, String app, String user)
	{
		context = ctx.getApplicationContext();
		appId = app;
		userId = user;
	}

	public static AppInfo getInstance()
	{
		return instance;
	}

	/** The Tapjoy server's address: tapjoy.server.url, else R.string.tapjoy_server_url. */
	static String serverUrl()
	{
		String url = System.getProperty("tapjoy.server.url");
		if (url == null && context != null)
		{
			url = context.getString(R.string.tapjoy_server_url);
		}
		return url;
	}

	/**
	 * Points a ws.tapjoyads.com address at the configured server. With no server configured
	 * (no property and init never called) the address becomes "", which no request can open.
	 */
	static String redirect(String url)
	{
		if (url != null && url.startsWith(TAPJOY_HOST))
		{
			String server = serverUrl();
			url = server == null ? "" : server + url.substring(TAPJOY_HOST.length());
		}
		return url;
	}

	public static String getBaseParams()
	{
		return "app_id=" + appId + "&device_type=android";
	}

	public static String getURLParams()
	{
		return getBaseParams() + "&udid=" + userId;
	}

	public static String getUserID()
	{
		return userId;
	}

	public static String getPublisherUserId()
	{
		return userId;
	}

	/** sha256 of app id, user, timestamp, points and guid; the server checks it the same way. */
	public static String getAwardVerifier(long timeStamp, int points, String guid)
	{
		try
		{
			return TapjoyUtils.sha256(appId + ":" + userId + ":" + timeStamp + ":" + points + ":" + guid);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** Tells the server the user watched the video to the end. */
	public void videoComplete(String videoId)
	{
		new HttpHelper().fetchWithParams(TAPJOY_HOST + "/videos/complete?", getURLParams() + "&publisher_user_id=" + userId + "&video_id=" + videoId);
	}
}
