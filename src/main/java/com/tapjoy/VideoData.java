/*
 * Holds one video's metadata and local file path, plus up to MAX_PARAMS link text/URL rows.
 * addParam fills these rows in order and paramCount counts them, so an eleventh call throws
 * ArrayIndexOutOfBoundsException.
 */
package com.tapjoy;

public class VideoData
{
	public static final int MAX_PARAMS	= 10;
	public String videoId;
	public String title;
	public String description;
	public String thumbnailUrl;
	public String url;
	public String size;
	public String format;
	public String[][] params = new String[MAX_PARAMS][2];
	public String localPath;
	public String verifyURL;
	public int paramCount;
	
	public VideoData() {
	}
	
	public void addParam(String linkText, String linkUrl) {
		params[paramCount][0] = linkText;
		params[paramCount][1] = linkUrl;
		paramCount++;
	}
}
