/*
 * Shows locally stored news in a pull-to-refresh list and lets the user switch views (all, main
 * category, favorites, to-read, one chosen category) through an action-bar spinner. A side drawer
 * lists the categories with checkboxes; each change goes through CategoriesAPI, and the matching
 * callback writes the new State into SQLite and marks the screen for a restart when the drawer
 * closes. Network results arrive through the IUser, INews and ICategories callbacks. A BAD_COOKIE
 * answer records the pending request in a NotSingInState, signs in by device id, and onSingIn
 * replays that request. The activity also shows a timed banner and appends view and click records
 * to a SharedPreferences log. On its first start with news it registers a sync account.
 */
package com.aldetra.database;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsAdapterView.OnItemSelectedListener;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.aldetra.App;
import com.aldetra.GenericAccountService;
import com.aldetra.SyncService;
import com.aldetra.api.CategoriesAPI;
import com.aldetra.api.NewsAPI;
import com.aldetra.api.PublisherAPI;
import com.aldetra.api.PushAPI;
import com.aldetra.api.UserAPI;
import com.aldetra.gazeta.ua.R;
import com.aldetra.interfaces.ICategories;
import com.aldetra.interfaces.INews;
import com.aldetra.interfaces.IUser;
import com.aldetra.json.StartActivity;
import com.aldetra.menus.LoginActivity;
import com.aldetra.menus.PreferencesActivity;
import com.aldetra.menus.PublisherInfoActivity;
import com.aldetra.utils.BannersUtils;
import com.aldetra.utils.GAUtils;
import com.aldetra.utils.MetricsUtils;
import com.aldetra.utils.TimeUtils;
import com.aldetra.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Implements the API callback interfaces itself, so every network result comes back here, along
 * with the spinner's item selections.
 */
public class NewsListActivity extends SherlockActivity implements IUser, INews, ICategories, OnItemSelectedListener {

	/**
	 * Passed to ContentResolver.addPeriodicSync, which takes seconds. It is only registered when
	 * CreateSyncAccount actually adds a new account.
	 */
	private static final long SYNC_FREQUENCY = 10 * 60;  // 10 minutes (in seconds)
	/**
	 * Key in the default SharedPreferences. Once true, CreateSyncAccount skips the forced first
	 * sync unless the account had to be created again.
	 */
	private static final String PREF_SETUP_COMPLETE = "setup_complete";
	
	// The authority for the sync adapter's content provider
	private static final String CONTENT_AUTHORITY = "com.aldetra.gazeta.ua";
	
	//Action bar
	private ActionBar actionBar;
	/**
	 * These four views come from the custom action-bar layout in initActionBar. The drawer
	 * callbacks and the drawer button swap the title for the home button and spinner.
	 */
	private Button actionBarDrawerButton;
	private IcsSpinner actionBarSpinner;
	private Button actionBarHomeButton;
	private TextView actionBarTitle;

	/**
	 * One database handle, opened in onCreate, serves every query and every UPDATE in this
	 * activity; onDestroy closes it with the helper.
	 */
	private DatabaseOpenHelper dbhelper;
	private SQLiteDatabase sqliteDB;
	private SimpleCursorAdapter adapter;

	/**
	 * Holds the cursor behind the filter dialog; filterClickListener reads the chosen row back
	 * from it by position.
	 */
	private SimpleCursorAdapter filterAdapter;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int FILTER = 1;
	private App app;
	/**
	 * True when the newest news in the "all" view has a big image shown in the list header. It
	 * decides whether that news is left out of the adapter, and which offset turns a list position
	 * into an index into app.getNews().
	 */
	private boolean isBigImage;

	/**
	 * Column-to-view pairs for the news rows; the ViewBinder in invalidateListView handles every
	 * one of these views itself.
	 */
	private String[] fromNews = { "Title", "PublicationDate", "ImageSmall", "ToRead", "Favorite", "ReadingState" };
	private int[] toNews = { R.id.NewsListTitle, R.id.NewsListData, R.id.NewsListImage, R.id.NewsListToRead,
			R.id.NewsListFavorite, R.id.NewsListIndicator };
	private ListView lv;
	private ImageView bigImage;
	private TextView bigImageText;
	private View headerBigImageLayout;
	/**
	 * Guards the one-time setup in initAfterNewsReceived and initBigImage: the header row and list
	 * listeners are added once, and later calls only rebind data.
	 */
	private boolean needAddHeaders = true;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * Disabled while a refresh started from the menu runs; onNewsReceived enables it again on
	 * AUTHORIZED and NO_INTERNET.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * View number in full numbering: 0 all, 1 main, 2 favorites, 3 to-read, 5 chosen category. 4
	 * only opens the filter dialog and is never stored here. getCursorById and the empty-list
	 * placeholders key on this value.
	 */
	private int selectedListItemPosition = 0;
	/**
	 * Set in onCreate from whether category Id 10 exists. It decides whether the spinner has the
	 * "main" entry and whether the main header goes into the drawer.
	 */
	private boolean isMainCategoryPresent;
	private UserAPI userAPI;
	private NewsAPI newsAPI;
	private CategoriesAPI categoriesAPI;
	private PublisherAPI publisherAPI;
	
	/**
	 * Ids of all categories except Id 10, captured on the first drawer build. It is sent to
	 * setCategoriesDisabled from the header checkbox and again from onSingIn.
	 */
	private ArrayList<Integer> categoriesIdList;
	/**
	 * Snapshot of DataController's last news id, taken before a load. onNewsReceived compares
	 * against it to tell whether anything new arrived.
	 */
	private int lastNewsId;
	/**
	 * Set after a category change, or when NewsFullDataActivity or a push-opened news asks for it.
	 * Consumed by onDrawerClosed (full reload) or by onResume (list rebind), whichever runs first.
	 */
	private boolean isNeedToReload = false;
	/**
	 * Replaced for every banner that finishes loading; the old handler's pending hide is removed
	 * first, so only the latest banner's 15-second timer stays live.
	 */
	private Handler bannerHandler = new Handler();
	/**
	 * Set by the filter dialog. A non-null filterName makes every spinner rebuild append it as the
	 * last entry, so view 5 stays selectable.
	 */
	private String filterName = null;
	private int filterCategoryId;
	
	//SlideMenu
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView categoryListView;
	/**
	 * Backs the drawer adapter and is also scanned by isFeedOn. Each drawer rebuild closes and
	 * re-queries it.
	 */
	private Cursor categoryCursor;
	private SimpleCursorAdapter categoryAdapter;
	/**
	 * The "all categories" header checkbox, and the last checkbox the user touched. Failure
	 * callbacks reset the latter to categoryState to undo the click.
	 */
	private CheckBox categoryCheckBoxAllCategories;
	private CheckBox categoryLastClickCheckBox;
	/**
	 * Overlay shown while a category request is in flight. Its touch listener consumes every touch
	 * so the list underneath cannot be clicked meanwhile.
	 */
	private View categoryProgressBarLayout;
	
	/**
	 * Format templates filled with table, column, value (and id) before execSQL. The disable form
	 * keeps category Id 10 untouched.
	 */
	private final String TOGGLE_CATEGORY = "UPDATE %s SET %s = %s WHERE %s = %s ";
	private final String ENABLE_ALL_CATEGORIES = "UPDATE %s SET %s = %s";
	private final String DISABLE_ALL_CATEGORIES = "UPDATE %s SET %s = %s WHERE %s != 10 ";
	
	/**
	 * Lists news linked to at least one enabled category. The WHERE on Categories.State also drops
	 * rows whose LEFT JOIN found no category, and DISTINCT keeps a news item in several enabled
	 * categories to one row. Callers append " AND ..." conditions and then ORDER_DEFAULT.
	 */
	private final String SELECT_ALL = "SELECT DISTINCT News._id, "
			+ "News.Id, "
			+ "News.UID, "
			+ "News.Url, "
			+ "News.Title, "
			+ "News.ImageSmall, "
			+ "News.PublicationDate, "
			+ "News.FullText, "
			+ "News.Favorite, "
			+ "News.ToRead, "
			+ "News.ReadingState, "
			+ "News.Marker " +
			"FROM News " +
			"  LEFT JOIN NewsCategory ON NewsCategory.Id = News.Id " +
			"  LEFT JOIN Categories ON Categories.Id = NewsCategory.Name " +
			"  WHERE Categories.State = 1";
	
