/*
 * Tests DataController on the database alone, without a server. news and story build the JSON that
 * writeNews reads: a News array next to categories 10 and 11. Each test then checks the tables
 * with TestSupport.query. tearDown only shuts down the image loader.
 */
package com.aldetra.database;

import static com.aldetra.TestSupport.context;
import static com.aldetra.TestSupport.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.aldetra.AppTestRunner;
import com.aldetra.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class DataControllerTest {

	@After
	public void tearDown() {
		TestSupport.tearDown(null);
	}

	/**
	 * Always includes categories 10 (main) and 11 (Other) beside the given stories.
	 */
	private static JSONObject news(String... stories) throws Exception {
		return new JSONObject("{\"News\":[" + String.join(",", stories) + "],"
				+ "\"Categories\":[{\"Id\":10,\"Name\":\"main\"},{\"Id\":11,\"Name\":\"Other\"}]}");
	}

	/**
	 * Every story is a favourite, is not marked to read and has empty image fields.
	 */
	private static String story(int id, String date, String title, String categories) {
		return "{\"Id\":" + id + ",\"UID\":\"u" + id + "\",\"Title\":\"" + title + "\",\"ImageSmall\":\"\",\"ImageBig\":\"\","
				+ "\"PublicationDate\":\"" + date + "\",\"FullText\":\"text\",\"Url\":\"http://x/" + id + "\","
				+ "\"Favorite\":true,\"ToRead\":false,\"Marker\":\"main\",\"Category\":[" + categories + "]}";
	}

	@Test
	public void writeNewsKeepsStoredStoriesAndStoresNewOnesWithCategoriesAndTheLastId() throws Exception {
		DataController dataController = new DataController();
		dataController.writeNews(context(), news(story(1001, "2026-12-14T07:30:00", "First", "10,11")), false);
		// Story 1001 is sent again with another title and category, and the first stored version
		// is kept. Story 10 is older and has a lower id than any stored story, yet it is still
		// stored.
		dataController.writeNews(context(), news(story(1001, "2026-12-14T07:30:00", "Changed", "10"),
				story(10, "2026-12-13T07:30:00", "Old", "11"), story(1002, "2026-12-15T07:30:00", "Second", "10")), false);
		// true marks this as a pushed story: it is stored, but the last id stays at 1002.
		dataController.writeNews(context(), news(story(1009, "2026-12-16T07:30:00", "Pushed", "10")), true);

		assertEquals(List.of("Old", "First", "Second", "Pushed"), query("SELECT Title FROM News ORDER BY Id"));
		// Category 11 is stored as 2147483647 in both tables, and 1001 keeps both of its first
		// categories.
		assertEquals(List.of("10:2147483647", "1001:10", "1001:2147483647", "1002:10", "1009:10"),
				query("SELECT Id || ':' || Name FROM NewsCategory ORDER BY Id, Name"));
		assertEquals(List.of("10:1", "2147483647:1"), query("SELECT Id || ':' || State FROM Categories ORDER BY Id"));
		// 1002 is the highest id from the two non-push writes; the next news URL ends with the
		// publisher id 131 and that id.
		assertEquals(1002, DataController.getLastNewsId(context()));
		assertEquals("https://api.news-service.example/Api/News/Get/131/1002", dataController.getJsonUrl(context()));
	}

	@Test
	public void readNewsGivesTheRowsOrNullForNone() throws Exception {
		new DataController().writeNews(context(), news(story(1001, "2026-12-14T07:30:00", "First", "10")), false);
		SQLiteDatabase db = new DatabaseOpenHelper(context()).getReadableDatabase();
		try (Cursor rows = db.query("News", null, null, null, null, null, null);
				Cursor none = db.query("News", null, "Id = 0", null, null, null, null)) {
			// Favorite true is read back as 1, and ToRead false as a reading state of 0.
			ArrayList<DatabaseContract.News> news = DataController.readNews(rows);
			assertEquals(1, news.size());
			assertEquals("First", news.get(0).getTitle());
			assertEquals(1, news.get(0).getFavorite());
			assertEquals(0, news.get(0).getReadingState());
			// A cursor with no rows gives null, not an empty list.
			assertNull(DataController.readNews(none));
		}
	}

	@Test
	public void deleteMoreThanKeepsTheNewestUpToTheMaxNewsSetting() throws Exception {
		new DataController().writeNews(context(), news(story(1001, "2026-12-14T07:30:00", "A", "10"),
				story(1002, "2026-12-15T07:30:00", "B", "10"), story(1003, "2026-12-16T07:30:00", "C", "11")), false);
		assertEquals(3, query("SELECT Id FROM News").size());

		// The limit is stored as a string in the default preferences.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("settings_max_news", "2").commit();
		// With a limit of 2, the oldest story, 1001, is removed from News and from NewsCategory.
		DataController.deleteMoreThan(context());
		assertEquals(List.of("1002", "1003"), query("SELECT Id FROM News ORDER BY Id"));
		assertEquals(List.of("1002", "1003"), query("SELECT Id FROM NewsCategory ORDER BY Id"));
	}
}
