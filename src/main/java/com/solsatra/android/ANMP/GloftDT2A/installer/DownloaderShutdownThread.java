/*
 * Thread that calls stop on the installer's static shared downloader when it is non-null, away
 * from the calling thread.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

class DownloaderShutdownThread extends Thread {

    final GameInstaller installer;

    DownloaderShutdownThread(GameInstaller setter) {

        super();
        this.installer = setter;
    }

    public void run() {
    	if (GameInstaller.m_pDownloader != null) {
    		GameInstaller.m_pDownloader.stop();
		}
    }
}
