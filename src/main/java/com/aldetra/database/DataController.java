/*
 * Stores news items, categories, blocked-category flags and banner rules from server JSON in the
 * app's SQLite database, and reads news rows back into DatabaseContract.News objects. Each write
 * method opens its own DatabaseOpenHelper and writable database and closes both on the normal
 * path. Rows are inserted only when their Id is not already present, so existing rows are never
 * updated. writeNews records the highest inserted news Id in private SharedPreferences, and
 * getJsonUrl appends it to the news request URL. writeNews then trims News to the user's max-news
 * setting, evicting cached images for the removed rows, and fetches publisher info on a background
 * thread until a saved-flag preference is set.
 */
package com.aldetra.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.aldetra.App;
import com.aldetra.gazeta.ua.R;
import com.aldetra.json.JSONParser;
import com.aldetra.utils.MetricsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *         This class is responsible for providing data in right format
 */
public class DataController {
    /**
     * Base news request URL. getJsonUrl appends "/<lastNewsId>" to it once an Id has been stored.
     */
    private final String JSON_URL = "https://api.news-service.example/Api/News/Get/" + App.PUBLISHER_ID;

    /**
     * Fetched only by loadPublisherInfo, on its own thread.
     */
    private final String PUBLISHER_INFO_URL = "https://api.news-service.example/Api/Publisher/Get/" + App.PUBLISHER_ID;

    /**
     * Private-preferences key for the highest news Id inserted by a non-push writeNews call. When
     * the key is absent, reads fall back to NEWS_NOT_INIT.
     */
    private static final String LAST_NEWS_ID = "last_news_id";
    /**
     * These six keys serve both as the field names read from the publisher JSON and as the
     * SharedPreferences keys the values are saved under, so one string governs both sides.
     */
    public static final String PUBLISHER_ID = "PublisherId";
    public static final String PUBLISHER_NAME = "PublisherName";
    public static final String PUBLISHER_PHONE = "PublisherPhone";
    public static final String PUBLISHER_EMAIL = "PublisherEmail";
    public static final String PUBLISHER_URL = "PublisherUrl";
    public static final String PUBLISHER_DESCRIPTION = "PublisherDescription";
    /**
     * Set to 1 by updatePublisherInfo. While it is absent, every writeNews call starts another
     * publisher fetch.
     */
    private static final String IS_PUBLISHR_INFO_PRESENT = "is_publisher_info_present";
    /**
     * Sentinel -1, returned when the last news Id or the publisher flag has never been stored.
     */
    public static final int NEWS_NOT_INIT = -1;

    /**
     * Static, so a value set through setMaxRows on any instance is seen by every instance. It is
     * -1 until first set.
     */
    private static int maxRowsInNames = -1;

    /**
     * Per-item 0/1 scratch values for the Favorite and ToRead columns. They are overwritten for
     * each new news item inside writeNews.
     */
    private int mFavorite, mToRead;
    /**
     * Each pattern is used with matches(), so it must cover the whole Rules string. The leading
     * and trailing ".*" let the key sit anywhere, and "." does not cross line breaks. For
     * "platform=[ios,android];list=3", group(1) of patternList is "3".
     */
    private final Pattern patternList = Pattern.compile(".*list=(\\d+).*");
    private final Pattern patternHeader = Pattern.compile(".*header=(\\d+).*");
    private final Pattern patternFooter = Pattern.compile(".*footer=(\\d+).*");
    /**
     * Requires "android" somewhere between "platform=[" and the next "]". For example,
     * "platform=[ios,android]" matches, while "platform=[ios];x=android" does not, because "]"
     * comes before "android".
     */
    private final Pattern patternPlatform = Pattern.compile(".*platform=\\[[^\\]]*?android.*");

    public enum RequestState {BAD_COOKIE, AUTHORIZED, NO_INTERNET}

    /**
     * Takes twelve column names after the table name. Their order must match the order of the
     * twelve bind values passed in writeNews.
     */
    private final String INTO_NEWS = "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) ";
    private final String VALUES_NEWS = "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * Table name plus three column names (Id, Name, State), paired with three placeholders.
     */
    private final String INTO_CATEGORIES = "INSERT INTO %s (%s, %s, %s) ";
    private final String VALUES_CATEGORIES = "VALUES ( ?, ?, ?);";

