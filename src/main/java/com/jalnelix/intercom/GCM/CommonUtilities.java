package com.jalnelix.intercom.GCM;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

	/**
	 * Broadcasts a message to MainScreen, which shows it while it is alive.
	 */
	public static void displayMessage(Context context, String message) {
		// The action and the "message" key must match what MainScreen's receiver filters and
		// reads.
		Intent intent = new Intent("com.jalnelix.intercom.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}
}
