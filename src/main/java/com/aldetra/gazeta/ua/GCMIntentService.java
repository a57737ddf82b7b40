/*
 * Handles Google Cloud Messaging callbacks. A new registration id is passed to the push API, and
 * each incoming message that carries a numeric news id starts a background download of that news
 * item. The fetched JSON is written to the local database through the data controller. The item's
 * title is then read back from the News table and shown as a status bar notification that opens
 * the news list activity. Notification, sound and vibration settings in the default shared
 * preferences, each on when unset, decide whether and how it appears, and the other callbacks only
 * log.
 */
package com.aldetra.gazeta.ua;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.aldetra.App;
import com.aldetra.api.PushAPI;
import com.aldetra.database.DataController;
import com.aldetra.database.DatabaseOpenHelper;
import com.aldetra.database.NewsListActivity;
import com.aldetra.json.JSONParser;

import java.util.ArrayList;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "TESTING";
    /**
     * Format string filled first with the news id and then with the publisher id.
     */
    private final String GET_ONE_NEWS = "https://api.news.example/Api/News/GetOne/%s/%s";

    public GCMIntentService() {
        // Sender id passed to the base service for registration with the messaging service.
        super("YOUR_GCM_SENDER_ID");
    }
    
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, ">>>>>>>>>>>>>>>>> Device registered; called onRegistered");
        // Forwards the new registration id to the push API together with the given context.
        PushAPI.registerPush(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        
        // Logs only when the device is still marked as registered on the server.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            Log.i(TAG, ">>>>>>>>>>>>>>>>> Device unregistered");
        }
        
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        
        Log.v(TAG, ">>>>>>>>>>>>>>>>> Received new message");
        long timer = System.currentTimeMillis();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Drops the message when notifications are switched off; a missing setting counts as on.
        if (!pref.getBoolean(getString(R.string.settings_notification_key), true)) {
            Log.v(TAG, ">>>>>>>>>>>>>>>>> settings_notification = false");
            return;
        }
        Integer id;
        // The id extra must parse as a decimal integer; a missing or malformed extra leaves id
        // null, and the message is ignored.
        try {
            id = Integer.valueOf(intent.getStringExtra("id"));
        } catch (NumberFormatException e) {
            id = null;
        }
        if (id == null) {
            Log.v(TAG, "Received BAD message with invalid date");
            return;
        }
        Log.v(TAG, "Received message id=" + id + " currentTimeMillis=" + System.currentTimeMillis());
        // Load one news for collapsing text window in status bar
        loadOneNews(context, id);
        // The logged time covers only starting the worker thread, because the loading runs
        // asynchronously.
        Log.v(TAG, "end onMessage; time = " + (System.currentTimeMillis() - timer));
    }
    
    @Override
    protected void onDeletedMessages(Context context, int total) {
        
        Log.i(TAG, ">>>>>>>>>>>>>>>>> Received deleted messages notification");
        
    }
    
    @Override
    public void onError(Context context, String errorId) {
        
        Log.i(TAG, ">>>>>>>>>>>>>>>>> Received error: " + errorId);
        
    }
    
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        
        // log message
        Log.i(TAG, ">>>>>>>>>>>>>>>>> Received recoverable error: " + errorId);
        // Leaves the decision on whether to retry to the base class.
        return super.onRecoverableError(context, errorId);
        
    }

    /**
     * Posts nothing when getTitle finds no stored row for the id.
     */
    private void generateNotification(Context context, int id) {
        String text = getTitle(context, id);
        if (text != null) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (!pref.getBoolean(getString(R.string.settings_notification_sound_key), true)) {
                // A null sound leaves the notification silent when the sound setting is off.
                alarmSound = null;
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name) + " - " + context.getString(R.string.main_category))
                    .setContentText(text)
                    .setSound(alarmSound);
            Intent notificationIntent = new Intent(this, NewsListActivity.class);
            // The list activity is started with its task cleared and receives isPush and the news
            // id as extras.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.putExtra("isPush", "1");
            notificationIntent.putExtra("id", id);
            // The news id serves as the request code here and as the notification id below, so
            // each item gets its own pending intent and a repeated message replaces that item's
            // notification; FLAG_UPDATE_CURRENT refreshes the extras.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this,
                    id,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            // Blue light blinking 500 ms on and 500 ms off.
            builder.setLights(Color.BLUE, 500, 500);
            if (pref.getBoolean(getString(R.string.settings_notification_vibro_key), true)) {
                // Alternating 500 ms waits and vibrations, starting with a wait.
                long[] pattern = {500,500,500,500};
                builder.setVibrate(pattern);
            }
            // The expanded notification shows the full title text.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(id, builder.build());
        }
    }

    private void loadOneNews(final Context context, final int id) {
        Log.v(TAG, "GCMIntentService :: loadNews");
        // Runs on a new thread so the network and database work stay off the callback; the
        // notification is posted only after the JSON has been written.
        new Thread(new Runnable() {

            @Override
            public void run() {
                DataController newsDataController = new DataController();
                JSONObject json = loadJSON(String.format(GET_ONE_NEWS, id, App.PUBLISHER_ID), context);
                // A null result skips both writing and notifying.
                if (json == null) {
                    Log.v(TAG, "GCMIntentService :: loadNews json == null");
                } else {
                    newsDataController.writeNews(context, json, true);
                    generateNotification(context, id);
                }
            }
        }).start();
    }

    /**
     * get the news title to print in status bar
     * @param news_id news id
     * @return the news title to print in status bar
     */
    private String getTitle(Context context, int news_id) {
        // Opens its own helper and database and closes both before returning.
        DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
        SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();
        Cursor c = sqliteDB.query("News", null, "Id=" + news_id, null, null, null, "PublicationDate DESC");
        String title = null;
        if (c.moveToFirst()) {
            title = c.getString(c.getColumnIndex("Title")).trim();
            // An empty title falls back to the full text with everything between angle brackets
            // removed, so "<p>Rain</p>" gives "Rain".
            if (title.equals(""))
                title = c.getString(c.getColumnIndex("FullText")).trim().replaceAll("\\<[^>]*>","");
        }
        c.close();
        sqliteDB.close();
        dbhelper.close();
        return title;
    }

    private JSONObject loadJSON(String url, Context context) {
        Log.v(TAG, "start load json");
        long timer = System.currentTimeMillis();
        // GET request with an empty parameter list.
        JSONObject json = JSONParser.makeHttpRequest(url,
                "GET",
                new ArrayList<>(), true, context);
        Log.v(TAG, "end load json; time = " + (System.currentTimeMillis() - timer));
        return json;
    }

}