	/**
	 * Newest first, so row 0 of a SELECT_ALL cursor is the news the big-image header shows.
	 */
	private final String ORDER_DEFAULT = " ORDER BY News.PublicationDate DESC";
	
	/**
	 * The last single-category request (id and its state before the click), kept so
	 * onToggleCategory can write it and onSingIn can replay it after sign-in.
	 */
	private int categoryId;
	private boolean categoryState;
	/**
	 * Records which request got BAD_COOKIE, so onSingIn knows what to resend; each BAD_COOKIE
	 * branch sets it just before signing in.
	 */
	private NotSingInState state;
	private enum NotSingInState {
		NEWS_RECEIVED, ENABLED_ALL_CATEGORIES, DISABLED_ALL_CATEGORIES, TOGGLE_CATEGORY;
	}

	/**
	 * Column-to-view pairs for drawer rows; the drawer ViewBinder fills both views itself.
	 */
	private final String[] fromCategory = new String[] { "Name", "State" };
	private final int[] toCategory = new int[] { R.id.CategoryTitle, R.id.CategoryCheckbox };
	/**
	 * Like needAddHeaders for the drawer: header rows and categoriesIdList are built only on the
	 * first invalidateCategoryListView call.
	 */
	private boolean categoryNeedAddHeaders = true;
	/**
	 * True between onResume and onPause; onNewsReceived only shows its result toasts while this is
	 * set.
	 */
	public boolean isFront = true;
	
	// BANNERS
	private boolean isBannerShow = false;
	/**
	 * Describe the banner on screen. saveBannerStatistic writes the id, place and context into
	 * each log record, and measures the view time from currentBannerTimer.
	 */
	private int currentBannerId;
	private long currentBannerTimer;
	private int currentBannerPlace = 220;
	private int currentBannerContext = 0;
	
	/**
	 * Lets onActivityResult recognise the result from NewsFullDataActivity opened by a list click.
	 */
	private final int REQUEST_CODE_FULL_NEWS_ACTIVITY = 1;

	// Image loader and cache
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();

