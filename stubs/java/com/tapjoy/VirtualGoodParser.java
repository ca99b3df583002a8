/*
 * Stand-in for the Tapjoy SDK's virtual goods reply parser: item pages (<VirtualGoods total=".."><Item>
 * with ItemID, Name, Description, Price, Currency, IconURL, ImageURL, Count), the purchase reply
 * (<Purchase> with Message, Allowed, Error), and the items kept in the local database.
 */
package com.tapjoy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VirtualGoodParser
{
	/** Items of one page; sets VirtualGood.totalCount to the list's total. Null if unreadable. */
	public static ArrayList parse(String text, int type, Context context)
	{
		Document doc = TapjoyUtils.parseXml(text);
		if (doc == null || !doc.getDocumentElement().getTagName().equals("VirtualGoods"))
		{
			return null;
		}
		String total = doc.getDocumentElement().getAttribute("total");
		VirtualGood.totalCount = total.length() > 0 ? Integer.parseInt(total) : 0;
		ArrayList items = new ArrayList();
		NodeList nodes = doc.getElementsByTagName("Item");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element e = (Element) nodes.item(i);
			VirtualGood item = new VirtualGood();
			item.setType(type);
			item.setItemId(text(e, "ItemID"));
			item.setName(text(e, "Name"));
			item.setDisplayName(text(e, "Name"));
			item.setDescription(text(e, "Description"));
			item.setPrice(text(e, "Price"));
			item.setCurrency(text(e, "Currency"));
			item.setIconUrl(text(e, "IconURL"));
			item.setImageUrl(text(e, "ImageURL"));
			String count = text(e, "Count");
			item.setCount(count.length() > 0 ? Integer.parseInt(count) : 1);
			items.add(item);
		}
		return items;
	}

	/** list 0 is the store, 1 the user's items, which are also kept in the local database. */
	public static ArrayList parseItems(String text, int list, TJCVirtualGoods goods)
	{
		ArrayList items = parse(text, VirtualGood.TYPE_REMOTE, goods);
		if (items != null && list == 1)
		{
			for (int i = 0; i < items.size(); i++)
			{
				TapjoyDatabase.saveItem(goods, TJCVirtualGoods.listKey, (VirtualGood) items.get(i));
			}
		}
		return items;
	}

	/** [message, allowed, error] of a purchase reply, or null if unreadable. */
	public static ArrayList parsePurchase(String text, TJCVirtualGoods goods)
	{
		Document doc = TapjoyUtils.parseXml(text);
		if (doc == null || !doc.getDocumentElement().getTagName().equals("Purchase"))
		{
			return null;
		}
		Element e = doc.getDocumentElement();
		ArrayList detail = new ArrayList();
		detail.add(text(e, "Message"));
		detail.add(text(e, "Allowed"));
		detail.add(text(e, "Error"));
		return detail;
	}

	/** The items kept locally for listKey; empty if the database was never opened. */
	public static ArrayList loadLocalItems(String listKey)
	{
		ArrayList items = new ArrayList();
		SQLiteDatabase db = TapjoyDatabase.current();
		if (db == null)
		{
			return items;
		}
		Cursor cursor = db.rawQuery("SELECT VGStoreItemID, Name, Description, Price, Currency, IconURL, ImageURL"
				+ " FROM tapjoy_VGStoreItems WHERE ListKey = ?", new String[] { listKey });
		while (cursor.moveToNext())
		{
			VirtualGood item = new VirtualGood();
			item.setType(VirtualGood.TYPE_LOCAL);
			item.setItemId(cursor.getString(0));
			item.setName(cursor.getString(1));
			item.setDisplayName(cursor.getString(1));
			item.setDescription(cursor.getString(2));
			item.setPrice(cursor.getString(3));
			item.setCurrency(cursor.getString(4));
			item.setIconUrl(cursor.getString(5));
			item.setImageUrl(cursor.getString(6));
			items.add(item);
		}
		cursor.close();
		return items;
	}

	private static String text(Element parent, String tag)
	{
		String value = TapjoyUtils.getNodeText(parent.getElementsByTagName(tag));
		return value == null ? "" : value;
	}
}
