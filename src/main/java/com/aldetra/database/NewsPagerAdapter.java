/*
 * Supplies the pages of a ViewPager, one per item in the news list that the application holds,
 * each inflated from a layout and filled with the item's image, title, body, date, categories,
 * source link and page counter. The big image is decoded from the ImageBig column of the
 * activity's News table when stored there; otherwise it is requested through the shared Universal
 * Image Loader from a URL built from the item id and the saved width and height. Categories come
 * from a join query on the same database. Both image paths pass the bitmap to resizeImage, which
 * caps the view height at three quarters of the display width.
 */
package com.aldetra.database;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldetra.App;
import com.aldetra.gazeta.ua.R;
import com.aldetra.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Locale;

public class NewsPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    /**
     * Process-wide loader instance; the options ask it to keep downloaded images in its disc
     * cache.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
    /**
     * Size sent in image request URLs, set once in the constructor; height is always three
     * quarters of width.
     */
    private int width, height;
    private NewsFullDataActivity activity;
    /**
     * Decoding options for stored images; the constructor sets their target density to the default
     * density.
     */
    private BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    /**
     * Maps a news id to the names of its categories: NewsCategory.Name holds a category id that is
     * matched against Categories.Id.
     */
    private final String SELECT_NEWS_CATEGORY = "SELECT Categories.Name FROM NewsCategory " +
            "  JOIN Categories ON Categories.Id = NewsCategory.Name " +
            "  WHERE NewsCategory.Id = ?";
    /**
     * List obtained from the application in the constructor; getCount treats null as no pages.
     */
    private ArrayList<DatabaseContract.News> news;

    public NewsPagerAdapter(NewsFullDataActivity activity) {
        this.activity = activity;
        news = ((App)activity.getApplication()).getNews();
        inflater = LayoutInflater.from(activity);
        // The first measured display width is stored under App.WIDTH and reused afterwards, so
        // image request URLs keep the same size even if the current display width later differs.
        if (!PreferenceManager.getDefaultSharedPreferences(activity).contains(App.WIDTH)) {
            width = activity.getWindowManager().getDefaultDisplay().getWidth();
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(App.WIDTH, width).commit();
        } else {
            width = PreferenceManager.getDefaultSharedPreferences(activity).getInt(App.WIDTH, 0);
        }
        // For example, a stored width of 720 gives a height of 540, and the cast drops any
        // fraction.
        height = (int)(width * 0.75);
        bitmapOptions.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
    }
    @Override
    public Object instantiateItem(View collection, int position) {
        // The position indexes the news list directly, so it must be below getCount.
        final DatabaseContract.News newsItem = news.get(position);
        Log.v("TESTING", "newsItem id = " + newsItem.getId() + " news title = " + newsItem.getTitle());
        // Inflated with no parent; the view is added to the pager only at the end of this method.
        final View layout = inflater.inflate(R.layout.news_full_data, null);
        // Image
        final ImageView image = (ImageView) layout.findViewById(R.id.NewsImage);
        // Title
        final WebView title = (WebView) layout.findViewById(R.id.NewsTitle);
        // News body
        final WebView fullText = (WebView) layout.findViewById(R.id.NewsText);
        // Date
        final TextView date = (TextView) layout.findViewById(R.id.NewsData);
        // News categories
        final TextView categories = (TextView) layout.findViewById(R.id.NewsCategories);
        // Original link
        final TextView urlForSite = (TextView) layout.findViewById(R.id.NewsUrl);
        // News (page) number
        final TextView pageNumber = (TextView) layout.findViewById(R.id.NewsFullDataPageNumber);
        // load image
        Cursor c = activity.getDB().query("News", new String[] {"ImageBig"}, "Id=" + newsItem.getId(), null, null, null, "PublicationDate DESC");
        // Reads the first row; the query filters on a single id, so the date ordering only matters
        // if several rows share that id.
        c.moveToFirst();
        final byte[] imageBig = c.getBlob(c.getColumnIndex("ImageBig"));
        c.close();
        // A zero-length blob means no image is stored, which selects the network path below.
        if (imageBig.length != 0) {
            Log.v("TESTING", "IMAGE_BIG is present in DB");
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBig, 0, imageBig.length, bitmapOptions);
            image.setImageBitmap(bitmap);
            resizeImage(image, bitmap);
            image.setVisibility(View.VISIBLE);
            // A reading state of 0 also reveals the reading-state marker over the image.
            if (newsItem.getReadingState() == 0) {
                layout.findViewById(R.id.NewsImageReadingState).setVisibility(View.VISIBLE);
            }
        } else {
            Log.v("TESTING", "IMAGE_BIG is not present in DB");
            // With a width of 720 the URL is the prefix resource followed by id/720/540, so every
            // request uses the same stored size.
            String urlBigImage = activity.getResources().getString(R.string.urlBigImagePrefix) + newsItem.getId() + "/" + width + "/" + height;
            imageLoader.displayImage(urlBigImage, image, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // Hides the image view, so a failed download leaves no empty image area on the
                    // page.
                    if (view != null) view.setVisibility(View.GONE);
                    Log.v("TESTING", "imageLoader.displayImage onLoadingFailed; failReason.getCause()=" + failReason.getCause() + "; failReason.getType()=" + failReason.getType());
                }

                @Override
                public void onLoadingComplete(String s, View view, final Bitmap bitmap) {
                    Log.v("TESTING", "imageLoader.displayImage onLoadingComplete");
                    if (view != null) {
                        // The view is resized and shown only once the bitmap arrives, with the
                        // same reading-state marker rule as stored images.
                        resizeImage(view, bitmap);
                        image.setVisibility(View.VISIBLE);
                        if (newsItem.getReadingState() == 0) {
                            layout.findViewById(R.id.NewsImageReadingState).setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    Log.v("TESTING", "imageLoader.displayImage onLoadingCancelled");
                }
            });
        }
        // set title text
        if (!newsItem.getMarker().equals("advert")) {
            // Both branches wrap the title in bold, centred HTML; only items marked advert get a
            // registered trade mark sign appended.
            title.loadDataWithBaseURL(null, "<head><style>* " +
                            "{font-size:20;text-align:center}</style></head> <b>" + newsItem.getTitle() + "</b>",
                    "text/html", "utf-8", null);
        } else title.loadDataWithBaseURL(null, "<head><style>* " +
                        "{font-size:20;text-align:center}</style></head> <b>" + newsItem.getTitle() + " \u00ae" + "</b>",
                "text/html", "utf-8", null);
        // set fullText
        fullText.loadDataWithBaseURL(null, "<head><style>* {margin-top:0;margin-bottom:15;text-indent:0;font-size:17}</style></head>" + newsItem.getFullText(), "text/html", "utf-8", null);
        // Pinch zoom and the built-in zoom controls are enabled for the body text.
        fullText.getSettings().setSupportZoom(true);
        fullText.getSettings().setBuiltInZoomControls(true);
        // set date
        date.setText(TimeUtils.convertDateStringUTCToLocal(newsItem.getPublicationDate()));
        // set url
        urlForSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String urlString = newsItem.getUrl();
                // Opens the item's source URL in whichever activity handles VIEW intents for it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(urlString));
                activity.startActivity(i);
            }
        });
        // Returning true consumes every touch on the body view before the WebView itself receives
        // it.
        fullText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        });
        // display news category
        String categoriesText = getCategories(newsItem);
        // The categories view is hidden when the item has no non-empty category names.
        if (!categoriesText.isEmpty()) {
            categories.setText(categoriesText);
        } else {
            categories.setVisibility(View.GONE);
        }
        // set page number
        pageNumber.setText((position + 1) + " / " + getCount());
        ((ViewPager) collection).addView(layout);
        // The page view itself is the key object, which isViewFromObject compares against and
        // destroyItem removes.
        return layout;
    }

    /**
     * Return news categories as a string for display
     * @param newsItem the news item
     * @return the categories, each prefixed with a bullet, or an empty string
     */
    private String getCategories(DatabaseContract.News newsItem) {
        String id = String.valueOf(newsItem.getId());
        SQLiteDatabase sqliteDB = activity.getDB();
        // The id is bound as a query argument; each result row carries one category name.
        Cursor cursor = sqliteDB.rawQuery(SELECT_NEWS_CATEGORY, new String[]{id});
        StringBuilder sb = new StringBuilder();
        if(cursor.moveToFirst()){
            do {
                String categoryName = cursor.getString(cursor.getColumnIndex("Name"));
                // Empty names are skipped. Each kept name gets a bullet prefix, the name main is
                // replaced by the localized main category string, and the first letter is
                // uppercased, so rows sport and politics give " ● Sport ● Politics".
                if (!categoryName.equals("")) {
                    sb.append(" \u25cf ");
                    if (categoryName.equals("main"))
                        categoryName = activity.getString(R.string.main_category);
                    sb.append(categoryName.substring(0, 1).toUpperCase(Locale.getDefault()) + categoryName.substring(1));
                }
            }while(cursor.moveToNext());
        }
        cursor.close();

        return sb.toString();
    }
    /**
     * Detaches the page view that instantiateItem returned for this position.
     */
    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }
    @Override
    public int getCount() {
        return news == null ? 0 : news.size();
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, so matching the object to the view decides which page
        // it belongs to.
        return view.equals(object);
    }
    @Override
    public void finishUpdate(View arg0) {}
    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {}
    @Override
    public Parcelable saveState() {
        // No state is saved and restoreState ignores what it receives, so pages are always rebuilt
        // from the news list.
        return null;
    }

    /**
     * Scale the image height to the display width, at most 3/4 of the display width
     * @param image the view to resize
     * @param bitmap the bitmap shown in the view
     */
    public void resizeImage(View image, Bitmap bitmap) {
        // Uses the current display width, not the stored one, and does nothing when there is no
        // activity.
        if (activity != null) {
            double displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            // The factor scales the bitmap to the display width and the height is capped at 3/4 of
            // that width: on a 720 display a 360x300 bitmap scales to 600, above 540, so the
            // height becomes 540, while a 360x200 bitmap gives 400.
            double koef = displayWidth / bitmap.getWidth();
            double newHeight;
            if (bitmap.getHeight() * koef <= displayWidth * 0.75) {
                newHeight = bitmap.getHeight() * koef;
            } else {
                newHeight = displayWidth * 0.75;
            }
            image.getLayoutParams().height = (int) newHeight;
        }
    }
}
