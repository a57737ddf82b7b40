/*
 * Checks the start with a network. StartActivity signs the device in with the local ApiServer,
 * loads categories, news and the user's blocked categories, then opens NewsListActivity without a
 * further update and finishes. The second test begins with a cookie the server never issued and a
 * config id of -1. It expects a fresh sign-in and the server's block config to be applied.
 */
package com.aldetra;

import static com.aldetra.TestSupport.prefs;
import static com.aldetra.TestSupport.query;
import static com.aldetra.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.aldetra.database.NewsListActivity;
import com.aldetra.interfaces.IUser;
import com.aldetra.json.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import apiserver.ApiServer;

@RunWith(AppTestRunner.class)
public class StartOnlineTest {

	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(TestSupport.DATA);
	}

	@After
	public void tearDown() {
		TestSupport.tearDown(server);
	}

	@Test
	public void firstStartSignsInLoadsCategoriesNewsAndBlockedCategories() {
		// The server holds categories 11 and 12 as disabled for this device's user.
		server.disabledCategories.put(TestSupport.DEVICE_USER, new TreeSet<>(Set.of(11, 12)));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).create().start().resume().get();
		// Sign-in and loading run off the main thread; the activity finishes once it has started
		// the list.
		waitFor("the list to open", start::isFinishing);

		String cookie = prefs().getString(IUser.USER_COOKIE, "");
		// The stored cookie has the form session=<token>, and the server maps that token to the
		// device user.
		assertEquals(TestSupport.DEVICE_USER, server.sessions.get(cookie.substring("session=".length())));
		assertEquals(List.of("1001", "1002", "1003", "1004"), query("SELECT Id FROM News ORDER BY Id"));
		assertEquals(List.of("0"), query("SELECT State FROM Categories WHERE Id = 12"));
		// Category 11 is stored under id 2147483647, so its disabled state shows there.
		assertEquals(List.of("0"), query("SELECT State FROM Categories WHERE Id = 2147483647"));
		assertEquals(List.of("1"), query("SELECT State FROM Categories WHERE Id = 10"));
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(NewsListActivity.class.getName(), next.getComponent().getClassName());
		// The list is opened without an update, after all four stories were already loaded.
		assertFalse(next.getBooleanExtra("update", true));
	}

	@Test
	public void rejectedCookieSignsInAgainFetchesTheLastConfigAndLoadsTheFirstNews() {
		// A cookie the server never issued, and a config id of -1 that the run is expected to
		// replace.
		prefs().edit().putString(IUser.USER_COOKIE, "session=forgotten").putInt(IUser.BLOCK_CATEGORIES_CONFIG_ID, -1).commit();
		server.disabledCategories.put(TestSupport.DEVICE_USER, new TreeSet<>(Set.of(11, 12)));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).create().start().resume().get();
		waitFor("the list to open", start::isFinishing);

		assertTrue(server.sessions.containsKey(prefs().getString(IUser.USER_COOKIE, "").substring("session=".length())));
		// The run stores 2 as the block config id in place of -1.
		assertEquals(2, prefs().getInt(IUser.BLOCK_CATEGORIES_CONFIG_ID, -1));
		assertEquals(List.of("1001", "1002", "1003", "1004"), query("SELECT Id FROM News ORDER BY Id"));
		Intent next = shadowOf(start).getNextStartedActivity();
		assertFalse(next.getBooleanExtra("update", true));
	}
}
