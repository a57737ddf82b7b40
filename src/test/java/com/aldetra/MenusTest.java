/*
 * Tests the publisher info screen, the settings screen, and the account flow of sign-up, sign-in
 * and sign-out, each against a fresh stub server that tearDown stops. Account tests drive the
 * dialogs through helpers: open clicks a button and returns the latest dialog, type fills fields,
 * and signUp and signIn press submit without waiting. Results are read back from the default
 * preferences, the last toast, and the server's sessions and passwords maps. user() maps the
 * stored cookie to the signed-in name through those sessions.
 */
package com.aldetra;

import static com.aldetra.TestSupport.lastToast;
import static com.aldetra.TestSupport.prefs;
import static com.aldetra.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldetra.gazeta.ua.R;
import com.aldetra.menus.LoginActivity;
import com.aldetra.menus.PreferencesActivity;
import com.aldetra.menus.PublisherInfoActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

@RunWith(AppTestRunner.class)
public class MenusTest {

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
	public void publisherInfoShowsWhatTheFirstNewsLoadSavedAndHidesEmptyFields() {
		TestSupport.loadNews(server);
		// The first news load saves the publisher's details in the preferences, so the info screen
		// opens only once PublisherName is there.
		waitFor("the publisher's details", () -> prefs().contains("PublisherName"));
		PublisherInfoActivity info = Robolectric.buildActivity(PublisherInfoActivity.class).setup().get();
		assertEquals("Gazeta", text(info.findViewById(R.id.PublisherInfoName)));
		assertEquals("news@gazeta.example", text(info.findViewById(R.id.PublisherInfoEmail)));
		assertEquals("Daily news", text(info.findViewById(R.id.PublisherInfoDescription)));
		assertEquals("Version 1.0", text(info.findViewById(R.id.PublisherInfoVersion)));
		// The test data has no phone, so its view is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.PublisherInfoPhone).getVisibility());
		info.findViewById(R.id.PublisherInfoBanner).performClick();
		// The banner click opens the url from the aldetra_url string resource.
		assertEquals(info.getString(R.string.aldetra_url), shadowOf(info).getNextStartedActivity().getDataString());
	}

	@Test
	public void settingsShowTheChosenIntervalAndMaxNews() {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		ListPreference interval = (ListPreference) settings.findPreference(settings.getString(R.string.settings_update_interval_key));
		ListPreference maxNews = (ListPreference) settings.findPreference(settings.getString(R.string.settings_max_news_key));
		// These are the summaries before any choice is made.
		assertEquals("10 minutes", interval.getSummary());
		assertEquals("100 stories", maxNews.getSummary());

		// Index 1 of the interval list and index 2 of max news are chosen. The stored strings are
		// the entry values: 30 minutes is 30 × 60 × 1000 = 1800000 ms.
		choose(settings, interval, 1);
		choose(settings, maxNews, 2);
		assertEquals("30 minutes", interval.getSummary());
		assertEquals("300 stories", maxNews.getSummary());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(settings);
		assertEquals("1800000", pref.getString(settings.getString(R.string.settings_update_interval_key), null));
		assertEquals("300", pref.getString(settings.getString(R.string.settings_max_news_key), null));
	}

