/*
 * Registers the device for push notifications with the publisher server. registerPush skips
 * offline devices, then starts a thread that sends a GET with the session cookie and sets the
 * shared static flag from the reply's Authenticated value. It returns the flag without waiting for
 * that thread.
 */
package com.aldetra.api;

import android.content.Context;
import android.util.Log;

import com.aldetra.App;
import com.aldetra.json.StartActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notification plugin
 *
 */
public class PushAPI {
	/**
	 * The first %s takes App.PUBLISHER_ID and the second the device id; with an id of 7 and device
	 * "abc" the path ends "pushregister/1/7/abc".
	 */
	final private static String REGISTER = "https://api.newsportal.example/api/user/pushregister/1/%s/%s";
	final private static String UNREGISTER = "https://api.newsportal.example/api/user/pushunregister/";
	/**
	 * Volatile, so a value written by a worker thread is seen by callers on other threads.
	 */
	private static volatile boolean state = false;
	public static boolean registerPush(final Context context, final String deviceId){
		// Offline devices get false and no thread is started.
		if(!StartActivity.isOnline(context)) return false;
		new Thread(new Runnable() {
        	@Override
            public void run(){
            	String url = String.format(REGISTER, App.PUBLISHER_ID, deviceId);
            	Log.v("TESTING", "registerPush URL=" + url);
            	// The cookie is read on the worker thread, just before the request.
            	String response = getRequestWithCookie(url, StartActivity.getCookie(context));
            	if(context == null) {
            		state = false;
            		return;
            	}
            	if(response != null) {
	    			try {
			            JSONObject jsonObject = new JSONObject(response);
			            // A reply without the Authenticated key throws here, leaving state at its
			            // previous value; only a log entry follows.
			            if(jsonObject.getBoolean("Authenticated")){
			            	state = true;
			            }else{
			            	state = false;
			            }
			        } catch (JSONException e) {
			            Log.e("TESTING", "Error parsing JSON data " + e.toString());
			        }
	    			Log.v("TESTING", ">>>>>>>>>>>>>>> registerPush state="+state);
	    			Log.v("TESTING", ">>>>>>>>>>>>>>> registerPush response= "+response);
            	}
            	else state = false;
            }
        }).start();
		// This is the value state holds when the thread has just been started; the new request's
		// outcome is written later and is seen only by later calls.
		return state;
	}	
	/**
	 * Gives the same result as PublisherAPI's helper, including null on failure, but takes the
	 * cookie as an argument so it can be static.
	 */
	private static String getRequestWithCookie(String url, String cookie){
		HttpResponse response = null;
        InputStream inputStream = null;
        String result = null;
        HttpGet httpget = new HttpGet(url);
        httpget.setHeader("Cookie", cookie);
        httpget.setHeader("Accept-Encoding", "gzip,deflate,sdch");
        
        HttpClient httpclient = new DefaultHttpClient();
 
        try {
            response = httpclient.execute(httpget);           
            if(response != null) {           
                HttpEntity httpEntity = response.getEntity();
                inputStream = httpEntity.getContent();                      
                Header encoding = httpEntity.getContentEncoding();
                if (encoding != null && encoding.getValue().contains("gzip"))
                    inputStream = new GZIPInputStream(inputStream);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
 
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
            }
            inputStream.close();
            result = sb.toString();
        } catch (Exception e) {
            Log.e("TESTING", "Error converting result " + e.toString());
        }
        return result;
	}
}
