/*
 * Stand-in for the Tapjoy SDK's virtual good download activity: fetches the image of the store
 * item named by the NAME extra into the app's files, records the item in the local database,
 * and offers a button to the user's items.
 */
package com.tapjoy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftDT2A.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

public class DownloadVirtualGood extends Activity
{
	String urlParams;
	private String name;
	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		name = getIntent().getStringExtra("NAME");
		urlParams = getIntent().getStringExtra("URL_PARAMS");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		status.setText(getString(R.string.tapjoy_downloading, name));
		layout.addView(status);
		Button myItems = new Button(this);
		myItems.setText(R.string.tapjoy_my_items);
		myItems.setOnClickListener(new MyItemsClickListener(this));
		layout.addView(myItems);
		setContentView(layout);

		new Thread()
		{
			public void run()
			{
				final boolean done = download();
				TJCVirtualGoods.downloading = false;
				TJCVirtualGoods.downloadComplete = done;
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						status.setText(done ? getString(R.string.tapjoy_downloaded, name) : "Download failed.");
					}
				});
			}
		}.start();
	}

	/** Finds the item in the store, saves its image and records it. */
	boolean download()
	{
		String text = new TJCVirtualGoods.ServiceClient(urlParams).request(0, VirtualGood.DEFAULT_PAGE_SIZE);
		ArrayList items = text == null ? null : VirtualGoodParser.parse(text, VirtualGood.TYPE_REMOTE, this);
		if (items == null)
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			VirtualGood item = (VirtualGood) items.get(i);
			if (item.getName().equals(name))
			{
				try
				{
					File dir = new File(getFilesDir(), "tapjoy");
					dir.mkdirs();
					InputStream in = new URL(item.getImageUrl()).openStream();
					OutputStream out = new FileOutputStream(new File(dir, item.getItemId()));
					byte[] data = new byte[1024];
					int count;
					while ((count = in.read(data)) != -1)
					{
						out.write(data, 0, count);
					}
					out.close();
					in.close();
				}
				catch (Exception e)
				{
					return false;
				}
				TapjoyDatabase.saveItem(this, AppInfo.getUserID(), item);
				return true;
			}
		}
		return false;
	}
}
