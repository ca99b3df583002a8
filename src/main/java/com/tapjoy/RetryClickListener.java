/*
 * Click handler that asks the owning TJCVirtualGoods screen to retry loading.
 */
package com.tapjoy;

import android.view.View;

class RetryClickListener implements View.OnClickListener
{
	final TJCVirtualGoods owner;
	
	RetryClickListener(TJCVirtualGoods owner)
	{
		this.owner = owner;
	}
	
	public void onClick(View v)
	{
		this.owner.retryLoad();
	}
}
