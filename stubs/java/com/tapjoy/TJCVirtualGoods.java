/*
 * Stand-in for the Tapjoy SDK's virtual goods store activity: the store list and the user's
 * items (my items), loaded page by page from the Tapjoy server, and the purchase of an item
 * (select, verify with the server, confirm). Its listeners and tasks are the com.tapjoy files.
 */
package com.tapjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftDT2A.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TJCVirtualGoods extends Activity implements View.OnClickListener
{
	/** Requests to the Tapjoy server's virtual goods service. */
	public static class ServiceClient
	{
		final String urlParams;

		public ServiceClient(String urlParams)
		{
			this.urlParams = urlParams + "&publisher_user_id=" + AppInfo.getUserID();
		}

		/** The purchase of one item. */
		public String request(String itemId)
		{
			return new HttpHelper().fetchWithParams("https://ws.tapjoyads.com/purchase_vg?", urlParams + "&virtual_good_id=" + itemId);
		}

		/** A page of the store. */
		public String request(int start, int max)
		{
			return new HttpHelper().fetchWithParams("https://ws.tapjoyads.com/get_vg_store_items/all?", urlParams + "&start=" + start + "&max=" + max);
		}

		/** A page of the user's items. */
		public String requestMyItems(int start, int max)
		{
			return new HttpHelper().fetchWithParams("https://ws.tapjoyads.com/get_vg_store_items/purchased?", urlParams + "&start=" + start + "&max=" + max);
		}
	}

	/** The rows shown in the my-items list. */
	static class ItemCache
	{
		final ArrayList items = new ArrayList();
	}

	public static boolean reloadMyItemsFlag = false;
	public static boolean reloadStoreFlag = false;
	public static boolean canPurchase = true;
	public static boolean downloadComplete = true;
	/** Set while DownloadVirtualGood fetches an item's data. */
	public static boolean downloading = false;
	public static String listKey;
	public static ServiceClient serviceClient;
	public static View myItemsEmptyView;
	public static View storeEmptyView;

	AsyncTaskQueue imageQueue = new AsyncTaskQueue(4);
	ArrayList myItems = new ArrayList();
	ArrayList storeItems = new ArrayList();
	HashMap entries = new HashMap();
	ItemCache itemCache = new ItemCache();
	View myItemsProgress, storeProgress;
	View myItemsButton, storeItemsButton;
	ViewGroup myItemsContainer, storeItemsContainer;
	View myItemsPage, storePage;
	boolean hasMoreItems = false;
	int myItemsUrl = 0;
	int storeUrl = 0;
	int selectedIndex = -1;
	String urlParams;
	VirtualGood pendingItem;
	Dialog purchaseRetryDialog, purchaseErrorDialog, serviceErrorDialog, verifyingDialog, progressDialog;
	AlertDialog confirmDialog;
	StoreItemsLoadTask storeLoadTask;
	MyItemsLoadTask myItemsLoadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tapjoy_virtual_goods);
		urlParams = getIntent().getStringExtra("URL_PARAMS");
		if (urlParams == null)
		{
			urlParams = AppInfo.getURLParams();
		}
		listKey = AppInfo.getUserID();
		serviceClient = new ServiceClient(urlParams);
		TapjoyDatabase.getInstance(this);

		storeItemsButton = findViewById(R.id.tapjoy_store_tab);
		myItemsButton = findViewById(R.id.tapjoy_my_items_tab);
		storePage = findViewById(R.id.tapjoy_store_page);
		myItemsPage = findViewById(R.id.tapjoy_my_items_page);
		storeItemsContainer = (ViewGroup) findViewById(R.id.tapjoy_store_list);
		myItemsContainer = (ViewGroup) findViewById(R.id.tapjoy_my_items_list);
		storeProgress = findViewById(R.id.tapjoy_store_progress);
		myItemsProgress = findViewById(R.id.tapjoy_my_items_progress);
		storeEmptyView = findViewById(R.id.tapjoy_store_empty);
		myItemsEmptyView = findViewById(R.id.tapjoy_my_items_empty);
		storeItemsButton.setOnClickListener(this);
		myItemsButton.setOnClickListener(this);
		storeEmptyView.setOnClickListener(new RetryClickListener(this));

		showMyItems(getIntent().getBooleanExtra("my_items_tab", false));
		loadStore();
		loadMyItems();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		canPurchase = true;
		if (reloadStoreFlag || reloadMyItemsFlag)
		{
			new AlertDialog.Builder(this).setMessage("Your balance may have changed. Reload the store?")
			                             .setPositiveButton("Reload", new ReloadListener(this))
			                             .setNegativeButton("Cancel", new DismissListener(this))
			                             .show();
		}
	}

	@Override
	protected void onDestroy()
	{
		if (storeLoadTask != null)
		{
			storeLoadTask.cancel(true);
		}
		if (myItemsLoadTask != null)
		{
			myItemsLoadTask.cancel(true);
		}
		super.onDestroy();
	}

	public void onClick(View v)
	{
		showMyItems(v == myItemsButton);
	}

	void showMyItems(boolean show)
	{
		myItemsPage.setVisibility(show ? View.VISIBLE : View.GONE);
		storePage.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	void loadStore()
	{
		storeUrl = 0;
		storeItemsContainer.removeAllViews();
		storeItems.clear();
		entries.clear();
		storeItemsButton.setEnabled(false);
		reloadStoreFlag = false;
		storeLoadTask = new StoreItemsLoadTask(this);
		storeLoadTask.execute(new Void[0]);
	}

	void loadMyItems()
	{
		myItemsUrl = 0;
		myItemsContainer.removeAllViews();
		myItems.clear();
		itemCache.items.clear();
		myItemsButton.setEnabled(false);
		reloadMyItemsFlag = false;
		myItemsLoadTask = new MyItemsLoadTask(this);
		myItemsLoadTask.execute(new Void[0]);
	}

	/** Reloads both lists, or retries the purchase that could not reach the server. */
	void retryLoad()
	{
		if (pendingItem != null)
		{
			VirtualGood item = pendingItem;
			pendingItem = null;
			purchase(item);
		}
		else
		{
			loadStore();
			loadMyItems();
		}
	}

	private View addRow(ViewGroup container, VirtualGood item, int index)
	{
		View row = getLayoutInflater().inflate(R.layout.tapjoy_vg_row, container, false);
		((TextView) row.findViewById(R.id.vg_row_index)).setText(String.valueOf(index));
		((TextView) row.findViewById(R.id.tapjoy_vg_row_name)).setText(item.getDisplayName());
		((TextView) row.findViewById(R.id.tapjoy_vg_row_description)).setText(item.getDescription());
		Button buy = (Button) row.findViewById(R.id.tapjoy_vg_row_buy);
		buy.setText(item.getPrice() + " " + item.getCurrency());
		container.addView(row);
		imageQueue.execute(new ImageLoadTask(this), row.findViewById(R.id.tapjoy_vg_row_icon), item);
		return row;
	}

	void onStoreItemsLoaded(int start, String key)
	{
		for (int i = start; i < storeItems.size(); i++)
		{
			VirtualGood item = (VirtualGood) storeItems.get(i);
			View row = addRow(storeItemsContainer, item, i);
			row.findViewById(R.id.tapjoy_vg_row_buy).setOnClickListener(new ItemClickListener(this));
			entries.put(item.getItemId(), new VirtualGoodEntry(item, i, row));
		}
		storeUrl = storeItems.size();
		if (storeItems.size() < 1)
		{
			storeEmptyView.setVisibility(View.VISIBLE);
		}
	}

	/** The store could not be loaded: offer a retry. */
	void onStoreEmpty()
	{
		runOnUiThread(new ServiceErrorDialogTask(this));
	}

	void notifyItemsInserted(int start, String key)
	{
		for (int i = start; i < myItems.size(); i++)
		{
			View row = addRow(myItemsContainer, (VirtualGood) myItems.get(i), i);
			row.findViewById(R.id.tapjoy_vg_row_buy).setVisibility(View.GONE);
			itemCache.items.add(row);
		}
		if (myItems.size() < 1)
		{
			myItemsEmptyView.setVisibility(View.VISIBLE);
		}
	}

	/** After a page of my items: the next page starts where the list ends, up to total. */
	void updatePage(int total, String key)
	{
		myItemsUrl = myItems.size();
		hasMoreItems = myItemsUrl < total;
		if (hasMoreItems)
		{
			myItemsLoadTask = new MyItemsLoadTask(this);
			myItemsLoadTask.execute(new Void[0]);
		}
	}

	/** My items could not be fetched: the list restarts from the locally kept items. */
	void resetItemList()
	{
		myItemsUrl = 0;
		hasMoreItems = false;
		runOnUiThread(new OfflineItemsDialogTask(this));
	}

	/**
	 * The first selection of an item shows it with a Buy button; selecting the same item again
	 * (Buy) starts its purchase.
	 */
	void select(VirtualGoodEntry entry)
	{
		if (entry == null || !canPurchase)
		{
			return;
		}
		if (progressDialog != null && progressDialog.isShowing() && selectedIndex == entry.index)
		{
			purchase(entry.item);
		}
		else
		{
			selectedIndex = entry.index;
			progressDialog = new ShopDialog(this, entry.item);
			progressDialog.show();
		}
	}

	void purchase(VirtualGood item)
	{
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Verifying purchase...");
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new CancelDialogListener(this));
		dialog.show();
		verifyingDialog = dialog;
		new PurchaseVerifyTask(this).execute(new VirtualGood[] { item });
	}

	void openGetMore()
	{
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppInfo.redirect("https://ws.tapjoyads.com/get_offers?" + urlParams + "&publisher_user_id=" + AppInfo.getUserID()))));
		}
		catch (Exception e)
		{
		}
	}

	void openConfirmDownloadDialog(TJCVirtualGoods goods)
	{
		VirtualGood item = (VirtualGood) storeItems.get(selectedIndex);
		progressDialog.dismiss();
		confirmDialog = new AlertDialog.Builder(goods).setTitle("Purchase complete")
		                                              .setMessage(item.getDisplayName() + " is added to My Items.")
		                                              .setPositiveButton("OK", new VirtualGoodConfirmListener(goods, item))
		                                              .create();
		confirmDialog.setOnCancelListener(new VirtualGoodCancelListener(goods, item));
		confirmDialog.show();
	}

	/** Keeps the bought item locally and shows the server's message. */
	void callOnPurchaseDone(String message, VirtualGood item)
	{
		TapjoyDatabase.saveItem(this, listKey, item);
		reloadMyItemsFlag = true;
		if (message != null && message.length() > 0 && confirmDialog != null)
		{
			confirmDialog.setMessage(message);
		}
	}

	/** The purchase of item is over: the my-items list is reloaded to show it. */
	void cancelLoad(VirtualGood item)
	{
		pendingItem = null;
		if (reloadMyItemsFlag)
		{
			loadMyItems();
		}
	}
}
