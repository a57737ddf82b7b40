package com.aldetra.json;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a request with the stored cookie and parses the answer as JSON
 */
public class JSONParser {

	/**
	 * @param method "POST" sends the params as a form; anything else is a GET
	 * @param isBackground true when called from the sync adapter or the push service, with no screen open
	 * @return the answer as JSON, or null when there is no answer or it isn't JSON
	 */
	public static JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params,
			boolean isBackground, Context context) {
		Log.v("TESTING", "JSONParser :: " + method + " " + url + " isBackground=" + isBackground);
		try {
			HttpUriRequest request;
			if (method.equals("POST")) {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new UrlEncodedFormEntity(params));
				request = httpPost;
			} else {
				request = new HttpGet(url);
			}
			request.setHeader("Cookie", StartActivity.getCookie(context));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			InputStream inputStream = httpResponse.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
			inputStream.close();
			return new JSONObject(stringBuilder.toString());
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		} catch (Exception e) {
			Log.e("Buffer Error", "Error loading " + url + " " + e.toString());
		}
		return null;
	}
}
