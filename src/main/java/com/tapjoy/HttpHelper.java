/*
 * Blocking HTTP helpers that return the response as a String, or null after any exception, so
 * callers test for null instead of catching. The GET methods pass the URL through AppInfo.redirect
 * and replace spaces with %20. postForm only replaces spaces and posts an URL-encoded form through
 * the Apache HttpClient. Every request uses a 15 s connect timeout and a 30 s read timeout.
 */
package com.tapjoy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpHelper
{
	private static final String TAG = "TapjoyURLConnection";

	public HttpHelper(){
		
	}
	
	public String fetch(String urlString) {
		return fetchWithParams(urlString, "");
	}
	
	/**
	 * params is appended verbatim, so the caller supplies the separator: fetchWithParams("base?",
	 * "a=1&b=2") requests base?a=1&b=2 after redirection.
	 */
	public String fetchWithParams(String urlString, String params) {
		String resText = null;
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			urlString = AppInfo.redirect(urlString + params);
			// Only spaces are escaped; any other character must already be encoded.
			urlString = urlString.replaceAll(" ", "%20");
			URL url = new URL(urlString);
			
			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			
			// getResponseMessage already sends the request and reads the status line, so if
			// reading the body fails below, this status text is returned instead of the body.
			resText = connection.getResponseMessage();
			
			connection.connect();
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder text = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine strips line terminators, so each line is given a \n again and a
				// non-empty result always ends in a newline.
				text.append(line + "\n");
			}

			resText = text.toString();
		} catch (Exception e) {
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception e) {
			}
			if (connection != null) connection.disconnect();
		}
		
		return resText;
	}
	
	/**
	 * form must be non-null and hold String keys and values; otherwise the exception is swallowed
	 * and null is returned. Each data entry becomes a field named data[key], so key level with
	 * value 3 is posted as data[level]=3.
	 */
	public String postForm(String urlString, Hashtable form, Hashtable data)
	{
		String resText = null;
		HttpClient httpClient = null;
		try
		{
			urlString = urlString.replaceAll(" ", "%20");
			
			HttpPost postRequest = new HttpPost(urlString);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			
			for (Object o: form.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				NameValuePair nvp = new BasicNameValuePair((String) e.getKey(), (String) e.getValue());
				pairs.add(nvp);
			}
			if ((data != null) && (data.size() > 0)) {
				for (Object o: data.entrySet()) {
					Map.Entry e = (Map.Entry) o;
					NameValuePair nvp = new BasicNameValuePair("data[" + (String) e.getKey() + "]", (String) e.getValue());
					pairs.add(nvp);
				}
			}
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairs);
			
			postRequest.setEntity(formEntity);
			
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			httpClient = new DefaultHttpClient(httpParams);

			HttpResponse response = httpClient.execute(postRequest);
			
			resText = EntityUtils.toString(response.getEntity());
		}
		catch (Exception e)
		{

		}
		finally
		{
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
		}
		
		return resText;
	}
	
	public String getContentLength(String urlString) {
		String contentLength = null;
		
		try {
			urlString = AppInfo.redirect(urlString).replaceAll(" ", "%20");
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Reading a header sends the GET and reads the response headers only. The value is
			// returned as text, or null when the header is absent or the request fails.
			contentLength = connection.getHeaderField("content-length");
			connection.disconnect();
		} catch (Exception e) {
		}
		
		return contentLength;
	}
}
