/*
 * Stand-in for the Tapjoy SDK's local database of downloaded virtual goods: table
 * tapjoy_VGStoreItems, one row per item the user owns (VGStoreItemID and the item's details),
 * under the list key of the user it belongs to.
 */
package com.tapjoy;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TapjoyDatabase extends SQLiteOpenHelper
{
	private static Context openedFor;
	private static SQLiteDatabase database;

	private TapjoyDatabase(Context context)
	{
		super(context, "tapjoy.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE tapjoy_VGStoreItems (VGStoreItemID TEXT PRIMARY KEY, ListKey TEXT, Name TEXT,"
				+ " Description TEXT, Price TEXT, Currency TEXT, IconURL TEXT, ImageURL TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public static synchronized SQLiteDatabase getInstance(Context context)
	{
		Context app = context.getApplicationContext();
		if (database == null || openedFor != app)
		{
			if (database != null)
			{
				database.close();
			}
			openedFor = app;
			database = new TapjoyDatabase(app).getWritableDatabase();
		}
		return database;
	}

	/** The database last opened, or null. */
	static synchronized SQLiteDatabase current()
	{
		return database;
	}

	/** Records an item the user owns. */
	static void saveItem(Context context, String listKey, VirtualGood item)
	{
		ContentValues values = new ContentValues();
		values.put("VGStoreItemID", item.getItemId());
		values.put("ListKey", listKey);
		values.put("Name", item.getName());
		values.put("Description", item.getDescription());
		values.put("Price", item.getPrice());
		values.put("Currency", item.getCurrency());
		values.put("IconURL", item.getIconUrl());
		values.put("ImageURL", item.getImageUrl());
		getInstance(context).insertWithOnConflict("tapjoy_VGStoreItems", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