	@Test
	public void settingsWriteDefaultsOnlyWhereNothingIsStored() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TestSupport.context());
		// Two values are stored first, so the test sees stored values survive while missing keys
		// get defaults.
		pref.edit().putString("settings_update_interval", "3600000").putBoolean("settings_notification_sound", false).commit();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// The stored 3600000 ms stays and shows as one hour.
		assertEquals("1 hour", settings.findPreference("settings_update_interval").getSummary());
		assertFalse(pref.getBoolean("settings_notification_sound", true));
		// Unset keys get their defaults: max news 100 and the three switches below set to true.
		assertEquals("100", pref.getString("settings_max_news", null));
		for (String key : new String[] {"settings_autoupdate", "settings_notification", "settings_notification_vibro"}) {
			assertTrue(pref.getBoolean(key, false));
		}
	}

	@Test
	public void accountSignsUpSignsInAndSignsOut() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With matching passwords the dialog closes, and the app then signs in on its own.
		Dialog signUp = signUp(login, "secret");
		assertFalse(signUp.isShowing());
		// user() turns non-null once the stored cookie's session belongs to the new account.
		waitFor("the sign-in after sign-up", () -> "reader@gazeta.example".equals(user()));

		Dialog signOut = open(login, R.id.sign_out_button);
		// Cancel closes the dialog and leaves the session as it was.
		signOut.findViewById(R.id.button_sign_out_cancel).performClick();
		assertFalse(signOut.isShowing());
		assertEquals("reader@gazeta.example", user());
		open(login, R.id.sign_out_button).findViewById(R.id.button_sign_out_ok).performClick();
		// A completed sign-out removes the cookie and empties the server's sessions.
		waitFor("the sign-out", () -> !prefs().contains("cookie"));
		assertEquals("Sign out completed", lastToast());
		assertTrue(server.sessions.isEmpty());

		signIn(login, "secret");
		waitFor("the sign-in", () -> "reader@gazeta.example".equals(user()));
		// The password is not kept in the preferences after sign-in.
		assertFalse(prefs().contains("password"));
	}

	@Test
	public void accountSurvivesAServerThatDoesNotAnswer() {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		// Collects uncaught exceptions from every thread, so a crash on a worker thread shows up
		// in the assertion below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		server.stop();
		// The field is nulled after stop, so tearDown gets null rather than the stopped server.
		server = null;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Dialog signUp = signUp(login, "secret");
		// Sign-up and sign-in are not awaited; only the sign-out's error toast is.
		signIn(login, "secret");
		open(login, R.id.sign_out_button).findViewById(R.id.button_sign_out_ok).performClick();
		waitFor("the sign-out to fail", () -> "Sign out error".equals(lastToast()));
		// The default handler is reset before asserting, so it is not left in place for later
		// tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(List.of(), crashes);
		// Even a failed sign-out leaves no cookie stored.
		assertFalse(prefs().contains("cookie"));
	}

	@Test
	public void accountRefusesAnEmptyFieldAndPasswordsThatDiffer() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty password keeps the sign-in dialog open and shows a toast.
		Dialog signIn = signIn(login, "");
		assertTrue(signIn.isShowing());
		assertEquals("Field Vaccant", ShadowToast.getTextOfLatestToast());

		// "secrets" differs from "secret", so sign-up is refused and no password reaches the
		// server.
		Dialog signUp = signUp(login, "secrets");
		waitFor("the refusal", () -> "Password Does Not Matches".equals(lastToast()));
		assertTrue(signUp.isShowing());
		assertTrue(server.passwords.isEmpty());
	}

	private String user() {
		String cookie = prefs().getString("cookie", "");
		// The cookie is stored as session= followed by the id; cutting that prefix off turns
		// session=abc into abc for the lookup. An empty cookie gives null.
		return cookie.isEmpty() ? null : server.sessions.get(cookie.substring("session=".length()));
	}

	private static Dialog open(LoginActivity login, int button) {
		login.findViewById(button).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Signs up reader@gazeta.example with the password secret, confirmed as given.
	 */
	private static Dialog signUp(LoginActivity login, String confirmPassword) {
		Dialog signUp = open(login, R.id.sign_up_button);
		type(signUp, R.id.editTextUserName, "reader@gazeta.example");
		type(signUp, R.id.editTextPassword, "secret");
		type(signUp, R.id.editTextConfirmPassword, confirmPassword);
		signUp.findViewById(R.id.buttonCreateAccount).performClick();
		return signUp;
	}

	private static Dialog signIn(LoginActivity login, String password) {
		Dialog signIn = open(login, R.id.sign_in_button);
		type(signIn, R.id.editTextUserNameToLogin, "reader@gazeta.example");
		type(signIn, R.id.editTextPasswordToLogin, password);
		signIn.findViewById(R.id.buttonSignIn).performClick();
		return signIn;
	}

	private static void type(Dialog dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
	}

	/**
	 * Clicks the preference at its position on the screen, as a tap would, to open its list
	 * dialog, then picks the entry at index.
	 */
	private static void choose(PreferencesActivity settings, ListPreference preference, int index) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (screen.getPreference(i) == preference) {
				screen.onItemClick(settings.getListView(), null, i, 0);
			}
		}
		// The latest alert dialog is the one the click above opened.
		Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		// the list posts its dismiss to the dialog's window, which runs when that is attached
		dialog.dismiss();
		// Runs what was posted to the main looper, so summaries and stored values are current when
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
