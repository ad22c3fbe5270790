/*
 * Drives MainScreen through registration against the test server and checks what the user sees and
 * what reaches the server. Each test registers a different phone number. Neighbours' actions go
 * straight to the server, and the static reload tasks trigger the refreshes. A fake contacts
 * provider and the shadowed location manager, SMS manager and dialogs supply device input and
 * record output.
 */
package com.jalnelix.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnelix.intercom.activities.About;
import com.jalnelix.intercom.activities.MainScreen;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTest {

	/** The device's contacts: one contact, with the phone number given or none. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so that each test can set the contact before the app queries it.
		 */
		static String name;
		static String phone;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// A phone lookup gets one row holding the phone, even a null one; any other query gets
			// the contact itself.
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				MatrixCursor phones = new MatrixCursor(new String[] { "data1" });
				phones.addRow(new Object[] { phone });
				return phones;
			}
			MatrixCursor contacts = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME });
			// Id "7" matches the URI that pickContact returns, and HAS_PHONE_NUMBER is "0" only
			// when no phone is set.
			contacts.addRow(new Object[] { "7", phone == null ? "0" : "1", name });
			return contacts;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Picks the device's contact in the contact list that main opened. */
	static void pickContact(Activity main) {
		// Takes the ACTION_PICK that main started for a result and answers it as the contacts app
		// would, with the contact's URI.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		idle();
	}

	@Test
	public void listShowsFloorsInOrderAndNeighboursWhoJoinAfterARefresh() throws Exception {
		// The user's own apartment is on floor 2, door 5; the neighbour joins on floor 1 and is
		// already home.
		MainScreen main = register("0502220001", "2", "5").get();
		neighbourJoins("1", "2", "0502220002", "1");

		new MainScreen.ReloadDataFromServerSTATICAsync().execute(app);
		idle();

		// Four rows: a headline for floor 1, the neighbour's row, a headline for floor 2, and the
		// user's own row, which has the home button.
		assertEquals(4, rowCount(main));
		assertEquals("1st", text(row(main, 0), R.id.floorHeadlineView));
		View neighbourRow = row(main, 1);
		assertEquals("2", text(neighbourRow, R.id.buzzButton));
		assertEquals("Cohen", text(neighbourRow, R.id.apartmentNameView));
		assertEquals("On holiday", text(neighbourRow, R.id.apartmnetStatusView));
		// An is_home of "1" draws the green house, and a neighbour with no image gets the default
		// family picture.
		assertEquals(R.drawable.greenhouse2, homeSign(neighbourRow));
		assertEquals(R.drawable.familydef, shadowOf(((ImageView) neighbourRow.findViewById(R.id.apartmentImageView)).getDrawable()).getCreatedFromResId());
		assertEquals("2nd", text(row(main, 2), R.id.floorHeadlineView));
		assertTrue(row(main, 3).findViewById(R.id.homeButton) != null);
	}

	@Test
	public void homeToggleSendsStatusAndANeighboursRefreshShowsIt() throws Exception {
		// Location is off here, so the home taps are checked only for the status they send.
		Preferences.LOCATION_SERVICE_ENABLE = false;
		MainScreen main = register("0502220003", "1", "1").get();

		View home = row(main, 1).findViewById(R.id.homeButton);
		click(home);
		// The first tap sets is_home to "1", the second to "2".
		assertEquals("1", server.apartments.get(MainScreen.myApartmentID).get("is_home"));
		click(home);
		assertEquals("2", server.apartments.get(MainScreen.myApartmentID).get("is_home"));

		String neighbourID = neighbourJoins("1", "3", "0502220004", "2");
		new MainScreen.ReloadDataFromServerSTATICAsync().execute(app);
		idle();
		// Row 2 is the neighbour's door-3 row, after the user's door-1 row; an is_home of "2"
		// shows the light grey house.
		assertEquals(R.drawable.lightgreyhouse, homeSign(row(main, 2)));
		neighbour("tag", "updateApartmentHomeStatus", "apartmentID", neighbourID, "is_home", "0");
		new MainScreen.ReloadHomeStatusFromServerSTATICAsync().execute(app);
		idle();
		// After the neighbour updates its own status to "0", the home-status reload alone turns
		// its sign into the grey house.
		assertEquals(R.drawable.greyhouse2, homeSign(row(main, 2)));
	}

	@Test
	public void homeAlertIsAddedAtTheFirstFixAndEnteringOrLeavingSendsTheStatus() throws Exception {
		// Location stays enabled here, so the home tap is followed by a GPS fix, after which the
		// proximity alert's key must be in the preferences.
		MainScreen main = register("0502220005", "1", "1").get();
		View home = row(main, 1).findViewById(R.id.homeButton);
		click(home);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(32.08);
		fix.setLongitude(34.78);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		assertTrue(app.getSharedPreferences(Preferences.PREFS_NAME, 0).contains("ProxAlertUNIQUEID"));

		// A proximity broadcast that reports leaving sends is_home "0"; one that reports entering
		// sends "1".
		app.sendBroadcast(new Intent("android.intent.action.PROXIMITY_ALERT").putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
		idle();
		assertEquals("0", server.apartments.get(MainScreen.myApartmentID).get("is_home"));
		app.sendBroadcast(new Intent("android.intent.action.PROXIMITY_ALERT").putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
		idle();
		assertEquals("1", server.apartments.get(MainScreen.myApartmentID).get("is_home"));

		// Turning home off must drop both the saved alert key and the registered proximity
		// receiver.
		click(home);
		assertFalse(app.getSharedPreferences(Preferences.PREFS_NAME, 0).contains("ProxAlertUNIQUEID"));
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("android.intent.action.PROXIMITY_ALERT")).isEmpty());
	}

	@Test
	public void buzzCallsTheNeighboursPhone() throws Exception {
		MainScreen main = register("0502220006", "1", "1").get();
		neighbourJoins("1", "2", "0502220007", "2");
		new MainScreen.ReloadDataFromServerSTATICAsync().execute(app);
		idle();

		// Row 2 is the neighbour's, and its buzz button must start a direct call to the
		// neighbour's phone.
		click(row(main, 2).findViewById(R.id.buzzButton));

		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0502220007", call.getDataString());
	}

	@Test
	public void buildingNameIsSavedOnTheServerAndReadBack() throws Exception {
		MainScreen main = register("0502220008", "1", "1").get();
		TextView sign = (TextView) main.findViewById(R.id.houseSignView);

		click(sign);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("Maple House");
		// Saving through the dialog's positive button updates the sign at once.
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Maple House", sign.getText().toString());

		// Clearing the sign first means only the server reload can bring the name back.
		sign.setText("");
		new MainScreen.ReloadBuildingNameFromServerSTATICAsync().execute(app);
		idle();
		assertEquals("Maple House", sign.getText().toString());
	}

	@Test
	public void invitedNeighbourRegistersIntoThisBuilding() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		MainScreen main = register("0502220009", "1", "1").get();
		String buildingID = MainScreen.myBuildingID;
		Contacts.name = "Dana";
		// A formatted international number, expected to reach the SMS as local 0502220010.
		Contacts.phone = "+972 (50) 222-0010";

		click(main, R.id.inviteButton);
		pickContact(main);

		assertEquals("0502220010", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// The server must know the invitee as invited but not yet registered, with register_status
		// "0".
		JSONObject invited = neighbour("tag", "is_invited", "phone", "0502220010").getJSONObject("user");
		assertEquals("0", invited.getString("register_status"));

		// A second device that registers the invited number must join the inviter's building, not
		// a new one.
		newDevice();
		register("0502220010", "2", "3");
		assertEquals(buildingID, MainScreen.myBuildingID);
	}

	@Test
	public void contactWithoutAPhoneNumberInvitesNobody() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		MainScreen main = register("0502220011", "1", "1").get();
		Contacts.name = "No Phone";
		Contacts.phone = null;
		int users = server.users.size();
		// Cleared so that an SMS from an earlier test cannot satisfy the null check below.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();

		click(main, R.id.inviteButton);
		pickContact(main);

		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		// No invitation means no user record is added on the server either.
		assertEquals(users, server.users.size());
	}

	@Test
	public void menuOpensAboutAndForgettingTheUserLogsOut() throws Exception {
		MainScreen main = register("0502220012", "1", "1").get();
		String uid = MainScreen.myUser.getuID();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		next(main, About.class);

		// Gives the user a push id on the server so that the logout can be seen clearing it.
		neighbour("tag", "update_user", "uid", uid, "gcm_register_id", "push-1");
		shadowOf(main).clickMenuItem(R.id.menu_forgot_user);
		idle();

		// Logout finishes MainScreen, blanks the push id on the server, deletes the local user and
		// sends the next launch back to the phone form.
		assertTrue(main.isFinishing());
		assertEquals("", server.users.get(uid).get("gcm_register_id"));
		assertNull(new com.jalnelix.intercom.dbsync.DatabaseHandler(app).getUser(uid));
		Activity start = launch().get();
		assertTrue(start.findViewById(R.id.phoneNumber) != null);
	}

	@Test
	public void newMessageTickShowsTheCountAndKeepsItAcrossRestarts() throws Exception {
		ActivityController<MainScreen> main = register("0502220013", "1", "1");
		TextView tick = (TextView) main.get().findViewById(R.id.tikView);
		// With no new messages, the tick is hidden.
		assertEquals(View.INVISIBLE, tick.getVisibility());

		// The count is set before destroying and zeroed before the restart, so a 3 shown
		// afterwards can only come from state saved across the restart.
		MainScreen.newMessageCount = 3;
		main.pause().stop().destroy();
		MainScreen.newMessageCount = 0;
		MainScreen restarted = Robolectric.buildActivity(MainScreen.class).setup().get();

		tick = (TextView) restarted.findViewById(R.id.tikView);
		assertEquals(View.VISIBLE, tick.getVisibility());
		assertEquals("3", tick.getText().toString());
	}
}
