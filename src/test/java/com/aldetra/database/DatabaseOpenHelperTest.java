package com.aldetra.database;

import static com.aldetra.TestSupport.context;
import static com.aldetra.TestSupport.query;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aldetra.AppTestRunner;
import com.aldetra.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class DatabaseOpenHelperTest {

	private static final String CATEGORIES = "CREATE TABLE Categories (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, Name TEXT NOT NULL, State INTEGER NOT NULL)";
	private static final String NEWS = "CREATE TABLE News (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, ";

	@After
	public void tearDown() {
		TestSupport.tearDown(null);
	}

	@Test
	public void upgradeFromVersion1KeepsTheStoriesAndSplitsTheirCategories() {
		createVersion(1, CATEGORIES, NEWS + "Category TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL)",
				"INSERT INTO News VALUES (5, 1001, 'u', 'First', x'', x'', '2026-12-14T07:30:00', 'text', 'http://x', '10;;12;', 1, 0)");
		assertUpgraded();
		assertEquals(List.of("1001:10", "1001:12"), query("SELECT Id || ':' || Name FROM NewsCategory ORDER BY Name"));
	}

	@Test
	public void upgradeFromVersion4KeepsTheStoriesAndCollapsesRepeatedCategories() {
		createVersion(4, CATEGORIES, NEWS + "Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL, ReadingState INTEGER NOT NULL)",
				"CREATE TABLE NewsCategory (Id INTEGER NOT NULL, Name INTEGER NOT NULL)",
				"CREATE TABLE Banners (Id INTEGER NOT NULL, Parameter TEXT NOT NULL, Value TEXT NOT NULL)",
				"INSERT INTO News VALUES (5, 1001, 'u', 'First', x'', x'', '2026-12-14T07:30:00', 'text', 'http://x', 1, 0, 0)",
				"INSERT INTO NewsCategory VALUES (1001, 10), (1001, 10)");
		assertUpgraded();
		assertEquals(List.of("1001:10"), query("SELECT Id || ':' || Name FROM NewsCategory"));
	}

	private static void createVersion(int version, String... statements) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context().getDatabasePath("db.db"), null);
		for (String statement : statements) {
			db.execSQL(statement);
		}
		db.setVersion(version);
		db.close();
	}

	private static void assertUpgraded() {
		assertEquals(List.of("5|1001|First|1|0|0|main"),
				query("SELECT _id || '|' || Id || '|' || Title || '|' || Favorite || '|' || ToRead || '|' || ReadingState || '|' || Marker FROM News"));
		SQLiteDatabase fresh = SQLiteDatabase.create(null);
		new DatabaseOpenHelper(context()).onCreate(fresh);
		SQLiteDatabase upgraded = new DatabaseOpenHelper(context()).getReadableDatabase();
		assertEquals(7, upgraded.getVersion());
		for (String table : new String[] {"News", "NewsCategory", "Categories", "Banners"}) {
			assertEquals(columns(fresh, table), columns(upgraded, table));
		}
	}

	private static List<String> columns(SQLiteDatabase db, String table) {
		List<String> columns = new ArrayList<>();
		try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
			while (cursor.moveToNext()) {
				columns.add(cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getInt(3));
			}
		}
		try (Cursor cursor = db.rawQuery("PRAGMA index_list(" + table + ")", null)) {
			while (cursor.moveToNext()) {
				columns.add(cursor.getString(1) + " unique " + cursor.getInt(2));
			}
		}
		return columns;
	}
}
