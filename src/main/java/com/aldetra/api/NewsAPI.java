/*
 * Fetches the news JSON on a background thread and stores it through DataController, then, if a
 * banner log is saved in shared preferences, posts it to the statistics endpoint and clears it
 * once the server accepts it. The outcome is reported to the activity by casting it to INews (and
 * to ICategories in one branch), so the activity must implement those interfaces. The only shared
 * state is the activity reference: close() nulls it, and the worker rechecks it, together with
 * isFinishing(), before each step so no callback or preference access reaches an activity that has
 * closed or is finishing.
 */
package com.aldetra.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.aldetra.App;
import com.aldetra.database.DataController;
import com.aldetra.gazeta.ua.R;
import com.aldetra.interfaces.ICategories;
import com.aldetra.interfaces.INews;
import com.aldetra.json.JSONParser;
import com.aldetra.json.StartActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads news and sends stored banner statistics
 */
public class NewsAPI {

	/**
	 * Set to null by close(); the worker thread reads this field again at each step rather than
	 * keeping its own copy, so closing takes effect mid-load.
	 */
	private Activity activity;
	private DataController newsDataController;
	private JSONObject json;
	/**
	 * The publisher id is appended as the last path segment of the statistics endpoint.
	 */
	final private String BANNER_STATISTIC = "https://api.newsportal.example/Api/stat/banners/" + App.PUBLISHER_ID;

	public NewsAPI(Activity activity){
		this.activity = activity;
	}
	
	public void close(){
		activity = null;
	}
	
	public boolean isClosed(){
		return ((activity == null) || (activity.isFinishing()));
	}
	
	public void loadNews(){
		Log.v("TESTING", "NewsAPI :: loadNews | activity=" + activity);
		new Thread(new Runnable() {
        	@Override
            public void run(){
        		if (activity == null || activity.isFinishing()) return;
    			newsDataController = new DataController();
    			// loadJSON returns null when the request fails, which leads to the NO_INTERNET
    			// branch at the end.
    			json = loadJSON(newsDataController.getJsonUrl(activity));
    			if(json!= null){
    				try {
						// A reply with Authenticated false reports BAD_COOKIE and stores nothing;
						// if the key is missing, the JSONException is only printed and the load
						// continues as if authenticated.
						if(!json.getBoolean("Authenticated")){
							if (!isClosed())
								((INews)activity).onNewsReceived(DataController.RequestState.BAD_COOKIE);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
    				if (activity == null || activity.isFinishing()) return;
    				newsDataController.writeNews(activity, json, false);
    				
    				if (activity == null || activity.isFinishing()) return;
    				// The preferences file is named after the application info name, the same file
    				// PublisherAPI reads and writes.
    				SharedPreferences sp = activity.getSharedPreferences(activity.getApplicationInfo().name, Context.MODE_PRIVATE);
    				String bannerStatistic = sp.getString(activity.getString(R.string.banner_log), "");
    				// Send banner analitics data to server if any
    				if(!bannerStatistic.equals("")){
    					Log.v("TESTING", "bannerStatistic != null start sending banner statistics");
    					StringBuilder response = new StringBuilder();
    			        String line;
    				    
    				    try{
    				        URL url = new URL(BANNER_STATISTIC);
    				        URLConnection con = url.openConnection();
    				        // Enabling output makes the HTTP connection send a POST with the body
    				        // written below.
    				        con.setDoOutput(true);
    						con.setRequestProperty("Cookie", StartActivity.getCookie(activity));
    				        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    				         
    				        con.connect();
    				        
    				        OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
    				        out.write(bannerStatistic);
    				        out.close();
    				        
    				        // On any exception the response builder stays empty or partial, so the
    				        // JSON parse below fails and only a log entry results.
    				        InputStream inputStream = con.getInputStream();
    						
    						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
    						while ((line = reader.readLine()) != null) {
    							response.append(line + "\n");
    				        }
    						inputStream.close();
    				    } catch(Exception e) {
    				    	Log.e("TESTING", "Error sending banner analitics data " + e.toString());
    				    }
    			        String request = response.toString();
    			        Log.v("TESTING", "request = " + request);
    			        if (request != null){
    			        	try {
    				            JSONObject jsonObject = new JSONObject(request);
    				            if (activity == null || activity.isFinishing()) return;
    				            // The log is removed only when the server replies Authenticated;
    				            // otherwise it stays stored and is sent again on the next
    				            // loadNews.
    				            if(jsonObject.getBoolean("Authenticated")){
    				            	Log.v("TESTING", "Sending banner analitics data. Saved records=" + jsonObject.getInt("Id"));
    				            	SharedPreferences.Editor editor = sp.edit();
    					    		editor.remove(activity.getString(R.string.banner_log));
    					    		editor.apply();
    				            }
    				        } catch (JSONException e) {
    				            Log.e("JSON Parser", "Error parsing data " + e.toString());
    				        }
    			        }else
    			        	if (activity != null && !activity.isFinishing())
								((ICategories)activity).onToggleCategory(DataController.RequestState.NO_INTERNET);
    				}
    				// AUTHORIZED is reported whatever happened to the banner upload, as long as
    				// the news was written.
    				if (!isClosed())
    					((INews)activity).onNewsReceived(DataController.RequestState.AUTHORIZED);
    			}
    			else{
    				Log.v("TESTING", "json == null");
    				if (activity != null && !activity.isFinishing())
						((INews)activity).onNewsReceived(DataController.RequestState.NO_INTERNET);
    			}
            }
        }).start();
	}
	
	// load json from HTTP GET request
	private JSONObject loadJSON(String url){
		Log.v("TESTING", "start load json");
		long timer = System.currentTimeMillis();
		// getting JSON string from URL
		JSONObject json = JSONParser.makeHttpRequest(url,"GET", new ArrayList<>(),false, activity);
		Log.v("TESTING", "end load json; time = " + (System.currentTimeMillis() - timer));
		return json;
	}
}
