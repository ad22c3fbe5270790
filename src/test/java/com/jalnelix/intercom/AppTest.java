package com.jalnelix.intercom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnelix.intercom.activities.MainScreen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.IntercomServer;

/**
 * Runs the app against the server replacement, which the JVM's proxy settings point the app's
 * fixed hosts at, and trusts its certificate; the app's AsyncTasks run at once on the calling
 * thread, and graphics are real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	protected static IntercomServer server;
	protected Application app;

	@Before
	public void startApp() throws IOException {
		// The server, the JVM-wide proxy and the SSL settings are set up once per JVM and shared
		// by every test class.
		if (server == null) {
			// Port 0 takes any free port; the proxy is pointed at whichever port was chosen.
			server = new IntercomServer(0);
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(server.port()));
			// Every HTTPS connection in the JVM now trusts the replacement's certificate.
			HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl.getSocketFactory());
		}
		// Background work runs inline, but the results it posts to the main looper still need
		// idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// These statics outlive a test, so they are reset before each one.
		Preferences.PHONE_NUMBER_VERIFICATION_OVERRIDE = false;
		Preferences.LOCATION_SERVICE_ENABLE = true;
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the app as Android's launcher does, through the manifest's launcher intent. */
	protected ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is read from the manifest, so the tests follow whichever activity it names as
		// launcher.
		Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcherClass, launcher).setup();
	}

	/** Fills the launcher's first step and continues to the PIN step; returns the launcher. */
	protected Activity sendPIN(String phone, String floor, String door, boolean verificationOverride) throws Exception {
		Activity login = launch().get();
		type(login, R.id.phoneNumber, phone);
		type(login, R.id.floorNumber, floor);
		type(login, R.id.apartmentNumber, door);
		((CheckBox) login.findViewById(R.id.verificationOverrideCheckBox)).setChecked(verificationOverride);
		click(login, R.id.continuePhoneButton);
		return login;
	}

	/** Registers through the launcher with the PIN that the SMS brings; returns the MainScreen it opens. */
	protected ActivityController<MainScreen> register(String phone, String floor, String door) throws Exception {
		Activity login = sendPIN(phone, floor, door, false);
		// The server keys PINs by the international form, e.g. "0502220001" becomes
		// "00972502220001".
		type(login, R.id.pinCodeText, server.pinFor("00972" + phone.substring(1)));
		click(login, R.id.verifyPINButton);
		return next(login, MainScreen.class);
	}

	/** Creates the activity that from started last. */
	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> activityClass) {
		Intent started = shadowOf(from).getNextStartedActivity();
		// Fails, naming what did start (or null), unless the next started activity is the expected
		// class.
		if (started == null || !started.getComponent().getClassName().equals(activityClass.getName()))
			throw new AssertionError("expected " + activityClass.getSimpleName() + " to start, got " + started);
		return Robolectric.buildActivity(activityClass, started).setup();
	}

	protected static void type(Activity activity, int fieldId, String text) {
		((EditText) activity.findViewById(fieldId)).setText(text);
	}

	protected static void click(Activity activity, int viewId) {
		click(activity.findViewById(viewId));
	}

	protected static void click(View view) {
		view.performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A request of another device of the building, sent straight to the server. */
	protected static JSONObject neighbour(String... namesAndValues) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Arguments alternate name, value; an odd count throws at the last name.
		for (int i = 0; i < namesAndValues.length; i += 2)
			params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		return ServerComunicationHandler.getJSONFromUrlPOST("https://data-server.example/php-server-side/data-manager/", params, null);
	}

	/** Forgets this device's data, so that the next registration is another device's. */
	protected void newDevice() {
		// With the database and preferences gone, Login starts again at the first step.
		app.deleteDatabase(Preferences.DATABASE_NAME);
		app.getSharedPreferences(Preferences.PREFS_NAME, 0).edit().clear().commit();
	}

	static View listRow(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// Asks the adapter for a fresh view, so the row reflects current data without a layout
		// pass.
		return list.getAdapter().getView(position, null, list);
	}

	static int listRows(Activity activity, int listId) {
		return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
	}

	static View row(Activity main, int position) {
		return listRow(main, R.id.apartmentsListView, position);
	}

	static int rowCount(Activity main) {
		return listRows(main, R.id.apartmentsListView);
	}

	static String text(View row, int viewId) {
		return ((TextView) row.findViewById(viewId)).getText().toString();
	}

	/** A neighbour's device registers a new apartment in the building and returns its id. */
	static String neighbourJoins(String floor, String door, String phone, String isHome) throws Exception {
		String apartmentID = neighbour("tag", "addApartment", "buildingID", MainScreen.myBuildingID, "floor_number", floor,
				"door_number", door, "apartment_phone", phone, "is_home", isHome, "pets", "0", "is_owner", "0",
				"apartment_name", "Cohen", "dynamic_status", "On+holiday").getString("apartmentID");
		neighbour("tag", "register_user", "buildingID", MainScreen.myBuildingID, "apartmentID", apartmentID, "phone", phone,
				"first_name", "Noa", "age", "34", "occupation", "Nurse", "hobbies", "Chess");
		return apartmentID;
	}

	static int homeSign(View row) {
		// Home signs differ only by image, so the drawable's resource id is compared.
		return shadowOf(((ImageView) row.findViewById(R.id.homeSignView)).getDrawable()).getCreatedFromResId();
	}
}
