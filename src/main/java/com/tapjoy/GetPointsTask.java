/*
 * Fetches the user's point balance from the user_account endpoint, using the common URL parameters
 * plus publisher_user_id, and hands the reply to owner.parseGetPoints; a null reply or a false
 * parse logs a failure.
 */
package com.tapjoy;

class GetPointsTask implements Runnable
{
	final Defaults owner;
	
	GetPointsTask(Defaults owner)
	{
		this.owner = owner;
	}
		
	@Override
	public void run()
	{
		boolean success = false;
		
		String urlParams = AppInfo.getURLParams() + "&publisher_user_id=" + AppInfo.getUserID();
		
		HttpHelper helper = new HttpHelper();

		String responseText = helper.fetchWithParams("https://ws.tapjoyads.com/get_vg_store_items/user_account?",
																	  urlParams);
		if(responseText != null)
		{
			success = owner.parseGetPoints(responseText);
		}
		
		if(!success)
		{
			Defaults.getPointsLog.reportFailure("Failed to retrieve points from server");
		}
	}
}
