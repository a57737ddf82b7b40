/*
 * Tests the story screen: opening a story from the list, what it shows, marking it read, and its
 * menu for read-later, favourite and share. Each test sets the default time zone to Europe/Kiev so
 * the shown time is fixed, then starts the stub server and loads news. tearDown restores the
 * earlier zone. Results are read from the views, the HTML loaded into WebView shadows, the last
 * toast, and the News table.
 */
package com.aldetra;

import static com.aldetra.TestSupport.lastToast;
import static com.aldetra.TestSupport.query;
import static com.aldetra.TestSupport.rows;
import static com.aldetra.TestSupport.titles;
import static com.aldetra.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.android.internal.view.menu.ActionMenuItemView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetra.database.NewsFullDataActivity;
import com.aldetra.database.NewsListActivity;
import com.aldetra.gazeta.ua.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.TimeZone;

import apiserver.ApiServer;

@RunWith(AppTestRunner.class)
public class NewsFullDataTest {

	private ApiServer server;
	private TimeZone timeZone;

	@Before
	public void setUp() throws Exception {
		timeZone = TimeZone.getDefault();
		// The date assertion expects 13:40 local time; another zone would shift it.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Kiev"));
		server = TestSupport.startServer(TestSupport.DATA);
		TestSupport.loadNews(server);
	}

	@After
	public void tearDown() {
		TestSupport.tearDown(server);
		TimeZone.setDefault(timeZone);
	}

	@Test
	public void clickOnARowOpensThatStoryMarksItReadAndTheListReloadsOnReturn() {
		ActivityController<NewsListActivity> controller = TestSupport.openList(new Intent(TestSupport.context(), NewsListActivity.class));
		NewsListActivity list = controller.get();
		ListView rows = rows(list);
		// Called for its effect on the rows before the click; its result is not used.
		titles(list);
		// Row 2 is passed with its own item id, as a real tap would pass it.
		rows.performItemClick(rows.getChildAt(2), 2, rows.getItemIdAtPosition(2));
		// The list starts the story for a result, so the list can react when the user comes back.
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;

		NewsFullDataActivity story = Robolectric.buildActivity(NewsFullDataActivity.class, intent).setup().get();
		// The page number shows position over count: the tapped story is second of four.
		assertEquals("2 / 4", text(story, R.id.NewsFullDataPageNumber));
		// Title and text are loaded as HTML with a base url, so the check is made on the loaded
		// data.
		assertTrue(shadowOf((WebView) story.findViewById(R.id.NewsTitle)).getLastLoadDataWithBaseURL().data.contains("<b>Opera</b>"));
		assertTrue(shadowOf((WebView) story.findViewById(R.id.NewsText)).getLastLoadDataWithBaseURL().data.contains("<p>First night</p>"));
		assertEquals("15-12-2026 13:40", text(story, R.id.NewsData));
		// The category name follows a leading space and a bullet, U+25CF.
		assertEquals(" \u25cf Culture", text(story, R.id.NewsCategories));
		waitFor("the loaded image", () -> story.findViewById(R.id.NewsImage).getVisibility() == View.VISIBLE);
		// Opening the story marks row 1003 as read in the table right away.
		assertEquals("1", query("SELECT ReadingState FROM News WHERE Id = 1003").get(0));

		story.onBackPressed();
		// Each activity here is built on its own, so the story's result is handed to the list by
		// hand.
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(story).getResultIntent());
		// Pause and resume let the list reload, after which row 2's unread indicator is gone.
		controller.pause().resume();
		titles(list);
		assertEquals(View.GONE, rows.getChildAt(2).findViewById(R.id.NewsListIndicator).getVisibility());
	}

	@Test
	public void menuFlipsToReadAndFavouriteAndSharesTheStoryUrl() {
		TestSupport.openList(false);
		// Position 0 with isBigImage opens the top story, which the table holds as 1004.
		Intent intent = new Intent(TestSupport.context(), NewsFullDataActivity.class).putExtra("position", 0).putExtra("isBigImage", true);
		NewsFullDataActivity story = Robolectric.buildActivity(NewsFullDataActivity.class, intent).setup().get();
		// The action views are found before the clicks; their item data is read after the menu is
		// rebuilt.
		ActionMenuItemView toRead = story.getWindow().getDecorView().findViewById(R.id.toread);
		ActionMenuItemView favorite = story.getWindow().getDecorView().findViewById(R.id.favorite);

		shadowOf(story).clickMenuItem(R.id.toread);
		assertEquals("Added to read later", lastToast());
		shadowOf(story).clickMenuItem(R.id.favorite);
		assertEquals("Added to favourites", lastToast());
		// One click each sets both flags to 1.
		assertEquals(List.of("1|1"), query("SELECT ToRead || '|' || Favorite FROM News WHERE Id = 1004"));
		// Rebuilding the menu makes the icons follow the new flags.
		story.invalidateOptionsMenu();
		waitFor("the menu", () -> true);
		assertEquals(R.drawable.ic_bookmark_on, shadowOf(toRead.getItemData().getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.ic_star_on, shadowOf(favorite.getItemData().getIcon()).getCreatedFromResId());

		// A second click sets ToRead back to 0, and the toast says so.
		shadowOf(story).clickMenuItem(R.id.toread);
		assertEquals("Removed from read later", lastToast());
		assertEquals(List.of("0"), query("SELECT ToRead FROM News WHERE Id = 1004"));

		shadowOf(story).clickMenuItem(R.id.share);
		// Share wraps an ACTION_SEND intent in a chooser; the inner intent is the chooser's
		// EXTRA_INTENT and carries the story url as text.
		Intent chooser = shadowOf(story).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://www.gazeta.example/1004", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
