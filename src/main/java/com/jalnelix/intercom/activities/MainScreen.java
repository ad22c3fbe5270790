/*
 * Runs the building's main screen: a list of floors and apartments with calling, inviting,
 * home-status and profile actions, plus a background refresh of message board data. onCreate reads
 * the saved ids, loads the user from the local database, draws the list from local rows and then
 * starts server reloads. Those reloads run as AsyncTasks that replace the static myBuildingRows
 * and call notifyDataSetChanged on the static adapter, so the list must be built before any of
 * them finishes. Much state (ids, building, apartment, message board data, reload flags) lives in
 * public static fields shared by every instance and by the static tasks. Turning on home status
 * can start a location listener whose first fix becomes a proximity alert that later updates the
 * apartment's status.
 */
package com.jalnelix.intercom.activities;

import static com.jalnelix.intercom.Apartment.LocationStatus.AT_HOME;
import static com.jalnelix.intercom.Apartment.LocationStatus.NOT_HOME;
import static com.jalnelix.intercom.RowElement.RowType.APARTMENT_HEADLINE;
import static com.jalnelix.intercom.RowElement.RowType.FLOOR_HEADLINE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;
import com.jalnelix.intercom.Apartment;
import com.jalnelix.intercom.Building;
import com.jalnelix.intercom.FloorElement;
import com.jalnelix.intercom.GCM.AlertDialogManager;
import com.jalnelix.intercom.GCM.ConnectionDetector;
import com.jalnelix.intercom.GCM.WakeLocker;
import com.jalnelix.intercom.MBData;
import com.jalnelix.intercom.Preferences;
import com.jalnelix.intercom.R;
import com.jalnelix.intercom.ReplayElement;
import com.jalnelix.intercom.RowElement;
import com.jalnelix.intercom.RowElement.RowType;
import com.jalnelix.intercom.User;
import com.jalnelix.intercom.dbsync.ActionsHandler;
import com.jalnelix.intercom.dbsync.DatabaseHandler;
import com.jalnelix.intercom.mbComment;
import com.jalnelix.intercom.mbTopic;

import java.util.ArrayList;

public class MainScreen extends Activity {

	/**
	 * Starts as an empty string, unlike the other ids, but onCreate overwrites it from
	 * preferences, where a missing key yields null.
	 */
	public static String myBuildingID = "";
	public static String myApartmentID;
	/**
	 * Text for the building sign; onCreate shows whatever value is already here, and the rename
	 * dialog and ReloadBuildingNameFromServerSTATICAsync update it.
	 */
	public static String buildingName;

	private ListView apartmentList;
	private String myUserID;

	/**
	 * Static, so turnOnNewMessageTik and turnOffNewMessageTik need onCreate to have found the view
	 * first.
	 */
	public static TextView newMessageTikView;

	private Button mInviteButton;
	private SharedPreferences prefs;
	/**
	 * Set as a side effect of drawing the user's own apartment row; the profile update and
	 * proximity receiver act on this object.
	 */
	public static Apartment myApartment;
	int myApartmentPositionInList;
	private LocationManager mLocationManager;
	private LocationListener getLocationListener;
	private ProximityIntentReceiver proximityReceiver;
	public static Building myBuilding;
	public static User myUser;
	private String invitedApartmentID;
	/**
	 * Flat list of floor headlines and apartments that the adapter reads by position; refreshes
	 * replace the whole list and then notify the adapter.
	 */
	public static ArrayList<RowElement> myBuildingRows;

	public static myListAdapter apartmentsListAdapter;
	private ActionsHandler actionsHandler;
	static TextView houseSignView;

	ConnectionDetector connectionDetector;
	/**
	 * Saved to preferences under "newMessageCount" in onDestroy and read back in onCreate; any
	 * value above zero shows the badge with that number.
	 */
	public static int newMessageCount;

	public static boolean mIsInForegroundMode;
	public static boolean mMessageBoardIsInForegroundMode;
	/**
	 * When set, the next onResume reloads apartments, users and the building name;
	 * ReloadDataFromServerSTATICAsync also clears it.
	 */
	public static boolean mReloadScreenWhenActive;
	public static boolean mReloadmbTopicsWhenActive;
	public static boolean mReloadmbCommentsWhenActive;

	final Context appContext = this;

	/**
	 * A new task is created before each run because an AsyncTask instance can be executed only
	 * once.
	 */
	private ReloadDataFromServerSTATICAsync reloadDataFromServerTask;
	/**
	 * Used as the request code for both building and cancelling the proximity PendingIntent, so
	 * both calls produce matching intents.
	 */
	private int pending_intent_unique_id = 100;
	AlertDialogManager alert = new AlertDialogManager();

	/**
	 * Request codes that onActivityResult uses to tell the profile screen's result from the
	 * contact picker's.
	 */
	private final int APARTMENT_PROFILE_REQUEST_CODE = 8;
	private final int PICK_CONTACT_REQUEST_CODE = 14;
	private final int ADD_ROOMATE_REQUEST_CODE = 1831;
	public static MBData mbData;
	public final Activity mainActivityVar = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		setContentView(R.layout.intercom_screen);