    private final String INTO_BANNERS = "INSERT INTO %s (%s, %s, %s) ";
    private final String VALUES_BANNERS = "VALUES ( ?, ?, ?);";

    /**
     * The last %s receives a comma-joined Id list written literally into the IN clause, not bound.
     * Every matching category gets State 0.
     */
    private final String DISABLE_CATEGORY = "UPDATE %s SET %s = 0 WHERE %s IN (%s) ";

    public int getMaxRows() {
        return maxRowsInNames;
    }

    public void setMaxRows(int maxRowsInNames) {
        DataController.maxRowsInNames = maxRowsInNames;
    }

    /**
     * Returns null, not an empty list, when the cursor has no rows, so callers must check for
     * null. The cursor is left open for the caller to close. Columns are looked up by name, and
     * getColumnIndexOrThrow throws IllegalArgumentException if one is missing. That exception is
     * not caught here. If an IllegalStateException occurs mid-loop, the rows read so far are
     * returned.
     */
    public static ArrayList<DatabaseContract.News> readNews(Cursor cursor) {
        ArrayList<DatabaseContract.News> rows = null;
        try {
            if (cursor.moveToFirst()) {
                rows = new ArrayList<>(cursor.getCount());
                do {
                    DatabaseContract.News oneRow = new DatabaseContract.News();
                    oneRow.setId(cursor.getInt(cursor.getColumnIndexOrThrow("Id")));
                    oneRow.setUid(cursor.getString(cursor.getColumnIndexOrThrow("UID")));
                    oneRow.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("Title")));
                    // The image bytes are not carried into the object. ImageSmall only signals
                    // whether the stored blob is non-empty.
                    oneRow.setImageSmall(checkImage(cursor));
                    oneRow.setPublicationDate(cursor.getString(cursor.getColumnIndexOrThrow("PublicationDate")));
                    oneRow.setFullText(cursor.getString(cursor.getColumnIndexOrThrow("FullText")));
                    oneRow.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("Url")));
                    oneRow.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("Favorite")));
                    oneRow.setToRead(cursor.getInt(cursor.getColumnIndexOrThrow("ToRead")));
                    oneRow.setReadingState(cursor.getInt(cursor.getColumnIndexOrThrow("ReadingState")));
                    oneRow.setMarker(cursor.getString(cursor.getColumnIndexOrThrow("Marker")));
                    rows.add(oneRow);
                } while (cursor.moveToNext());
            }
        } catch (IllegalStateException e) {
            Log.e("TESTING", "Error while read news from cursor ", e);
        }
        return rows;
    }

    private static byte[] checkImage(Cursor cursor) {
        // A non-empty blob becomes a one-byte array used as a presence marker. An empty blob
        // becomes null.
        return isImagePresent(cursor.getBlob(cursor.getColumnIndexOrThrow("ImageSmall"))) ? new byte[1] : null;
    }

    private static boolean isImagePresent(byte[] bytes) {
        return bytes.length != 0;
    }

    /**
     * Opens its own helper, deletes the single row matched by "_id", and closes the helper again.
     */
    public void delete(Context context, long id) {
        DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
        SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();
        sqliteDB.delete("News", "_id = " + id, null);
        sqliteDB.close();
        dbhelper.close();
    }

    /**
     * Reads the limit as a string from default SharedPreferences. When unset, it falls back to the
     * first entry of maxNewsValues. Integer.valueOf throws NumberFormatException on non-numeric
     * text. Pass needToClose=false when the caller keeps using sqliteDB afterwards, as writeNews
     * does. With a null context nothing happens and nothing is closed.
     */
    public static void deleteMoreThan(Context context, DatabaseOpenHelper dbhelper, SQLiteDatabase sqliteDB, boolean needToClose) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            String maxNews = pref.getString(context.getString(R.string.settings_max_news_key), null);
            int count;
            if (maxNews == null) {
                count = Integer.valueOf(context.getResources().getStringArray(R.array.maxNewsValues)[0]);
            } else {
                count = Integer.valueOf(maxNews);
            }
            deleteFromCursor(context, count, sqliteDB);
            if (needToClose) {
                sqliteDB.close();
                dbhelper.close();
            }
        }
    }

    /**
     * Convenience overload that owns its helper and database and closes both after trimming.
     */
    public static void deleteMoreThan(Context context) {
        if (context != null) {
            DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
            SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();
            deleteMoreThan(context, dbhelper, sqliteDB, true);
        }
    }

    /**
     * Orders News newest first and treats the row at position count, the (count+1)th newest, as
     * the cutoff. For example, with count=50 and 60 rows, position 50 holds the 51st newest. Rows
     * 51–60 are removed, plus any earlier row whose date equals the cutoff, because the delete
     * uses "<=". Dates are compared as stored strings, so ordering is textual.
     */
    private static void deleteFromCursor(Context context, int count, SQLiteDatabase sqliteDB) {
        Cursor c = sqliteDB.query(
                "News",
                null,
                null,
                null,
                null,
                null,
                "PublicationDate DESC"
        );
        Log.v("TESTING", "NewsDataController :: deleteFromCursor c.getCount()=" + c.getCount());
        // Nothing is removed when the table holds count rows or fewer.
        if (c.getCount() > count) {
            c.moveToPosition(count);
            String lastDate = c.getString(c.getColumnIndex("PublicationDate"));
            Log.v("TESTING", "NewsDataController :: deleteFromCursor lastDate=" + lastDate);
            // Width comes from default preferences under App.WIDTH, defaulting to 0. Height is
            // three quarters of it, truncated: for example, 1080 gives 810.
            int width = PreferenceManager.getDefaultSharedPreferences(context).getInt(App.WIDTH, 0);
            int height = (int) (width * 0.75);

            // The cache removal calls only hit entries whose key equals these exact URL strings.
            // The big-image URL ends in "/width/height"; the small-image URL ends in the pixel
            // value of 104dp.
            String imageBigUrlFormat = context.getResources().getString(R.string.urlBigImagePrefix) + "%s/" + width + "/" + height;
            String imageSmallUrlFormat = context.getResources().getString(R.string.urlSmallImagePrefix) + "%s/" + MetricsUtils.dpToPx(104);
            // Starts at the cutoff row and walks to the end of the cursor. Each row's big and
            // small image URLs are evicted from both the disc and memory caches before the
            // database rows go.
            do {
                String imageBigUrl = String.format(imageBigUrlFormat, c.getInt(c.getColumnIndex("Id")));
                DiscCacheUtil.removeFromCache(imageBigUrl, ImageLoader.getInstance().getDiscCache());
                MemoryCacheUtil.removeFromCache(imageBigUrl, ImageLoader.getInstance().getMemoryCache());

                String imageSmallUrl = String.format(imageSmallUrlFormat, c.getInt(c.getColumnIndex("Id")));
                DiscCacheUtil.removeFromCache(imageSmallUrl, ImageLoader.getInstance().getDiscCache());
                MemoryCacheUtil.removeFromCache(imageSmallUrl, ImageLoader.getInstance().getMemoryCache());
            } while (c.moveToNext());
            try {
                // Both deletes share one transaction so that links and news are removed together.
                // NewsCategory must go first because its subquery selects Ids from News, and it
                // would find none once those News rows are deleted.
                sqliteDB.beginTransaction();
                sqliteDB.delete(
                        "NewsCategory",
                        "Id IN " +
                                "(SELECT Id" +
                                " FROM News" +
                                " WHERE PublicationDate <= ?)",
                        new String[]{lastDate}
                );
                sqliteDB.delete(
                        "News",
                        "PublicationDate <= ?",
                        new String[]{lastDate}
                );
                sqliteDB.setTransactionSuccessful();
            } catch (IllegalStateException e) {
                Log.e("TESTING", "NewsDataController :: deleteFromCursor exception " + e);
            } finally {
                // endTransaction rolls back both deletes unless setTransactionSuccessful was
                // reached.
                sqliteDB.endTransaction();
            }
        }
        c.close();
    }

    /**
     * Expects "News" objects with Id, UID, Title, base64 ImageSmall and ImageBig, PublicationDate,
     * FullText, Url, boolean Favorite and ToRead, Marker, and an int "Category" array. It also
     * expects a "Categories" array of objects with Id and Name. A missing key throws
     * JSONException, which stops processing. No transaction wraps the inserts, so rows written
     * before the failure remain.
     */
    public void writeNews(Context context, JSONObject json, boolean isPush) {
        Log.v("TESTING", "start write news");
        long timer = System.currentTimeMillis();
        try {
            DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
            SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();

            Cursor cursor = sqliteDB.query(
                    "News",
                    new String[]{"count(*)"},
                    null,
                    null,
                    null,
                    null,
                    "PublicationDate DESC"
            );
            cursor.close();

            //---------NEWS TABLE---------------------------------------
            JSONArray news = json.getJSONArray("News");
            // The insert statement is built once and reused for every new item.
            String quer = String.format(INTO_NEWS, "News",
                            "Id",
                            "UID",
                            "Title",
                            "ImageSmall",
                            "ImageBig",
                            "PublicationDate",
                            "FullText",
                            "Url",
                            "Favorite",
                            "ToRead",
                            "ReadingState",
                            "Marker")
                            + VALUES_NEWS;
            Log.v("TESTING", "news.length()=" + news.length());
            JSONObject o;

            for (int i = 0; i < news.length(); i++) {
                o = news.getJSONObject(i);
                int id = o.getInt("Id");

                Cursor c = sqliteDB.query(
                        "News",
                        new String[]{"Id"},
                        "Id = " + id,
                        null,
                        null,
                        null,
                        null
                );
                // Only news whose Id is not yet stored is processed. Category links are therefore
                // written only for new items, and each link is checked first so an (Id, Name) pair
                // is not inserted twice.
                if (c.getCount() <= 0) {
                    JSONArray categoryArray = o.getJSONArray("Category");
                    for (int k = 0; k < categoryArray.length(); k++) {
                        int category = categoryArray.getInt(k);
                        // category 11 is stored under Integer.MAX_VALUE
                        if(category == 11) {
                            category = Integer.MAX_VALUE;
                        }
                        Cursor cur = sqliteDB.query(
                                "NewsCategory",
                                new String[]{"Id"},
                                "Id = ? AND Name = ?",
                                new String[]{String.valueOf(id), String.valueOf(category)},
                                null,
                                null,
                                null
                        );
                        if (cur.getCount() <= 0) {
                            sqliteDB.execSQL(
                                    DatabaseOpenHelper.INSERT_INTO_NEWS_CATEGORY,
                                    new Object[]{
                                            id,
                                            category}
                            );
                        }
                        cur.close();
                    }
                    // JSON booleans are stored as integer 0/1 columns.
                    if (o.getBoolean("Favorite")) {
                        mFavorite = 1;
                    } else {
                        mFavorite = 0;
                    }
                    if (o.getBoolean("ToRead")) {
                        mToRead = 1;
                    } else {
                        mToRead = 0;
                    }
                    // Base64.decode returns raw bytes, stored as BLOBs. Malformed base64 makes it
                    // throw IllegalArgumentException, which none of the catch clauses here handle.
                    byte[] imageSmall = convertBase64ToBitmap(o.getString("ImageSmall"));
                    byte[] imageBig = convertBase64ToBitmap(o.getString("ImageBig"));

                    // ReadingState always starts at 0 for a newly inserted row.
                    sqliteDB.execSQL(quer,
                            new Object[]{
                                    id,
                                    o.getString("UID"),
                                    o.getString("Title"),
                                    imageSmall,
                                    imageBig,
                                    o.getString("PublicationDate"),//Date
                                    o.getString("FullText"),
                                    o.getString("Url"),
                                    mFavorite,
                                    mToRead,
                                    0,
                                    o.getString("Marker")
                            }
                    );
                    // Push-delivered items leave the stored last Id unchanged, so they do not
                    // alter the URL built by getJsonUrl. updateLastNewsId also ignores Ids that
                    // are not larger than the stored one.
                    if (!isPush) {
                        updateLastNewsId(context, id);
                    }
                }
                c.close();
            }

            //---------CATEGORIES TABLE---------------------------------------
            Cursor cursor2 = sqliteDB.query(
                    "Categories",
                    new String[]{"count(*)"},
                    null,
                    null,
                    null,
                    null,
                    "Id ASC"
            );
            cursor2.close();

            // Categories arriving with news are inserted only if their Id is absent, always with
            // State 1. The Id-11 remapping matches the one applied to the NewsCategory links
            // above.
            JSONArray categories = json.getJSONArray("Categories");
            quer = String.format(INTO_CATEGORIES, "Categories",
                            "Id",
                            "Name",
                            "State")
                            + VALUES_CATEGORIES;
            Log.v("TESTING", "categories.length()=" + categories.length());
            for (int i = 0; i < categories.length(); i++) {
                o = categories.getJSONObject(i);
                int id = o.getInt("Id");
                if(id == 11) {
                    id = Integer.MAX_VALUE;
                }
                Cursor c = sqliteDB.query(
                        "Categories",
                        new String[]{"Id"},
                        "Id = " + id,
                        null,
                        null,
                        null,
                        null
                );
                if (c.getCount() <= 0) {
                    String name = o.getString("Name");

                    sqliteDB.execSQL(quer,
                            new Object[]{
                                    id,
                                    name,
                                    1
                            }
                    );
                }
                c.close();
            }

            // Trimming reuses the still-open database before this method closes it itself.
            deleteMoreThan(context, dbhelper, sqliteDB, false);
            sqliteDB.close();
            dbhelper.close();
            // The fetch runs asynchronously, so writeNews calls made before it finishes can each
            // start another fetch.
            if(isPublisherInfoPresent(context) == NEWS_NOT_INIT) {
                loadPublisherInfo(context);
            }
        } catch (SQLiteException e) {
            Log.e("TESTING", "Failed open rimes database. ", e);
        } catch (SQLException e) {
            Log.e("TESTING", "Failed to insert Names. ", e);
        } catch (JSONException e) {
            Log.e("TESTING", "Error parsing data ", e);
        }
        Log.v("TESTING", "  end write; time = " + (System.currentTimeMillis() - timer));
    }


    /**
     * When the Categories table is empty, it inserts blocks of 100 rows with one multi-row
     * statement and the remainder one row at a time. Otherwise it checks each Id and inserts only
     * missing ones, with State 1. For 250 categories: i=0 inserts items 0–99, i jumps to 100 and
     * inserts 100–199, then at i=200 only 50 remain, so items 200–249 go in singly.
     */
    public void writeCategories(Context context, JSONObject json) {
        Log.v("TESTING", "start write categories");
        long timer = System.currentTimeMillis();
        try {
            DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
            SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();

            Cursor cursor = sqliteDB.query(
                    "Categories",
                    new String[]{"count(*)"},
                    null,
                    null,
                    null,
                    null,
                    "Id ASC"
            );
            cursor.close();

            JSONArray categories = json.getJSONArray("Categories");
            int categoriesLenght = categories.length();

            String quer = String.format(INTO_CATEGORIES, "Categories",
                            "Id",
                            "Name",
                            "State")
                            + VALUES_CATEGORIES;
            Log.v("TESTING", "categories.length()=" + categoriesLenght);
            Cursor c = sqliteDB.query(
                    "Categories",
                    new String[]{"Id"},
                    null,
                    null,
                    null,
                    null,
                    null
            );
            // Emptiness is decided once, before any insert, so the fast path stays chosen for the
            // whole loop even as rows are added.
            boolean isEmpty = false;
            if(c.getCount() <= 0) {
                isEmpty = true;
            }
            c.close();

            Log.v("TESTING", "Categories table in DB isEmpty=" + isEmpty);
            String quer100 = null;


            // multi-row insert of 100 categories at once
            if(categoriesLenght >= 100) {
                // Produces "VALUES (?,?,?)" followed by 99 ",(?,?,?)" groups: 300 placeholders,
                // below SQLite's long-standing default limit of 999 host parameters.
                StringBuilder sb = new StringBuilder(1024);
                sb.append("VALUES (?,?,?)");
                for(int i = 0; i < 99; i++) {
                    sb.append(",(?,?,?)");
                }
                sb.append(";");

                quer100 =   String.format(INTO_CATEGORIES, "Categories",
                            "Id",
                            "Name",
                            "State")
                            + sb.toString();
            }

            for (int i = 0; i < categories.length(); i++) {
                if(isEmpty) {
                    if(categoriesLenght - i >= 100) {
                        // Slot k*3 holds the Id, k*3+1 the Name and k*3+2 the State, matching the
                        // placeholder order.
                        Object[] obj = new Object[300];
                        JSONObject o;
                        for(int k = 0; k < 100; k++) {
                            o = categories.getJSONObject(i + k);
                            int id = o.getInt("Id");
                            if(id == 11) {
                                id = Integer.MAX_VALUE;
                            }
                            obj[k * 3] = id;
                            obj[(k * 3) + 1] = o.getString("Name");
                            obj[(k * 3) + 2] = 1;
                        }
                        // Together with the loop's own i++, this moves i to the first item not yet
                        // inserted.
                        i += 99;
                        sqliteDB.execSQL(
                                 quer100,//queryString
                                 obj//Object[]
                        );
                    } else {
                        JSONObject o = categories.getJSONObject(i);
                        int id = o.getInt("Id");
                        if(id == 11) {
                            id = Integer.MAX_VALUE;
                        }
                        String name = o.getString("Name");
                        sqliteDB.execSQL(quer,
                                new Object[]{
                                        id,
                                        name,
                                        1
                                }
                        );
                    }
                } else {
                    JSONObject o = categories.getJSONObject(i);
                    int id = o.getInt("Id");
                    if(id == 11) {
                        id = Integer.MAX_VALUE;
                    }
                    // On a non-empty table, each category costs one lookup query plus at most one
                    // insert.
                    Cursor c1 = sqliteDB.query(
                            "Categories",
                            new String[]{"Id"},
                            "Id = " + id,
                            null,
                            null,
                            null,
                            null
                    );
                    if (c1.getCount() <= 0) {
                        String name = o.getString("Name");
                        sqliteDB.execSQL(quer,
                                new Object[]{
                                        id,
                                        name,
                                        1
                                }
                        );
                    }
                    c1.close();
                }
            }
            cursor.close();
            sqliteDB.close();
            dbhelper.close();
        } catch (SQLiteException e) {
            Log.e("TESTING", "Failed open rimes database. ", e);
        } catch (SQLException e) {
            Log.e("TESTING", "Failed to insert Names. ", e);
        } catch (JSONException e) {
            Log.e("TESTING", "Error parsing data ", e);
        }
        Log.v("TESTING", "  end write categories; time = " + (System.currentTimeMillis() - timer));
    }

    /**
     * Sets State to 0 for every Id in "CategoriesIds" with one UPDATE. Categories not listed keep
     * whatever State they had, so nothing is re-enabled here.
     */
    public void writeBlockedCategories(Context context, JSONObject json) {
        Log.v("TESTING", "start writeBlockedCategories");
        long timer = System.currentTimeMillis();
        try {
            DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
            SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();

            Cursor cursor = sqliteDB.query(
                    "Categories",
                    new String[]{"count(*)"},
                    null,
                    null,
                    null,
                    null,
                    "Id ASC"
            );
            cursor.close();

            JSONArray categories = json.getJSONArray("CategoriesIds");
            Log.v("TESTING", "Blocked categories.length()=" + categories.length());
            // An empty array returns early, after closing. Without that, deleteCharAt(-1) on the
            // empty builder would throw and the IN list would be empty.
            if(categories.length() == 0) {
                sqliteDB.close();
                dbhelper.close();
                return;
            }

            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < categories.length(); i++) {
                int id = categories.getInt(i);
                if(id == 11) {
                    id = Integer.MAX_VALUE;
                }
                // For [3, 11, 7] the builder ends as "3,2147483647,7," before the trailing comma
                // is removed.
                sb.append(id);
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);

            String quer = String.format(DISABLE_CATEGORY, "Categories",
                    "State",
                    "Id",
                    sb.toString());
            Log.v("TESTING", "quer = " + quer);
            sqliteDB.execSQL(quer);

            sqliteDB.close();
            dbhelper.close();
        } catch (JSONException e) {
            Log.e("TESTING", "Error parsing data ", e);
        }
        Log.v("TESTING", "  end writeBlockedCategories; time = " + (System.currentTimeMillis() - timer));
    }


    /**
     * Reads "Files" objects with Id, Rules and Action. Banners whose Rules lack android in the
     * platform list are skipped. Each kept banner yields up to four (Id, Parameter, Value) rows:
     * footer, header and list numbers from Rules, plus a url row from Action. For example, Rules
     * "platform=[android];header=2;list=5" with an empty Action gives ("header","2") and
     * ("list","5").
     */
    public void writeBanners(Context context, JSONObject json) {
        Log.v("TESTING", "start write banners");
        long timer = System.currentTimeMillis();
        try {
            DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
            SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();

            Cursor cursor = sqliteDB.query(
                    "Banners",
                    new String[]{"count(*)"},
                    null,
                    null,
                    null,
                    null,
                    "Id ASC"
            );
            cursor.close();

            JSONArray banners = json.getJSONArray("Files");
            String quer = String.format(INTO_BANNERS, "Banners",
                            "Id",
                            "Parameter",
                            "Value")
                            + VALUES_BANNERS;
            Log.v("TESTING", "banners.length()=" + banners.length());
            for (int i = 0; i < banners.length(); i++) {
                JSONObject o = banners.getJSONObject(i);
                int id = o.getInt("Id");
                // getString throws JSONException when Rules or Action is absent, which ends the
                // whole loop.
                String rule = o.getString("Rules");

                Matcher m = patternPlatform.matcher(rule);
                if(m.matches()) {
                    Log.v("TESTING", "MATCHES !!!!!!!!!!!!");
                } else {
                    continue;
                }
                // The captured values are digit strings and are inserted as strings.
                m = patternFooter.matcher(rule);
                if(m.matches()) {
                    sqliteDB.execSQL(quer,
                            new Object[]{
                                    id,
                                    "footer",
                                    m.group(1)
                            }
                    );
                }
                m = patternHeader.matcher(rule);
                if(m.matches()) {
                    sqliteDB.execSQL(quer,
                            new Object[]{
                                    id,
                                    "header",
                                    m.group(1)
                            }
                    );
                }
                m = patternList.matcher(rule);
                if(m.matches()) {
                    sqliteDB.execSQL(quer,
                            new Object[]{
                                    id,
                                    "list",
                                    m.group(1)
                            }
                    );
                }
                String url = o.getString("Action");
                // An empty Action produces no url row.
                if(!url.equals("")) {
                    sqliteDB.execSQL(quer,
                            new Object[]{
                                    id,
                                    "url",
                                    url
                            }
                    );
                }
            }
            sqliteDB.close();
            dbhelper.close();
        } catch (SQLiteException e) {
            Log.e("TESTING", "Failed open rimes database. ", e);
        } catch (SQLException e) {
            Log.e("TESTING", "Failed to insert Names. ", e);
        } catch (JSONException e) {
            Log.e("TESTING", "Error parsing data ", e);
        }
        Log.v("TESTING", "  end write banners; time = " + (System.currentTimeMillis() - timer));
    }

    /**
     * Returns the decoded bytes as-is. No image decoding happens here.
     */
    private byte[] convertBase64ToBitmap(String base64) {
        byte[] byteArray = Base64.decode(base64, Base64.DEFAULT);
        return byteArray;
    }

    /**
     * Deletes all rows in table <code>News</code>
     *
     * @param context used for get reference to <code>DatabaseOpenHelper</code>
     */
    @Deprecated
    public void init(Context context) {
        try {
            DatabaseOpenHelper dbhelper = new DatabaseOpenHelper(context);
            SQLiteDatabase sqliteDB = dbhelper.getWritableDatabase();
            // A null where-clause removes every row of News.
            sqliteDB.delete("News", null, null);
            sqliteDB.close();
            dbhelper.close();
        } catch (SQLiteException e) {
            Log.e("TESTING", "Failed open rimes database. ", e);
        } catch (SQLException e) {
            Log.e("TESTING", "Failed to insert Names. ", e);
        }
    }

    /**
     * For example, a stored last Id of 1234 gives JSON_URL + "/1234". With nothing stored, the
     * base URL is returned unchanged.
     */
    public String getJsonUrl(Context context) {
        String jsonUrl = JSON_URL;
        int lastNewsId = getLastNewsId(context);
        if (lastNewsId != NEWS_NOT_INIT) {
            jsonUrl += "/" + String.valueOf(lastNewsId);
        }
        Log.v("TESTING", "jsonUrl=" + jsonUrl);
        return jsonUrl;
    }

    /**
     * Uses the private preferences file named after getApplicationInfo().name, the same file used
     * by updateLastNewsId and the publisher-info methods. It is not the default preferences file
     * that deleteMoreThan reads.
     */
    public static int getLastNewsId(Context context) {
        /** loading last news ID from SharedPreferences */
        SharedPreferences sp =
                context.getSharedPreferences(
                        context.getApplicationInfo().name,
                        Context.MODE_PRIVATE);
        int lastNewsId = sp.getInt(LAST_NEWS_ID, NEWS_NOT_INIT);
        return lastNewsId;
    }

    public static void updateLastNewsId(Context context, int newId) {
        int lastNewsId = getLastNewsId(context);

        // The stored value only ever increases. With 100 stored, 95 is ignored and 120 replaces
        // it. Starting from NEWS_NOT_INIT (-1), any Id of 0 or more is stored.
        if(lastNewsId < newId) {
            /** storing last news ID to SharedPreferences */
            SharedPreferences sp =
                    context.getSharedPreferences(
                            context.getApplicationInfo().name,
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(LAST_NEWS_ID, newId);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next getLastNewsId call already sees the new value.
            editor.apply();
            Log.v("TESTING", "lastNewsId=" + lastNewsId + "; newId=" + newId);
        }
    }

    /**
     * Returns 1 after publisher info has been saved, otherwise NEWS_NOT_INIT.
     */
    private int isPublisherInfoPresent(Context context) {
        SharedPreferences sp =
                context.getSharedPreferences(
                        context.getApplicationInfo().name,
                        Context.MODE_PRIVATE);
        int result = sp.getInt(IS_PUBLISHR_INFO_PRESENT, NEWS_NOT_INIT);
        return result;
    }

    /**
     * All six fields must be present. If any is missing, the JSONException is logged, nothing is
     * written and the flag stays unset, so the next writeNews tries again. A null context is
     * ignored.
     */
    private void updatePublisherInfo(Context context, JSONObject json) {
        if(context != null) {
            Log.v("TESTING", "saving publisher data");
            try {
                int id = json.getInt(PUBLISHER_ID);
                String name = json.getString(PUBLISHER_NAME);
                String phone = json.getString(PUBLISHER_PHONE);
                String email = json.getString(PUBLISHER_EMAIL);
                String url = json.getString(PUBLISHER_URL);
                String description = json.getString(PUBLISHER_DESCRIPTION);

                SharedPreferences sp =
                        context.getSharedPreferences(
                                context.getApplicationInfo().name,
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(PUBLISHER_ID, id);
                editor.putString(PUBLISHER_NAME, name);
                editor.putString(PUBLISHER_PHONE, phone);
                editor.putString(PUBLISHER_EMAIL, email);
                editor.putString(PUBLISHER_URL, url);
                editor.putString(PUBLISHER_DESCRIPTION, description);
                editor.putInt(IS_PUBLISHR_INFO_PRESENT, 1);
                editor.apply();
                Log.v("TESTING", "name=" + name + ";phone=" + phone + ";email=" + email + ";url=" + url + ";description=" + description);
            } catch (JSONException e) {
                Log.e("TESTING", "Error parsing publisher's info JSON ", e);
            }
        }
    }

    /**
     * Starts a plain thread that is not tied to any component's lifecycle and requests the
     * publisher JSON with GET and no parameters. A null response is only logged and leaves the
     * flag unset.
     */
    private void loadPublisherInfo(final Context context) {
        new Thread(new Runnable() {

			@Override
			public void run() {
                Log.v("TESTING", "start load PublisherInfo json");
                long timer = System.currentTimeMillis();

                JSONObject json = JSONParser.makeHttpRequest(PUBLISHER_INFO_URL, "GET", new ArrayList<>(), false, context);
                Log.v("TESTING", "end load PublisherInfo json; time = " + (System.currentTimeMillis() - timer));
                if(json != null) {
                    Log.v("TESTING", "PublisherInfo json = " + json.toString());
                    updatePublisherInfo(context, json);
                } else {
                    Log.v("TESTING", "PublisherInfo json == null");
                }
            }
        }).start();
    }
}
