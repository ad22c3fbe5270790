/*
 * Routes the launch by two saved flags: a registered user goes straight to MainScreen, a user
 * whose PIN was already sent resumes at the PIN form, and anyone else gets the phone form. Sending
 * the PIN and verifying it both run in AsyncTasks. The phone form saves the PIN hash and the
 * entered phone, floor and door to shared preferences, and the PIN step reads them back from
 * there, so the two steps can span a restart.
 */
package com.jalnelix.intercom.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnelix.intercom.NetworkErrorException;
import com.jalnelix.intercom.Preferences;
import com.jalnelix.intercom.R;
import com.jalnelix.intercom.dbsync.ActionsHandler;
import com.jalnelix.intercom.smsmanager.SmsHandler;

/**
 * The launcher: opens MainScreen for a registered user, else registers by phone, floor and
 * apartment, verified by an SMS PIN (activity_login, then activity_pincode_verify).
 */
public class Login extends Activity {

	private SharedPreferences prefs;
	/**
	 * The activity itself, captured for the background tasks that need a Context.
	 */
	private final Context appContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);

		// Registered is checked before PIN-sent, so a user with both flags never sees the PIN
		// form.
		if (prefs.getBoolean(Preferences.USER_REGISTERED_PREFS, false)) {
			openMainScreen();
			return;
		}
		if (prefs.getBoolean(Preferences.PIN_CODE_SENT_TO_USER, false)) {
			showPINStep();
			return;
		}

		setContentView(R.layout.activity_login);
		findViewById(R.id.continuePhoneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three fields are read before the null test, so each empty field gets its own
				// error mark in a single tap.
				final String phone = requiredText(R.id.phoneNumber);
				final String floor = requiredText(R.id.floorNumber);
				final String door = requiredText(R.id.apartmentNumber);
				if (phone == null || floor == null || door == null)
					return;
				// The checkbox sets a static, process-wide flag before the PIN is sent.
				Preferences.PHONE_NUMBER_VERIFICATION_OVERRIDE = ((CheckBox) findViewById(R.id.verificationOverrideCheckBox)).isChecked();

				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						try {
							return new SmsHandler().sendPINCode(phone, appContext);
						} catch (NetworkErrorException e) {
							return null;
						}
					}

					@Override
					protected void onPostExecute(String hash) {
						// A null hash, as after a network error, keeps the phone form up for
						// another try.
						if (hash == null) {
							((EditText) findViewById(R.id.phoneNumber)).setError("The PIN could not be sent, please try again");
							return;
						}
						// commit writes synchronously, so the PIN-sent flag is stored before the
						// form switches.
						prefs.edit().putString(Preferences.PIN_HASH_CODE, hash)
								.putBoolean(Preferences.PIN_CODE_SENT_TO_USER, true)
								.putString(Preferences.KEY_PHONE, phone)
								.putString(Preferences.KEY_FLOOR_NUMBER, floor)
								.putString(Preferences.KEY_DOOR_NUMBER, door).commit();
						showPINStep();
					}
				}.execute();
			}
		});
	}

	/**
	 * The field's text, or null after marking an empty field as required.
	 */
	private String requiredText(int fieldId) {
		EditText field = (EditText) findViewById(fieldId);
		String text = field.getText().toString().trim();
		if (text.length() != 0)
			return text;
		field.setError(getString(R.string.error_field_required));
		return null;
	}

	private void showPINStep() {
		setContentView(R.layout.activity_pincode_verify);
		findViewById(R.id.verifyPINButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String pin = ((EditText) findViewById(R.id.pinCodeText)).getText().toString();
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						String phone = prefs.getString(Preferences.KEY_PHONE, "");
						// A wrong PIN stops here, before registration, so nothing is sent to the
						// server.
						if (!new SmsHandler().verifyPINCode(phone, prefs.getString(Preferences.PIN_HASH_CODE, ""), pin))
							return "Wrong PIN code, please try again";
						// Registration uses the phone, floor and door saved at the first step; a
						// null reply counts as failure.
						if (new ActionsHandler(appContext).RegisterationData(phone,
								prefs.getString(Preferences.KEY_FLOOR_NUMBER, ""),
								prefs.getString(Preferences.KEY_DOOR_NUMBER, "")) == null)
							return "Registration failed, please try again";
						return null;
					}

					@Override
					protected void onPostExecute(String error) {
						// A null error means both checks passed.
						if (error == null)
							openMainScreen();
						else
							((TextView) findViewById(R.id.verificationMessage)).setText(error);
					}
				}.execute();
			}
		});
	}

	private void openMainScreen() {
		// finish keeps Login off the back stack, so pressing back from MainScreen does not return
		// here.
		startActivity(new Intent(this, MainScreen.class));
		finish();
	}
}
