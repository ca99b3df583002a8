/*
 * Thread that, when run, stops the installer's static shared downloader if one has been set.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

class DownloaderStopThread extends Thread {

    final GameInstaller installer;

    DownloaderStopThread(GameInstaller setter) {

        super();
        this.installer = setter;
    }

    public void run() {
    	if (GameInstaller.m_pDownloader != null) {
    		GameInstaller.m_pDownloader.stop();
		}
    }
}
