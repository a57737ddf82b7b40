/*
 * Creates and migrates the app's SQLite schema (News, NewsCategory, Categories and Banners tables)
 * through the platform's open helper. A fresh install gets the version 7 layout directly from
 * onCreate. An older file goes through onUpgrade, which picks the step matching the stored
 * version. Each step runs in its own transaction and then calls the next, so the schema reaches
 * the current layout one version at a time. Most News steps copy rows into a holding table, drop
 * and recreate News with the new columns or constraints, and copy the rows back.
 */
package com.aldetra.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * The helper compares this with the version stored in the database file. It calls onCreate for
     * a new file and onUpgrade when the stored number is lower, so raising it needs a matching
     * step reachable from onUpgrade.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "db.db";

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Drops only News; NewsCategory, Categories and Banners stay as they are.
     */
    public void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS News");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With UNIQUE (Id) ON CONFLICT REPLACE, inserting a news item whose Id already exists
        // deletes the old row and inserts the new one, so saving Id 42 twice leaves one row with a
        // fresh _id.
        db.execSQL("CREATE TABLE News (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL, ReadingState INTEGER NOT NULL,Marker TEXT NOT NULL, UNIQUE (Id) ON CONFLICT REPLACE);");
        // The pair constraint lets one news Id hold many categories but each (Id, Name) pair only
        // once; a repeated pair replaces the stored one.
        db.execSQL("CREATE TABLE NewsCategory (Id INTEGER NOT NULL, Name INTEGER NOT NULL, UNIQUE (Id, Name) ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE Categories (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, Name TEXT NOT NULL, State INTEGER NOT NULL);");
        // Same Banners layout that from2 leaves, with Value as TEXT, so new and upgraded files
        // match.
        db.execSQL("CREATE TABLE Banners (Id INTEGER NOT NULL, Parameter TEXT NOT NULL, Value TEXT NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        Log.v("TESTING", "onUpgrade called oldVersion=" + oldV + " newVersion=" + newV);
        // Each fromN step chains into the following steps itself
        switch (oldV) {
            case 1:
                from1(db);
                break;
            // Example: a stored version of 2 runs from2, whose finally calls from3, and the chain
            // continues through from6, which calls nothing further.
            case 2:
                from2(db);
                break;
            case 3:
                from3(db);
                break;
            case 4:
                from4(db);
            case 5:
                from5(db);
            case 6:
                from6(db);
                break;
            default:
                break;
        }
    }

    /**
     * From version 1, rebuilds News through the temporary Newstmp so existing rows keep their _id
     * and gain ReadingState set to 0. It also creates Banners.
     */
    private void from1(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TEMPORARY TABLE Newstmp (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, Category TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL);");
            db.execSQL("INSERT INTO Newstmp SELECT _id, Id, UID, Title, ImageSmall, ImageBig, PublicationDate, FullText, Url, Category, Favorite, ToRead FROM News;");
            db.execSQL("DROP TABLE News;");
            db.execSQL("CREATE TABLE News (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, Category TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL, ReadingState INTEGER NOT NULL);");
            db.execSQL("INSERT INTO News SELECT _id, Id, UID, Title, ImageSmall, ImageBig, PublicationDate, FullText, Url, Category, Favorite, ToRead, 0 FROM Newstmp;");
            db.execSQL("DROP TABLE Newstmp;");
            db.execSQL("CREATE TABLE Banners (Id INTEGER NOT NULL, Parameter TEXT NOT NULL, Value INTEGER NOT NULL);");
            db.setTransactionSuccessful();
        } finally {
            // Commits if setTransactionSuccessful was reached; otherwise the statements of this
            // step are rolled back.
            db.endTransaction();
            from2(db);
        }
    }

    /**
     * Recreates Banners with a TEXT Value column. The table is dropped without copying, so any
     * banner rows stored before are removed.
     */
    private void from2(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE Banners;");

            db.execSQL("CREATE TABLE Banners (Id INTEGER NOT NULL, Parameter TEXT NOT NULL, Value TEXT NOT NULL);");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            from3(db);
        }
    }

    /**
     * Resolves to INSERT INTO NewsCategory (Id, Name) VALUES ( ?, ?); and from3 binds the two
     * placeholders on each call.
     */
    static final String INSERT_INTO_NEWS_CATEGORY = String.format("INSERT INTO %s (%s, %s) ", "NewsCategory", "Id", "Name")
            + "VALUES ( ?, ?);";

    /**
     * Moves categories from the semicolon-separated News.Category text into NewsCategory rows,
     * then rebuilds News without that column. The query has to run before News is dropped, because
     * it reads Category.
     */
    private void from3(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // No unique constraint yet; from6 adds it later and collapses any duplicate pairs
            // written here.
            db.execSQL("CREATE TABLE NewsCategory (Id INTEGER NOT NULL, Name INTEGER NOT NULL);");
            db.execSQL("CREATE TEMPORARY TABLE Newstmp (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL, ReadingState INTEGER NOT NULL);");
            db.execSQL("INSERT INTO Newstmp SELECT _id, Id, UID, Title, ImageSmall, ImageBig, PublicationDate, FullText, Url, Favorite, ToRead, ReadingState FROM News;");
            Cursor cursor = db.query("News", new String[]{"Id", "Category"}, null, null, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String categoriesString = cursor.getString(cursor.getColumnIndex("Category"));
                        // String.split drops trailing empty strings but keeps leading and inner
                        // ones, so "Sport;;World;" gives ["Sport", "", "World"]. The length check
                        // below skips the empty entry, leaving two rows for that Id.
                        String[] categories = categoriesString.split(";");
                        for (String category : categories) {
                            Log.v("TESTING", "REWRITE NEWS CATEGORY=" + category + ";");
                            if (category.length() > 0) {
                                db.execSQL(INSERT_INTO_NEWS_CATEGORY, new Object[]{cursor.getInt(cursor.getColumnIndex("Id")), category});
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (IllegalStateException ex) {
                // An IllegalStateException while reading stops the category copy, but the step
                // goes on. News is still rebuilt and committed, with whatever category rows were
                // already inserted.
                Log.e("TESTING", "Error while read news category from cursor ", ex);
            }
            // Closed after the catch, so the cursor is released on both the normal path and the
            // caught path.
            cursor.close();
            db.execSQL("DROP TABLE News;");
            db.execSQL("CREATE TABLE News (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL, ReadingState INTEGER NOT NULL);");
            db.execSQL("INSERT INTO News SELECT _id, Id, UID, Title, ImageSmall, ImageBig, PublicationDate, FullText, Url, Favorite, ToRead, ReadingState FROM Newstmp;");
            db.execSQL("DROP TABLE Newstmp;");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            from4(db);
        }
    }

    /**
     * Adds UNIQUE (Id) ON CONFLICT REPLACE to News. When copied rows share an Id, each later row
     * replaces the earlier one, so only the last copied row per Id survives.
     */
    private void from4(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE Newstmp (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL, ReadingState INTEGER NOT NULL);");
            db.execSQL("INSERT INTO Newstmp SELECT _id, Id, UID, Title, ImageSmall, ImageBig, PublicationDate, FullText, Url, Favorite, ToRead, ReadingState FROM News;");
            db.execSQL("DROP TABLE News;");
            db.execSQL("CREATE TABLE News (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL, ReadingState INTEGER NOT NULL, UNIQUE (Id) ON CONFLICT REPLACE);");
            db.execSQL("INSERT INTO News SELECT _id, Id, UID, Title, ImageSmall, ImageBig, PublicationDate, FullText, Url, Favorite, ToRead, ReadingState FROM Newstmp;");
            db.execSQL("DROP TABLE Newstmp;");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            from5(db);
        }
    }

    /**
     * Adds Marker and fills it with 'main' for every existing row. Newstmp carries the same unique
     * Id constraint, so the copy keeps one row per Id.
     */
    private void from5(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE Newstmp (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL, ReadingState INTEGER NOT NULL, UNIQUE (Id) ON CONFLICT REPLACE);");
            db.execSQL("INSERT INTO Newstmp SELECT _id, Id, UID, Title, ImageSmall, ImageBig, PublicationDate, FullText, Url, Favorite, ToRead, ReadingState FROM News;");
            db.execSQL("DROP TABLE News;");
            db.execSQL("CREATE TABLE News (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Id INTEGER NOT NULL, UID TEXT NOT NULL, Title TEXT NOT NULL, ImageSmall BLOB NOT NULL, ImageBig BLOB NOT NULL, PublicationDate TEXT NOT NULL, FullText TEXT NOT NULL, Url TEXT NOT NULL, Favorite INTEGER NOT NULL, ToRead INTEGER NOT NULL, ReadingState INTEGER NOT NULL, Marker TEXT NOT NULL,  UNIQUE (Id) ON CONFLICT REPLACE);");
            db.execSQL("INSERT INTO News SELECT _id, Id, UID, Title, ImageSmall, ImageBig, PublicationDate, FullText, Url, Favorite, ToRead, ReadingState, 'main' FROM Newstmp;");
            db.execSQL("DROP TABLE Newstmp;");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            from6(db);
        }
    }


    /**
     * Rebuilds NewsCategory with UNIQUE (Id, Name) ON CONFLICT REPLACE. Copying back collapses
     * repeated pairs, so three (7, Sport) rows written by from3 become one. This step ends the
     * chain and calls no later step.
     */
    private void from6(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE NewsCategorytmp (Id INTEGER NOT NULL, Name INTEGER NOT NULL);");
            db.execSQL("INSERT INTO NewsCategorytmp SELECT Id, Name FROM NewsCategory;");
            db.execSQL("DROP TABLE NewsCategory;");
            db.execSQL("CREATE TABLE NewsCategory (Id INTEGER NOT NULL, Name INTEGER NOT NULL, UNIQUE (Id, Name) ON CONFLICT REPLACE);");
            db.execSQL("INSERT INTO NewsCategory SELECT Id, Name FROM NewsCategorytmp;");
            db.execSQL("DROP TABLE NewsCategorytmp;");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
