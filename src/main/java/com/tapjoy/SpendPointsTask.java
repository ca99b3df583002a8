/*
 * Asks the points/spend endpoint to deduct owner.spendPoints for the current user and passes the
 * reply to owner.parseSpend; a null reply or a false parse is logged as a failure.
 */
package com.tapjoy;

class SpendPointsTask implements Runnable
{
	final Defaults owner;
	
	SpendPointsTask(Defaults owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		boolean spent = false;

		String urlParams = AppInfo.getURLParams() + "&tap_points=" + owner.spendPoints;

		urlParams += "&publisher_user_id=" + AppInfo.getUserID();
		
		HttpHelper helper = new HttpHelper();

		String responseText = helper.fetchWithParams("https://ws.tapjoyads.com/points/spend?", urlParams);
		if(responseText != null)
		{
			spent = owner.parseSpend(responseText);
		}
		
		if(!spent)
		{
			Defaults.spendPointsLog.reportFailure("Failed to spend points.");
		}
	}
}
