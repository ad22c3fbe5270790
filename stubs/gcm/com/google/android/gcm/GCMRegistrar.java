/*
 * Stand-in for Google's push client library (GCMRegistrar), which no registry that these machines
 * reach serves, and whose push service can't be had here. It keeps the registration state in the
 * app's preferences and plays the push service's part on register: it makes a registration id and
 * hands it to the app's <package>.GCMIntentService as a registration intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PREFS = "com.google.android.gcm";
	private static final String REG_ID = "regId";
	private static final String ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The saved registration id, or "" before one was made. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(REG_ID, regId).commit();
	}

	public static void register(Context context, String... senderIds) {
		deliver(context, new Intent(REGISTRATION_ACTION).putExtra("registration_id",
				senderIds[0] + ":" + UUID.randomUUID()));
	}

	public static void unregister(Context context) {
		deliver(context, new Intent(REGISTRATION_ACTION).putExtra("unregistered",
				getRegistrationId(context)));
	}

	private static void deliver(Context context, Intent intent) {
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(ON_SERVER, flag).commit();
	}

	public static void onDestroy(Context context) {
	}
}
