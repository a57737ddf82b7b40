/*
 * Tests the category drawer on the news list: toggling one category, turning all of them off and
 * on with the header box, and the dialogs shown offline or for the main header. Before each test
 * the stub server starts, news loads, and the list opens with its drawer already open. Each change
 * is checked in two places once waitForTheServer sees the progress layout turn invisible: the
 * server's disabledCategories set for the device user, and the State column of Categories. The
 * rows helper lays the ListView out at a fixed size so its child views exist to be found and
 * clicked.
 */
package com.aldetra;

import static com.aldetra.TestSupport.query;
import static com.aldetra.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetra.database.NewsListActivity;
import com.aldetra.gazeta.ua.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import apiserver.ApiServer;

@RunWith(AppTestRunner.class)
public class DrawerTest {

	private ApiServer server;
	private NewsListActivity list;
	private DrawerLayout drawer;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(TestSupport.DATA);
		TestSupport.loadNews(server);
		list = TestSupport.openList(false);
		drawer = (DrawerLayout) list.findViewById(R.id.drawer_layout);
		// With false the drawer opens without animation, at once.
		drawer.openDrawer(GravityCompat.START, false);
	}

	@After
	public void tearDown() {
		TestSupport.tearDown(server);
	}

	@Test
	public void toggledCategoryGoesToTheServerAndTheTableAndClosingReloadsTheList() {
		// categoryNames skips header rows, which have no CategoryTitle, so only the three category
		// titles remain.
		assertEquals(List.of("Sport", "Culture", "Other"), categoryNames());
		box("Sport").performClick();
		waitForTheServer();
		// Sport is id 12 here, so unchecking it disables just that id for the user.
		assertEquals(Set.of(12), server.disabledCategories.get(TestSupport.DEVICE_USER));
		assertEquals(List.of("0"), query("SELECT State FROM Categories WHERE Id = 12"));
		assertFalse(box("Sport").isChecked());

		// Closing the drawer after a change finishes this list and starts a new NewsListActivity,
		// which is how the list reloads.
		drawer.closeDrawer(GravityCompat.START, false);
		assertTrue(list.isFinishing());
		assertEquals(NewsListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void allOffAndAllOnGoToTheServerAndTheTable() {
		ListView rows = rows();
		for (int i = 0; i < rows.getHeaderViewsCount(); i++) {
			// a tap on a header row beside its box
			rows.performItemClick(rows.getChildAt(i), i, 0);
		}
		// rows() runs again so the lookup sees a fresh layout after the header taps.
		CheckBox all = rows().findViewById(R.id.CategoryLabelCheckBox);
		all.performClick();
		waitForTheServer();
		// Turning everything off disables 12, 13 and Integer.MAX_VALUE on the server, and the
		// table stores that last id as 2147483647. Category 10 keeps State 1.
		assertEquals(Set.of(12, 13, Integer.MAX_VALUE), server.disabledCategories.get(TestSupport.DEVICE_USER));
		assertEquals(List.of("10:1", "12:0", "13:0", "2147483647:0"), query("SELECT Id || ':' || State FROM Categories ORDER BY Id"));

		all.performClick();
		waitForTheServer();
		// Turning everything back on empties the user's set and sets every row to State 1.
		assertEquals(Set.of(), server.disabledCategories.get(TestSupport.DEVICE_USER));
		assertEquals(List.of("1"), query("SELECT DISTINCT State FROM Categories"));
	}

	@Test
	public void offlineClickRestoresTheBoxAndSaysSoAndTheMainHeaderExplains() {
		ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		box("Culture").performClick();
		// Offline, the box is expected back in its checked state, and the table still holds State
		// 1.
		assertTrue(box("Culture").isChecked());
		assertDialog(R.string.no_network_info);
		assertEquals(List.of("1"), query("SELECT State FROM Categories WHERE Id = 13"));

		// The main header's box only shows a dialog that explains it.
		rows().findViewById(R.id.CategoryMainCheckbox).performClick();
		assertDialog(R.string.main_category_info);
	}

	/**
	 * Takes the message as the first child of the OK button's parent, checks its text, then closes
	 * the dialog with OK.
	 */
	private void assertDialog(int message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View ok = dialog.findViewById(R.id.buttonOk);
		assertEquals(list.getString(message), ((TextView) ((ViewGroup) ok.getParent()).getChildAt(0)).getText().toString());
		ok.performClick();
		assertFalse(dialog.isShowing());
	}

	private void waitForTheServer() {
		View progress = list.findViewById(R.id.CategoryProgressBarLayout);
		// The progress layout turning invisible marks the end of the category request.
		waitFor("the category request", () -> progress.getVisibility() == View.INVISIBLE);
	}

	private ListView rows() {
		ListView rows = (ListView) list.findViewById(R.id.CategoriesList);
		// Measuring and laying out at 280 by 1000 px makes the ListView create its child views;
		// without this, getChildAt finds nothing.
		rows.measure(View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 280, 1000);
		return rows;
	}

	private List<String> categoryNames() {
		ListView rows = rows();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView title = rows.getChildAt(i).findViewById(R.id.CategoryTitle);
			if (title != null) {
				names.add(title.getText().toString());
			}
		}
		return names;
	}

	private CheckBox box(String category) {
		ListView rows = rows();
		// The child index is the header count plus the category's place among the titles. indexOf
		// gives -1 for an unknown name, which lands on the last header row.
		return (CheckBox) rows.getChildAt(rows.getHeaderViewsCount() + categoryNames().indexOf(category)).findViewById(R.id.CategoryCheckbox);
	}
}
