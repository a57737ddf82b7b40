/*
 * Checks that StartActivity, with no active network, goes straight to NewsListActivity with the
 * update extra false and finishes itself. No server is started, so tearDown only shuts down the
 * image loader.
 */
package com.aldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.aldetra.database.NewsListActivity;
import com.aldetra.json.StartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class StartOfflineTest {

	@After
	public void tearDown() {
		TestSupport.tearDown(null);
	}

	@Test
	public void offlineStartOpensListWithoutUpdate() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the device look offline to the start screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(NewsListActivity.class.getName(), next.getComponent().getClassName());
		// The default of true makes the check fail if the extra is missing.
		assertFalse(next.getBooleanExtra("update", true));
		assertTrue(start.isFinishing());
	}
}
