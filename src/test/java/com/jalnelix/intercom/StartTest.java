/*
 * Follows first start and registration against the server. The login screen takes phone, floor and
 * apartment, the server issues a PIN, and a verified PIN opens the main screen. Tests cover a new
 * building, joining a building that invited the phone, an invited registration the server refuses,
 * a wrong PIN and an empty field. They also cover a registered user's direct start, an override
 * that skips the SMS, a database version change that forces a new registration, and request
 * helpers that get no answer. database() opens the app's SQLite file directly so tests can read or
 * change it outside the app.
 */
package com.jalnelix.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnelix.intercom.activities.MainScreen;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void newUserRegistersIntoANewBuildingAndSeesHisApartment() throws Exception {
		// Floor 3 and apartment 12 show up as a 3rd heading and as door number 12 on the server.
		MainScreen main = register("0501110001", "3", "12").get();

		Map<String, String> apartment = server.apartments.get(MainScreen.myApartmentID);
		assertEquals("12", apartment.get("door_number"));
		assertEquals(MainScreen.myBuildingID, apartment.get("buildingID"));
		assertTrue(server.buildings.containsKey(MainScreen.myBuildingID));
		assertEquals("1", server.users.get(MainScreen.myUser.getuID()).get("register_status"));

		ListView list = (ListView) main.findViewById(R.id.apartmentsListView);
		// The new building holds just the floor heading and this apartment, with the home button
		// on the apartment row.
		assertEquals(2, list.getAdapter().getCount());
		TextView floor = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.floorHeadlineView);
		assertEquals("3rd", floor.getText().toString());
		assertTrue(list.getAdapter().getView(1, null, list).findViewById(R.id.homeButton) != null);
	}

	@Test
	public void userInvitedByPhoneRegistersIntoTheInvitingBuilding() throws Exception {
		// The building is created with coordinates so the test can check they are copied into the
		// local buildings table.
		String buildingID = neighbour("tag", "addBuilding", "building_name", "Oak", "lat", "32.08", "lon", "34.78").getString("buildingID");
		neighbour("tag", "invite_user", "buildingID", buildingID, "phone", "0501110002", "apartmentID", "");

		register("0501110002", "1", "4");

		assertEquals(buildingID, MainScreen.myBuildingID);
		assertEquals(buildingID, server.apartments.get(MainScreen.myApartmentID).get("buildingID"));
		assertEquals("1", server.users.get(MainScreen.myUser.getuID()).get("register_status"));
		assertEquals("Oak", MainScreen.buildingName);
		// Try-with-resources closes the cursor and then the database.
		try (SQLiteDatabase database = database(); Cursor building = database.rawQuery("SELECT lat, lon FROM buildings", null)) {
			building.moveToFirst();
			assertEquals("32.08 34.78", building.getString(0) + " " + building.getString(1));
		}
	}

	@Test
	public void invitedUserWhomTheServerDoesNotRegisterIsNotRegistered() throws Exception {
		String buildingID = neighbour("tag", "addBuilding", "building_name", "Elm").getString("buildingID");
		neighbour("tag", "invite_user", "buildingID", buildingID, "phone", "0501110008", "apartmentID", "");

		// The server refuses the invited-user registration. The finally clears this so later steps
		// and tests are unaffected.
		server.refused.add("register_invited_user");
		Activity login;
		try {
			// Passing true skips the SMS PIN, so verify goes straight to the refused registration.
			login = sendPIN("0501110008", "1", "4", true);
			click(login, R.id.verifyPINButton);
		} finally {
			server.refused.clear();
		}

		assertEquals("Registration failed, please try again",
				((TextView) login.findViewById(R.id.verificationMessage)).getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		// The registered flag stays false, so the next start shows the login screen again.
		assertFalse(app.getSharedPreferences(Preferences.PREFS_NAME, 0).getBoolean("user_registered", false));
	}

	@Test
	public void startAfterTheDatabaseIsUpgradedLogsOutForANewRegistration() throws Exception {
		register("0501110009", "2", "6");
		SQLiteDatabase old = database();
		// Lowering the stored version by one makes the app's database helper see an upgrade on its
		// next open.
		old.setVersion(old.getVersion() - 1);
		old.close();
		// The static user is cleared so nothing left by registration carries over into the launch.
		MainScreen.myUser = null;

		MainScreen main = next(launch().get(), MainScreen.class).get();

		// After the upgrade the main screen finishes itself, and a new launch shows the login
		// screen's phone field.
		assertTrue(main.isFinishing());
		assertTrue(launch().get().findViewById(R.id.phoneNumber) != null);
	}

	@Test
	public void wrongPINIsRefused() throws Exception {
		Activity login = sendPIN("0501110003", "2", "5", false);
		// The PIN is kept under the number in international form, the local number with its
		// leading 0 replaced by 00972. The typed guess is chosen to differ from whatever PIN was
		// issued.
		String pin = server.pinFor("009725" + "01110003");
		type(login, R.id.pinCodeText, pin.equals("0000") ? "0001" : "0000");
		click(login, R.id.verifyPINButton);

		assertEquals("Wrong PIN code, please try again",
				((TextView) login.findViewById(R.id.verificationMessage)).getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyFieldIsRefused() throws Exception {
		Activity login = launch().get();
		type(login, R.id.phoneNumber, "0501110004");
		type(login, R.id.apartmentNumber, "5");
		// The floor field is left empty, so it gets the required-field error and no PIN is issued.
		click(login, R.id.continuePhoneButton);

		assertEquals(app.getString(R.string.error_field_required),
				((TextView) login.findViewById(R.id.floorNumber)).getError().toString());
		assertNull(server.pinFor("00972501110004"));
	}

	@Test
	public void registeredUsersStartOpensMainScreenAtOnce() throws Exception {
		register("0501110005", "2", "7");

		Activity login = launch().get();

		// next must find MainScreen already started by the launch, and the login screen must be
		// finishing.
		next(login, MainScreen.class);
		assertTrue(login.isFinishing());
	}

	@Test
	public void overrideSkipsTheSMSAndARegistrationThatCannotReachTheServerIsSaid() throws Exception {
		Activity login = sendPIN("0501110006", "2", "8", true);
		// With the override, no PIN is requested from the server.
		assertNull(server.pinFor("00972501110006"));

		String serverPort = System.getProperty("https.proxyPort");
		// Pointing HTTPS at proxy port 1 makes the registration request fail to connect. The
		// finally restores the port so the retry and later tests reach the server.
		System.setProperty("https.proxyPort", "1");
		try {
			click(login, R.id.verifyPINButton);
		} finally {
			System.setProperty("https.proxyPort", serverPort);
		}
		assertEquals("Registration failed, please try again",
				((TextView) login.findViewById(R.id.verificationMessage)).getText().toString());

		// The same screen can retry, and with the server reachable it opens the main screen.
		click(login, R.id.verifyPINButton);
		next(login, MainScreen.class);
	}

	private SQLiteDatabase database() {
		// Opened read-write so tests can change the schema version.
		return SQLiteDatabase.openDatabase(app.getDatabasePath(Preferences.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Test(expected = NetworkErrorException.class)
	public void aRequestWithoutAnAnswerReadsAsNoneAndThrowsWhereAStringIsAsked() throws Exception {
		// The server gives no answer at this path. Both JSON helpers return null, while the string
		// helper throws the exception the test expects.
		String elsewhere = "https://data-server.example/php-server-side/none/";
		assertNull(ServerComunicationHandler.getJSONFromUrlPOST(elsewhere, new ArrayList<NameValuePair>(), app));
		assertNull(ServerComunicationHandler.getJSONFromUrlGET(elsewhere, new ArrayList<NameValuePair>()));
		ServerComunicationHandler.getStringFromUrlPOST(elsewhere, new ArrayList<NameValuePair>());
	}
}