    /**
     * Registered in onResume and unregistered in onPause, so a finished sync only rebinds the list
     * while this screen is visible.
     */
    private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("TESTING", "Sync finished, should refresh now!!");
            updateListView();
        }
    };
	
    /**
     * Order matters: initActionBar must fill the action-bar fields before the spinner and drawer
     * code below uses them. The APIs and database must exist before initPush, getCursorById and
     * the first bind run.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v("TESTING", "start ListActivity");
		app = (App) getApplication();

		// Initialize the action bar
		initActionBar();

		// Start time for the load-duration log written when the list is filled.
		long timer = System.currentTimeMillis();

		setContentView(R.layout.news_list);

		userAPI = new UserAPI(this);
		newsAPI = new NewsAPI(this);
		publisherAPI = new PublisherAPI(this);
		categoriesAPI = new CategoriesAPI(this);
		dbhelper = new DatabaseOpenHelper(getBaseContext());
		sqliteDB = dbhelper.getReadableDatabase();
		// Counts rows with category Id 10. Exactly one row turns on the "main" spinner entry and
		// drawer header.
		Cursor cursor = sqliteDB.query("Categories", null, "Id = 10",
				null, null, null, "Id ASC");
		isMainCategoryPresent = cursor.getCount() == 1;
		cursor.close();

		initPush();

		// ListView
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.NewsList);
		
		//DrawerLayout
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Consuming every touch keeps the drawer list inert while a category request is pending;
		// the callbacks set the overlay INVISIBLE again.
		categoryProgressBarLayout = findViewById(R.id.CategoryProgressBarLayout);
		categoryProgressBarLayout.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// set a custom shadow that overlays the main content when the drawer opens
	    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// Drawer toggle
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
	    	
	    	@Override
			public void onDrawerClosed(View view) {
				// After a category change the whole activity restarts through reload(), so the
				// spinner, drawer and list are rebuilt from the updated Categories table.
				// Otherwise only the action bar is restored.
				if (isNeedToReload) {
					isNeedToReload = false;
					reload();
				} else {
					actionBarTitle.setVisibility(View.GONE);
					actionBarHomeButton.setVisibility(View.VISIBLE);
					actionBarSpinner.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				actionBarTitle.setVisibility(View.VISIBLE);
				actionBarHomeButton.setVisibility(View.GONE);
				actionBarSpinner.setVisibility(View.GONE);

				// Rebuilding on every open makes the checkboxes match the database after changes
				// made elsewhere.
				categoryListView = invalidateCategoryListView();
			}
		};
	    mDrawerLayout.setDrawerListener(mDrawerToggle);
			
		// ListView pullTouch and refresh
		pullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!StartActivity.isOnline(NewsListActivity.this)) {
					newsAPI.loadNews();
				} else {
					// Label for the pull header: current date and time in numeric form, with a
					// fixed prefix added two lines below.
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
					label = " " + label;
					label = "\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435" + label;
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					Log.v("TESTING", "onRefresh");

					ToastUtils.showToast(getString(R.string.updating_news), NewsListActivity.this);
					// Snapshot taken before loading, so onNewsReceived can tell "no new news" from
					// "updated".
					lastNewsId = DataController.getLastNewsId(NewsListActivity.this);
					newsAPI.loadNews();
				}
			}
		});

		// ActionBar spinner
		// fill entries in spinner
		String[] screens;
		// Spinner order mirrors the view numbering; without the main category every entry after
		// "all" sits one index lower. For example, index 1 means favorites, and onItemSelected
		// shifts it to 2.
		if (isMainCategoryPresent) {
			screens = new String[] { getString(R.string.filter_all), getString(R.string.filter_main),
					getString(R.string.filter_favorits), getString(R.string.filter_toread),
					getString(R.string.filter_filter) };
		} else {
			screens = new String[] { getString(R.string.filter_all), getString(R.string.filter_favorits),
					getString(R.string.filter_toread), getString(R.string.filter_filter) };
		}
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
				com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item, screens);
		// Setting the listener after the adapter lets the spinner's first selection flow into
		// onItemSelected. Position 0 equals the initial selectedListItemPosition, so that call
		// does nothing.
		actionBarSpinner.setAdapter(spinnerAdapter);
		actionBarSpinner.setOnItemSelectedListener(this);
		
		//Drawer button
		actionBarDrawerButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button toggles the drawer and updates the action bar directly, matching what
				// onDrawerOpened and onDrawerClosed do.
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
					actionBarTitle.setVisibility(View.GONE);
					actionBarHomeButton.setVisibility(View.VISIBLE);
					actionBarSpinner.setVisibility(View.VISIBLE);
				} else {
					mDrawerLayout.openDrawer(GravityCompat.START);
					actionBarTitle.setVisibility(View.VISIBLE);
					actionBarHomeButton.setVisibility(View.GONE);
					actionBarSpinner.setVisibility(View.GONE);
				}
			}
		});

		// get last cursor
		Cursor cursorById = getCursorById(selectedListItemPosition);
		// With no news at start only the placeholder is shown. The list is not set up and no sync
		// account is created until a later bind through initAfterNewsReceived.
		if (cursorById.getCount() == 0) {
			Log.v("TESTING", "onCreate :: Cursor is empty");
			findViewById(R.id.EmptyNewsList).setVisibility(View.VISIBLE);
		} else {
			initAfterNewsReceived(cursorById);
			CreateSyncAccount(this);
			Log.v("TESTING", "  end load ListActivity; time = " + (System.currentTimeMillis() - timer));
		}
	}

	/**
	 * Registers with GCM when no registration id is stored. Otherwise it sends the stored id to
	 * the server through PushAPI.registerPush.
	 */
	private void initPush() {
		Log.v("TESTING", "init GCM");

		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		Log.v("TESTING", "regId=" + regId + ";");
		// An empty id means this device has no GCM registration yet.
		if (regId.equals("")) {
			Log.v("TESTING", "START REGISTRATION");
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			Log.v("TESTING", "Already registered: regId=" + regId);
			PushAPI.registerPush(this, regId);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Paired with the close events in onStop, so each visible period is reported once to
		// analytics.
		GAUtils.pushOpenActivityEvent(this);
		GAUtils.pushOpenScreenEvent(this, getClass().getSimpleName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		GAUtils.pushCloseActivityEvent(this);
		GAUtils.pushCloseScreenEvent(this, getClass().getSimpleName());
	}

	/**
	 * Inflates the custom action-bar layout and caches its views; it must run before any code
	 * touches the action-bar fields.
	 */
	private void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.news_list_actionbar);
		actionBarDrawerButton = (Button) actionBar.getCustomView().findViewById(R.id.NewsListDrawerButton);
		actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.NewsListTitle);
		actionBarHomeButton = (Button) actionBar.getCustomView().findViewById(R.id.NewsListHomeButton);
		actionBarSpinner = (IcsSpinner) actionBar.getCustomView().findViewById(R.id.NewsListSpinner);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBarHomeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Selecting index 0 goes through onItemSelected like a user choice and switches
				// back to the "all" view.
				actionBarSpinner.setSelection(0);
			}
		});
	}
	
	/**
	 * Rebuilds the drawer: it re-queries every category except Id 10, makes a new adapter, adds
	 * the header rows on the first call only, and returns the drawer ListView for
	 * updateCategoriesListView to keep.
	 */
	private ListView invalidateCategoryListView() {
		Log.v("TESTING", "invalidateListView");
		// The old cursor belongs to the previous adapter, which is replaced below, so it is closed
		// first.
		if (categoryCursor != null) {
			categoryCursor.close();
		}
		categoryCursor = sqliteDB.query("Categories", null, "Id != 10", null, null, null, "Id ASC");

		if (categoryNeedAddHeaders) {
			categoriesIdList = getCategoriesIdList();
			int categoryCount = categoryCursor.getCount();
			Log.v("TESTING", "Categories in DB getCount()=" + (categoryCount + 1));
		}
		categoryAdapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.categories_list_item, categoryCursor, fromCategory, toCategory);
				
		ViewBinder viewBinder = new ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean result = false;
				if (view.getId() == R.id.CategoryTitle) {
					String categoryName = cursor.getString(cursor.getColumnIndex("Name"));
					// Categories with an empty name show a fixed "no category" label.
					if (categoryName.equals("")) {
						((TextView) view).setText(R.string.no_category);
					} else {
						((TextView) view).setText(categoryName);
					}
					result = true;
				} else 
				if (view.getId() == R.id.CategoryCheckbox) {
						// State 1 means enabled. The category Id rides in the checkbox's content
						// description so the click handler can read it back.
						if (cursor.getInt(cursor.getColumnIndex("State")) == 1) {
							((CheckBox) view).setChecked(true);
						} else {
							((CheckBox) view).setChecked(false);
						}
						((CheckBox) view).setContentDescription("" + cursor.getInt(cursor.getColumnIndex("Id")));
						((CheckBox) view).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// onClick runs after the box has already flipped, so this holds
								// the state before the click. For example, an unchecked box that
								// is tapped reads isChecked true, so categoryState becomes false,
								// and onToggleCategory then writes State 1.
								categoryState = !( (CheckBox) v ).isChecked();
								categoryLastClickCheckBox = (CheckBox) v;

								// Offline, the box is flipped back to its old state and no request
								// is sent.
								if (!StartActivity.isOnline(NewsListActivity.this, false)) {
									categoryLastClickCheckBox.setChecked(categoryState);
									showNoNetworkDialog();
								} else {
									categoryId = Integer.valueOf(v.getContentDescription().toString());
									categoryProgressBarLayout.setVisibility(View.VISIBLE);

									Log.v("TESTING", "call toggleCategory categoryId = " + categoryId + " categoryState = " + categoryState);
									categoriesAPI.toggleCategory(categoryId, categoryState);
								}
							}
						});
						result = true;
				}
				return result;
			}
		};
		categoryAdapter.setViewBinder(viewBinder);
		
		// This local lv is the drawer's list (CategoriesList) and hides the news-list field of the
		// same name inside this method.
		ListView lv = (ListView) findViewById(R.id.CategoriesList);
		if (categoryNeedAddHeaders) {
			// add Header "Turn ON all"
			View headerAllCategories = getLayoutInflater().inflate(R.layout.categories_list_item_all_categories_header, null);
			categoryCheckBoxAllCategories = (CheckBox) headerAllCategories
					.findViewById(R.id.CategoryLabelCheckBox);
			// The header is checked when at least one listed category is enabled.
			categoryCheckBoxAllCategories.setChecked(isFeedOn());
			categoryCheckBoxAllCategories.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					categoryLastClickCheckBox = ((CheckBox) v);
					categoryState = !((CheckBox) v).isChecked();

					if (!StartActivity.isOnline(NewsListActivity.this, false)) {
						categoryLastClickCheckBox.setChecked(categoryState);
						showNoNetworkDialog();
					} else {
						categoryProgressBarLayout.setVisibility(View.VISIBLE);

						// isChecked is already the new state here: checked enables every category,
						// unchecked disables the ids in categoriesIdList.
						if (categoryCheckBoxAllCategories.isChecked()) {
							categoriesAPI.setAllCategoriesEnabled();
						} else {
							categoriesAPI.setCategoriesDisabled(categoriesIdList);
						}
					}
				}
			});
			
			// The main category cannot be toggled here; its checkbox only opens an info dialog. It
			// is added before the "all" header, so it shows above it.
			if (isMainCategoryPresent) {
				View headerMainCategory = getLayoutInflater().inflate(R.layout.categories_list_item_main_header, null);
				headerMainCategory
						.findViewById(R.id.CategoryMainCheckbox)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showInfoDialog();
							}
						});
				lv.addHeaderView(headerMainCategory);
			}
			lv.addHeaderView(headerAllCategories);
			categoryNeedAddHeaders = false;
		} else {
			// Headers already exist on later calls; only the "all" checkbox is resynced with the
			// fresh cursor.
			categoryCheckBoxAllCategories.setChecked(isFeedOn());
		}
		
		lv.setAdapter(categoryAdapter);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox checkBox = ((CheckBox) view.findViewById(R.id.CategoryCheckbox));
				// The header rows hold no category checkbox; their own boxes handle them.
				if (checkBox == null) {
					return;
				}
				// A row click does not flip the checkbox, so isChecked is the current state and
				// has the same meaning as categoryState in the checkbox handler.
				categoryState = checkBox.isChecked();
				categoryLastClickCheckBox = checkBox;
				
				if (!StartActivity.isOnline(NewsListActivity.this, false)) {
					categoryLastClickCheckBox.setChecked(categoryState);
					showNoNetworkDialog();
				} else {
					categoryId = Integer.valueOf(checkBox.getContentDescription().toString());
					categoryProgressBarLayout.setVisibility(View.VISIBLE);

					Log.v("TESTING", "call toggleCategory categoryId = " + categoryId
							+ " categoryState = " + categoryState);
					categoriesAPI.toggleCategory(categoryId, categoryState);
				}
			}
		});
		return lv;
	}
	
	
	/**
	 * Explains the main category; the main header's checkbox opens it.
	 */
	private void showInfoDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.categories_info_dialog);
		dialog.setTitle(getString(R.string.text_dialog_label));
		Button btnOk = (Button) dialog.findViewById(R.id.buttonOk);
		btnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Shown whenever a category change is attempted or fails without a network.
	 */
	private void showNoNetworkDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.no_network_dialog);
		dialog.setTitle(getString(R.string.text_dialog_label));
		Button btnOk = (Button) dialog.findViewById(R.id.buttonOk);
		btnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Counts rows with State 1 in categoryCursor, which never holds Id 10. For example, states
	 * 0,1,0 give a count of 1, so the result is true; an empty cursor gives false. It moves the
	 * cursor's position, which the adapter repositions on its own when binding.
	 */
	private boolean isFeedOn() {
		boolean result = false;
		
		int countOfEnabledCategories = 0;
		
		if (categoryCursor.moveToFirst()) {
			do {
				
				if (categoryCursor.getInt(categoryCursor.getColumnIndexOrThrow("State")) == 1) {
					countOfEnabledCategories++;
				}
			} while (categoryCursor.moveToNext());
		}
		result = countOfEnabledCategories != 0;
		Log.v("TESTING", "isFeedOn()=" + result);
		return result;
	}
	
	private ArrayList<Integer> getCategoriesIdList() {
		// Leaves out the main category, as onAllCategoriesDisabled does. setCategoriesDisabled
		// receives this list both from the header checkbox and on the retry after sign-in.
		Cursor cursor = sqliteDB.query("Categories", 
				null, 
				"Id != 10", 
				null, 
				null, 
				null, 
				"Id ASC");
		
		// Returns the ids in ascending order, or an empty list when there are no other categories.
		ArrayList<Integer> categoryIds = new ArrayList<Integer>(cursor.getCount());
		
		if (cursor.moveToFirst()) {
			do {
				categoryIds.add(cursor.getInt(cursor.getColumnIndexOrThrow("Id")));
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return categoryIds;
	}

	/**
	 * FILTER lists only enabled categories other than Id 10. When none exist it shows a toast and
	 * returns null, so no dialog is built. Android caches dialogs made here per id, so the list
	 * holds the categories of its first creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		
			case FILTER:
				Cursor filterCursor = sqliteDB.query("Categories", null, "Id != 10 AND State = 1", null, null, null, "Id ASC");
				// moveToFirst is false for an empty result, which means there is nothing to filter
				// by.
				if (filterCursor != null && filterCursor.moveToFirst()) {
				builder.setTitle(R.string.filter_filter_title);
				String[] from = new String[] { "Name" };
				int[] to = new int[] { R.id.CategoryFilterTitle };
				filterAdapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.category_filter_list_item,
						filterCursor, from, to);
				ViewBinder viewBinder = new ViewBinder() {
		
					@Override
					public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
						boolean result = false;
						if (view.getId() == R.id.CategoryFilterTitle) {
							String categoryName = cursor.getString(cursor.getColumnIndex("Name"));
							if (categoryName.equals("")) {
								((TextView) view).setText(R.string.no_category);
							} else {
								((TextView) view).setText(categoryName);
							}
							result = true;
						}
						return result;
					}
				};
				filterAdapter.setViewBinder(viewBinder);
				builder.setAdapter(filterAdapter, filterClickListener);
				dialog = builder.create();

				} else {
					filterCursor.close();
					ToastUtils.showToast(getString(R.string.filter_no_categories), this);
				}

				break;
			default:
				dialog = builder.create();
				break;
		}
		return dialog;
	}

	/**
	 * which is the tapped row, so the cursor is moved there to read the category Id and name. The
	 * spinner is rebuilt with the name as a new last entry, and that entry is selected. With the
	 * main category the last index is 5; without it, it is 4, which onItemSelected shifts to 5.
	 */
	private DialogInterface.OnClickListener filterClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			Cursor cursor = filterAdapter.getCursor();
			cursor.moveToPosition(which);
			filterCategoryId = cursor.getInt(cursor.getColumnIndex("Id"));
			filterName = cursor.getString(cursor.getColumnIndex("Name"));
			// An empty category name is shown as the fixed "no category" label.
			if (filterName.equals("")) {
				filterName = getString(R.string.no_category);
			}
			Log.v("TESTING", "onClick  item= " + which + " id=" + filterCategoryId);

			String[] screens;
			if (isMainCategoryPresent) {
				screens = new String[] { getString(R.string.filter_all), getString(R.string.filter_main),
						getString(R.string.filter_favorits), getString(R.string.filter_toread),
						getString(R.string.filter_filter), filterName };
			} else {
				screens = new String[] { getString(R.string.filter_all), getString(R.string.filter_favorits),
						getString(R.string.filter_toread), getString(R.string.filter_filter), filterName };
			}
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
					com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item, screens);
			actionBarSpinner.setAdapter(spinnerAdapter);
			actionBarSpinner.setOnItemSelectedListener(NewsListActivity.this);
			actionBarSpinner.setSelection(spinnerAdapter.getCount() - 1);

			
			dialog.dismiss();
		}
	};

	/**
	 * Any sync status change restarts the screen. The restart is posted to the UI thread because
	 * the observer is called outside it.
	 */
	private SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {

		@Override
		public void onStatusChanged(int which) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.v("AldetraSyncService", "NewsListActivity :: mSyncStatusObserver call reload()");
					reload();
				}
			});
		}
	};

	/**
	 * On first use with news it sets up the list: placeholder hidden, context menu, data bind,
	 * click and long-click handlers. Later calls only rebind. An empty cursor on first use does
	 * nothing and leaves needAddHeaders true.
	 */
	private void initAfterNewsReceived(Cursor cursorById) {
		
		if (needAddHeaders) {
			if (cursorById.getCount() != 0) {
				// refresh in case, there is no news at the beginning
				if (findViewById(R.id.EmptyNewsList).getVisibility() == View.VISIBLE) {
					reload();
				}
				
				findViewById(R.id.EmptyNewsList).setVisibility(View.GONE);
				// lv is first assigned here; until then updateListView does nothing.
				lv = pullToRefreshListView.getRefreshableView();

				registerForContextMenu(lv);

				invalidateListView(cursorById);

				lv.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// The offsets assume two list rows before the first adapter row. With a
						// big image, app.getNews() also holds the header news at index 0: position
						// 1 (header) gives index 0 and position 2 gives index 1. Without one,
						// position 2 gives index 0.
						Intent intent = new Intent(NewsListActivity.this, NewsFullDataActivity.class);
						intent.putExtra("isBigImage", isBigImage);
						if (isBigImage) {
							intent.putExtra("position", position - 1);
						} else {
							intent.putExtra("position", position - 2);
						}
						startActivityForResult(intent, REQUEST_CODE_FULL_NEWS_ACTIVITY);
					}
				});
				lv.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						String quer;
						DatabaseContract.News newsItem;
						// Same position-to-index mapping as the click handler. The long click
						// flips ToRead in both the database and the cached news item, then rebinds
						// the list.
						if (isBigImage) {
							newsItem = app.getNews().get(position - 1);
						} else {
							newsItem = app.getNews().get(position - 2);
						}
						
						if (newsItem.getToRead() == 1) {
							quer = String.format("UPDATE %s SET %s = 0 WHERE %s = %s", "News", "ToRead", "Id", newsItem.getId());
							sqliteDB.execSQL(quer);
							newsItem.setToRead(0);
							ToastUtils.showToast(getString(R.string.toread_removed), NewsListActivity.this);
							updateListView();
						} else {
							quer = String.format("UPDATE %s SET %s = 1 WHERE %s = %s", "News", "ToRead", "Id", newsItem.getId());
							sqliteDB.execSQL(quer);
							newsItem.setToRead(1);
							ToastUtils.showToast(getString(R.string.toread_added), NewsListActivity.this);
							updateListView();
						}
						return true;
					}
				});
			}

		} else {
			invalidateListView(cursorById);
		}
	}

	/**
	 * Rebinds the current view from the database while keeping the scroll position. It does
	 * nothing before the list exists.
	 */
	private void updateListView() {
		Log.v("TESTING", "updateListView");
		if (lv != null) {
			// Save ListView state @ onSaveInstanceState
		    Parcelable listState = lv.onSaveInstanceState();
		    
		    // Need to reinit News list in app
	        invalidateListView(getCursorById(selectedListItemPosition));
	        
	        // Restore ListView state @ onRestoreInstanceState
	        lv.onRestoreInstanceState(listState);
		}
	}
	
	private void initBanner() {
		final ImageView banner = (ImageView) findViewById(R.id.NewsListBanner);
		
		// Cleared first so a banner from an earlier resume does not show while the new one loads.
		banner.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		
		banner.setImageDrawable(null);
		final String currentBannerUrl;
		
		// The 468x60 banner is scaled to the window width. For a 1080-px window, coefficient =
		// 2.3077 and height = (int)(60 × 2.3077) = 138.
		int width = 468;
		int height = 60;
		
		final int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		double coefficient = (double) windowWidth / (double) width;
		
		
		height = (int) (height * coefficient);
		
		
		banner.getLayoutParams().height = height;
		
		DatabaseContract.Banner currentBanner = BannersUtils.getBanner(this, "list");
		currentBannerId = currentBanner.getId();
		
		Log.v("TESTING", "initBanner list bannerId=" + currentBannerId);
		
		// -1 from BannersUtils means there is no banner for "list", so the view is hidden.
		if (currentBannerId == -1) {
			banner.setVisibility(View.GONE);
		} else {
			currentBannerUrl = currentBanner.getValue();
			banner.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.v("TESTING", "banner.setOnClickListener bannerUrl=" + currentBannerUrl);
					// A click first logs a clicked statistic, then opens the banner URL in a
					// browser.
					if (currentBannerUrl != null) {
						saveBannerStatistic(true);
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentBannerUrl));
						startActivity(browserIntent);
					}
				}
			});
			
			ImageLoader.getInstance().displayImage(String.format("https://api.newsapp.example/api/publisher/GetFile/%s", currentBannerId), banner, options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					Log.v("TESTING", "onLoadingStarted banner");
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					Log.v("TESTING", "onLoadingFailed banner");
					// A failed load hides the banner and leaves isBannerShow false, so no
					// statistic is written for it.
					view.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage) {
					Log.v("TESTING", "onLoadingComplete bannerHandler=" + bannerHandler);
					GAUtils.showBanner(NewsListActivity.this, "list", currentBannerId);
					
					// Start of the view time that saveBannerStatistic turns into the record's
					// interval.
					currentBannerTimer = System.currentTimeMillis();
					isBannerShow = true;
					
					if (bannerHandler != null) {
						bannerHandler.removeCallbacksAndMessages(null);
					}
					bannerHandler = new Handler();
					view.startAnimation(AnimationUtils.loadAnimation(NewsListActivity.this, R.anim.banner_footer_show_anim));
					view.setVisibility(View.VISIBLE);
					
					// After 15 s the banner hides and a not-clicked record is written. If onPause
					// or a click wrote first, isBannerShow is already false and no record is
					// written.
					bannerHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							view.startAnimation(AnimationUtils.loadAnimation(NewsListActivity.this, R.anim.banner_footer_hide_anim));
							saveBannerStatistic(false);
							view.setVisibility(View.GONE);
						}
					}, 15000);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					Log.v("TESTING", "onLoadingCancelled banner");
				}
			});
		}
	}
	
	/**
	 * Maps a view number to its cursor. 0 uses SELECT_ALL, and 1 limits it to category 10. 2 and 3
	 * read the News table directly, without the enabled-category join. 5 uses the dialog's
	 * category, and any other value lists all news.
	 */
	private Cursor getCursorById(int id) {
		Log.v("TESTING", "getCursorById id=" + id);
		Cursor cursor;
		switch (id) {
			case 0:
				cursor = sqliteDB.rawQuery(SELECT_ALL + ORDER_DEFAULT, null);
				break;
			case 1:
				cursor = sqliteDB.rawQuery(SELECT_ALL + " AND NewsCategory.Name = 10" + ORDER_DEFAULT, null);
				break;
			case 2:
				cursor = sqliteDB.query("News", null, "Favorite=1", null, null, null, "PublicationDate DESC");
				break;
			case 3:
				cursor = sqliteDB.query("News", null, "ToRead=1", null, null, null, "PublicationDate DESC");
				break;
			case 5: // Filter
				
				// filterCategoryId is the Categories id, which NewsCategory also holds (category 11
				// under Integer.MAX_VALUE).
				cursor = sqliteDB.rawQuery(SELECT_ALL + " AND NewsCategory.Name = " + filterCategoryId + ORDER_DEFAULT, null);
				
				break;
			default:
				cursor = sqliteDB.query("News", null, null, null, null, null, "PublicationDate DESC");
				break;
		}
		return cursor;
	}

	/**
	 * Fills app.getNews() and the adapter for the current view, then finishes a pending pull
	 * refresh and handles a pending push.
	 */
	private void invalidateListView(Cursor cursor) {
		Log.v("TESTING", "invalidateListView :: Cursor getCount()=" + cursor.getCount() + " selectedListItemPosition=" + selectedListItemPosition);
		
		initBigImage(cursor);
		Cursor c = cursor;
		// Fill the global news list in App
		if (selectedListItemPosition == 0 && isBigImage) {
			cursor.moveToFirst();
			int lastNewsId = cursor.getInt(cursor.getColumnIndex("Id"));
			
			// Read before the cursor is closed two lines below.
			app.setNews(DataController.readNews(cursor));
			String select = SELECT_ALL + " AND News.Id!=" + lastNewsId + ORDER_DEFAULT;
			c = sqliteDB.rawQuery(select, null);
			cursor.close();
			Log.v("TESTING", "select=" + select + " c.getCount()=" + c.getCount());
		} else {
			app.setNews(DataController.readNews(c));
		}
		Log.v("TESTING", "!!!!!!!!!!!!!!!   c.getCount()=" + c.getCount());

		// The adapter is created once. changeCursor swaps in the new cursor and closes the
		// previous one.
		if (adapter == null) {
			adapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.news_list_item, c, fromNews, toNews);
		} else {
			adapter.changeCursor(c);
		}
		
		ViewBinder viewBinder = new ViewBinder() {

			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean result = false;
				if (view.getId() == R.id.NewsListTitle) {
					String title = cursor.getString(cursor.getColumnIndex("Title")).trim();
					
					// Rows marked "advert" get a tinted background. Every other row is reset to
					// white, because row views are reused.
					if (cursor.getString(cursor.getColumnIndex("Marker")).equals("advert")) {
						((View) view.getParent()).setBackgroundColor(0xfffffaeb);
					} else {
						((View) view.getParent()).setBackgroundColor(0xffffffff);
					}
					// if title is empty, uses full text instead
					if (title.equals("")) {
						title = cursor.getString(cursor.getColumnIndex("FullText")).trim();
						// Strips HTML tags from the full text so it reads as a plain title.
						title = title.replaceAll("\\<[^>]*>","");
					}
					((TextView) view).setText(title);
					result = true;
				} else if (view.getId() == R.id.NewsListData) {
					String time = cursor.getString(cursor.getColumnIndex("PublicationDate"));
					// Stored dates are UTC text; they are shown in local time.
					time = TimeUtils.convertDateStringUTCToLocal(time);

					((TextView) view).setText(time);
					result = true;
				} else if (view.getId() == R.id.NewsListImage) {
					byte[] image = cursor.getBlob(cursor.getColumnIndex("ImageSmall"));
					// An empty ImageSmall blob shows a placeholder. The image is then fetched from
					// the URL prefix + news Id + "/" + the pixel size of 104 dp.
					if (image.length != 0) {
						((ImageView) view).setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
					} else {
						((ImageView) view).setImageResource(R.drawable.emptyimage);
						int id = cursor.getInt(cursor.getColumnIndex("Id"));
						String uri = getResources().getString(R.string.urlSmallImagePrefix) + id + "/" + MetricsUtils.dpToPx(104);
						ImageLoader.getInstance().displayImage(uri, (ImageView) view, options);
					}
					result = true;

				} else if (view.getId() == R.id.NewsListToRead) {
					if (cursor.getInt(cursor.getColumnIndex("ToRead")) == 1) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					result = true;
				} else if (view.getId() == R.id.NewsListFavorite) {
					if (cursor.getInt(cursor.getColumnIndex("Favorite")) == 1) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					result = true;
				} else if (view.getId() == R.id.NewsListIndicator) {
					// ReadingState 0 shows the indicator; any other value hides it.
					if (cursor.getInt(cursor.getColumnIndex("ReadingState")) == 0) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					result = true;
				}
				return result;
			}
		};
		adapter.setViewBinder(viewBinder);
		lv.setAdapter(adapter);
		
		Log.v("TESTING", "listView.getAdapter().getCount()= " + lv.getAdapter().getCount());
		pullToRefreshListView.onRefreshComplete();
		
		// Runs after app.getNews() is filled, because it looks up the pushed news in that list.
		startFullNewsActivityByPush();
	}
	
	/**
	 * Opens the news named by a push intent. The extras are removed so later binds and resumes do
	 * not open it again.
	 */
	private void startFullNewsActivityByPush() {
		Bundle extras = getIntent().getExtras();
		// push
		if (extras != null && extras.getString("isPush") != null) {
			int isPush = Integer.parseInt(extras.getString("isPush"));
			getIntent().removeExtra("isPush");
			Log.v("TESTING", ">>>>>>>>>> Integer.parseInt(getIntent().getStringExtra(isPush)) ===== " + isPush);
			if (isPush == 1) {
				// find news
				int id = extras.getInt("id");
				getIntent().removeExtra("id");

				int position = 0;
				boolean isFind = false;
				// Linear search for the pushed id. position ends up as its index in app.getNews(),
				// the same index the full-news screen receives from list clicks.
				for (ListIterator<DatabaseContract.News> i = app.getNews().listIterator(); i.hasNext();) {
					DatabaseContract.News news = i.next();
					if (news.getId() == id) {
						isFind = true;
						break;
					}
					position++;
				}
				
				Log.v("TESTING", ">>>>>>>>>> isFind ===== " + isFind);
				if (isFind) {
					// start new Activity
					Log.v("TESTING", ">>>>>>>>>> open news position = " + position);

					Intent intent = new Intent(this, NewsFullDataActivity.class);
					intent.putExtra("position", position);
					
					// On return, onResume rebinds the list, since reading may have changed the
					// item's flags.
					isNeedToReload = true;
					
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * The header must exist before the first bind. It is inflated, filled, and only then added to
	 * lv, which initAfterNewsReceived has already assigned.
	 */
	private void initBigImage(Cursor cursor) {
		if (needAddHeaders) {
			headerBigImageLayout = getLayoutInflater().inflate(R.layout.news_list_big_image_header, null);
			bigImage = (ImageView) headerBigImageLayout.findViewById(R.id.BigImage);
			bigImageText = (TextView) headerBigImageLayout.findViewById(R.id.BigImageText);

			invalidateBigImageLayout(cursor);

			lv.addHeaderView(headerBigImageLayout);
			needAddHeaders = false;
		} else {
			invalidateBigImageLayout(cursor);
		}
	}

	/**
	 * Only the "all" view has a big-image header. It shows the newest news's ImageBig, or hides
	 * the header when that blob is empty.
	 */
	private void invalidateBigImageLayout(Cursor cursor) {
		if (selectedListItemPosition != 0) {
			setBigImageLayoutVisibility(false);
		} else {
			cursor.moveToFirst();
			int id = cursor.getInt(cursor.getColumnIndex("Id"));
			Cursor c = sqliteDB.query("News", new String[] { "ImageBig" }, "Id=" + id, null, null,
					null, "PublicationDate DESC");
			Log.v("TESTING",
					"invalidateBigImageLayout news id=" + cursor.getString(cursor.getColumnIndex("Id"))
							+ " cursor.count=" + c.getCount());

			c.moveToFirst();
			byte[] image = c.getBlob(c.getColumnIndex("ImageBig"));
			c.close();

			if (image.length != 0) {
				Log.v("TESTING", "IMAGE_BIG is present");
				setBigImageLayoutVisibility(true);
				Options opts = new Options();
				// The decode targets the default density, so the bitmap is not scaled by screen
				// density; the height below handles sizing.
				opts.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, opts);
				bigImage.setImageBitmap(bitmap);
				
				double width = getWindowManager().getDefaultDisplay().getWidth();
				
				double coefficient = width / bitmap.getWidth();
				
				// scale to the screen width, but no taller than 3/4 of it
				double height;
				// For example, a 1080-px screen with a 600x400 image gives coefficient 1.8 and
				// height 720, which is within 810, so it is kept. A 600x500 image gives 900, which
				// is capped to 810.
				if (bitmap.getHeight() * coefficient <= 0.75 * width) {
					height = bitmap.getHeight() * coefficient;
				} else {
					height = 0.75 * width;
				}
				
				bigImage.getLayoutParams().height = (int) height;
				
				bigImageText.setText(cursor.getString(cursor.getColumnIndex("Title")));

				headerBigImageLayout.setContentDescription("" + cursor.getInt(cursor.getColumnIndex("_id")));
			} else {
				Log.v("TESTING", "IMAGE_BIG not present");
				setBigImageLayoutVisibility(false);
			}
		}
	}

	/**
	 * Besides visibility it sets isBigImage, which drives the adapter query and the position
	 * offsets.
	 */
	private void setBigImageLayoutVisibility(boolean state) {
		if (state) {
			bigImage.setVisibility(View.VISIBLE);
			bigImageText.setVisibility(View.VISIBLE);
			isBigImage = true;
		} else {
			bigImage.setVisibility(View.GONE);
			bigImageText.setVisibility(View.GONE);
			isBigImage = false;
		}
	}

	/**
	 * Releases what onCreate and the drawer opened: the category cursor, the database and helper,
	 * and all four API objects.
	 */
	@Override
	protected void onDestroy() {
		if (categoryCursor != null) {
			categoryCursor.close();
		}
		if (sqliteDB != null) {
			sqliteDB.close();
		}
		
		if (dbhelper != null) {
			dbhelper.close();
		}

		if (userAPI != null) {
			userAPI.close();
		}

		if (newsAPI != null) {
			newsAPI.close();
		}
		
		if (categoriesAPI != null) {
			categoriesAPI.close();
		}
		
		if (publisherAPI != null) {
			publisherAPI.close();
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_news_list_activity, menu);
		// Kept so refresh and onNewsReceived can disable and re-enable it.
		refreshMenuItem = menu.findItem(R.id.refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Log.v("TESTING", "Click on MenuItem title=" + item.getTitle());

		switch (item.getItemId()) {
		case R.id.publisher_info:
			startActivity(new Intent(this, PublisherInfoActivity.class));
			break;
		case R.id.preferences_menu:
			startActivity(new Intent(this, PreferencesActivity.class));
			break;
		case R.id.user_login:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		case R.id.refresh:
			refresh(false);
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * When categories changed, the stored last news id is reset to 0 before loading. Offline it
	 * does nothing. While a pull refresh is running it only re-marks refreshing, instead of
	 * starting a second load.
	 */
	private void refresh(boolean isCategoriesCheanged) {
		if (isCategoriesCheanged) {
			DataController.updateLastNewsId(this, 0);
		}
		
		if (StartActivity.isOnline(this)) {
			if (refreshMenuItem != null) {
				refreshMenuItem.setEnabled(false);
			}
			lastNewsId = DataController.getLastNewsId(this);
			if (pullToRefreshListView != null && pullToRefreshListView.isRefreshing()) {
				pullToRefreshListView.setRefreshing();
			} else {
				Log.v("TESTING", "NewsListActivity :: refresh newsAPI.loadNews();");
				newsAPI.loadNews();
				ToastUtils.showToast(getString(R.string.updating_news), NewsListActivity.this);
			}
		}
	}

	/**
	 * Called when a news load finishes. BAD_COOKIE starts the chain sign-in → onSingIn →
	 * getAllPublishersCategories → onGetAllPublishersCategories → loadNews. AUTHORIZED and
	 * NO_INTERNET end the refresh UI, and UI changes are posted with runOnUiThread.
	 */
	@Override
	public void onNewsReceived(final DataController.RequestState state) {
		Log.v("TESTING", "NewsListActivity onNewsReceived");
		
		switch(state) {
			case BAD_COOKIE: {
				this.state = NotSingInState.NEWS_RECEIVED;
				userAPI.singInByDeviceId();
				
				break;
			}
			case AUTHORIZED: {
				if (isFront ) {
					// An unchanged last news id means the load brought nothing new.
					if (lastNewsId == DataController.getLastNewsId(this)) {
						ToastUtils.showToast(getString(R.string.updating_news_no_new), NewsListActivity.this);
					} else {
						ToastUtils.showToast(getString(R.string.updating_news_complete), NewsListActivity.this);
					}
				}
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (pullToRefreshListView != null && pullToRefreshListView.isRefreshing()) {
							pullToRefreshListView.onRefreshComplete();
						}

						if (refreshMenuItem != null) {
							refreshMenuItem.setEnabled(true);
						}
						// The list and spinner are rebuilt only when new news arrived. The filter
						// entry is kept while filterName is set.
						if (lastNewsId != DataController.getLastNewsId(NewsListActivity.this)) {
							
							initAfterNewsReceived(getCursorById(selectedListItemPosition));
							
							String[] screens;
							if (filterName == null) {
								if (isMainCategoryPresent) {
									screens = new String[] { getString(R.string.filter_all),
											getString(R.string.filter_main),
											getString(R.string.filter_favorits),
											getString(R.string.filter_toread),
											getString(R.string.filter_filter) };
								} else {
									screens = new String[] { getString(R.string.filter_all),
											getString(R.string.filter_favorits),
											getString(R.string.filter_toread),
											getString(R.string.filter_filter) };
								}
							} else {
								if (isMainCategoryPresent) {
									screens = new String[] { getString(R.string.filter_all),
											getString(R.string.filter_main),
											getString(R.string.filter_favorits),
											getString(R.string.filter_toread),
											getString(R.string.filter_filter), 
											filterName };
								} else {
									screens = new String[] { getString(R.string.filter_all),
											getString(R.string.filter_favorits),
											getString(R.string.filter_toread),
											getString(R.string.filter_filter), 
											filterName };
								}
							}
							
							
							ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
									com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item, screens);
							actionBarSpinner.setAdapter(spinnerAdapter);
							actionBarSpinner.setOnItemSelectedListener(NewsListActivity.this);
							// Converts the full numbering back to a spinner index when the main
							// entry is missing. For example, view 2 maps to index 1, and 5 maps to
							// 4.
							actionBarSpinner.setSelection(!isMainCategoryPresent && selectedListItemPosition > 0
									? selectedListItemPosition - 1 : selectedListItemPosition);

						}
					}
				});
				
				break;
			}
			case NO_INTERNET: {
				if (isFront) {
					ToastUtils.showToast(getString(R.string.no_connection_with_internet), NewsListActivity.this);
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (pullToRefreshListView != null && pullToRefreshListView.isRefreshing()) {
							pullToRefreshListView.onRefreshComplete();
						}

						if (refreshMenuItem != null) {
							refreshMenuItem.setEnabled(true);
						}
					}

				});
				
				break;
			}
			default:
				break;

		}	
	}

	/**
	 * Replays the request recorded in state by the BAD_COOKIE branch that started this sign-in.
	 */
	@Override
	public void onSingIn() {
		switch (state) {
			case NEWS_RECEIVED: {
				Log.v("TESTING", "NewsListActivity :: onSingIn state=NEWS_RECEIVED");
				categoriesAPI.getAllPublishersCategories();
				break;
			}
			case ENABLED_ALL_CATEGORIES: {
				Log.v("TESTING", "NewsListActivity :: onSingIn state=ENABLED_ALL_CATEGORIES");
				categoriesAPI.setAllCategoriesEnabled();
				break;
			}
			case DISABLED_ALL_CATEGORIES: {
				Log.v("TESTING", "NewsListActivity :: onSingIn state=DISABLED_ALL_CATEGORIES");
				categoriesAPI.setCategoriesDisabled(categoriesIdList);
				break;
			}
			case TOGGLE_CATEGORY: {
				Log.v("TESTING", "NewsListActivity :: onSingIn state=TOGGLE_CATEGORY");
				categoriesAPI.toggleCategory(categoryId, categoryState);
				break;
			}
		}
	}
	
	@Override
	public void onLastConfigReceived(String lastConfig) {
		
	}
	
	/**
	 * The last step of the re-sign-in chain from onNewsReceived: with categories refreshed, news
	 * is loaded again.
	 */
	@Override
	public void onGetAllPublishersCategories() {
		Log.v("TESTING", "NewsListActivity onGetAllPublishersCategories");
		// Get news
		newsAPI.loadNews();
		
	}

	/**
	 * Any API object that reports closed is replaced. A pending reload flag rebinds the list. The
	 * banner, push and update checks then run, and the sync receiver is registered to match
	 * onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.v("TESTING", "NewsListActivity onResume");
		isFront = true;

		if (userAPI.isClosed()) {
			userAPI = new UserAPI(this);
		}
		if (newsAPI.isClosed()) {
			newsAPI = new NewsAPI(this);
		}
		if (publisherAPI.isClosed()) {
			publisherAPI = new PublisherAPI(this);
		}
		if (categoriesAPI.isClosed()) {
			categoriesAPI = new CategoriesAPI(this);			
		}
		
		if (isNeedToReload) {
			Log.v("TESTING", "! NewsListActivity :: onResume :: isNeedToReload==true");
			isNeedToReload = false;
			updateListView();
		}

		initBanner();
		startFullNewsActivityByPush();
		
		checkUpdate();
		
		publisherAPI.getAllPublisherBanners();

        registerReceiver(syncFinishedReceiver, new IntentFilter(SyncService.SYNC_FINISHED));
	}
	
	/**
	 * A true "update" extra triggers one refresh. The extra is removed so later resumes do not
	 * repeat it.
	 */
	private void checkUpdate() {
		Bundle extras = getIntent().getExtras();
		Log.v("TESTING", "NewsListActivity :: checkUpdate (extras!=null)=" + (extras != null));
		if (extras != null && extras.containsKey("update")) {
			boolean isUpdate = extras.getBoolean("update");
			getIntent().removeExtra("update");
			Log.v("TESTING", "NewsListActivity :: checkUpdate isUpdate=" + isUpdate);
			if (isUpdate) {
				refresh(false);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends any banner view, so a not-clicked record is written first.
		saveBannerStatistic(false);
        isFront = false;

        unregisterReceiver(syncFinishedReceiver);
	}
	
	/**
	 * Restarts this activity with its own intent and no transition animation, so every view and
	 * header is rebuilt. refresh(true) then resets the last news id and loads news.
	 */
	public void reload() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		overridePendingTransition(0, 0);
		startActivity(intent);
		
		refresh(true);
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

	/**
	 * Result of toggleCategory. BAD_COOKIE signs in and replays the request. NO_INTERNET undoes
	 * the checkbox and shows the dialog. Any other result writes the new State locally and marks
	 * the screen for reload.
	 */
	@Override
	public void onToggleCategory(final DataController.RequestState requestState) {
		Log.v("TESTING", "NewsListActivity onToggleCategory requestState=" + requestState);
		if (requestState == DataController.RequestState.BAD_COOKIE) {
			state = NotSingInState.TOGGLE_CATEGORY;
			userAPI.singInByDeviceId();
		} else if (requestState == DataController.RequestState.NO_INTERNET) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					categoryLastClickCheckBox.setChecked(categoryState);
					categoryProgressBarLayout.setVisibility(View.INVISIBLE);
					showNoNetworkDialog();
				}
			});
		} else {
			int categoryStateInt;
			// categoryState is the state before the click, so the stored value is its opposite.
			// For example, false (was off) writes State 1.
			if (categoryState) {
				categoryStateInt = 0;
			} else {
				categoryStateInt = 1;
			}
			Log.v("TESTING", "onToggleCategory categoryState = " + categoryState + " stateInt = " + categoryStateInt);
			
			// With category 7 and categoryState true, for example, this gives "UPDATE Categories
			// SET State = 0 WHERE Id = 7".
			String quer = String.format(TOGGLE_CATEGORY, "Categories", "State", categoryStateInt, "Id", categoryId);
			Log.v("TESTING", "quer = " + quer);
			sqliteDB.execSQL(quer);
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The drawer list is refreshed on the UI thread and then the progress overlay
					// is released.
					updateCategoriesListView();
					categoryProgressBarLayout.setVisibility(View.INVISIBLE);
				}
			});
			
			// onDrawerClosed sees this and restarts the screen with the new category set.
			isNeedToReload = true;
		}
	}

	@Override
	public void onAllCategoriesEnabled(final DataController.RequestState requestState) {
		Log.v("TESTING", "NewsListActivity onAllCategoriesEnabled requestState=" + requestState);
		if (requestState == DataController.RequestState.BAD_COOKIE) {
			state = NotSingInState.ENABLED_ALL_CATEGORIES;
			userAPI.singInByDeviceId();
		} else if (requestState == DataController.RequestState.NO_INTERNET) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					categoryLastClickCheckBox.setChecked(categoryState);
					categoryProgressBarLayout.setVisibility(View.INVISIBLE);
					showNoNetworkDialog();
				}
			});
		} else {
			Log.v("TESTING", "onAllCategoriesEnabled");
			
			// Sets State 1 on every row, including category Id 10.
			String quer = String.format(ENABLE_ALL_CATEGORIES, "Categories", "State", 1);
			Log.v("TESTING", "quer = " + quer);
			sqliteDB.execSQL(quer);
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateCategoriesListView();
					categoryProgressBarLayout.setVisibility(View.INVISIBLE);
				}
			});
			
			isNeedToReload = true;
		}
	}

	@Override
	public void onAllCategoriesDisabled(final DataController.RequestState requestState) {
		Log.v("TESTING", "NewsListActivity onAllCategoriesDisabled requestState=" + requestState);
		if (requestState == DataController.RequestState.BAD_COOKIE) {
			state = NotSingInState.DISABLED_ALL_CATEGORIES;
			userAPI.singInByDeviceId();
		} else if (requestState == DataController.RequestState.NO_INTERNET) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					categoryLastClickCheckBox.setChecked(categoryState);
					categoryProgressBarLayout.setVisibility(View.INVISIBLE);
					showNoNetworkDialog();
				}
			});
		} else {
			Log.v("TESTING", "onAllCategoriesDisabled");
			
			// Produces "UPDATE Categories SET State = 0 WHERE Id != 10 ", so the main category
			// stays as it was.
			String quer = String.format(DISABLE_ALL_CATEGORIES, "Categories", "State", 0, "Id");
			Log.v("TESTING", "quer = " + quer);
			sqliteDB.execSQL(quer);
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateCategoriesListView();
					categoryProgressBarLayout.setVisibility(View.INVISIBLE);
				}
			});
			
			isNeedToReload = true;
		}
	}

	@Override
	public void onGetBlockedCategories(DataController.RequestState requestState) {
		
	}
	
	/**
	 * Rebuilds the drawer while keeping its scroll position. categoryListView is set when the
	 * drawer opens, which is the only place category requests start.
	 */
	private void updateCategoriesListView() {
		Log.v("TESTING", "updateListView");
		
		// Save ListView state @ onSaveInstanceState
		Parcelable listState = categoryListView.onSaveInstanceState();
		categoryListView = invalidateCategoryListView();
		categoryListView.onRestoreInstanceState(listState);
	}

	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
		
		// without the main category the spinner has no "main" entry, so shift to the full numbering
		if (!isMainCategoryPresent && position != 0) {
			position ++;
		}

		Log.v("TESTING", "onItemSelected position=" + position + " id=" + id + " selectedListItemPosition=" + selectedListItemPosition);
		// Reselecting the current view is ignored. View 5 is the exception, so a freshly chosen
		// category is rebound even when a filter was already active.
		if (position != selectedListItemPosition || selectedListItemPosition == 5) {
			switch (position) {
				case 4:
					// Entry 4 is not a list; it opens the filter dialog and puts the spinner back
					// on the current view. Without the main entry this needs the minus-one shift;
					// for example, view 3 goes to index 2.
					showDialog(FILTER);
					if (isMainCategoryPresent) {
						actionBarSpinner.setSelection(selectedListItemPosition);
					} else {
						if (selectedListItemPosition > 0) {
							actionBarSpinner.setSelection(selectedListItemPosition - 1);
						} else {
							actionBarSpinner.setSelection(selectedListItemPosition);
						}
					}
					
					break;
				default:
					selectedListItemPosition = position;
					
					Cursor cursorById = getCursorById(selectedListItemPosition);
					// An empty result hides the list and shows the placeholder for this view;
					// views 1 and 5 share the filter placeholder. A non-empty result shows the
					// list and rebinds it.
					if (cursorById.getCount() == 0) {
						Log.v("TESTING", "onItemSelected :: Cursor is empty");
						if (lv != null) {
							lv.setVisibility(View.GONE);
						}
						switch (selectedListItemPosition) {
							case 0: {
								findViewById(R.id.EmptyNewsList).setVisibility(View.VISIBLE);
								findViewById(R.id.EmptyNewsListFilter).setVisibility(View.GONE);
								findViewById(R.id.EmptyNewsListFavorite).setVisibility(View.GONE);
								findViewById(R.id.EmptyNewsListToread).setVisibility(View.GONE);
								break;
							}
							case 1: {
								findViewById(R.id.EmptyNewsList).setVisibility(View.GONE);
								findViewById(R.id.EmptyNewsListFilter).setVisibility(View.VISIBLE);
								findViewById(R.id.EmptyNewsListFavorite).setVisibility(View.GONE);
								findViewById(R.id.EmptyNewsListToread).setVisibility(View.GONE);
								break;
							}
							case 2: {
								findViewById(R.id.EmptyNewsList).setVisibility(View.GONE);
								findViewById(R.id.EmptyNewsListFilter).setVisibility(View.GONE);
								findViewById(R.id.EmptyNewsListFavorite).setVisibility(View.VISIBLE);
								findViewById(R.id.EmptyNewsListToread).setVisibility(View.GONE);
								break;
							}
							case 3: {
								findViewById(R.id.EmptyNewsList).setVisibility(View.GONE);
								findViewById(R.id.EmptyNewsListFilter).setVisibility(View.GONE);
								findViewById(R.id.EmptyNewsListFavorite).setVisibility(View.GONE);
								findViewById(R.id.EmptyNewsListToread).setVisibility(View.VISIBLE);
								break;
							}
							case 5: {
								findViewById(R.id.EmptyNewsList).setVisibility(View.GONE);
								findViewById(R.id.EmptyNewsListFilter).setVisibility(View.VISIBLE);
								findViewById(R.id.EmptyNewsListFavorite).setVisibility(View.GONE);
								findViewById(R.id.EmptyNewsListToread).setVisibility(View.GONE);
								break;
							}
						}
					} else {
						findViewById(R.id.EmptyNewsList).setVisibility(View.GONE);
						findViewById(R.id.EmptyNewsListFilter).setVisibility(View.GONE);
						findViewById(R.id.EmptyNewsListFavorite).setVisibility(View.GONE);
						findViewById(R.id.EmptyNewsListToread).setVisibility(View.GONE);
						if (lv != null) {
							lv.setVisibility(View.VISIBLE);
						}
						initAfterNewsReceived(cursorById);
					}
					break;
			}
		}
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) {
		
	}

	/**
	 * Writes at most one record per banner view, because the flag is cleared first. The record is
	 * "id;place;context;clicked;interval ms;unix seconds". Shown 4,200 ms before onPause, for
	 * example, gives clicked 0 and interval 4200.
	 */
	private void saveBannerStatistic(boolean isClick) {
		if (isBannerShow) {
			isBannerShow = false;
			Date now = Calendar.getInstance().getTime();
			double unixTime = now.getTime() / 1000.0;
			// Locale.ROOT keeps a dot as the decimal separator in the seconds value, whatever the
			// device locale.
			String unixTimeString = String.format(Locale.ROOT, "%.3f", unixTime);
			
			int clicked;
			if (isClick) {
				clicked = 1;
			} else {
				clicked = 0;
			}
			long interval = System.currentTimeMillis() - currentBannerTimer;
			
			StringBuilder bannerStatistic = new StringBuilder();
			
			// The new record goes in front of the stored log, so the log reads newest first.
			SharedPreferences sharedPreferences = getSharedPreferences(getApplicationInfo().name, Context.MODE_PRIVATE);
			
			// newest record goes first, followed by the previously stored log
			bannerStatistic.append(currentBannerId).append(";")
					.append(currentBannerPlace).append(";")
					.append(currentBannerContext).append(";")
					.append(clicked).append(";")
					.append(interval).append(";")
					.append(unixTimeString).append("\n")
					.append(sharedPreferences.getString(getString(R.string.banner_log), ""));

			sharedPreferences.edit().putString(getString(R.string.banner_log), bannerStatistic.toString()).apply();
			
			Log.v("TESTING", "saveBannerStatistic = " + bannerStatistic.toString());
		}
	}
	
	// SyncAdapter Configuration
    
    private void CreateSyncAccount(Context context) {
    	// addAccountExplicitly returns false when the account already exists, so auto-sync and the
    	// periodic sync are set up only for a new account. The forced first sync runs for a new
    	// account, or until PREF_SETUP_COMPLETE has been written.
    	Log.v("TESTING", "NewsListActivity :: CreateSyncAccount");
        // Create account, if needed
        boolean newAccount = false;
        boolean setupComplete = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean(PREF_SETUP_COMPLETE, false);

        // Get the sync account
        Account account = GenericAccountService.GetAccount();
        AccountManager accountManager = (AccountManager) context.getSystemService(ACCOUNT_SERVICE);

        if (accountManager.addAccountExplicitly(account, null, null)) {
        	Log.v("AldetraSyncService", "NewsListActivity :: CreateSyncAccount and config ContentResolver");
            // Inform the system that this account supports sync
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, true);
            // Schedule a periodic sync
            ContentResolver.addPeriodicSync(account, CONTENT_AUTHORITY, new Bundle(), SYNC_FREQUENCY);
            
            newAccount = true;
        }

        // Mark the sync setup as complete
        if (newAccount || !setupComplete) {
        	Log.v("AldetraSyncService", "NewsListActivity :: sync setupComplete and call TriggerRefresh()");
            TriggerRefresh();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(PREF_SETUP_COMPLETE, true).commit();
        }
    }
    
    /**
     * Requests a sync now: the manual and expedited extras ask the sync manager to run it at once,
     * regardless of the automatic schedule.
     */
    private void TriggerRefresh() {
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                GenericAccountService.GetAccount(),
                NewsListActivity.CONTENT_AUTHORITY,
                b);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result extra defaults to true when missing. This runs before onResume, which
        // consumes the flag and rebinds the list.
        if (resultCode == RESULT_OK) {
        	switch (requestCode) {

				case REQUEST_CODE_FULL_NEWS_ACTIVITY:
					boolean result = data.getBooleanExtra("result", true);
					Log.d("TESTING", "NewsListActivity.onActivityResult :: result = " + result);
					isNeedToReload = result;
					break;
				default:
					break;
			}
        }
        
    }
}