		// Find the new message indicator on this screen.
		newMessageTikView = (TextView) findViewById(R.id.tikView);

		// Paired with unregisterReceiver in onDestroy; the receiver only shows the broadcast's
		// "message" extra as a toast.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.jalnelix.intercom.DISPLAY_MESSAGE"));

		// Get an actions handler to handle the activity database actions
		actionsHandler = new ActionsHandler(getApplicationContext());

		// These static flags are reset on every creation, so reload requests made before this
		// point are dropped.
		mIsInForegroundMode = false;
		mMessageBoardIsInForegroundMode = false;

		mReloadScreenWhenActive = false;
		mReloadmbTopicsWhenActive = false;
		mReloadmbCommentsWhenActive = false;

		Button messageBoardBtn = (Button) findViewById(R.id.messageBoardButton);
		messageBoardBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves to next screen
				Intent openMessageBoardIntent = new Intent(MainScreen.this,
						MessageBoard.class);
				startActivity(openMessageBoardIntent);
			}
		});

		// Preferences hold the apartment, building and user ids, the message count, registration
		// flags and the saved proximity alert id.
		prefs = getSharedPreferences("com.jalnelix.intercom", Context.MODE_PRIVATE);

		myApartmentID = prefs.getString("apartmentID", null);
		myBuildingID = prefs.getString("buildingID", null);
		myUserID = prefs.getString("uid", null);
		newMessageCount = prefs.getInt("newMessageCount", 0);

		// Example: a stored count of 3 shows the badge with "3"; a count of 0 hides it.
		if (newMessageCount > 0)
			turnOnNewMessageTik();
		else
			turnOffNewMessageTik();

		// The dialog does not stop onCreate, so it returns after forgetUser.
		if (myUserID == null) {
			alert.showAlertDialog(MainScreen.this, "Internal Error",
					"Please try again", false);
			MainScreen.this.forgetUser();
			return;
		}

		// Without a local record of the saved user id the screen cannot work, so it logs out the
		// same way as a missing id.
		myUser = actionsHandler.getUserFromLocalDB(myUserID);
		if (myUser == null) {
			alert.showAlertDialog(MainScreen.this, "Internal Error",
					"Please try again", false);
			MainScreen.this.forgetUser();
			return;
		}

		mInviteButton = (Button) findViewById(R.id.inviteButton);
		mInviteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteNeighours();
			}
		});

		houseSignView = (TextView) findViewById(R.id.houseSignView);
		// buildingName is static and may still be null here;
		// ReloadBuildingNameFromServerSTATICAsync fills it in once a server reload runs.
		houseSignView.setText(buildingName);
		houseSignView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater li = LayoutInflater.from(appContext);
				View promptsView = li.inflate(R.layout.custom_dialog_layout,
						null);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						appContext);

				// set the dialog layout to the alert dialog builder
				alertDialogBuilder.setView(promptsView);

				final EditText userInput = (EditText) promptsView
						.findViewById(R.id.editTextDialogUserInput);

				// Pre-fills the editor with the current sign text so the user edits it rather than
				// retyping it.
				userInput.setText(houseSignView.getText());

				// set dialog message
				alertDialogBuilder
						.setCancelable(false)
						.setPositiveButton("Save",
								new onBuildingNameChangedListener(appContext,
										userInput))
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				// Position the dialog at the top of the screen
				WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();

				wmlp.gravity = Gravity.TOP;
				// With TOP gravity the y value is an offset from the top edge, so the dialog sits
				// 80 pixels below it.
				wmlp.y = 80; // y position

				alertDialog.show();
			}
		});

		// Load main screen data
		loadNeighboursList();

		// Builds mbData from local topics right away, so the message board has content before any
		// server fetch.
		loadLocalTopicsForMB(appContext);

		reloadDataFromServerTask = new ReloadDataFromServerSTATICAsync();

		connectionDetector = new ConnectionDetector(getApplicationContext());
		// The server reload is skipped when offline; the list then shows only local data until a
		// later resume with mReloadScreenWhenActive set.
		if (connectionDetector.isConnectingToInternet()) {
			// Get the neighbours from the server
			reloadDataFromServerTask.execute(appContext);
		}

		new RegisterOnGCM().execute(getApplicationContext());

	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsInForegroundMode = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Flag read elsewhere to tell whether this screen is visible, for example when deciding to
		// reload now or at the next resume.
		mIsInForegroundMode = true;

		if (mReloadScreenWhenActive) {
			reloadDataFromServerTask = new ReloadDataFromServerSTATICAsync();
			// Get the neighbours from the server
			reloadDataFromServerTask.execute(appContext);
			mReloadScreenWhenActive = false;
			new ReloadBuildingNameFromServerSTATICAsync().execute(appContext);
		}

		// Either flag leads to a message board reload here, and the unconditional call at the end
		// of this method loads it as well.
		if (mReloadmbTopicsWhenActive) {
			mReloadmbTopicsWhenActive = false;
			loadMessageBoardDataFromServerAsyncTask(appContext);
		}

		if (mReloadmbCommentsWhenActive) {
			mReloadmbCommentsWhenActive = false;
			loadMessageBoardDataFromServerAsyncTask(appContext);
		}

		if (newMessageCount > 0)
			turnOnNewMessageTik();
		else
			turnOffNewMessageTik();

		// Every resume refetches topics and comments in the background and rebuilds mbData from
		// the local database.
		loadMessageBoardDataFromServerAsyncTask(appContext);
	}

	@Override
	protected void onDestroy() {
		// All steps share one try block, so the first exception skips every remaining step;
		// forgetUser also calls this method before finish, so the steps can run a second time on
		// the same instance.
		try {
			prefs.edit()
					.putInt("newMessageCount", MainScreen.newMessageCount)
					.commit();
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);
			GCMRegistrar.unregister(getApplicationContext());
			GCMRegistrar.onDestroy(this);
			removeLocationAlert();
		} catch (Exception e) {
			// Nothing big to do here...
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate our menu which can gather user input for selection
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.intercom_screen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to true for the two handled items; any other item goes to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_forgot_user:
			forgetUser();
			break;
		case R.id.menu_about:
			Intent NextScreenIntent = new Intent(this, About.class);
			startActivity(NextScreenIntent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Logs out: clears the push id on the server, removes the home alert, wipes local data, resets
	 * the registration flags and closes the screen.
	 */
	public void forgetUser() {
		Toast.makeText(MainScreen.this, "Loging out...", Toast.LENGTH_LONG)
				.show();

		// Send the user to the server with empty GCM_registrationID
		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {

				// Runs concurrently with eraseLocalDB below; it uses the in-memory myUser rather
				// than the database record.
				ActionsHandler actionHandler = new ActionsHandler(appContext);
				// Clears the push ID on the server. This mutates the shared myUser from a worker
				// thread; with no local user there is none to clear.
				if (MainScreen.myUser != null) {
					MainScreen.myUser.setGCM_registerID("");
					actionHandler.updateUserOnServer(MainScreen.myUser);
				}

				return null;
			}

		}.execute();

		removeLocationAlert();
		eraseLocalDB();

		// Get shared preferences
		SharedPreferences prefs = getSharedPreferences("com.jalnelix.intercom",
				Context.MODE_PRIVATE);

		// Mark as not registered
		GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);

		// Clearing these flags means the next launch goes through registration and the PIN step
		// again.
		prefs.edit().putBoolean("user_registered", false).commit();
		prefs.edit().putBoolean("PIN_CDOE_SENT_TO_USER", false).commit();

		// Indicate to android that App is closing
		onDestroy();
		finish();
	}

	public void eraseLocalDB() {
		DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
		dbHandler.eraseLocalDBData();
	}

	/**
	 * Builds the adapter once; later refreshes only swap myBuildingRows and notify this adapter,
	 * as reloadNeighboursList does.
	 */
	public void loadNeighboursList() {

		// Find the ListView resource.
		apartmentList = (ListView) findViewById(R.id.apartmentsListView);
		// Rows come from the local database, so this shows cached data until a server reload
		// replaces them.
		myBuildingRows = actionsHandler.getBuildingRows();
		apartmentsListAdapter = new myListAdapter();

		apartmentList.setAdapter(apartmentsListAdapter);
		apartmentList.setCacheColorHint(Color.TRANSPARENT);
		apartmentList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

	}

	/**
	 * Requires loadNeighboursList to have run first, since it reuses the adapter that method
	 * creates.
	 */
	public void reloadNeighboursList() {
		myBuildingRows = actionsHandler.getBuildingRows();

		apartmentsListAdapter.notifyDataSetChanged();
	}

	/**
	 * The picked contact comes back in onActivityResult under PICK_CONTACT_REQUEST_CODE;
	 * invitedApartmentID decides whether it is a neighbour or a roommate invite.
	 */
	public void inviteNeighours() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, PICK_CONTACT_REQUEST_CODE);
	}

	public void turnOffNewMessageTik() {
		newMessageTikView.setVisibility(View.INVISIBLE);
	}

	public void turnOnNewMessageTik() {
		newMessageTikView.setVisibility(View.VISIBLE);
		newMessageTikView.setText(String.valueOf(newMessageCount));
	}

	/**
	 * Static so background tasks can call it; it needs onCreate to have set houseSignView.
	 */
	public static void refreshBuildingNameSign() {
		houseSignView.setText(buildingName);

	}

	/**
	 * Adapter over the static myBuildingRows: each row's type picks a floor headline, an apartment
	 * row, or an empty row for any other type.
	 */
	class myListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public myListAdapter() {

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated for every call and convertView is not reused, so each
			// listener below binds to the row object for this exact position.
			inflater = getLayoutInflater();
			RowElement currentRowElement = myBuildingRows.get(position);
			RowType currentRowType = currentRowElement.getType();

			if (currentRowType == FLOOR_HEADLINE) {
				int currentFloorNumber = ((FloorElement) currentRowElement)
						.getFloorNumber();
				return drawFloor(currentFloorNumber, parent);
			} else if (currentRowType == APARTMENT_HEADLINE) {
				Apartment apartment = (Apartment) currentRowElement;
				return drawApartment(apartment, parent, position);
			} else {
				return inflater.inflate(R.layout.empty_headline_layout, parent,
						false);
			}
		}

		private View drawApartment(final Apartment apartment,
				ViewGroup parent, final int position) {
			View row;

			// The row for your own apartment sets the static myApartment and its position as a
			// side effect of drawing. Throws if myApartmentID is null.
			if ((myApartmentID.equals(apartment.getApartmentID()))) {

				myApartment = apartment;
				MainScreen.this.myApartmentPositionInList = position;

				row = inflater.inflate(R.layout.my_apartment_headline_layout,
						parent, false);

				ToggleButton homeButton = (ToggleButton) row
						.findViewById(R.id.homeButton);

				// Sets the state before attaching the listener, so drawing the row does not
				// trigger a status update to the server.
				homeButton.setChecked((myApartment.getHomeStatus() == AT_HOME));

				homeButton
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {

								// Checked stores "1" and unchecked stores "2"; the location alert
								// is added or removed only while
								// Preferences.LOCATION_SERVICE_ENABLE is on.
								if (isChecked) {
									apartment.setIs_home("1");
									if (Preferences.LOCATION_SERVICE_ENABLE)
										MainScreen.this.addLocationAlert();
								} else {
									apartment.setIs_home("2");
									if (Preferences.LOCATION_SERVICE_ENABLE)
										MainScreen.this.removeLocationAlert();
								}

								// The new status is sent to the server in the background; this row
								// keeps the toggled state until the list is redrawn.
								UpdateApartmentStatusAsync updateApartmentStatusTask = new UpdateApartmentStatusAsync();
								updateApartmentStatusTask
										.execute(new Apartment[] { apartment });

							}
						});

			} else {
				row = inflater.inflate(R.layout.apartment_headline_layout,
						parent, false);

				Button buzzButton = (Button) row.findViewById(R.id.buzzButton);
				// The buzz button is labelled with the door number and places a phone call to the
				// apartment's phone when pressed.
				buzzButton.setText(apartment.getDoor_number());

				ImageView homeSign = (ImageView) row
						.findViewById(R.id.homeSignView);
				// Three icons: green for AT_HOME, grey for NOT_HOME, and light grey for any other
				// status.
				if (apartment.getHomeStatus() == AT_HOME)
					homeSign.setImageResource(R.drawable.greenhouse2);
				else if (apartment.getHomeStatus() == NOT_HOME)
					homeSign.setImageResource(R.drawable.greyhouse2);
				else
					homeSign.setImageResource(R.drawable.lightgreyhouse);

				buzzButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent
								.setData(Uri.parse("tel:"
										+ apartment.getApartmentPhone()));
						startActivity(callIntent);
					}
				});
			}

			TextView apName = (TextView) row.findViewById(R.id.apartmentNameView);
			apName.setText(apartment.getApartment_name());

			String apStatus = apartment.getDynamic_status();
			TextView apStatusView = (TextView) row.findViewById(R.id.apartmnetStatusView);
			apStatusView.setText(apStatus);
						

			Button enterProfileButton = (Button) row
					.findViewById(R.id.enterProfileButton);
			enterProfileButton.setVisibility(View.VISIBLE);
			enterProfileButton.setBackgroundColor(Color.TRANSPARENT);
			// The button is made visible and transparent so it acts as an invisible tap area over
			// the row.
			enterProfileButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openApartmentProfile(apartment, position);
				}
			});

			ImageView apartmentImageView = (ImageView) row.findViewById(R.id.apartmentImageView);
			Bitmap apartmentBitmap = apartment.getImage();
			// Falls back to a default picture when the apartment has no image.
			if (apartmentBitmap != null)
				apartmentImageView.setImageBitmap(apartmentBitmap);
			else
				apartmentImageView.setImageResource(R.drawable.familydef);
			return row;
		}

		/**
		 * Adds an English ordinal suffix: 1 gives "1st", 2 gives "2nd", 3 gives "3rd", and every
		 * other number, such as 4 or 12, gives "4th" or "12th".
		 */
		private View drawFloor(int currentFloorNumber, ViewGroup parent) {
			String floorHeadlineText;
			switch (currentFloorNumber) {
			case 1:
				floorHeadlineText = currentFloorNumber + "st";
				break;
			case 2:
				floorHeadlineText = currentFloorNumber + "nd";
				break;
			case 3:
				floorHeadlineText = currentFloorNumber + "rd";
				break;
			default:
				floorHeadlineText = currentFloorNumber + "th";
			}

			View row = inflater.inflate(R.layout.floor_headline_layout, parent,
					false);

			TextView floor = (TextView) row.findViewById(R.id.floorHeadlineView);
			floor.setText(floorHeadlineText);
			return row;
		}

		@Override
		public int getCount() {
			return myBuildingRows.size();
		}

		/**
		 * Neither method is backed by data; rows are read from myBuildingRows directly in getView.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

	}

	/**
	 * Handles the rename dialog's Save button: the sign changes at once and the new name is stored
	 * and sent from a background thread.
	 */
	private class onBuildingNameChangedListener implements
			DialogInterface.OnClickListener {
		Context appContext;
		EditText userInput;

		public onBuildingNameChangedListener(Context context,
				EditText userInput) {
			appContext = context;
			this.userInput = userInput;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Hide the soft keyboard
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard belongs to the dialog's field; the screen may have no focused view.
			inputManager.hideSoftInputFromWindow(userInput
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			String newBuildingName = userInput.getText().toString();
			houseSignView.setText(newBuildingName);

			// Save the new building name on the server
			new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... params) {
					ActionsHandler actionHandler = new ActionsHandler(
							onBuildingNameChangedListener.this.appContext);
					// Updates the static myBuilding and buildingName before sending the building
					// to the server, so later readers see the new name.
					myBuilding.setBuildingName(params[0]);
					buildingName = params[0];
					actionHandler.updateBuilding(myBuilding);
					return null;
				}
			}.execute(newBuildingName);
		}
	}

	/**
	 * Own apartment opens the edit screen and waits for its result; any other apartment opens a
	 * read-only profile with no result. Both receive the row position in myBuildingRows.
	 */
	public void openApartmentProfile(Apartment apartment, int position) {
		if (myApartmentID.equals(apartment.getApartmentID())) {
			Intent NextScreenIntent = new Intent(this,
					ApartmentProfileEdit.class);
			NextScreenIntent.putExtra("is_editable", true);
			NextScreenIntent.putExtra("position", position);
			startActivityForResult(NextScreenIntent,
					APARTMENT_PROFILE_REQUEST_CODE);
			return;
		}

		Intent NextScreenIntent = new Intent(this, ApartmentProfile.class);
		NextScreenIntent.putExtra("is_editable", false);
		NextScreenIntent.putExtra("position", position);

		startActivity(NextScreenIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case APARTMENT_PROFILE_REQUEST_CODE:
			// RESULT_OK redraws the list and pushes myApartment to the server; RESULT_FIRST_USER
			// starts a roommate invite for the apartment id returned by the profile screen.
			if (resultCode == RESULT_OK) // if profile was edited
			{
				apartmentsListAdapter.notifyDataSetChanged();
				new UpdateProfileAndReloadAsync().execute();

			} else if (resultCode == RESULT_FIRST_USER) { // a roommate should be invited
				invitedApartmentID = data.getExtras().getString("apartmentID");
				inviteNeighours();
			}
			break;
		case PICK_CONTACT_REQUEST_CODE:
			// The name stays empty and the number null unless a contact is picked and has a phone;
			// only a non-empty number leads to an invitation.
			String cName = "", cPhoneNumber = null;

			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				Cursor c = managedQuery(contactData, null, null, null, null);

				if (c.moveToFirst()) {
					// Getting contact ID
					String contactId = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

					// Getting contact phone number
					String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					if (hasPhone.equalsIgnoreCase("1")) {
						// Takes only the first phone row of the contact and reads its "data1"
						// column as the number.
						Cursor phones = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
								new String[] { contactId }, null);
						phones.moveToFirst();
						cPhoneNumber = phones.getString(phones
								.getColumnIndex("data1"));
						phones.close();
					}
					// Getting contact name
					cName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				}
			}

			if (cPhoneNumber != null && !cPhoneNumber.equals("")) {
				try {
					SendInvitationAsync sendInvitationTask;
					String notifiyUserInvitationMSG;

					// Removes separators, then replaces a leading "+972" with "0". Example: "+972
					// (3) 555-0000" loses "-", spaces and brackets to become "+97235550000", then
					// "035550000".
					cPhoneNumber = cPhoneNumber.replace("-", "")
							.replace(" ", "").replace("(", "").replace(")", "")
							.replace("+972", "0");

					// sends the message with details
					sendInvitationTask = new SendInvitationAsync();

					sendInvitationTask
							.execute(new String[] { cName, cPhoneNumber });

					// The message depends on whether a roommate invite was pending when the picker
					// returned.
					if (invitedApartmentID == null)
						notifiyUserInvitationMSG = cName
								+ " was invited to your building";
					else
						notifiyUserInvitationMSG = cName
								+ " was invited to your apartment";

					Toast.makeText(appContext, notifiyUserInvitationMSG,
							Toast.LENGTH_LONG).show();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends the invitation SMS, records the invited user, then starts a reload from the server.
	 * Parameters are the contact name and the cleaned phone number, in that order.
	 */
	public class SendInvitationAsync extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			String infoTitle;
			String contactName = params[0];
			String contactPhone = params[1];
			SmsManager smsManager = SmsManager.getDefault();

			// A pending apartment id means the contact is invited as a roommate; otherwise as a
			// neighbour of the building.
			if (invitedApartmentID != null) {
				infoTitle = "roomate";
			} else {
				infoTitle = "neighbour";
			}

			smsManager.sendTextMessage(contactPhone, null, "Your " + infoTitle
					+ " has invited you to use Mobile Intercom!\n"
					+ "Get the app at http://app-download.example/get", null, null);

			// Save the invited user
			ActionsHandler actionHandler = new ActionsHandler(
					getApplicationContext());
			// The invited user carries the pending apartment id (null for a building invite) and
			// this building's id.
			User invitedUser = new User(invitedApartmentID, myBuildingID,
					contactName, contactPhone, null);
			// Cleared before inviteUser, so the check below is always false and the list is not
			// reloaded from here.
			invitedApartmentID = null;
			actionHandler.inviteUser(invitedUser);
			// Reload local data from Server
			new ReloadDataFromServerSTATICAsync()
					.execute(getApplicationContext());
			if (invitedApartmentID != null) {
				myBuildingRows = actionsHandler.getBuildingRows();
				apartmentsListAdapter.notifyDataSetChanged();
			}
			return null;
		}
	}

	/**
	 * Sends one apartment's home status to the server; callers pass exactly one apartment.
	 */
	public class UpdateApartmentStatusAsync extends
			AsyncTask<Apartment, Void, Void> {

		@Override
		protected Void doInBackground(Apartment... params) {

			ActionsHandler actionsHandler = new ActionsHandler(
					getApplicationContext());
			actionsHandler.updateApartmentHomeStatus(params[0]);
			return null;

		}
	}

	/**
	 * Pushes the static myApartment to the server in the background; nothing is redrawn
	 * afterwards.
	 */
	public class UpdateProfileAndReloadAsync extends
			AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			ActionsHandler actionsHandler = new ActionsHandler(
					getApplicationContext());
			// Sends the static myApartment, which is set when the own apartment row is drawn, so
			// the profile screen must edit that same object.
			actionsHandler.updateApartment(myApartment);
			return null;
		}

		@Override
		protected void onPostExecute(Void newDataExist) {

		}
	}

	/**
	 * Static so it holds no reference to the activity; it reads MainScreen.myBuildingID and
	 * publishes results through the static rows and adapter.
	 */
	public static class ReloadDataFromServerSTATICAsync extends
			AsyncTask<Context, Void, Boolean> {
		ActionsHandler actionsHandler;

		@Override
		protected Boolean doInBackground(Context... appContext) {
			String buildingID = MainScreen.myBuildingID;
			actionsHandler = new ActionsHandler(appContext[0]);

			// Load data from the server
			boolean newUsersRecieved = actionsHandler.updateUsersFromServer(
					buildingID, false);
			boolean newApartmentsRecieved = actionsHandler
					.updateApartmentsFromServer(buildingID, true);
			// Clears the flag so a resume that comes after this reload does not start the same
			// reload again.
			mReloadScreenWhenActive = false;

			// Return true if new data was received
			if (newUsersRecieved || newApartmentsRecieved)
				return true;

			return false;
		}

		@Override
		protected void onPostExecute(Boolean newDataExist) {
			// Runs on the main thread and reads rows through the handler created in
			// doInBackground; apartmentsListAdapter must already exist.
			if (newDataExist) {
				myBuildingRows = actionsHandler.getBuildingRows();

				apartmentsListAdapter.notifyDataSetChanged();

			}
		}
	}

	/**
	 * Fetches the building by the static id and returns its name; onPostExecute copies it to
	 * buildingName, to myBuilding when that is set, and to the sign.
	 */
	public static class ReloadBuildingNameFromServerSTATICAsync extends
			AsyncTask<Context, Void, String> {
		ActionsHandler actionsHandler;
		Building building;

		@Override
		protected String doInBackground(Context... appContext) {
			String buildingID = myBuildingID;
			actionsHandler = new ActionsHandler(appContext[0]);

			// Load data from the server
			building = actionsHandler.getBuildingByBuildingID(buildingID);

			return building.getBuildingName();
		}

		@Override
		protected void onPostExecute(String newBuildingName) {
			buildingName = newBuildingName;
			if (myBuilding != null)
				myBuilding.setBuildingName(newBuildingName);
			houseSignView.setText(newBuildingName);
		}
	}

	/**
	 * Refreshes only the apartments' home statuses and redraws the list when the handler reports a
	 * change.
	 */
	public static class ReloadHomeStatusFromServerSTATICAsync extends
			AsyncTask<Context, Void, Boolean> {
		ActionsHandler actionsHandler;

		@Override
		protected Boolean doInBackground(Context... appContext) {
			String buildingID = myBuildingID;
			actionsHandler = new ActionsHandler(appContext[0]);

			// Load data from the server
			boolean newApartmentsRecieved = actionsHandler
					.updateApartmentsHomeStatusFromServer(buildingID);

			// Return true if new data was received
			return newApartmentsRecieved;
		}

		@Override
		protected void onPostExecute(Boolean newDataExist) {
			if (newDataExist) {
				myBuildingRows = actionsHandler.getBuildingRows();
				apartmentsListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows pushed messages as a toast while briefly holding a wake lock so the device screen
	 * wakes for it.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");

			// Waking up mobile if it is sleeping
			WakeLocker.acquire(getApplicationContext());

			// Showing received message
			Toast.makeText(getApplicationContext(),
					"New Message: " + newMessage, Toast.LENGTH_LONG).show();

			// Releasing wake lock
			WakeLocker.release();
		}
	};

	/**
	 * Undoes every part of addLocationAlert: the pending location listener, the proximity receiver
	 * and the stored proximity alert.
	 */
	public void removeLocationAlert() {

		if (getLocationListener != null) {
			// getLocationListener is set only after mLocationManager is assigned in
			// addLocationAlert, so the manager is not null here.
			mLocationManager.removeUpdates(getLocationListener);
		}

		// The receiver of the home alert goes with it.
		if (proximityReceiver != null) {
			unregisterReceiver(proximityReceiver);
			proximityReceiver = null;
		}

		// The saved key marks that an alert exists; a PendingIntent with the same request code and
		// action is rebuilt so removeProximityAlert matches the one that was added.
		if (prefs.contains("ProxAlertUNIQUEID")) {
			LocationManager mLocationManager;
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			final String PROX_ALERT_INTENT = "android.intent.action.PROXIMITY_ALERT";

			Intent anIntent = new Intent(PROX_ALERT_INTENT);

			PendingIntent operation = PendingIntent.getBroadcast(
					getApplicationContext(), pending_intent_unique_id,
					anIntent, 0);

			mLocationManager.removeProximityAlert(operation);
			prefs.edit().remove("ProxAlertUNIQUEID").commit();

		}
	}

	/**
	 * Waits for one location fix and registers a proximity alert around it as the home position;
	 * the receiver then reports entering or leaving.
	 */
	public void addLocationAlert() {

		Toast.makeText(getApplicationContext(), "Locating your home... ",
				Toast.LENGTH_LONG).show();

		// Clears any earlier listener, receiver and alert first, so at most one alert and one
		// receiver are active.
		removeLocationAlert();

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		final int ONE_SECOND = 1000;
		final int ONE_METER = 1;

		/* Adds a proximity alert at the current location and removes the GPS listener */
		getLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// A negative expiration keeps the proximity alert registered until it is removed.
				long PROX_ALERT_EXPIRATION = -1; // Should never expire
				Double latitudeProxAlert = location.getLatitude();
				Double longitudeProxAlert = location.getLongitude();
				Toast.makeText(getApplicationContext(),
						"Current Location found", Toast.LENGTH_LONG).show();

				final String PROX_ALERT_INTENT = "android.intent.action.PROXIMITY_ALERT";

				Intent intent = new Intent(PROX_ALERT_INTENT);

				PendingIntent proximityIntent = PendingIntent.getBroadcast(
						getApplicationContext(), pending_intent_unique_id,
						intent, 0);

				mLocationManager.addProximityAlert(latitudeProxAlert,
						longitudeProxAlert, Preferences.HOME_RANGE,
						PROX_ALERT_EXPIRATION, proximityIntent);

				IntentFilter filter = new IntentFilter(PROX_ALERT_INTENT);

				// The field keeps the receiver so removeLocationAlert can unregister it.
				registerReceiver(proximityReceiver = new ProximityIntentReceiver(), filter);

				Toast.makeText(getApplicationContext(),
						"Proximity alert has been added to your home",
						Toast.LENGTH_LONG).show();

				// Saves the intent unique id in shared preferences
				prefs.edit()
						.putInt("ProxAlertUNIQUEID", pending_intent_unique_id)
						.commit();
				// Only the first fix is needed; clearing the field tells removeLocationAlert that
				// no listener is pending.
				mLocationManager.removeUpdates(this);
				getLocationListener = null;
			}

			@Override
			public void onProviderDisabled(String provider) {
				Toast.makeText(getApplicationContext(), "onProviderDisabled",
						Toast.LENGTH_LONG).show();
				// Losing the provider stops updates without adding an alert; the user has to
				// toggle home again to retry.
				mLocationManager.removeUpdates(this);
			}

			@Override
			public void onProviderEnabled(String provider) {
				Toast.makeText(getApplicationContext(), "onProviderEnabled",
						Toast.LENGTH_LONG).show();

			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				switch (status)

				{
				case LocationProvider.AVAILABLE:
					break;
				case LocationProvider.OUT_OF_SERVICE:
					Toast.makeText(getApplicationContext(),
							"Status Changed: Out of Service", Toast.LENGTH_SHORT)
							.show();
					mLocationManager.removeUpdates(this);
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					Toast.makeText(getApplicationContext(),
							"Status Changed: Temporarily Unavailable",
							Toast.LENGTH_SHORT).show();
					mLocationManager.removeUpdates(this);
					break;
				}

			}
		};
		// Only an enabled provider meeting fine accuracy is used; with none, nothing is requested
		// and no alert is added.
		String locationProvider = mLocationManager.getBestProvider(crit, true);
		if (locationProvider != null
				&& mLocationManager.isProviderEnabled(locationProvider)) {
			// Updates are requested at most every second and for movement of at least one meter;
			// the listener stops them after the first fix.
			mLocationManager.requestLocationUpdates(locationProvider,
					ONE_SECOND, ONE_METER, getLocationListener);
			mLocationManager.getLastKnownLocation(locationProvider);
		}
	}

	// Broadcast receiver that receives messages when proximity entering /
	// leaving intent is fired
	public class ProximityIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String key = LocationManager.KEY_PROXIMITY_ENTERING;
			Boolean entering = intent.getBooleanExtra(key, false);

			// Entering stores "1" and leaving stores "0" on myApartment, which must already be set
			// by drawing the own row.
			if (entering) {
				// If entered home state
				myApartment.setIs_home("1");
				Toast.makeText(getApplicationContext(),
						"You just enterd your home!", Toast.LENGTH_LONG).show();

			} else {
				// If left home state
				myApartment.setIs_home("0");
				Toast.makeText(getApplicationContext(),
						"You left your home...", Toast.LENGTH_LONG).show();
			}

			// Sends the change in the background and redraws the list at once from the updated
			// in-memory apartment.
			UpdateApartmentStatusAsync updateApartmentStatusTask = new UpdateApartmentStatusAsync();
			updateApartmentStatusTask.execute(new Apartment[] { myApartment });
			apartmentsListAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Keeps the device's push registration id and the server in step: it registers with the push
	 * service when no id is stored yet, and otherwise pushes myUser to the server unless the
	 * server is already marked registered with the same id.
	 */
	public class RegisterOnGCM extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... params) {

			Context applicationContext = params[0];

			final String regId = GCMRegistrar.getRegistrationId(applicationContext);

			if (regId.equals("")) {
				// Automatically registers application on startup.
				GCMRegistrar.register(applicationContext,
						"YOUR_GCM_SENDER_ID");
			} else {
				if (GCMRegistrar.isRegisteredOnServer(applicationContext)) {
					// Device is already registered on GCM,
					// so check that registration ID is the same in the server

					if (regId.equals(myUser.getGCM_registerID())) {
						// already registered in both places
						// so really we can finish the execution
						return null;
					}
				}
				// Else - device is registered in GCM but not in server
				// or the registration ID is different in server
				// then update the server with the current registration ID

				ActionsHandler actionHandler = new ActionsHandler(
						applicationContext);
				// The server is marked as registered only when the update returns a user.
				User user = actionHandler.updateUserOnServer(myUser);
				if (user != null) {
					GCMRegistrar.setRegisteredOnServer(applicationContext, true);
				}

			}
			return null;
		}

	}

	/**
	 * Runs loadMessageBoardDataFromServer off the main thread; the task returns null and its
	 * result is not used.
	 */
	public static void loadMessageBoardDataFromServerAsyncTask(Context appContext) {

		new AsyncTask<Context, Void, MBData>() {

			@Override
			protected MBData doInBackground(Context... appContext) {
				loadMessageBoardDataFromServer(appContext[0]);
				return null;
			}
		}.execute(appContext);

	}

	/**
	 * Fetches topics, then comments, for the static building id, then rebuilds mbData from the
	 * local database.
	 */
	public static void loadMessageBoardDataFromServer(Context appContext) {

		ActionsHandler actionHandler = new ActionsHandler(appContext);

		// Get new comments / topics from the server
		actionHandler.getmbTopicsFromServer(myBuildingID);
		actionHandler.getmbCommentsFromServer(myBuildingID);

		loadLocalTopicsForMB(appContext);

	}

	/**
	 * Flattens the building's topics into one list: each topic, then its comments, then a reply
	 * row with the topic id. Example: topic A with two comments and topic B with none gives A, a1,
	 * a2, reply(A), B, reply(B), six entries.
	 */
	public static void loadLocalTopicsForMB(Context appContext) {

		DatabaseHandler db = new DatabaseHandler(appContext);
		ArrayList<mbTopic> topicList = db.getAllmbTopicsInBuilding(myBuildingID);
		MBData tempmbData = new MBData();

		for (mbTopic currentTopic : topicList) {
			tempmbData.data.add(currentTopic);
			for (mbComment currentComment : currentTopic.getComments())
				tempmbData.data.add(currentComment);

			tempmbData.data.add(new ReplayElement(currentTopic.getTopicID()));
		}

		// The static field is replaced only after the whole list is built, so it never holds a
		// partly built list.
		mbData = tempmbData;
	}
}
