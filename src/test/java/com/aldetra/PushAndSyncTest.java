/*
 * Checks push messages and background sync. setUp stores everything except story 1004 and starts a
 * server that has it, so each push or sync has one new story to fetch. Push messages go to
 * GCMIntentService as RECEIVE intents, and their notifications are read from the shadow
 * NotificationManager by story id. Sync runs SyncService's adapter through its binder and counts
 * SYNC_FINISHED broadcasts. Settings toggles are written to the default shared preferences before
 * the message is sent.
 */
package com.aldetra;

import static com.aldetra.TestSupport.context;
import static com.aldetra.TestSupport.query;
import static com.aldetra.TestSupport.titles;
import static com.aldetra.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.aldetra.api.PushAPI;
import com.aldetra.database.DataController;
import com.aldetra.database.NewsListActivity;
import com.aldetra.gazeta.ua.GCMIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import apiserver.ApiServer;

@RunWith(AppTestRunner.class)
public class PushAndSyncTest {

	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServerWithOneNewStory(TestSupport.DATA);
	}

	@After
	public void tearDown() {
		TestSupport.tearDown(server);
	}

	@Test
	public void pushRegistersThenAMessageIsFetchedNotifiedAndOpensItsStory() {
		TestSupport.openList(false);
		// Opening the list starts the push registration service; the test runs that intent itself,
		// since Robolectric only records started services.
		Intent registration = shadowOf(context()).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		// The server is expected to file the device user's push id, equal to GCMRegistrar's
		// registration id.
		waitFor("the push registration", () -> server.pushIds.containsKey(TestSupport.DEVICE_USER));
		assertEquals(GCMRegistrar.getRegistrationId(context()), server.pushIds.get(TestSupport.DEVICE_USER));
		// Retries registerPush until it reports success before any message is sent.
		waitFor("the registration's answer", () -> PushAPI.registerPush(context(), GCMRegistrar.getRegistrationId(context())));

		Notification notification = push();
		// The push stores Sale but leaves the last news id at 1003, so the next news URL is still
		// built from 1003.
		assertEquals(List.of("Sale"), query("SELECT Title FROM News WHERE Id = 1004"));
		assertEquals(1003, DataController.getLastNewsId(context()));
		assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(notification.sound);
		// Sound and this vibrate pattern are on by default; the next test turns both off.
		assertArrayEquals(new long[] {500, 500, 500, 500}, notification.vibrate);

		// The notification's tap intent opens the list, which goes straight on to the story; its
		// position extra indexes story 1004 in the app's news list.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		NewsListActivity list = TestSupport.openList(tap).get();
		Intent story = shadowOf(list).getNextStartedActivity();
		assertEquals(1004, ((App) list.getApplication()).getNews().get(story.getIntExtra("position", -1)).getId());
	}

	@Test
	public void pushObeysTheSoundAndVibrationSettings() {
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putBoolean("settings_notification_sound", false).putBoolean("settings_notification_vibro", false).commit();
		Notification notification = push();
		assertNull(notification.sound);
		assertNull(notification.vibrate);
	}

	@Test
	public void pushWithNotificationsOffFetchesNothing() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("settings_notification", false).commit();
		message();
		// With notifications off there is nothing to wait for, so the test sleeps half a second to
		// give a background fetch time to show up before checking that none happened.
		Thread.sleep(500);
		assertTrue(query("SELECT Id FROM News WHERE Id = 1004").isEmpty());
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void pushWithoutANumericIdIsDropped() {
		// One message has no id and one has a non-numeric id; neither may produce a notification.
		for (Intent message : List.of(new Intent("com.google.android.c2dm.intent.RECEIVE"),
				new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "news"))) {
			Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
		}
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void listStartSetsUpSyncAndSyncLoadsNewsAndRefreshesTheList() {
		NewsListActivity list = TestSupport.openList(false);
		Account account = GenericAccountService.GetAccount();
		// Starting the list adds exactly one account of the app's type, turns on automatic sync
		// for the authority and requests one sync.
		assertEquals(List.of(account), List.of(AccountManager.get(context()).getAccountsByType(account.type)));
		assertTrue(ContentResolver.getSyncAutomatically(account, "com.aldetra.gazeta.ua"));
		assertEquals(1, ShadowContentResolver.getStatus(account, "com.aldetra.gazeta.ua").syncRequests);

		// The first sync fetches story 1004, sends one SYNC_FINISHED broadcast and rebuilds the
		// open list with Sale as its header.
		sync(account);
		assertEquals(1, finishedSyncs());
		assertEquals(List.of("header: Sale", "Opera", "Snow tonight", "Marathon"), titles(list));
		// The second sync finds nothing new, and the broadcast count stays at 1.
		sync(account);
		assertEquals(1, finishedSyncs());
	}

	/**
	 * Binds SyncService as the system would, then calls startSync through the adapter's binder
	 * interface with a sync context that records the result.
	 */
	private static void sync(Account account) {
		IBinder binder = Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
		AtomicReference<SyncResult> result = new AtomicReference<>();
		// The calling uid is set to the system's for the startSync call and reset in finally, so
		// it does not carry into later binder calls even when startSync throws.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		try {
			ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
				@Override
				public void sendHeartbeat() {
				}

				@Override
				public void onFinished(SyncResult syncResult) {
					result.set(syncResult);
				}
			}, "com.aldetra.gazeta.ua", account, new Bundle());
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		} finally {
			ShadowBinder.reset();
		}
		// startSync returns before the sync is done; the result only arrives through onFinished.
		waitFor("the sync", () -> result.get() != null);
		assertFalse(result.get().hasError());
	}

	/**
	 * Counts every broadcast sent so far in the test that has the SYNC_FINISHED action.
	 */
	private static long finishedSyncs() {
		return shadowOf(context()).getBroadcastIntents().stream()
				.filter(intent -> SyncService.SYNC_FINISHED.equals(intent.getAction())).count();
	}

	private static void message() {
		// The id extra carries the story id as text; handleIntent runs the service's work on the
		// calling thread.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "1004");
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
	}

	private static Notification push() {
		message();
		// The notification uses the story id, 1004, as its notification id.
		waitFor("the notification", () -> notifications().getNotification(1004) != null);
		return notifications().getNotification(1004);
	}

	private static org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
