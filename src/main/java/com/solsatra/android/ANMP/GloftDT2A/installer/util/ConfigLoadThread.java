/*
 * Fetches a configuration URL built from the constructor values on a background thread. It
 * downloads through a fresh DownloadManager kept in InstallerState, and records success in
 * preferences so cached level-0 requests run once.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer.util;

import com.solsatra.android.ANMP.GloftDT2A.common.DeviceIdProvider;
import com.solsatra.android.ANMP.GloftDT2A.common.DeviceUtils;
import com.solsatra.android.ANMP.GloftDT2A.common.DownloadManager;

final class ConfigLoadThread extends Thread
{
  final int mode;
  final int level;
  final boolean forceReload;
  final boolean useCache;
  final String key;


  ConfigLoadThread(int mode, int level, boolean forceReload, boolean useCache, String key)
  {
    this.mode = mode;
    this.level = level;
    this.forceReload = forceReload;
    this.useCache = useCache;
    this.key = key;
  }

  public void run()
  {
    // Holding the shared lock for the whole download stops other threads that synchronize on it
    // from replacing InstallerState's provider and manager mid-request.
    synchronized (InstallerState.lock)
    {
      String url = InstallerState.buildRequestUrl(mode, level, forceReload, useCache, key);
      String tPref = "StartTInfo";
      // The download is skipped only when level is 0, useCache is set and this URL is already
      // stored as true under StartTInfo.
      if ((level != 0) || (!useCache) || (!DeviceUtils.getBooleanPreference(url, false, tPref)))
      {
        InstallerState.deviceIdProvider = new DeviceIdProvider();
        InstallerState.deviceIdProvider.attach(InstallerState.context);

        InstallerState.downloadManager = new DownloadManager(InstallerState.deviceIdProvider);
        InstallerState.downloadManager.start(url);
        // Polls every 100 ms, still holding the lock, until the manager reports done.
        while (!InstallerState.downloadManager.isDone()) {
          try
          {
            Thread.sleep(100L);
          }
          catch (Exception e)
          {
          }
        }
        // A result code of 0 marks this URL as fetched, so later cached level-0 runs skip it.
        if (DownloadManager.getResultCode() == 0)
        {
          DeviceUtils.putPreference(url, Boolean.valueOf(true), tPref);
        }
      }
    }
  }
}
