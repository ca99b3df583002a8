/*
 * Stand-in for the Tapjoy SDK's item dialog of the virtual goods store: shows the selected item
 * with its price, a Buy button (which selects it again, starting the purchase) and Cancel.
 */
package com.tapjoy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

public class ShopDialog extends AlertDialog
{
	final Button buyButton;

	public ShopDialog(TJCVirtualGoods goods, VirtualGood item)
	{
		super(goods);
		setTitle(item.getDisplayName());
		setMessage(item.getDescription() + "\n" + item.getPrice() + " " + item.getCurrency());
		buyButton = new Button(goods);
		buyButton.setText("Buy");
		buyButton.setOnClickListener(new SelectedItemClickListener(goods));
		setView(buyButton);
		setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DismissDialogListener(this));
	}
}
