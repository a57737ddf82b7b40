/*
 * Checks the news list screen end to end against a local ApiServer holding TestSupport.DATA. Each
 * test fills the database, either directly with loadNews or by letting the screen's update run. It
 * then opens NewsListActivity and reads the screen through TestSupport.titles and the row views.
 * setUp sets the default time zone to Europe/Kiev and tearDown restores the saved one, so time
 * text does not depend on the machine's zone. Spinner choices go through select, which lays the
 * spinner out and idles the main looper before the list is read.
 */
package com.aldetra;

import static com.aldetra.TestSupport.lastToast;
import static com.aldetra.TestSupport.openList;
import static com.aldetra.TestSupport.query;
import static com.aldetra.TestSupport.rows;
import static com.aldetra.TestSupport.titles;
import static com.aldetra.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.aldetra.database.DataController;
import com.aldetra.database.NewsFullDataActivity;
import com.aldetra.database.NewsListActivity;
import com.aldetra.gazeta.ua.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.TimeZone;

import apiserver.ApiServer;

@RunWith(AppTestRunner.class)
public class NewsListTest {

	private ApiServer server;
	private TimeZone timeZone;

	@Before
	public void setUp() throws Exception {
		// Saved before it is replaced so tearDown can put it back, since the default zone is
		// shared by every test in the JVM.
		timeZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Kiev"));
		server = TestSupport.startServer(TestSupport.DATA);
	}

	@After
	public void tearDown() {
		TestSupport.tearDown(server);
		TimeZone.setDefault(timeZone);
	}

	@Test
	public void listShowsStoriesOfEnabledCategoriesUnderTheNewestStorysBigImage() {
		TestSupport.loadNews(server);
		// Disabling category 13 hides Opera, story 1003, the only story filed under it. Sale, the
		// newest story with an image, stays as the header.
		TestSupport.query("UPDATE Categories SET State = 0 WHERE Id = 13");
		NewsListActivity list = openList(false);

		assertEquals(List.of("header: Sale", "Snow tonight", "Marathon"), titles(list));
		// Child 2 holds Snow tonight although it is the second title, because titles skips
		// children that show neither a row title nor a visible header.
		View snow = rows(list).getChildAt(2);
		// The data gives this story 06:05; the expected text shows 08:05, two hours later, under
		// the zone set in setUp.
		assertEquals("15-12-2026 08:05", ((TextView) snow.findViewById(R.id.NewsListData)).getText().toString());
		assertEquals(View.VISIBLE, snow.findViewById(R.id.NewsListIndicator).getVisibility());
		assertEquals(View.GONE, snow.findViewById(R.id.NewsListToRead).getVisibility());
		assertEquals(View.GONE, snow.findViewById(R.id.NewsListFavorite).getVisibility());
	}

	@Test
	public void openingWithUpdateLoadsNewStoriesSendsBannerStatisticsAndRebuildsTheList() throws Exception {
		// Replaced so that story 1004 is on the server but not yet stored, and the device is
		// signed in.
		server.stop();
		server = TestSupport.startServerWithOneNewStory(TestSupport.DATA);
		// A pending banner statistics line; the update is expected to send it to the server and
		// then remove the key.
		TestSupport.prefs().edit().putString("banner_log", "501;220;0;0;15000;1.000\n").commit();

		NewsListActivity list = openList(true);
		waitFor("the news", () -> "News updated".equals(lastToast()));
		// The last id moves from 1003 to 1004 once the new story is stored.
		assertEquals(1004, DataController.getLastNewsId(list));
		assertEquals(List.of("header: Sale", "Opera", "Snow tonight", "Marathon"), titles(list));
		assertEquals(List.of("501;220;0;0;15000;1.000"), server.bannerLog);
		assertFalse(TestSupport.prefs().contains("banner_log"));

		// Looked up before the click so its enabled state can be checked while the second load
		// runs.
		View refresh = list.getWindow().getDecorView().findViewById(R.id.refresh);
		shadowOf(list).clickMenuItem(R.id.refresh);
		// Refresh stays disabled until the load ends; the server has nothing newer than 1004, so
		// the second load reports No new stories.
		assertFalse(refresh.isEnabled());
		waitFor("the second load", () -> "No new stories".equals(lastToast()));
		waitFor("Refresh to come back", refresh::isEnabled);
	}

