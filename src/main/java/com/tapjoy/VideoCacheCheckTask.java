package com.tapjoy;

import android.os.Environment;

import java.io.File;

/**
 * Fetches the video list, reconciles the files on disk against it, then starts asset downloads.
 */
class VideoCacheCheckTask implements Runnable
{
	final VideoCacheManager manager;

	VideoCacheCheckTask(VideoCacheManager manager)
	{
		this.manager = manager;
	}

	public void run()
	{
		// retrieve the list of videos
		String urlParams = AppInfo.getBaseParams() + "&publisher_user_id=" + AppInfo.getPublisherUserId();
		HttpHelper httpHelper = new HttpHelper();
		String result = httpHelper.fetchWithParams("https://ws.tapjoyads.com/videos?", urlParams);

		if ((result != null) && (result.length() > 0))
		{
			boolean loadedXML = manager.loadVideoList(result);
			if (loadedXML)
			{
				// delete invalid files from the storage - incomplete downloads or ones that are not retrieved any more
				File dir = new File(manager.videoDir);
				File[] files = dir.listFiles();
				if (files != null)
				{
					for (int i = 0; i < files.length; i++)
					{
						String videoName = files[i].getName();
						// A file is kept only if its name is a pending video key and its size
						// equals the server content-length; every other file is deleted.
						if (manager.pendingVideos.containsKey(videoName))
						{
							// if video exists in the downloaded videos list, compare the file size on device with the content length.
							// if it's a match, move the video to the ready videos list.
							// if not, delete the file and let the video be pending.
							VideoData video = (VideoData) manager.pendingVideos.get(videoName);
							HttpHelper httpHelper2 = new HttpHelper();
							String contentLength = httpHelper2.getContentLength(video.url);

							// parseInt throws on a value that is not a number and ends the task;
							// files of 2 GB or more cannot match.
							if ((contentLength != null) && (Integer.parseInt(contentLength) == files[i].length()))
							{
								video.localPath = files[i].getAbsolutePath();
								// Move the entry to ready before removing it from both pending
								// structures, so it is not downloaded again.
								manager.readyVideos.put(videoName, manager.pendingVideos.get(videoName));
								manager.pendingVideos.remove(videoName);
								manager.pendingQueue.remove(videoName);
							}
							else
							{
								// mark pending because it's not completed
								TapjoyUtils.deleteRecursive(files[i]);
							}
						}
						else
						{
							TapjoyUtils.deleteRecursive(files[i]);
						}
					}
				}

				// save the list of ready videos to pref
				manager.saveVideoCache();
				// Tell the listener once at least one video is playable.
				if (manager.readyVideos.size() > 0)
				{
					VideoCacheManager.engine.onStart();
				}

				// download assets
				manager.refreshAssetCache();

				File dir2 = new File(manager.assetDir);
				File[] assets = dir2.listFiles();
				if (assets != null)
				{
					for (int i = 0; i < assets.length; i++)
					{
						String assetName = assets[i].getName();
						// A complete asset is dropped from the download queue; an incomplete or
						// unknown one is deleted.
						if (manager.assetUrlsByName.containsKey(assetName))
						{
							String url = (String) manager.assetUrlsByName.get(assetName);
							HttpHelper httpHelper2 = new HttpHelper();
							String contentLength = httpHelper2.getContentLength(url);

							if ((contentLength != null) && (Integer.parseInt(contentLength) == assets[i].length()))
							{
								manager.assetQueue.remove(manager.assetUrlsByName.get(assetName));
							}
							else
							{
								// mark pending because it's not completed
								TapjoyUtils.deleteRecursive(assets[i]);
							}
						}
						else
						{
							TapjoyUtils.deleteRecursive(assets[i]);
						}
					}
				}

				// no videos left: clear the whole cache directory
				if ((manager.pendingVideos.size() == 0) && (manager.readyVideos.size() == 0))
				{
					String extDir = Environment.getExternalStorageDirectory().toString()+"/tjcache/";
					TapjoyUtils.deleteRecursive(new File(extDir));
				}
				else if (manager.assetQueue.size() > 0)
				{
					// Only the head of the queue is started; each AssetDownloadTask then chains
					// the next one.
					manager.downloadAsset((String) manager.assetQueue.elementAt(0));
				}
			}
		}
	}
}
