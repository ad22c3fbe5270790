/*
 * Adds edit actions to the editable profile that the parent fills. Tapping the photo starts the
 * gallery picker. Save copies the fields back into the shared apartment object and then finishes.
 * An extra row at the end lets the caller add a roommate. A picked image is only held and
 * previewed until save, so leaving without saving keeps the apartment's old image.
 */
package com.jalnelix.intercom.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnelix.intercom.R;

import java.io.FileNotFoundException;

/**
 * Edits your own apartment, MainScreen.myApartment, in place. Save ends with RESULT_OK, after
 * which MainScreen sends it to the server; adding a roommate ends with RESULT_FIRST_USER and the
 * apartment's id.
 */
public class ApartmentProfileEdit extends ApartmentProfile {

	private static final int PICK_IMAGE_REQUEST_CODE = 3;
	private Bitmap pickedImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.imgView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE_REQUEST_CODE);
			}
		});

		findViewById(R.id.savebutton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				apartment.setApartment_name(((TextView) findViewById(R.id.apartmentName)).getText().toString());
				apartment.setDynamic_status(((TextView) findViewById(R.id.status)).getText().toString());
				// The spinner position is stored as its decimal string, the form the parent parses
				// back.
				apartment.setPets(String.valueOf(((Spinner) findViewById(R.id.spinner1)).getSelectedItemPosition()));
				// Ownership is kept as "1" for owner and "0" for renter.
				apartment.setIs_owner(((RadioButton) findViewById(R.id.owner)).isChecked() ? "1" : "0");
				if (pickedImage != null)
					apartment.setImage(pickedImage);
				setResult(RESULT_OK);
				finish();
			}
		});

		// Added after the roommate rows the parent inflated, so it sits at the end of the list.
		View addRoomateRow = getLayoutInflater().inflate(R.layout.add_user_headline_layout, roomatesView, false);
		addRoomateRow.findViewById(R.id.addRoomateButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_FIRST_USER, new Intent().putExtra("apartmentID", apartment.getApartmentID()));
				finish();
			}
		});
		roomatesView.addView(addRoomateRow);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes and cancelled picks change nothing.
		if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
			try {
				// If opening the returned content URI fails, pickedImage stays as it was.
				pickedImage = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// Only a decoded bitmap replaces the preview.
			if (pickedImage != null)
				((ImageView) findViewById(R.id.imgView)).setImageBitmap(pickedImage);
		}
	}
}
