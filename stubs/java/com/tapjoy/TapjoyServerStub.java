/*
 * Stand-in for the Tapjoy server (ws.tapjoyads.com): points award/get/spend, the virtual goods
 * store (item pages, the user's items, purchases) and the video offers (list, files, verify,
 * completion), item icons, item files (an item's ImageURL) and an offers page. It runs on
 * 127.0.0.1; the system property tapjoy.server.url (or R.string.tapjoy_server_url) points the
 * app's ws.tapjoyads.com addresses at getUrl().
 * Balances, purchases and videos are kept in memory; replies are XML.
 */
package com.tapjoy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TapjoyServerStub
{
	static final class Item
	{
		String id, name, description, iconUrl;
		int price;
		byte[] file;
	}

	private final HttpServer server;
	private final Map<String, Integer> balances = new HashMap<String, Integer>();
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();
	private final Map<String, List<String>> purchases = new HashMap<String, List<String>>();
	private final Map<String, byte[]> videos = new LinkedHashMap<String, byte[]>();
	private final Map<String, byte[]> thumbnails = new HashMap<String, byte[]>();
	private final Map<String, byte[]> icons = new HashMap<String, byte[]>();
	private final Set<String> usedGuids = new HashSet<String>();
	private final List<String> completedVideos = new ArrayList<String>();

	public TapjoyServerStub(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					answer(exchange);
				}
				catch (RuntimeException e)
				{
					reply(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
				}
			}
		});
		server.start();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** file, if not null, is served at getUrl() + "/vg/files/" + id, the item's ImageURL. */
	public synchronized void addItem(String id, String name, String description, int price, String iconUrl, byte[] file)
	{
		Item item = new Item();
		item.id = id;
		item.name = name;
		item.description = description;
		item.price = price;
		item.iconUrl = iconUrl;
		item.file = file;
		items.put(id, item);
	}

	/** Serves an item's icon at getUrl() + "/vg/icons/" + id + ".png". */
	public synchronized void addIcon(String id, byte[] png)
	{
		icons.put(id, png);
	}

	public synchronized void addVideo(String id, byte[] data, byte[] thumbnail)
	{
		videos.put(id, data);
		if (thumbnail != null)
		{
			thumbnails.put(id, thumbnail);
		}
	}

	public synchronized int getBalance(String user)
	{
		Integer points = balances.get(user);
		return points == null ? 0 : points;
	}

	public synchronized void setBalance(String user, int points)
	{
		balances.put(user, points);
	}

	public synchronized List<String> getPurchases(String user)
	{
		List<String> list = purchases.get(user);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	public synchronized List<String> getCompletedVideos()
	{
		return new ArrayList<String>(completedVideos);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String user = q.get("publisher_user_id");

		if (path.startsWith("/videos/files/") || path.startsWith("/videos/thumbs/") || path.startsWith("/vg/icons/") || path.startsWith("/vg/files/"))
		{
			String name = path.substring(path.lastIndexOf('/') + 1);
			String id = name.indexOf('.') < 0 ? name : name.substring(0, name.indexOf('.'));
			byte[] data = path.startsWith("/videos/files/") ? videos.get(id) : path.startsWith("/videos/thumbs/") ? thumbnails.get(id)
					: path.startsWith("/vg/icons/") ? icons.get(id) : items.containsKey(id) ? items.get(id).file : null;
			if (data == null)
			{
				reply(exchange, 404, "text/plain", new byte[0]);
			}
			else
			{
				reply(exchange, 200, "application/octet-stream", data);
			}
			return;
		}

		StringBuilder xml = new StringBuilder();
		if (path.equals("/points/award"))
		{
			int points = Integer.parseInt(q.get("tap_points"));
			String expected = verifier(q.get("app_id"), q.get("udid"), q.get("timestamp"), points, q.get("guid"));
			if (!expected.equals(q.get("verifier")) || !usedGuids.add(q.get("guid")))
			{
				points(xml, false, user, "Invalid award request");
			}
			else
			{
				balances.put(user, getBalance(user) + points);
				points(xml, true, user, "Points awarded");
			}
		}
		else if (path.equals("/points/spend"))
		{
			int points = Integer.parseInt(q.get("tap_points"));
			if (points < 0 || getBalance(user) < points)
			{
				points(xml, false, user, "Balance too low");
			}
			else
			{
				balances.put(user, getBalance(user) - points);
				points(xml, true, user, "Points spent");
			}
		}
		else if (path.equals("/get_vg_store_items/user_account"))
		{
			points(xml, true, user, "");
		}
		else if (path.equals("/get_vg_store_items/all") || path.equals("/get_vg_store_items/purchased"))
		{
			List<Item> list = new ArrayList<Item>();
			if (path.endsWith("/all"))
			{
				list.addAll(items.values());
			}
			else
			{
				for (String id : getPurchases(user))
				{
					list.add(items.get(id));
				}
			}
			int start = Integer.parseInt(q.get("start"));
			int max = Integer.parseInt(q.get("max"));
			xml.append("<VirtualGoods total=\"").append(list.size()).append("\">");
			for (int i = start; i < list.size() && i < start + max; i++)
			{
				Item item = list.get(i);
				xml.append("<Item><ItemID>").append(esc(item.id)).append("</ItemID><Name>").append(esc(item.name))
				   .append("</Name><Description>").append(esc(item.description)).append("</Description><Price>")
				   .append(item.price).append("</Price><Currency>points</Currency><IconURL>").append(esc(item.iconUrl))
				   .append("</IconURL><ImageURL>").append(item.file == null ? "" : getUrl() + "/vg/files/" + esc(item.id))
				   .append("</ImageURL></Item>");
			}
			xml.append("</VirtualGoods>");
		}
		else if (path.equals("/purchase_vg"))
		{
			Item item = items.get(q.get("virtual_good_id"));
			String message, error = "";
			boolean allowed = false;
			if (item == null)
			{
				message = "";
				error = "Unknown item";
			}
			else if (getBalance(user) < item.price)
			{
				message = "Balance too low";
			}
			else
			{
				balances.put(user, getBalance(user) - item.price);
				List<String> list = purchases.get(user);
				if (list == null)
				{
					list = new ArrayList<String>();
					purchases.put(user, list);
				}
				list.add(item.id);
				message = "You have purchased " + item.name + ".";
				allowed = true;
			}
			xml.append("<Purchase><Message>").append(esc(message)).append("</Message><Allowed>").append(allowed)
			   .append("</Allowed><Error>").append(esc(error)).append("</Error></Purchase>");
		}
		else if (path.equals("/videos"))
		{
			xml.append("<Videos>");
			for (String id : videos.keySet())
			{
				xml.append("<Video><VideoID>").append(esc(id)).append("</VideoID><Name>").append(esc(id))
				   .append("</Name><URL>").append(getUrl()).append("/videos/files/").append(esc(id)).append(".mp4</URL>")
				   .append("<VerifyURL>").append(getUrl()).append("/videos/verify?video_id=").append(esc(id)).append("</VerifyURL>");
				if (thumbnails.containsKey(id))
				{
					xml.append("<Thumbnail>").append(getUrl()).append("/videos/thumbs/").append(esc(id)).append(".png</Thumbnail>");
				}
				xml.append("</Video>");
			}
			xml.append("</Videos>");
		}
		else if (path.equals("/get_offers"))
		{
			StringBuilder html = new StringBuilder("<html><body><p>Balance: ").append(getBalance(user)).append(" points</p><ul>");
			for (String id : videos.keySet())
			{
				html.append("<li>Watch video ").append(esc(id)).append("</li>");
			}
			reply(exchange, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString().getBytes("UTF-8"));
			return;
		}
		else if (path.equals("/videos/verify"))
		{
			reply(exchange, 200, "text/plain", (videos.containsKey(q.get("video_id")) ? "OK" : "UNKNOWN").getBytes("UTF-8"));
			return;
		}
		else if (path.equals("/videos/complete"))
		{
			completedVideos.add(q.get("video_id"));
			xml.append("<Success>true</Success>");
		}
		else
		{
			reply(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		reply(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes("UTF-8"));
	}

	static String verifier(String appId, String udid, String timeStamp, int points, String guid)
	{
		try
		{
			return TapjoyUtils.sha256(appId + ":" + udid + ":" + timeStamp + ":" + points + ":" + guid);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private void points(StringBuilder xml, boolean success, String user, String message)
	{
		xml.append("<TapjoyPoints><Success>").append(success).append("</Success><TapPoints>").append(getBalance(user))
		   .append("</TapPoints><Message>").append(esc(message)).append("</Message></TapjoyPoints>");
	}

	private static String esc(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> query(String raw) throws IOException
	{
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
