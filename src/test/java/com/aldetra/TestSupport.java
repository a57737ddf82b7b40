package com.aldetra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import com.aldetra.database.DatabaseOpenHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * The API stand-in with the tests' own content, and waiting for the app's background threads.
 */
public final class TestSupport {

	public static final String DEVICE_USER = "device:test-device";

	public static final List<String> DATA = List.of(
			"category\t10\tmain",
			"category\t11\tOther",
			"category\t12\tSport",
			"publisher\t131\tGazeta\t+380 44 000\tnews@gazeta.example\thttp://www.gazeta.example\tDaily news",
			"story\t1001\t2026-12-14T07:30:00\t10,12\tmain\timg\tMarathon\t<p>Runners</p>\thttp://www.gazeta.example/1001",
			"story\t1002\t2026-12-15T06:05:00\t11\tmain\t-\t\t<p><b>Snow</b> tonight</p>\thttp://www.gazeta.example/1002",
			"story\t1003\t2026-12-16T08:00:00\t12\tadvert\t-\tSale\t<p>Skis</p>\thttp://www.gazeta.example/1003",
			"banner\t501\tplatform=[android];header=2;footer=1;list=3\twww.gazeta.example/subscribe");

	public static ApiServer startServer(List<String> data) throws Exception {
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		ApiServer server = new ApiServer(data);
		server.start(80);
		return server;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Opens a session for the device's user and stores its cookie as the app does after signing in.
	 */
	public static void signIn(ApiServer server) {
		String token = UUID.randomUUID().toString();
		server.sessions.put(token, DEVICE_USER);
		prefs().edit().putString("cookie", "session=" + token).commit();
	}

	public static android.content.SharedPreferences prefs() {
		return context().getSharedPreferences(context().getApplicationInfo().name, Context.MODE_PRIVATE);
	}

	public static void waitFor(String what, BooleanSupplier condition) {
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
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The first column of each row of a query on the app's database.
	 */
	public static List<String> query(String sql, String... args) {
		SQLiteDatabase db = new DatabaseOpenHelper(context()).getReadableDatabase();
		List<String> rows = new ArrayList<>();
		try (Cursor cursor = db.rawQuery(sql, args)) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(0));
			}
		}
		return rows;
	}
}
