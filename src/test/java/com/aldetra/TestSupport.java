/*
 * Shared helpers for the app tests. They start a local ApiServer fed from tab-separated lines and
 * sign in and load data through DataController. They also open NewsListActivity and read its rows,
 * toasts, preferences and database. waitFor idles the main looper while polling a condition. Tests
 * start a server in setUp, fill data with loadNews or startServerWithOneNewStory, open the list
 * and pass the same server to tearDown.
 */
package com.aldetra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetra.database.DataController;
import com.aldetra.database.DatabaseOpenHelper;
import com.aldetra.database.NewsListActivity;
import com.aldetra.gazeta.ua.R;
import com.aldetra.json.JSONParser;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * The API stand-in with the tests' own content, and waiting for the app's background threads.
 */
public final class TestSupport {

	/**
	 * The server account for this device. startServer writes the device id test-device, which this
	 * name ends with, and tests expect sessions and push ids filed under it.
	 */
	public static final String DEVICE_USER = "device:test-device";

	/**
	 * One record per line, with the record kind first and fields separated by tabs. A story
	 * carries id, publication time, category ids, marker, image flag (img or -), title, HTML text
	 * and link. Story 1004 is the newest, has an image and is the only advert. Story 1002 has an
	 * empty title field, and the list shows it as Snow tonight, its text without markup. Category
	 * 13 holds only story 1003.
	 */
	public static final List<String> DATA = List.of(
			"category\t10\tmain",
			"category\t11\tOther",
			"category\t12\tSport",
			"category\t13\tCulture",
			"publisher\t131\tGazeta\t\tnews@gazeta.example\thttp://www.gazeta.example\tDaily news",
			"story\t1001\t2026-12-14T07:30:00\t10,12\tmain\timg\tMarathon\t<p>Runners</p>\thttp://www.gazeta.example/1001",
			"story\t1002\t2026-12-15T06:05:00\t11\tmain\t-\t\t<p><b>Snow</b> tonight</p>\thttp://www.gazeta.example/1002",
			"story\t1003\t2026-12-15T11:40:00\t13\tmain\t-\tOpera\t<p>First night</p>\thttp://www.gazeta.example/1003",
			"story\t1004\t2026-12-16T08:00:00\t12\tadvert\timg\tSale\t<p>Skis</p>\thttp://www.gazeta.example/1004",
			"banner\t501\tplatform=[android];header=2;footer=1;list=3\twww.gazeta.example/subscribe");

	public static ApiServer startServer(List<String> data) throws Exception {
		// The device id is written to the secure settings before the server starts.
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		ApiServer server = new ApiServer(data);
		server.start(443);
		return server;
	}

	/**
	 * Stops the stand-in, and the image loader, which would keep this test's application for the next.
	 */
	public static void tearDown(ApiServer server) {
		if (server != null) {
			server.stop();
		}
		// Runs on every call, with or without a server.
		ImageLoader.getInstance().destroy();
	}

	public static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Opens a session for the device's user and stores its cookie as the app does after signing in.
	 */
	public static void signIn(ApiServer server) {
		// A random token, so each sign-in opens a new session; the stored cookie takes the form
		// session=<token>.
		String token = UUID.randomUUID().toString();
		server.sessions.put(token, DEVICE_USER);
		prefs().edit().putString("cookie", "session=" + token).commit();
	}

	/**
	 * Stores the categories and the news of the stand-in as the app's first start does.
	 */
	public static void loadNews(ApiServer server) {
		signIn(server);
		// Categories are written first, then news. writeNews gets false, which lets it move the
		// last news id; DataControllerTest shows that true leaves the id unchanged.
		DataController dataController = new DataController();
		dataController.writeCategories(context(), JSONParser.makeHttpRequest(
				"https://api.publisher.example/Api/Category/GetByPublisher/131", "GET", new ArrayList<>(), false, context()));
		dataController.writeNews(context(), JSONParser.makeHttpRequest(
				dataController.getJsonUrl(context()), "GET", new ArrayList<>(), false, context()), false);
	}

	/**
	 * Stores the content of data but story 1004, as an earlier load did, then starts the stand-in with
	 * all of it, so that 1004 is the one new story.
	 */
	public static ApiServer startServerWithOneNewStory(List<String> data) throws Exception {
		// Only story 1004's line contains 1004 between tabs, so every other line is kept.
		ApiServer before = startServer(data.stream().filter(line -> !line.contains("\t1004\t")).toList());
		loadNews(before);
		before.stop();
		ApiServer server = startServer(data);
		// The new server is built afresh, so the device signs in again on it with a new token.
		signIn(server);
		return server;
	}

	public static NewsListActivity openList(boolean update) {
		// The update extra tells the list whether to load new stories as it opens.
		return openList(new Intent(context(), NewsListActivity.class).putExtra("update", update)).get();
	}

	public static ActivityController<NewsListActivity> openList(Intent intent) {
		// setup takes the activity through create, start, post-create, resume and visible; idling
		// the main looper then runs what those steps posted.
		ActivityController<NewsListActivity> list = Robolectric.buildActivity(NewsListActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	public static ListView rows(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/**
	 * The titles of the rows on screen; the big-image header's as "header: title" when shown.
	 */
	public static List<String> titles(Activity activity) {
		ListView list = rows(activity);
		// A fixed 480 by 2000 size and a layout pass make the ListView create child views for the
		// rows that fit; rows below 2000 pixels are not counted.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// A child with NewsListTitle counts by its title. Otherwise it counts only when its
			// BigImageText is visible, and any other child is left out.
			TextView title = list.getChildAt(i).findViewById(R.id.NewsListTitle);
			TextView header = list.getChildAt(i).findViewById(R.id.BigImageText);
			if (title != null) {
				titles.add(title.getText().toString());
			} else if (header != null && header.getVisibility() == View.VISIBLE) {
				titles.add("header: " + header.getText());
			}
		}
		return titles;
	}

	public static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		// Null when there is no toast or the toast's view has no ToastTextView, so callers compare
		// against a string constant first.
		TextView text = toast == null ? null : (TextView) toast.getView().findViewById(R.id.ToastTextView);
		return text == null ? null : text.getText().toString();
	}

	public static android.content.SharedPreferences prefs() {
		// Named after the application's name from its application info, separate from the default
		// preferences that hold the settings_ keys.
		return context().getSharedPreferences(context().getApplicationInfo().name, Context.MODE_PRIVATE);
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms for up to 15 seconds, idling the main looper each round so work posted
		// by background threads runs. A timeout fails the test, naming what was awaited.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs once more after the condition holds, even when it held on the first check, so
		// callbacks posted just before are done.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The first column of each row of a query on the app's database.
	 */
	public static List<String> query(String sql, String... args) {
		// Each call opens the app's database through a new helper; args fill the ? placeholders in
		// order.
		SQLiteDatabase db = new DatabaseOpenHelper(context()).getReadableDatabase();
		List<String> rows = new ArrayList<>();
		try (Cursor cursor = db.rawQuery(sql, args)) {
			while (cursor.moveToNext()) {
				// Values come back as text, so numbers compare as strings such as "1"; a NULL
				// column gives null.
				rows.add(cursor.getString(0));
			}
		}
		return rows;
	}
}
