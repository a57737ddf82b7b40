/*
 * Sync adapter that, when Android runs a sync, downloads the news JSON from the URL that
 * DataController supplies and hands it to DataController to store. onPerformSync calls loadNews,
 * which calls loadJSON. The length of the reply's "News" array decides whether the SYNC_FINISHED
 * broadcast is sent. A content change notification for the sync authority goes out after every
 * sync.
 */
package com.aldetra;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.aldetra.database.DataController;
import com.aldetra.json.JSONParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class SyncAdapter extends AbstractThreadedSyncAdapter
{

	public SyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
		Log.i("NewsSyncAdapter", "SyncAdapter :: initialize");
	}

	public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs)
	{
		super(context, autoInitialize, allowParallelSyncs);
		Log.i("NewsSyncAdapter", "SyncAdapter :: initialize");
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
		SyncResult syncResult)
	{
		long timer = System.currentTimeMillis();
		Log.i("NewsSyncAdapter", "SyncAdapter :: Beginning network synchronization");
		int newNews = loadNews();
		Log.v("TESTING", "SyncAdapter onPerformSync :: newNews = " + newNews);
		// newNews is 0 when the fetch returned null, when "News" is missing, or when it is empty,
		// so the broadcast is only sent when at least one item arrived.
		if (newNews > 0)
		{
			Intent i = new Intent(SyncService.SYNC_FINISHED);
			getContext().sendBroadcast(i);
		}
		timer = System.currentTimeMillis() - timer;
		Log.i("NewsSyncAdapter", "SyncAdapter :: Network synchronization complete; time = " + timer);
		// Sent even when nothing loaded; false asks that this notification request no sync of its
		// own.
		getContext().getContentResolver().notifyChange(Uri.parse("content://" + authority), null, false);
	}

	private int loadNews()
	{
		DataController newsDataController = new DataController();
		JSONObject json = loadJSON(newsDataController.getJsonUrl(getContext()));
		int newNews = 0;
		if (json != null)
		{
			// Stored before counting, so items are written even if "News" cannot be read; the
			// count is every item in the reply, not only those new to the database.
			newsDataController.writeNews(getContext(), json, false);
			try
			{
				newNews = json.getJSONArray("News").length();
			}
			catch (JSONException e)
			{
				Log.e("TESTING", "Error parsing news in SyncAdapter");
			}
		}
		else
		{
			Log.v("NewsSyncAdapter", "GCMIntentService :: loadNews json == null");
		}
		Log.v("TESTING", "SyncAdapter loadNews :: newNews = " + newNews);
		return newNews;
	}

	private JSONObject loadJSON(String urlString)
	{
		Log.v("NewsSyncAdapter", "start load json");
		long timer = System.currentTimeMillis();
		// A GET with an empty parameter list; null means the fetch or parse failed.
		JSONObject json = JSONParser.makeHttpRequest(urlString, "GET", new ArrayList<>(), true,
			getContext());
		timer = System.currentTimeMillis() - timer;
		Log.v("NewsSyncAdapter", "end load json; time = " + timer);
		return json;
	}
}
