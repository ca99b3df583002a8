/*
 * Stand-in for the Tapjoy SDK's video offer cache: the video list from the server, the videos
 * waiting to be downloaded (pending) and those on the device (ready), their thumbnails (assets),
 * and the directories under <external storage>/tjcache/ that hold them.
 */
package com.tapjoy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VideoCacheManager
{
	public static VideoCacheListener engine;

	final Context context;
	final String videoDir;
	final String assetDir;
	final Vector assetQueue = new Vector();
	final Vector pendingQueue = new Vector();
	final Hashtable pendingVideos = new Hashtable();
	final Hashtable readyVideos = new Hashtable();
	final Hashtable assetUrlsByName = new Hashtable();

	public VideoCacheManager(Context context, VideoCacheListener listener)
	{
		this.context = context;
		engine = listener;
		String cache = Environment.getExternalStorageDirectory().toString() + "/tjcache/";
		videoDir = cache + "videos/";
		assetDir = cache + "assets/";
	}

	/** Checks the cache against the server's list, then downloads the missing videos one by one. */
	public void start()
	{
		new Thread()
		{
			public void run()
			{
				new VideoCacheCheckTask(VideoCacheManager.this).run();
				while (pendingQueue.size() > 0)
				{
					Object head = pendingQueue.elementAt(0);
					String url = ((VideoData) pendingVideos.get(head)).url;
					new VideoDownloadTask(VideoCacheManager.this, url).run();
					if (pendingQueue.size() > 0 && pendingQueue.elementAt(0) == head)
					{
						return;
					}
				}
				engine.onComplete();
			}
		}.start();
	}

	/** The videos of the server's list, all pending until checked on disk. False if unreadable. */
	boolean loadVideoList(String text)
	{
		Document doc = TapjoyUtils.parseXml(text);
		if (doc == null || !doc.getDocumentElement().getTagName().equals("Videos"))
		{
			return false;
		}
		pendingVideos.clear();
		pendingQueue.clear();
		readyVideos.clear();
		NodeList nodes = doc.getElementsByTagName("Video");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element e = (Element) nodes.item(i);
			VideoData video = new VideoData();
			video.videoId = TapjoyUtils.getNodeText(e.getElementsByTagName("VideoID"));
			video.title = TapjoyUtils.getNodeText(e.getElementsByTagName("Name"));
			video.description = TapjoyUtils.getNodeText(e.getElementsByTagName("Description"));
			video.url = TapjoyUtils.getNodeText(e.getElementsByTagName("URL"));
			video.verifyURL = TapjoyUtils.getNodeText(e.getElementsByTagName("VerifyURL"));
			video.thumbnailUrl = TapjoyUtils.getNodeText(e.getElementsByTagName("Thumbnail"));
			NodeList links = e.getElementsByTagName("Link");
			for (int j = 0; j < links.getLength() && j < VideoData.MAX_PARAMS; j++)
			{
				Element link = (Element) links.item(j);
				video.addParam(TapjoyUtils.getNodeText(link.getElementsByTagName("Text")), TapjoyUtils.getNodeText(link.getElementsByTagName("LinkURL")));
			}
			pendingVideos.put(video.videoId, video);
			pendingQueue.addElement(video.videoId);
		}
		return true;
	}

	/** Keeps the ids of the ready videos in the preferences. */
	void saveVideoCache()
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("TapjoyVideoPrefs", Context.MODE_PRIVATE).edit();
		editor.clear();
		for (Enumeration keys = readyVideos.keys(); keys.hasMoreElements();)
		{
			String id = (String) keys.nextElement();
			editor.putString(id, id);
		}
		editor.commit();
	}

	/** Queues the thumbnail of every listed video that is not queued yet. */
	void refreshAssetCache()
	{
		refreshAssets(pendingVideos);
		refreshAssets(readyVideos);
	}

	private void refreshAssets(Hashtable videos)
	{
		for (Enumeration e = videos.elements(); e.hasMoreElements();)
		{
			String url = ((VideoData) e.nextElement()).thumbnailUrl;
			if (url != null && !assetQueue.contains(url))
			{
				String name = url.substring(url.lastIndexOf('/') + 1);
				assetUrlsByName.put(name.indexOf('.') < 0 ? name : name.substring(0, name.indexOf('.')), url);
				assetQueue.addElement(url);
			}
		}
	}

	void downloadAsset(String url)
	{
		new Thread(new AssetDownloadTask(this, url)).start();
	}
}
