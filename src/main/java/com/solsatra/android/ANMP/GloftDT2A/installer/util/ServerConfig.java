package com.solsatra.android.ANMP.GloftDT2A.installer.util;

import com.solsatra.android.ANMP.GloftDT2A.common.DeviceIdProvider;
import com.solsatra.android.ANMP.GloftDT2A.common.DeviceUtils;

/**
 * The installer's tracking server: its address (the system property installer.tracking, unset
 * means no pings), the preferences file of the sent flags and the connect time-out. The pings
 * run on their own threads.
 */
public final class ServerConfig
{
	public static String baseUrl = System.getProperty("installer.tracking");
	public static String prefTag = "GameInstallerTracking";
	public static int timeout = 10000;

	public static String buildUrl(String base)
	{
		return base + "?game=" + DeviceIdProvider.GAME_CODE + "&version=" + DeviceUtils.getVersionName()
				+ "&udid=" + DeviceIdProvider.urlEncode(String.valueOf(DeviceIdProvider.getDeviceId()));
	}

	/*
	 * Sends one tracking ping with the given query ("&action=...")
	 */
	public static void ping(String query)
	{
		if (baseUrl != null)
			new Thread(new PingTask(query)).start();
	}

	/*
	 * Sends the install referrer once, if there is one
	 */
	public static void sendReferrer()
	{
		if (baseUrl != null)
			new Thread(new ReferrerPingTask()).start();
	}
}
