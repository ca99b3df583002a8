package com.tapjoy;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

class VirtualGoodsLoader extends AsyncTask
{
	final TJCVirtualGoods store;
	
	VirtualGoodsLoader(TJCVirtualGoods store)
	{
		this.store = store;
	}
	
	/**
	 * Returns null when a download is in progress, the response is empty, or fetching or parsing
	 * throws.
	 */
	protected ArrayList loadVirtualGoods(Void... params)
	{
		ArrayList loadedItems = null;
				
		// Skips fetching while the downloading flag is set; the store items are then left as they
		// are.
		if(!TJCVirtualGoods.downloading)
		{
			try
			{
				// grab the items
				String responseText = TJCVirtualGoods.serviceClient.request(0, VirtualGood.DEFAULT_PAGE_SIZE);
				if(responseText != null && responseText.length() > 0)
				{
					// parse items page from server response
					loadedItems = VirtualGoodParser.parse(responseText, VirtualGood.TYPE_REMOTE, this.store);
				}
			}
			catch(Exception e)
			{
			}
		}
		
		return loadedItems;
	}
	
	protected void applyResults(ArrayList loadedItems)
	{
		// A null result leaves the store untouched and starts no download.
		if(loadedItems == null) return;
		
		// append the items
		this.store.storeItems.addAll(loadedItems);
		
		// make sure all of the images for the requested goods are downloaded
		ArrayList imageList = new ArrayList();
		
		// get a list of the stored item ids
		String sql = "SELECT VGStoreItemID FROM tapjoy_VGStoreItems";
		SQLiteDatabase tjDatabase = TapjoyDatabase.getInstance(this.store);
		Cursor cursor = tjDatabase.rawQuery(sql, null);
		// The column index is read before the null check below, so a null cursor would throw here
		// first.
		int columnIndex = cursor.getColumnIndex("VGStoreItemID");
		
		if(cursor != null)
		{
			cursor.moveToFirst();
			// isFirst is false on an empty result, so the do-while never reads from an empty
			// cursor.
			if(cursor.isFirst())
			{
				do
				{
					imageList.add(new String(cursor.getString(columnIndex)));
					
				} while (cursor.moveToNext());
			}
		}
		
		if(cursor != null)
		{
			cursor.deactivate();
			cursor.close();
		}
		
		// check each of the items against our list of items we already have.
		int size = this.store.storeItems.size();
		int i;
		// Only the first item that needs an image triggers a download; the return below ends the
		// scan.
		for(i=0; i<size; i++)
		{
			VirtualGood nextItem = (VirtualGood)(this.store.storeItems.get(i));
			
			// if the item requests an image and we do not have the image
			// download the image via the loader
			if(nextItem != null && !nextItem.getImageUrl().equals("") && !imageList.contains(nextItem.getItemId()))
			{
				// Set before the activity starts so later loads skip fetching until the download
				// clears the flag.
				TJCVirtualGoods.downloading = true;
				Intent donwloadIntent = new Intent(this.store, DownloadVirtualGood.class);
				donwloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// put extras
				donwloadIntent.putExtra("NAME", nextItem.getName());
				donwloadIntent.putExtra("URL_PARAMS", this.store.urlParams);
				TJCVirtualGoods.downloadComplete = false;
				
				// launch the activity to download the images
				this.store.startActivity(donwloadIntent);
					
				// One download activity per pass; remaining items are checked on a later load.
				return;
			}
		}
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		// The loader takes no input, so the execute arguments are not passed on.
		return this.loadVirtualGoods();
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// Runs on the UI thread, so the store list and activity are touched there.
		this.applyResults((ArrayList)result);
	}
}
