/*
 * Bound service that gives Android the binder of a single SyncAdapter, which is shared by every
 * instance of this service in the process.
 */
package com.aldetra;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SyncService extends Service {

	private static final Object sSyncAdapterLock = new Object();
	private static SyncAdapter sSyncAdapter = null;
	public static final String SYNC_FINISHED = "SYNC_FINISHED";  
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("NewsSyncService", "SyncService created " + getPackageName());
		// The lock and null check make the adapter once per process; the application context keeps
		// it from holding this service.
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("NewsSyncService", "SyncService destroyed " + getPackageName());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// onCreate always runs before onBind, so the adapter exists here.
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
