/*
 * Shows news articles from the list held by App in a swipeable pager and lets the user toggle the
 * to-read and favorite flags of the current article or share its URL. Flag and reading-state
 * changes are written to the News table through a connection opened in onCreate and closed in
 * onDestroy, and the in-memory item is updated to match so the menu icons agree without a
 * re-query. Each time the pager settles, the article is marked read and the banner cycle restarts:
 * a header banner shows for a set time, then a footer banner follows. Banner impressions and
 * clicks go into a log in SharedPreferences, and isNeedToRefresh is returned as the activity
 * result so the caller can tell whether any data changed.
 */
package com.aldetra.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.aldetra.App;
import com.aldetra.gazeta.ua.R;
import com.aldetra.utils.BannersUtils;
import com.aldetra.utils.GAUtils;
import com.aldetra.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Activity for display full news description
 *
 */
public class NewsFullDataActivity extends SherlockActivity implements ViewPager.OnPageChangeListener {

    // View pager
    private ViewPager viewPager;

    // Database
    private DatabaseOpenHelper dbhelper;
    /**
     * Shared by the click handlers and checkNewsState; stays null if onCreate left early, which is
     * why onDestroy checks it.
     */
    private SQLiteDatabase sqliteDB;

    /**
     * Holds the delayed hide runnable of the visible banner; cleared on page change and destroy,
     * and replaced with a fresh Handler in each onLoadingComplete.
     */
    private Handler bannerHandler = new Handler();
    /**
     * Delays in milliseconds passed to postDelayed: the header stays 3 seconds and the footer 15
     * seconds before hiding.
     */
    private int BANNER_HEADER_DURATION = 3000;
    private int BANNER_FOOTER_DURATION = 15000;
    /**
     * Set only when a banner image finishes loading; saveBannerStatistic clears it, so each shown
     * banner produces at most one log entry.
     */
    private boolean isBannerShow = false;

    private NewsPagerAdapter pagerAdapter;

