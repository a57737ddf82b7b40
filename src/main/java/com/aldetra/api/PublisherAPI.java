/*
 * Refreshes the stored publisher banners at most once per calendar day. getAllPublisherBanners
 * compares today's date string with the last saved one and returns early if they match; otherwise
 * a background thread fetches the banner file list with the session cookie. On an Authenticated
 * reply it evicts each old banner image from the ImageLoader disk and memory caches, empties the
 * Banners table (creating it if the query fails), hands the reply to DataController.writeBanners
 * and only then saves today's date. The context is the only shared state; close() nulls it and the
 * worker checks it once before touching the database.
 */
package com.aldetra.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.aldetra.App;
import com.aldetra.database.DataController;
import com.aldetra.database.DatabaseOpenHelper;
import com.aldetra.json.StartActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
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

public class PublisherAPI {
	
	/**
	 * Holds the application context rather than the activity, so the worker does not keep the
	 * activity alive.
	 */
	private Context context;
	private final String LAST_BANNER_UPDATE = "last_banner_update";
	/**
	 * Formatted with a banner Id to get the image URI; the same string is the cache key evicted
	 * below.
	 */
	public static final String GET_BANNER_URL = "https://api.newsportal.example/api/publisher/GetFile/%s";
	private final String GET_BANNERS_URL = "https://api.newsportal.example/api/publisher/GetFileList/" + App.PUBLISHER_ID + "/banner";
	
	public PublisherAPI(Activity activity){
		context = activity.getApplicationContext();
	}
	
	public void close(){
		context = null;
	}
	
	public boolean isClosed(){
		return (context == null);
	}
	
	//load all banners if needed
	public void getAllPublisherBanners(){
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so a day in March yields month 2; the string is only
		// compared for equality with the stored one, so this is consistent from day to day.
		final String date = ""+c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);
		
		Log.v("TESTING", "getAllPublisherBanners date=" + date + " LAST_BANNER_UPDATE=" + context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE).getString(
				LAST_BANNER_UPDATE, ""));
		try{
			// A stored value that is not a String makes getString throw ClassCastException; the
			// catch removes that entry and falls through to a refresh.
			if(context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE).getString(
					LAST_BANNER_UPDATE, "").equals(date)){
				Log.v("TESTING", "getAllPublisherBanners need to refresh banner = false");
				return;
			}
		}catch(ClassCastException e){
			SharedPreferences.Editor editor = context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE).edit();
			editor.remove(LAST_BANNER_UPDATE);
			editor.apply();
		}
		new Thread(new Runnable() {
        	@Override
            public void run(){
            	String request = getRequestWithCookie(GET_BANNERS_URL);
            	Log.v("TESTING", "getAllPublisherBanners Request = " + request);
				// A null context means close() was called; a null request means the GET or reading
				// its body failed. Either way nothing changes and no date is saved, so the next
				// call tries again.
				if(context != null && request != null){
	    			try {
	    	            JSONObject jsonObject = new JSONObject(request);
	    	            // When Authenticated is false, the old banners and the saved date are left
	    	            // untouched.
	    	            if(jsonObject.getBoolean("Authenticated")){
	    	            	//delete all banners from cache and delete banners table from database
	    	            	DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
	    	            	SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();
	    	            	try{
		    	            	Cursor cursor =  sqliteDB.query("Banners", new String[]{"Id"},
		    	            			null,
		    	            			null, null, null,
		    							 "Id ASC");
		    	            	// An empty table makes moveToFirst return false and skips the
		    	            	// loop. For an Id of 42 the evicted URI ends in "GetFile/42".
		    	            	if(cursor.moveToFirst())
		    	            	do{
		    	            		String imageUri = String.format(GET_BANNER_URL,cursor.getInt(cursor.getColumnIndex("Id")));
		    	            		DiscCacheUtil.removeFromCache(imageUri, ImageLoader.getInstance().getDiscCache());
		    	            		MemoryCacheUtil.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
		    	            	}while(cursor.moveToNext());
		    	            	
		    	            	cursor.close();
		    	            	// Deletes every row, but the table itself stays for writeBanners
		    	            	// to fill.
		    	            	sqliteDB.delete("Banners", null, null);
		    	            	sqliteDB.close();
		    	            	dbhelper.close();
		    	            	Log.v("TESTING", "getAllPublisherBanners need to refresh banner = true, old Banners table deleted");
	    	            	}catch(SQLiteException e){
	    	            		// banners table is missing: create it
	    	            		sqliteDB.execSQL("CREATE TABLE Banners (Id INTEGER NOT NULL, Parameter TEXT NOT NULL, Value TEXT NOT NULL);");
	    	            		// This path covers a query that fails, such as when the Banners
	    	            		// table is missing: it is created empty with Id, Parameter and
	    	            		// Value columns before writeBanners runs.
	    	            		sqliteDB.close();
		    	            	dbhelper.close();
	    	            	}
	    	            	DataController dc = new DataController();
	    	            	dc.writeBanners(context, jsonObject);
	    	            	SharedPreferences.Editor editor = context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE).edit();
		    	    		// The date is saved only after writeBanners returns, so a JSON error
		    	    		// earlier leaves the refresh due again.
		    	    		editor.putString(LAST_BANNER_UPDATE, date);
		    	    		editor.apply();
	    	            }
	    	        } catch (JSONException e) {
	    	            Log.e("TESTING", "Error parsing JSON data " + e.toString());
	    	        }
				}
            }
        }).start();
	}
	
	/**
	 * Sends a GET with the stored cookie and returns the body as text, or null on failure: if
	 * execute throws, inputStream stays null and building the reader throws, which the second
	 * catch turns into a null result.
	 */
	private String getRequestWithCookie(String url){
		HttpResponse response = null;
        InputStream inputStream = null;
        String result = null;
        HttpGet httpget = new HttpGet(url);
        String cookie = StartActivity.getCookie(context);
        httpget.setHeader("Cookie", cookie);
        httpget.setHeader("Accept-Encoding", "gzip,deflate,sdch");
        
        HttpClient httpclient = new DefaultHttpClient();
 
        try {
            response = httpclient.execute(httpget);           
            if(response != null) {           
                HttpEntity httpEntity = response.getEntity();
                inputStream = httpEntity.getContent();                      
                Header encoding = httpEntity.getContentEncoding();
                // Only a gzip content encoding is unwrapped; any other body is read as it is.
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
				// Every line gets a trailing newline, so a non-empty result ends with "\n"; the
				// JSON parser ignores it.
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
