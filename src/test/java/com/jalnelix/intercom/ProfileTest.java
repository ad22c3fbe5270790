/*
 * Covers the apartment profile screens. The tests open a neighbour's profile from a main screen
 * row, and edit one's own profile with a picked picture, then check that the server, the main
 * screen and a second device see the changes. They also check the image holders on Apartment and
 * User, and invite a roommate from the edit screen. Screens started for a result are driven by the
 * test itself, so their results are handed back by hand through returnResult.
 */
package com.jalnelix.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnelix.intercom.activities.ApartmentProfile;
import com.jalnelix.intercom.activities.ApartmentProfileEdit;
import com.jalnelix.intercom.activities.MainScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileTest extends AppTest {

	/** Hands the result that a started screen finished with back to the screen that started it. */
	static void returnResult(Activity from, Intent started, Activity finished) {
		// The finished screen must already be finishing, so its result code and intent are final
		// when passed on.
		assertTrue(finished.isFinishing());
		shadowOf(from).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// idle lets the starting screen act on the result before the test reads anything.
		idle();
	}

	/**
	 * A 16 by 16 bitmap filled with solid red. Later checks read back its size and its colour.
	 */
	static Bitmap red() {
		Bitmap image = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		return image;
	}

	@Test
	public void neighboursRowOpensHisProfileWithRoommates() throws Exception {
		MainScreen main = register("0503330001", "1", "1").get();
		// The profile later shows 2 and 6 as floor and apartment, the first two values passed
		// here.
		neighbourJoins("2", "6", "0503330002", "1");
		// The neighbour only appears on the main screen after this reload. idle lets the task
		// finish.
		new MainScreen.ReloadDataFromServerSTATICAsync().execute(app);
		idle();

		// Each floor has its own heading row, so with two apartments on different floors the
		// neighbour's row is index 3.
		click(row(main, 3).findViewById(R.id.enterProfileButton));
		ApartmentProfile profile = next(main, ApartmentProfile.class).get();

		assertEquals("Cohen", ((TextView) profile.findViewById(R.id.apartmentName)).getText().toString());
		assertEquals("2", ((TextView) profile.findViewById(R.id.floor)).getText().toString());
		assertEquals("6", ((TextView) profile.findViewById(R.id.apartment)).getText().toString());
		assertEquals("On holiday", ((TextView) profile.findViewById(R.id.status)).getText().toString());
		assertTrue(((RadioButton) profile.findViewById(R.id.renter)).isChecked());
		assertEquals("Noa ", ((TextView) profile.findViewById(R.id.userNameView)).getText().toString());
		assertEquals("34 Nurse", ((TextView) profile.findViewById(R.id.userAgeNOccupationView)).getText().toString());
		assertEquals("Chess", ((TextView) profile.findViewById(R.id.hobbiesView)).getText().toString());
	}

	@Test
	public void editedProfileIsSavedRedrawnAndShownToANeighbour() throws Exception {
		MainScreen main = register("0503330003", "1", "1").get();
		String myApartmentID = MainScreen.myApartmentID;
		// The invite lets the second phone later register into this building and see the edited
		// profile.
		neighbour("tag", "invite_user", "buildingID", MainScreen.myBuildingID, "phone", "0503330004", "apartmentID", "");

		click(row(main, 1).findViewById(R.id.enterProfileButton));
		// The started intent is only peeked, so it stays in place for next. The copy kept here is
		// what returnResult answers.
		Intent started = shadowOf(main).peekNextStartedActivity();
		ApartmentProfileEdit edit = next(main, ApartmentProfileEdit.class).get();
		((EditText) edit.findViewById(R.id.apartmentName)).setText("Levi family");
		((EditText) edit.findViewById(R.id.status)).setText("Back at 8");
		((Spinner) edit.findViewById(R.id.spinner1)).setSelection(2);
		((RadioButton) edit.findViewById(R.id.owner)).setChecked(true);
		// Tapping the image starts a picker for a result. The test answers it with a content URI
		// whose stream is the red PNG.
		click(edit, R.id.imgView);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red().compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picture = Uri.parse("content://media/external/images/media/1");
		shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		click(edit, R.id.savebutton);
		returnResult(main, started, edit);

		assertEquals("Levi family", text(row(main, 1), R.id.apartmentNameView));
		// The server holds the name with its space turned into a plus sign.
		assertEquals("Levi+family", server.apartments.get(myApartmentID).get("apartment_name"));

		newDevice();
		MainScreen neighbours = register("0503330004", "1", "2").get();
		// Row 1 on the second device is the first user's apartment. Spinner position 2 arrives as
		// pets 2 and the owner radio as is_owner 1.
		Apartment mine = (Apartment) MainScreen.myBuildingRows.get(1);
		assertEquals(myApartmentID, mine.getApartmentID());
		assertEquals("Back at 8", text(row(neighbours, 1), R.id.apartmnetStatusView));
		assertEquals("2", mine.getPets());
		assertEquals("1", mine.getIs_owner());
		int shown = ((BitmapDrawable) ((ImageView) row(neighbours, 1).findViewById(R.id.apartmentImageView)).getDrawable())
				.getBitmap().getPixel(8, 8);
		// Compression and scaling may shift the colour slightly, so the centre pixel only has to
		// be strongly red.
		assertTrue(Color.red(shown) > 200 && Color.green(shown) < 60 && Color.blue(shown) < 60);
	}

	@Test
	public void imagesSetOnApartmentsAndUsersComeBackFromGetImage() {
		Apartment apartment = new Apartment("1", "2", "3", "4", "0501", "2");
		apartment.setImage(red());
		User user = new User("2", "1", "Noa", "0501", "1");
		user.setImage(red());

		assertEquals(16, apartment.getImage().getWidth());
		assertEquals(16, user.getImage().getHeight());
	}

	@Test
	public void addRoommateInvitesAContactIntoYourApartment() throws Exception {
		// A stub contacts provider supplies one contact, so a contact pick returns the name and
		// phone set below.
		Robolectric.setupContentProvider(MainScreenTest.Contacts.class, ContactsContract.AUTHORITY);
		MainScreenTest.Contacts.name = "Roomie";
		MainScreenTest.Contacts.phone = "0503330006";
		MainScreen main = register("0503330005", "4", "9").get();
		String myApartmentID = MainScreen.myApartmentID;

		click(row(main, 1).findViewById(R.id.enterProfileButton));
		Intent started = shadowOf(main).peekNextStartedActivity();
		ApartmentProfileEdit edit = next(main, ApartmentProfileEdit.class).get();
		// The add-roommate button finishes the edit screen with a result, which makes the main
		// screen start a contact pick.
		click(edit, R.id.addRoomateButton);
		returnResult(main, started, edit);
		MainScreenTest.pickContact(main);

		// The invite goes out as an SMS. Registering that phone on a new device with the same
		// floor and apartment then lands in the same apartment.
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("Your roomate"));
		newDevice();
		register("0503330006", "4", "9");
		assertEquals(myApartmentID, MainScreen.myApartmentID);
	}
}