    /**
     * Set by any flag toggle or by checkNewsState marking an article read; sent back under
     * "result" by setResult.
     */
    boolean isNeedToRefresh = false;
    /**
     * These four fields describe the banner most recently started by initBanner and are what
     * saveBannerStatistic writes, so they must be logged before initBanner runs again.
     */
    private int currentBannerId;
    private int currentBannerPlace;
    private int currentBannerContext;
    private long currentBannerTimer;
    /**
     * Read from the intent; decides whether marking the first page as read requests a refresh.
     */
    private boolean isBigImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the App list getNewsItem cannot work, so the list activity is started and this
        // one finishes without building views or opening the database.
        if (((App) getApplication()).getNews() == null) {
            Log.v("TESTING", "!!!!!!!!!!!!!!! NewsPagerAdapter :: news==null     call finish() and start NewsListActivity");
            this.startActivity(new Intent(NewsFullDataActivity.this, NewsListActivity.class));
            finish();
        } else {
            setContentView(R.layout.news_full);

            viewPager = (ViewPager) findViewById(R.id.NewsViewPager);
            pagerAdapter = new NewsPagerAdapter(this);
            viewPager.setAdapter(pagerAdapter);
            isBigImage = this.getIntent().getBooleanExtra("isBigImage", false);
            // Position defaults to 1 when the extra is absent; the listener is attached
            // afterwards, so the first page is handled by the explicit checkNewsState and
            // initBanner calls below.
            viewPager.setCurrentItem(getIntent().getIntExtra("position", 1));
            viewPager.setOnPageChangeListener(this);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("");

            dbhelper = new DatabaseOpenHelper(this.getBaseContext());
            // Opened after the pager has its current item, because checkNewsState uses that
            // position straight away.
            sqliteDB = dbhelper.getReadableDatabase();
            checkNewsState();
            // Only the header is started here; the footer follows through onHideBanner.
            initBanner(R.id.NewsHeaderBanner, "header", BANNER_HEADER_DURATION);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GAUtils.pushOpenActivityEvent(this);
        GAUtils.pushOpenScreenEvent(this, getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        GAUtils.pushCloseActivityEvent(this);
        GAUtils.pushCloseScreenEvent(this, getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        // Logs a banner still on screen as not clicked; because isBannerShow is cleared, the
        // pending hide runnable will not log it a second time.
        saveBannerStatistic(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending hide runnable so it cannot animate or log after the activity is gone.
        bannerHandler.removeCallbacksAndMessages(null);
        if (sqliteDB != null) {
            sqliteDB.close();
        }
        if (dbhelper != null) {
            dbhelper.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Icons follow the item on the current page; invalidateOptionsMenu in
        // onPageScrollStateChanged makes this run again after each swipe.
        if (getNewsItem().getToRead() == 1) {
            menu.findItem(R.id.toread).setIcon(R.drawable.ic_bookmark_on);
        } else {
            menu.findItem(R.id.toread).setIcon(R.drawable.ic_bookmark_off);
        }
        if (getNewsItem().getFavorite() == 1) {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_star_on);
        } else {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_star_off);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_news_full_data_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts like back: the result must be set before finish so the caller receives
                // isNeedToRefresh.
                setResult();
                finish();
                break;
            case R.id.toread:
                Log.v("TESTING", "onOptionsItemSelected :: toread :: getId()=" + getNewsItemId());
                clickToRead(item);
                break;
            case R.id.favorite:
                clickFavorite(item);
                break;
            case R.id.share:
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getNewsItem().getUrl());
                shareIntent.putExtra(Intent.EXTRA_TEXT, getNewsItem().getUrl());
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_dialog_label)));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mark that news item to read
     */
    private void clickToRead(MenuItem item) {

        // A value of 1 is switched to 0, and any other value is switched to 1; the row is updated
        // first, then the cached item, then the icon.
        if (getNewsItem().getToRead() == 1) {
            String quer = String.format(
                    "UPDATE %s SET %s = 0 WHERE %s = %s",
                    "News", "ToRead", "Id", getNewsItemId());
            sqliteDB.execSQL(quer);
            getNewsItem().setToRead(0);
            item.setIcon(R.drawable.ic_bookmark_off);
            ToastUtils.showToast(getString(R.string.toread_removed), this);
        } else {
            String quer = String.format(
                    "UPDATE %s SET %s = 1 WHERE %s = %s",
                    "News", "ToRead", "Id", getNewsItemId());
            sqliteDB.execSQL(quer);
            getNewsItem().setToRead(1);
            item.setIcon(R.drawable.ic_bookmark_on);
            ToastUtils.showToast(getString(R.string.toread_added), this);
        }
        // Set on removal as well as on adding, since either changes what lists show.
        isNeedToRefresh = true;
    }

    /**
     * Mark that news as a favorite
     */
    private void clickFavorite(MenuItem item) {
        // Same toggle as clickToRead, applied to the Favorite column and the star icon.
        if (getNewsItem().getFavorite() == 1) {
            String quer = String.format(
                    "UPDATE %s SET %s = 0 WHERE %s = %s",
                    "News", "Favorite", "Id", getNewsItemId());
            sqliteDB.execSQL(quer);
            getNewsItem().setFavorite(0);
            item.setIcon(R.drawable.ic_star_off);
            ToastUtils.showToast(getString(R.string.favotite_removed), this);
        } else {
            String quer = String.format(
                    "UPDATE %s SET %s = 1 WHERE %s = %s",
                    "News", "Favorite", "Id", getNewsItemId());
            sqliteDB.execSQL(quer);
            getNewsItem().setFavorite(1);
            item.setIcon(R.drawable.ic_star_on);
            ToastUtils.showToast(getString(R.string.favotite_added), this);
        }
        isNeedToRefresh = true;
    }

    private ArrayList<DatabaseContract.News> getNews() {
        return ((App) this.getApplication()).getNews();
    }

    private DatabaseContract.News getNewsItem() {
        // The pager position is used directly as the index into the App list.
        return this.getNews().get(viewPager.getCurrentItem());
    }

