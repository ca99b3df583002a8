/*
 * Requests an award of owner.awardPoints for the current user, signed with a fresh GUID, timestamp
 * and verifier, and passes the reply to owner.parseAward; a null reply or a false parse is logged
 * as a failure.
 */
package com.tapjoy;

import java.util.UUID;

class AwardPointsTask implements Runnable
{
	final Defaults owner;
	
	AwardPointsTask(Defaults owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		boolean awarded = false;
		
		// generate the request params
		String urlParams = "";
		String guid = UUID.randomUUID().toString();
		// Seconds, truncated: 5999 ms gives 5.
		long timeStamp = System.currentTimeMillis()/1000;
		
		urlParams = AppInfo.getURLParams() + "&tap_points=" + owner.awardPoints;
						
		urlParams += "&publisher_user_id=" + AppInfo.getUserID();

		urlParams += "&guid=" + guid;
		urlParams += "&timestamp=" + timeStamp;
		
		// Must use the same timestamp and guid that are sent in the request.
		String verifier = AppInfo.getAwardVerifier(timeStamp, owner.awardPoints, guid);
		urlParams += "&verifier=" + verifier;
		
		HttpHelper helper = new HttpHelper();

		String responseText = helper.fetchWithParams("https://ws.tapjoyads.com/points/award?",
																	  urlParams);
		if(responseText != null)
		{
			awarded = owner.parseAward(responseText);
		}
		
		if(!awarded)
		{
			Defaults.awardPointsLog.reportFailure("Failed to award points.");
		}
	}
}
