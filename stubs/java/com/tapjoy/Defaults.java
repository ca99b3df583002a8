/*
 * Stand-in for the Tapjoy SDK's points holder: the points to award or spend, the balance read
 * from the server's replies (award, get, spend), and the failure reports of the three points
 * tasks.
 */
package com.tapjoy;

import android.util.Log;

import org.w3c.dom.Document;

public class Defaults
{
	/** Records the last failure of one points request. */
	public static class FailureLog
	{
		private final String tag;
		public String lastFailure;

		FailureLog(String tag)
		{
			this.tag = tag;
		}

		public void reportFailure(String message)
		{
			lastFailure = message;
			Log.w(tag, message);
		}
	}

	public static FailureLog awardPointsLog = new FailureLog("TapjoyAwardPoints");
	public static FailureLog getPointsLog = new FailureLog("TapjoyGetPoints");
	public static FailureLog spendPointsLog = new FailureLog("TapjoySpendPoints");

	public int awardPoints;
	public int spendPoints;
	/** The balance the server last reported, -1 before any reply. */
	public int tapPoints = -1;
	/** The server's message with its last reply. */
	public String message;

	public boolean parseAward(String response)
	{
		return parsePoints(response);
	}

	public boolean parseGetPoints(String response)
	{
		return parsePoints(response);
	}

	public boolean parseSpend(String response)
	{
		return parsePoints(response);
	}

	/** Reads <Success>, <TapPoints> and <Message>; true only when Success is "true". */
	private boolean parsePoints(String response)
	{
		Document doc = TapjoyUtils.parseXml(response);
		if (doc == null)
		{
			return false;
		}
		String success = TapjoyUtils.getNodeText(doc.getElementsByTagName("Success"));
		String points = TapjoyUtils.getNodeText(doc.getElementsByTagName("TapPoints"));
		message = TapjoyUtils.getNodeText(doc.getElementsByTagName("Message"));
		try
		{
			if (points != null)
			{
				tapPoints = Integer.parseInt(points);
			}
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		return "true".equals(success);
	}
}