    private int getNewsItemId() {
        return getNewsItem().getId();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Acting only on SCROLL_STATE_IDLE runs this once per settled swipe rather than on every
        // drag frame; a drag that returns to the same page also reaches idle and runs it again for
        // that page.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            invalidateOptionsMenu();
            checkNewsState();
            // Closing and reopening the screen event counts each settled article as its own screen
            // view.
            GAUtils.pushCloseScreenEvent(this, getClass().getSimpleName());
            GAUtils.pushOpenScreenEvent(this, getClass().getSimpleName());
            // Order matters: hide both banners, cancel the pending hide, log the banner that was
            // showing, and only then restart, because initBanner overwrites the current banner
            // fields.
            findViewById(R.id.NewsHeaderBanner).setVisibility(View.GONE);
            findViewById(R.id.NewsFooterBanner).setVisibility(View.GONE);
            bannerHandler.removeCallbacksAndMessages(null);
            saveBannerStatistic(false);
            initBanner(R.id.NewsHeaderBanner, "header", BANNER_HEADER_DURATION);
        }
    }

    private void initBanner(final int viewId, final String bannerType, final int duration) {
        final ImageView banner = (ImageView) findViewById(viewId);
        banner.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        banner.setImageDrawable(null);
        // The banner keeps a 468 by 60 ratio across the screen width: a 720 px wide screen gives a
        // coefficient of about 1.538 and a height of 92 px after the cast.
        double coefficient = getWindowManager().getDefaultDisplay().getWidth() / 468.0;
        double height = 60 * coefficient;

        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .build();

        // set banner image height as a part of screen
        banner.getLayoutParams().height = (int) height;

        final DatabaseContract.Banner currentBanner = BannersUtils.getBanner(this, bannerType);
        currentBannerId = currentBanner.getId();
        final String currentBannerUrl = currentBanner.getValue();
        Log.v("TESTING", "initBanner bannerType=" + bannerType + " bannerId=" + currentBannerId);
        // An id of -1 is treated as no banner: the view is hidden and, for the header, the footer
        // is tried next.
        if (currentBannerId == -1) {
            banner.setVisibility(View.GONE);
            onHideBanner(bannerType);
        } else {
            if (bannerType.equals("header")) {
                // The place value logged is 110 for the header and 120 for the footer.
                currentBannerPlace = 110;
            } else {
                currentBannerPlace = 120;
            }
            // The article on screen when the banner starts is logged as its context.
            currentBannerContext = getNewsItemId();
            // open current banner url on press it
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("TESTING", "banner.setOnClickListener bannerUrl=" + currentBannerUrl);
                    // A click logs with clicked set to 1 (only written if the image had loaded),
                    // then opens the banner URL in a browser.
                    if (currentBannerUrl != null) {
                        saveBannerStatistic(true);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentBannerUrl));
                        startActivity(browserIntent);
                    }
                }
            });

            ImageLoader.getInstance().displayImage(String.format("https://api.bannerhost.example/api/publisher/GetFile/%s", currentBannerId), banner, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    Log.v("TESTING", "onLoadingStarted banner");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Log.v("TESTING", "onLoadingFailed banner");
                    // A failed load is handled like a missing banner, so a broken header still
                    // lets the footer run.
                    view.setVisibility(View.GONE);
                    onHideBanner(bannerType);
                }

                @Override
                public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage) {
                    Log.v("TESTING", "onLoadingComplete bannerHandler=" + bannerHandler);
                    GAUtils.showBanner(NewsFullDataActivity.this, bannerType, currentBannerId);

                    isBannerShow = true;
                    currentBannerTimer = System.currentTimeMillis();

                    if (bannerHandler != null) {
                        // Removes any earlier hide runnable before a new one is posted, so only
                        // the latest banner's timer is pending.
                        bannerHandler.removeCallbacksAndMessages(null);
                    }
                    bannerHandler = new Handler();
                    if (bannerType.equals("footer")) {
                        view.startAnimation(AnimationUtils.loadAnimation(NewsFullDataActivity.this, R.anim.banner_footer_show_anim));
                    } else {
                        view.startAnimation(AnimationUtils.loadAnimation(NewsFullDataActivity.this, R.anim.banner_header_show_anim));
                    }

                    view.setVisibility(View.VISIBLE);
                    // After the duration the banner plays its hide animation, is logged as not
                    // clicked, disappears, and a header passes control to the footer.
                    bannerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (bannerType.equals("footer")) {
                                view.startAnimation(AnimationUtils.loadAnimation(NewsFullDataActivity.this, R.anim.banner_footer_hide_anim));
                            } else {
                                view.startAnimation(AnimationUtils.loadAnimation(NewsFullDataActivity.this, R.anim.banner_header_hide_anim));
                            }
                            saveBannerStatistic(false);
                            view.setVisibility(View.GONE);
                            onHideBanner(bannerType);
                        }
                    }, duration);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // A cancelled load neither hides the view nor starts the footer.
                    Log.v("TESTING", "onLoadingCancelled banner");
                }
            });
        }

    }

    /**
     * Only the end of the header chains onward, so each settled page shows at most one header and
     * one footer.
     */
    private void onHideBanner(String bannerType) {
        if (bannerType.equals("header")) {
            initBanner(R.id.NewsFooterBanner, "footer", BANNER_FOOTER_DURATION);
        }
    }

    /**
     * Lets other classes in this package use the same open connection instead of opening another.
     */
    SQLiteDatabase getDB() {
        return sqliteDB;
    }

    /**
     * Each entry is id;place;context;clicked;interval in ms;time in seconds, for example
     * "7;110;42;0;3000;" then the time, and it is placed before the existing log, so the newest
     * entry comes first.
     */
    private void saveBannerStatistic(boolean isClick) {
        if (isBannerShow) {
            isBannerShow = false;
            SharedPreferences sp = getSharedPreferences(getApplicationInfo().name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            Date now = Calendar.getInstance().getTime();

            // Calendar.getInstance().getTime().getTime() returns time in UNIX milliseconds
            double unixTime = now.getTime() / 1000d;
            // Locale.ROOT keeps a dot as the decimal separator whatever the device language is.
            String unixTimeString = String.format(Locale.ROOT, "%.3f", unixTime);


            int clicked = isClick ? 1 : 0;
            // Measured from onLoadingComplete, so the interval covers only the time the banner was
            // visible.
            long interval = System.currentTimeMillis() - currentBannerTimer;

            StringBuilder bannerStatistic = new StringBuilder();
            bannerStatistic.append(currentBannerId).append(";").append(currentBannerPlace).append(";").append(currentBannerContext).append(";").append(clicked).append(";").append(interval).append(";").append(unixTimeString).append("\n").append(sp.getString(getString(R.string.banner_log), ""));

            editor.putString(getString(R.string.banner_log), bannerStatistic.toString());
            editor.apply();
            Log.v("TESTING", "saveBannerStatistic = " + bannerStatistic.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so pressing back also reports
        // changes.
        setResult();
        super.onBackPressed();
    }

    private void setResult() {
        Intent intent = new Intent();
        intent.putExtra("result", isNeedToRefresh);
        setResult(RESULT_OK, intent);
    }

    /**
     * Looks up ReadingState for the current article; if it is 0 it is set to 1 in the table and in
     * memory.
     */
    private void checkNewsState() {
        Log.v("TESTING", "checkNewsState :: isBigImage=" + isBigImage + " viewPager.getCurrentItem()="+ viewPager.getCurrentItem());
        Cursor cursor = sqliteDB.query(
                "News",
                new String[]{"ReadingState"},
                "Id=" + getNewsItem().getId(),
                null,
                null,
                null,
                "PublicationDate DESC");
        if (cursor.moveToFirst()) {
            if (cursor.getInt(cursor.getColumnIndex("ReadingState")) == 0) {
                String quer = String.format("UPDATE %s SET %s = 1 WHERE %s = %s",
                        "News",
                        "ReadingState",
                        "Id", getNewsItemId());
                sqliteDB.execSQL(quer);
                getNewsItem().setReadingState(1);
                // Refresh is requested for any page but the first; on page 0 it is requested only
                // when isBigImage is false, so opening the big-image item at position 0 does not
                // ask the caller to refresh.
                if (viewPager.getCurrentItem() != 0) {
                    isNeedToRefresh = true;
                } else {
                    if (!isBigImage)
                    isNeedToRefresh = true;
                }
            }
        }
        // The cursor is closed whether or not a row matched.
        cursor.close();
    }

}
