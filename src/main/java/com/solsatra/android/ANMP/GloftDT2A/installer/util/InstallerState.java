package com.solsatra.android.ANMP.GloftDT2A.installer.util;

import android.content.Context;

import com.solsatra.android.ANMP.GloftDT2A.common.DeviceIdProvider;
import com.solsatra.android.ANMP.GloftDT2A.common.DownloadManager;

/**
 * Shared state of the installer's config loads: the lock that serialises them, the context and
 * the device and download manager of the last load.
 */
public final class InstallerState
{
	public static final Object lock = new Object();
	public static Context context = null;
	public static DeviceIdProvider deviceIdProvider = null;
	public static DownloadManager downloadManager = null;

	/*
	 * The config request: the tracking address with the mode, level and key of the request
	 */
	public static String buildRequestUrl(int mode, int level, boolean forceReload, boolean useCache, String key)
	{
		return ServerConfig.buildUrl(ServerConfig.baseUrl) + "&action=Config&mode=" + mode + "&level=" + level + "&reload=" + (forceReload ? 1 : 0)
				+ "&cache=" + (useCache ? 1 : 0) + "&key=" + DeviceIdProvider.urlEncode(key);
	}

}
