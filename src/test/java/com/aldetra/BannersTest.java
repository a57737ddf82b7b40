/*
 * Tests how banners get from the stub server into the Banners table, how they appear on the list
 * and story screens, and what each display writes to the banner_log preference. Each test gets a
 * fresh ApiServer with the shared data and loaded news, and tearDown stops it. The first test
 * drives the screens end to end. The other two call DataController.writeBanners and
 * BannersUtils.getBanner directly against rows they put in the table themselves.
 */
package com.aldetra;

import static com.aldetra.TestSupport.query;
import static com.aldetra.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.aldetra.database.DataController;
import com.aldetra.database.DatabaseContract;
import com.aldetra.database.NewsFullDataActivity;
import com.aldetra.database.NewsListActivity;
import com.aldetra.gazeta.ua.R;
import com.aldetra.utils.BannersUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import apiserver.ApiServer;

@RunWith(AppTestRunner.class)
public class BannersTest {

	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(TestSupport.DATA);
		TestSupport.loadNews(server);
	}

	@After
	public void tearDown() {
		TestSupport.tearDown(server);
	}

	@Test
	public void bannersAreFetchedShownOnTheListAndStoriesAndLogged() {
		ActivityController<NewsListActivity> controller = TestSupport.openList(new Intent(TestSupport.context(), NewsListActivity.class));
		// The banner rows arrive in the background, so the test polls the table before it looks at
		// any view.
		waitFor("the banner list", () -> !query("SELECT Id FROM Banners").isEmpty());
		// Pausing and resuming gives the list a fresh onResume after the banner rows exist.
		controller.pause().resume();
		NewsListActivity list = controller.get();
		View listBanner = list.findViewById(R.id.NewsListBanner);
		waitFor("the list banner", () -> listBanner.getVisibility() == View.VISIBLE);
		listBanner.performClick();
		// The click opens the banner's target, so the started activity's data is the banner url.
		assertEquals("http://www.gazeta.example/subscribe", shadowOf(list).getNextStartedActivity().getDataString());
		// Only the prefix of the record for banner 501 is matched.
		assertTrue(log().startsWith("501;220;0;1;"));

		// Opens the story at list position 1 directly, without a click on the list.
		Intent intent = new Intent(list, NewsFullDataActivity.class).putExtra("position", 1);
		ActivityController<NewsFullDataActivity> story = Robolectric.buildActivity(NewsFullDataActivity.class, intent).setup();
		View header = story.get().findViewById(R.id.NewsHeaderBanner);
		View footer = story.get().findViewById(R.id.NewsFooterBanner);
		waitFor("the header banner", () -> header.getVisibility() == View.VISIBLE);
		// Moving the main looper on by 3000 ms is expected to hide the header banner and bring up
		// the footer banner.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(View.GONE, header.getVisibility());
		waitFor("the footer banner", () -> footer.getVisibility() == View.VISIBLE);
		story.pause();
		// Records are split on newlines, and newer ones come first: the list record, which began
		// the log earlier, is now third, behind the header and footer records.
		String[] records = log().split("\n");
		assertTrue(records[0].startsWith("501;120;1003;0;"));
		assertTrue(records[1].startsWith("501;110;1003;0;"));
		assertTrue(records[2].startsWith("501;220;0;1;"));
	}

	@Test
	public void writeBannersKeepsAndroidRulesWithTheirWeightsAndUrl() throws Exception {
		// Clears the rows that setUp left, so the assertion sees only what this call writes.
		query("DELETE FROM Banners");
		// File 1 targets both platforms, file 2 only ios, and file 3 only android with an empty
		// Action.
		new DataController().writeBanners(TestSupport.context(), new JSONObject("{\"Files\":["
				+ "{\"Id\":1,\"Rules\":\"platform=[ios,android];header=2;footer=1;list=3\",\"Action\":\"http://a.example\"},"
				+ "{\"Id\":2,\"Rules\":\"platform=[ios];list=5\",\"Action\":\"http://b.example\"},"
				+ "{\"Id\":3,\"Rules\":\"platform=[android];list=4\",\"Action\":\"\"}]}"));
		// File 2 is dropped because it lacks android. Each slot weight becomes a row named by its
		// slot, and file 1's Action becomes a url row. File 3's empty Action writes no url row,
		// and the platform rule itself is never stored.
		assertEquals(List.of("1 footer 1", "1 header 2", "1 list 3", "1 url http://a.example", "3 list 4"),
				query("SELECT Id || ' ' || Parameter || ' ' || Value FROM Banners ORDER BY Id, Parameter"));
	}

	@Test
	public void getBannerDrawsByWeightAndGivesTheUrlWithAScheme() {
		NewsListActivity list = TestSupport.openList(false);
		query("DELETE FROM Banners");
		// Banner 7 has list weight 0 and banner 8 has weight 2, so a weighted draw can only pick
		// 8; banner 8's url is stored without a scheme.
		for (String row : List.of("7,list,0", "8,list,2", "8,url,www.b.example", "9,header,1")) {
			String[] f = row.split(",");
			// The three comma-split fields bind in order to Id, Parameter and Value.
			query("INSERT INTO Banners (Id, Parameter, Value) VALUES (?, ?, ?)", f);
		}
		// Twenty draws make a lucky pass unlikely if weight 0 could ever be drawn.
		for (int i = 0; i < 20; i++) {
			DatabaseContract.Banner banner = BannersUtils.getBanner(list, "list");
			assertEquals(8, banner.getId());
			assertEquals("http://www.b.example", banner.getValue());
		}
		DatabaseContract.Banner header = BannersUtils.getBanner(list, "header");
		assertEquals(9, header.getId());
		// Banner 9 has no url row, so its value is null.
		assertNull(header.getValue());
		// With no footer row at all, the returned banner has id -1.
		assertEquals(-1, BannersUtils.getBanner(list, "footer").getId());
	}

	/**
	 * Returns the empty string until something has been logged.
	 */
	private static String log() {
		return TestSupport.prefs().getString("banner_log", "");
	}
}
