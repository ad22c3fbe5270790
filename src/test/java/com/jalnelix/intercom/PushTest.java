/*
 * Exercises the push receiver. Each test registers a user, changes data on the server as a
 * neighbour, then delivers a receive intent to GCMIntentService. It checks how the main screen,
 * message board, toast, notification and local database react. Updates that arrive while the main
 * screen is showing reload it at once. If it is paused, they set
 * MainScreen.mReloadScreenWhenActive and are applied on the next resume. Board pushes raise
 * mReloadmbTopicsWhenActive the same way when the board is paused.
 */
package com.jalnelix.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.jalnelix.intercom.activities.MainScreen;
import com.jalnelix.intercom.activities.MessageBoard;
import com.jalnelix.intercom.dbsync.DatabaseHandler;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTest {

	/** Delivers an intent to the app's push service as the push service does. */
	static void deliver(Intent intent) {
		// The service is created and handles the intent at once. idle then runs any work the
		// handler posted before the checks follow.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		idle();
	}

	/**
	 * Builds a data message with messageType and messageText extras. The type decides what the app
	 * reloads.
	 */
	static void push(String messageType, String messageText) {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageType", messageType)
				.putExtra("messageText", messageText));
	}

	@Test
	public void registrationAtStartStoresThePushIdOnTheServer() throws Exception {
		register("0505550001", "1", "1");
		// Registering alone does not mark the push id as known on the server. That happens only
		// after the registration service intent is handled.
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		// Delivering the service intent that registration started completes push registration.
		deliver(shadowOf(app).getNextStartedService());

		String pushID = GCMRegistrar.getRegistrationId(app);
		assertTrue(pushID.startsWith("YOUR_GCM_SENDER_ID:"));
		assertEquals(pushID, server.users.get(MainScreen.myUser.getuID()).get("gcm_register_id"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void neighbourUpdatesReloadWhileMainScreenShows() throws Exception {
		MainScreen main = register("0505550002", "1", "1").get();
		String neighbourID = neighbourJoins("1", "2", "0505550003", "2");

		push("neighbor joined your building", "Neighbour has just join your building!");
		// The neighbour joins on the same floor, so one apartment row is added under the existing
		// heading, giving three rows.
		assertEquals(3, rowCount(main));
		// A join push also shows its text as a toast prefixed with New Message.
		assertEquals("New Message: Neighbour has just join your building!", ShadowToast.getTextOfLatestToast());

		// Each change is made on the server first. The push with text reload only tells the app to
		// fetch it.
		neighbour("tag", "updateApartment", "apartmentID", neighbourID, "apartment_name", "Katz");
		push("neighbor updated his apartment profile", "reload");
		assertEquals("Katz", text(row(main, 2), R.id.apartmentNameView));

		neighbour("tag", "updateApartmentHomeStatus", "apartmentID", neighbourID, "is_home", "1");
		push("neighbor updated his apartment home status", "reload");
		assertEquals(R.drawable.greenhouse2, homeSign(row(main, 2)));

		neighbour("tag", "updateBuilding", "buildingID", MainScreen.myBuildingID, "building_name", "Cedar");
		push("neighbor updated building name", "reload");
		assertEquals("Cedar", ((TextView) main.findViewById(R.id.houseSignView)).getText().toString());

		String neighbourUid = null;
		for (Map<String, String> user : server.users.values())
			if ("0505550003".equals(user.get("phone")))
				neighbourUid = user.get("uid");
		neighbour("tag", "update_user", "uid", neighbourUid, "first_name", "Avi");
		push("neighbor update his user profile", "reload");
		// A user profile update is checked in the local database, not on screen.
		assertEquals("Avi", new DatabaseHandler(app).getUser(neighbourUid).getFirst_Name());
	}

	@Test
	public void updatesWhileMainScreenIsHiddenReloadAtTheNextResume() throws Exception {
		ActivityController<MainScreen> main = register("0505550004", "1", "1");
		// The screen is paused before the join, so the push defers the reload instead of
		// redrawing.
		main.pause();
		String neighbourID = neighbourJoins("1", "2", "0505550005", "2");

		push("neighbor joined your building", "Neighbour has just join your building!");
		assertTrue(MainScreen.mReloadScreenWhenActive);
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// Tapping the notification opens the main screen.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntents()[0];
		assertEquals(MainScreen.class.getName(), opens.getComponent().getClassName());
		main.resume();
		idle();
		assertEquals(3, rowCount(main.get()));

		// For each deferred update type, the push raises the flag and the resumed screen's reload
		// clears it.
		for (String type : new String[] { "neighbor updated his apartment profile",
				"neighbor updated his apartment home status", "neighbor updated building name" }) {
			main.pause();
			push(type, "reload");
			assertTrue(type, MainScreen.mReloadScreenWhenActive);
			main.resume();
			idle();
			assertFalse(type, MainScreen.mReloadScreenWhenActive);
		}
		// A last real change shows that the deferred reload fetches new data, not just clears the
		// flag.
		neighbour("tag", "updateApartment", "apartmentID", neighbourID, "apartment_name", "Katz");
		main.pause();
		push("neighbor updated his apartment profile", "reload");
		main.resume();
		idle();
		assertEquals("Katz", text(row(main.get(), 2), R.id.apartmentNameView));
	}

	@Test
	public void boardMessagesReloadTheBoardAndRaiseTheTick() throws Exception {
		ActivityController<MainScreen> main = register("0505550006", "1", "1");
		String buildingID = MainScreen.myBuildingID;
		neighbour("tag", "addMBTopic", "topicID", "t-6", "buildingID", buildingID, "apartmentID", "x",
				"apartment_name", "Cohen", "createdDate", "01.01.27", "deletedMessage", "0", "messageData", "Party");

		push("neighbor posted new topic", "Cohen has just posted a new message");
		// One topic gives two board entries, matching its topic row and reply row.
		assertEquals(2, MainScreen.mbData.data.size());
		TextView tick = (TextView) main.get().findViewById(R.id.tikView);
		assertEquals(View.VISIBLE, tick.getVisibility());
		// The tick on the board button shows one unseen topic.
		assertEquals("1", tick.getText().toString());

		click(main.get(), R.id.messageBoardButton);
		// The main screen is paused while the board is in front, so the comment push reloads the
		// open board.
		main.pause();
		MessageBoard board = next(main.get(), MessageBoard.class).get();
		neighbour("tag", "addMBComment", "topicID", "t-6", "buildingID", buildingID, "apartmentID", "x",
				"apartment_name", "Cohen", "createdDate", "01.01.27", "deletedMessage", "0", "messageData", "Tonight");
		push("neighbor posted new comment", "Cohen has commented");
		// The reload shows three rows: the topic, the new comment and the reply row.
		assertEquals(3, MessageBoardTest.boardRows(board));
		assertEquals("Tonight", text(MessageBoardTest.boardRow(board, 1), R.id.commentData));

		neighbour("tag", "updateMBTopics", "topicID", "t-6", "deletedMessage", "1");
		push("neighbor deleted a topic", "Cohen has deleted a post");
		// The topic is now flagged deleted on the server, so the reload leaves no entries.
		assertEquals(0, MainScreen.mbData.data.size());

		// The flag is reset first so the check shows this push raised it. The board built here is
		// paused, so it is not active.
		MainScreen.mReloadmbTopicsWhenActive = false;
		Robolectric.buildActivity(MessageBoard.class).setup().pause();
		push("neighbor posted new topic", "Cohen has just posted a new message");
		assertTrue(MainScreen.mReloadmbTopicsWhenActive);
	}

	@Test
	public void deletedMessagesAndErrorsAreShown() throws Exception {
		register("0505550007", "1", "1");

		// A deleted-messages notice uses message_type instead of messageType and reports its count
		// through a string resource.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages")
				.putExtra("total_deleted", "3"));
		assertEquals("New Message: " + app.getString(R.string.gcm_deleted, 3), ShadowToast.getTextOfLatestToast());

		// A registration error is shown as a toast with its error code.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("New Message: Error: SERVICE_NOT_AVAILABLE", ShadowToast.getTextOfLatestToast());
	}
}
