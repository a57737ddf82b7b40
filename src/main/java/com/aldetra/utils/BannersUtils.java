/*
 * Picks one banner row at random for a given parameter, weighting each candidate by its numeric
 * Value, and returns that banner's id together with its url. A readable database is opened for the
 * call, and two queries on the Banners table run in order: the first chooses the id, the second
 * finds the 'url' row for that id. The cursor, database and helper are all closed before
 * returning. Randomness comes from the generator held by the App instance.
 */
package com.aldetra.utils;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aldetra.App;
import com.aldetra.database.DatabaseContract;
import com.aldetra.database.DatabaseOpenHelper;

import java.util.ArrayList;
import java.util.Random;

public class BannersUtils {

    public static DatabaseContract.Banner getBanner(Activity aActivity, String aParameter) {

        DatabaseContract.Banner vResultBanner = new DatabaseContract.Banner();
        DatabaseOpenHelper vDatabaseOpenHelper = new DatabaseOpenHelper(aActivity);
        SQLiteDatabase vSQLiteDatabase = vDatabaseOpenHelper.getReadableDatabase();
        Cursor vCursor;
        // Stays -1 when no row matches the parameter; the url query then finds nothing and the
        // result carries id -1 and a null value.
        int vBannerIdSelected = -1;
        String vWhere;

        // Rows come back ordered by Id, so the list order below fixes which id covers which slice
        // of the random range.
        vCursor = vSQLiteDatabase.query("Banners", null, "Parameter = ?", new String[]{aParameter}, null, null, "Id ASC");

        Random vRandomGen = ((App) aActivity.getApplication()).getRandom();

        // select banner id, weighted by each banner's value
        if (vCursor.moveToFirst()) {
            int vSum = 0;
            ArrayList<DatabaseContract.Banner> vBannersList = new ArrayList<DatabaseContract.Banner>(vCursor.getCount());

            do {
                DatabaseContract.Banner vBanner = new DatabaseContract.Banner();
                int vBannerId = vCursor.getInt(vCursor.getColumnIndexOrThrow("Id"));
                String vBannerValue = vCursor.getString(vCursor.getColumnIndexOrThrow("Value"));

                vBanner.setId(vBannerId);
                vBanner.setValue(vBannerValue);

                vBannersList.add(vBanner);

                // Each Value is parsed as an integer weight.
                vSum += Integer.valueOf(vBannerValue);

            } while (vCursor.moveToNext());

            // The weights must sum to a positive number, because nextInt rejects a bound of zero
            // or less.
            int vSelectedValue = vRandomGen.nextInt(vSum);
            int vBannerIndex = -1;

            // Subtracts weights until the draw goes negative. For weights 3, 5, 2 (sum 10), a draw
            // of 4 gives 4-3=1 and then 1-5=-4, so index 1 is chosen; draws 3 to 7 select it, 5
            // chances in 10.
            while (vSelectedValue >= 0) {
                vSelectedValue -= Integer.valueOf(vBannersList.get(++vBannerIndex).getValue());
            }

            vBannerIdSelected = vBannersList.get(vBannerIndex).getId();
        }

        // get url for selected banner
        vWhere = "Id = " + vBannerIdSelected + " AND Parameter = 'url'";
        vCursor.close();
        vCursor = vSQLiteDatabase.query("Banners", null, vWhere, null, null, null, "Id ASC");

        String vResourceUrl = null;

        if (vCursor.moveToFirst()) {
            vResourceUrl = vCursor.getString(vCursor.getColumnIndex("Value"));

            if ((!vResourceUrl.startsWith("http://")) && !(vResourceUrl.startsWith("https://"))) {
                vResourceUrl = "http://" + vResourceUrl;
            }
        }

        vCursor.close();
        vSQLiteDatabase.close();
        vDatabaseOpenHelper.close();

        vResultBanner.setId(vBannerIdSelected);
        vResultBanner.setValue(vResourceUrl);

        return vResultBanner;
    }
}