	@Test
	public void spinnerShowsMainFavouritesAndTheCategoryChosenInTheFilter() {
		TestSupport.loadNews(server);
		NewsListActivity list = openList(false);
		IcsSpinner spinner = list.getSupportActionBar().getCustomView().findViewById(R.id.NewsListSpinner);
		assertEquals(5, spinner.getAdapter().getCount());

		// Entry 1 lists only Marathon, the one story filed under category 10. Entry 2 has no
		// favourites after loadNews, so the empty view replaces the rows.
		select(spinner, 1);
		assertEquals(List.of("Marathon"), titles(list));
		select(spinner, 2);
		assertEquals(View.VISIBLE, list.findViewById(R.id.EmptyNewsListFavorite).getVisibility());
		assertEquals(View.GONE, rows(list).getVisibility());

		// Entry 4 opens the filter dialog. Its third item adds a sixth spinner entry, Other, and
		// the list then shows only Snow tonight, which is filed under category 11.
		select(spinner, 4);
		AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(filter).clickOnItem(2);
		waitFor("the filter", () -> spinner.getAdapter().getCount() == 6);
		assertEquals("Other", spinner.getAdapter().getItem(5));
		assertEquals(List.of("Snow tonight"), titles(list));
	}

	@Test
	public void refreshWithoutTheMainCategoryKeepsTheChosenView() throws Exception {
		server.stop();
		// Category 10 is dropped from the data, so the server has no main category; story 1004 is
		// the new one the refresh will fetch.
		server = TestSupport.startServerWithOneNewStory(TestSupport.DATA.stream().filter(line -> !line.startsWith("category\t10\t")).toList());
		// Makes Opera the one favourite, so entry 1 shows just Opera here.
		query("UPDATE News SET Favorite = 1 WHERE Id = 1003");
		NewsListActivity list = openList(false);
		IcsSpinner spinner = list.getSupportActionBar().getCustomView().findViewById(R.id.NewsListSpinner);
		select(spinner, 1);
		assertEquals(List.of("Opera"), titles(list));

		shadowOf(list).clickMenuItem(R.id.refresh);
		waitFor("the news", () -> "News updated".equals(lastToast()));
		// Re-applies the current selection after the refresh; entry 1 is still chosen and still
		// shows only Opera.
		select(spinner, spinner.getSelectedItemPosition());
		assertEquals(1, spinner.getSelectedItemPosition());
		assertEquals(List.of("Opera"), titles(list));
	}

	@Test
	public void longClickOnARowTogglesToRead() {
		TestSupport.loadNews(server);
		NewsListActivity list = openList(false);
		ListView rows = rows(list);
		// Lays out the rows so child 2 exists before the long click.
		titles(list);
		// Position 2 is the row of story 1003 here; the first long click sets ToRead to 1 and the
		// second sets it back to 0.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(2), 2, rows.getItemIdAtPosition(2));
		waitFor("the toast", () -> "Added to read later".equals(lastToast()));
		assertEquals(List.of("1"), query("SELECT ToRead FROM News WHERE Id = 1003"));
		// Lays the rows out again so the rebuilt row shows the read-later mark.
		titles(list);
		assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.NewsListToRead).getVisibility());

		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(2), 2, rows.getItemIdAtPosition(2));
		waitFor("the toast", () -> "Removed from read later".equals(lastToast()));
		assertEquals(List.of("0"), query("SELECT ToRead FROM News WHERE Id = 1003"));
	}

	@Test
	public void rowPositionsMapToStoriesWithAndWithoutTheBigImageHeader() {
		TestSupport.loadNews(server);
		// Marks Marathon and Snow tonight as to-read, so entry 3 lists just those two.
		query("UPDATE News SET ToRead = 1 WHERE Id IN (1001, 1002)");
		NewsListActivity list = openList(false);
		ListView rows = rows(list);
		titles(list);
		// With the header shown, row position 2 opens the story at index 1 of the app's news list,
		// passed as the position extra.
		rows.performItemClick(rows.getChildAt(2), 2, rows.getItemIdAtPosition(2));
		assertEquals(1, shadowOf(list).getNextStartedActivityForResult().intent.getIntExtra("position", -1));

		select(list.getSupportActionBar().getCustomView().findViewById(R.id.NewsListSpinner), 3);
		assertEquals(List.of("Snow tonight", "Marathon"), titles(list));
		// Without the header, the same row position 2 opens index 0, and the app's news list now
		// starts with story 1002.
		rows.performItemClick(rows.getChildAt(2), 2, rows.getItemIdAtPosition(2));
		assertEquals(0, shadowOf(list).getNextStartedActivityForResult().intent.getIntExtra("position", -1));
		assertEquals(1002, ((App) list.getApplication()).getNews().get(0).getId());
	}

	/**
	 * Sets the selection, gives the spinner a 200 by 48 size and lays it out, then idles the main
	 * looper. The always-true condition means waitFor runs only its final idle.
	 */
	private static void select(IcsSpinner spinner, int position) {
		spinner.setSelection(position);
		spinner.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
		spinner.layout(0, 0, 200, 48);
		waitFor("the selection", () -> true);
	}
}
