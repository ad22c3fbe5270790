/*
 * Fills one profile layout from an Apartment's fields and adds a headline row for each roommate to
 * the profile list. The is_editable extra chooses both the layout and where the apartment comes
 * from. In read-only mode the spinner and radio buttons are disabled. Subclasses reuse apartment
 * and roomatesView after this onCreate returns.
 */
package com.jalnelix.intercom.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnelix.intercom.Apartment;
import com.jalnelix.intercom.R;
import com.jalnelix.intercom.User;

/**
 * Shows an apartment of MainScreen.myBuildingRows, picked by the "position" extra, with its
 * roommates. ApartmentProfileEdit shows your own apartment on the editable layout.
 */
public class ApartmentProfile extends Activity {

	protected Apartment apartment;
	protected LinearLayout roomatesView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isEditable = getIntent().getBooleanExtra("is_editable", false);
		if (isEditable) {
			setContentView(R.layout.activity_apartment_profile_edit);
			apartment = MainScreen.myApartment;
		} else {
			setContentView(R.layout.activity_apartment_profile);
			// The position indexes the shared building rows list, and the row there must be an
			// Apartment for the cast to succeed; a missing extra picks the first row.
			apartment = (Apartment) MainScreen.myBuildingRows.get(getIntent().getIntExtra("position", 0));
		}

		((TextView) findViewById(R.id.apartmentName)).setText(apartment.getApartment_name());
		((TextView) findViewById(R.id.floor)).setText(apartment.getFloor_number());
		((TextView) findViewById(R.id.apartment)).setText(apartment.getDoor_number());
		((TextView) findViewById(R.id.status)).setText(apartment.getDynamic_status());
		showImage((ImageView) findViewById(R.id.imgView), apartment.getImage(), R.drawable.familydef);

		Spinner petsView = (Spinner) findViewById(R.id.spinner1);
		// Pets is stored as the spinner index in string form, so it must parse as an int within
		// the spinner's item range.
		petsView.setSelection(Integer.parseInt(apartment.getPets()));
		petsView.setEnabled(isEditable);
		RadioButton ownerView = (RadioButton) findViewById(R.id.owner);
		RadioButton renterView = (RadioButton) findViewById(R.id.renter);
		ownerView.setChecked("1".equals(apartment.getIs_owner()));
		// Exactly one radio button ends up checked: any is_owner other than "1" shows renter.
		renterView.setChecked(!ownerView.isChecked());
		ownerView.setEnabled(isEditable);
		renterView.setEnabled(isEditable);

		roomatesView = (LinearLayout) findViewById(R.id.profileLinear);
		LayoutInflater inflater = getLayoutInflater();
		for (User roomate : apartment.getRoomates()) {
			// Inflating with the parent but without attaching gives the row the list's layout
			// parameters; addView then attaches it.
			View row = inflater.inflate(R.layout.user_headline_layout, roomatesView, false);
			showImage((ImageView) row.findViewById(R.id.userImageView), roomate.getImage(), R.drawable.userdef);
			((TextView) row.findViewById(R.id.userNameView)).setText(roomate.getFirst_Name() + " " + roomate.getLast_name());
			((TextView) row.findViewById(R.id.userAgeNOccupationView)).setText(roomate.getAge() + " " + roomate.getOccupation());
			((TextView) row.findViewById(R.id.hobbiesView)).setText(roomate.getHobbies());
			roomatesView.addView(row);
		}
	}

	/**
	 * Falls back to the given drawable resource when the bitmap is null.
	 */
	protected static void showImage(ImageView view, Bitmap image, int defaultImage) {
		if (image != null)
			view.setImageBitmap(image);
		else
			view.setImageResource(defaultImage);
	}
}
