/*
 * Receives GCM push events and turns them into app updates. On registration it stores the new id
 * on MainScreen.myUser, sends the user to the server and marks the device registered only if that
 * call returns a user. For each message, the messageType extra picks what to reload. When
 * MainScreen is in the foreground the reload runs at once; otherwise flags on MainScreen are set
 * so the screen reloads when it becomes active, and some types also post a notification. It reads
 * and writes MainScreen's static flags, counter and badge view, and puts badge updates on the main
 * thread.
 */
package com.jalnelix.intercom;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.jalnelix.intercom.GCM.AlertDialogManager;
import com.jalnelix.intercom.GCM.CommonUtilities;
import com.jalnelix.intercom.activities.MainScreen;
import com.jalnelix.intercom.activities.MessageBoard;
import com.jalnelix.intercom.dbsync.ActionsHandler;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	AlertDialogManager alert = new AlertDialogManager();

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		MainScreen.myUser.setGCM_registerID(registrationId);
		ActionsHandler actionHandler = new ActionsHandler(context);
		// A null result means the server update failed, so the device is not marked as registered
		// on the server.
		User result = actionHandler.updateUserOnServer(MainScreen.myUser);

		if (result != null) { // we need to set it only when the action succeeded
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
		return;
	}

	/**
	 * Method called on device un registred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {

		Log.i(TAG, "Device unregistered");
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		// The type must equal one of the literals below exactly; any other value matches no branch
		// and nothing happens.
		String messageType = intent.getExtras().getString("messageType");
		String messageText = intent.getExtras().getString("messageText");
		
		// A new task object is made for each message, and each is executed at most once in the
		// branches below.
		MainScreen.ReloadDataFromServerSTATICAsync reloadApartmentsListTask = new MainScreen.ReloadDataFromServerSTATICAsync();
		MainScreen.ReloadHomeStatusFromServerSTATICAsync reloadApartmentsHomeStatusTask = new MainScreen.ReloadHomeStatusFromServerSTATICAsync();
		MainScreen.ReloadBuildingNameFromServerSTATICAsync reloadBuildingNameTask = new MainScreen.ReloadBuildingNameFromServerSTATICAsync();
		
		// A profile change reloads the apartment list now, or defers it through
		// mReloadScreenWhenActive.
		if (messageType.equals("neighbor updated his apartment profile")) {
			if (MainScreen.mIsInForegroundMode) {
				if (!reloadApartmentsListTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					reloadApartmentsListTask.execute(context);
				}
			} else {
				MainScreen.mReloadScreenWhenActive = true;
			}
		} else if (messageType.equals("neighbor joined your building")) {
			if (MainScreen.mIsInForegroundMode) {
				if (!reloadApartmentsListTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					reloadApartmentsListTask.execute(context);
				}
				CommonUtilities.displayMessage(context, messageText);
			} else {
				MainScreen.mReloadScreenWhenActive = true;
				generateNotification(context, messageText);
			}
		} else if (messageType.equals("neighbor updated his apartment home status")) {
			if (MainScreen.mIsInForegroundMode) {
				if (!reloadApartmentsHomeStatusTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					reloadApartmentsHomeStatusTask.execute(context);
				}
			}
			else
			{
				MainScreen.mReloadScreenWhenActive = true;
			}
		} else if (messageType.equals("neighbor updated building name")) {
				if (MainScreen.mIsInForegroundMode) {
					if (!reloadBuildingNameTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
						reloadBuildingNameTask.execute(context);
					}
				}
				else
				{
					MainScreen.mReloadScreenWhenActive = true;
				}
			} else if (messageType.equals("neighbor update his user profile")) {
				if (MainScreen.mIsInForegroundMode) {
					ActionsHandler actionHandler = new ActionsHandler(context);
					actionHandler.updateUsersFromServer(MainScreen.myBuildingID, false);
			}
		} else if ((messageType.equals("neighbor posted new topic")) || (messageType.equals("neighbor posted new comment"))) {
			if (MainScreen.mIsInForegroundMode)
			{
				MainScreen.loadMessageBoardDataFromServerAsyncTask(context);
				
			} else if (MainScreen.mMessageBoardIsInForegroundMode)
			{
				MessageBoard.reloadAndRefresh(context);
				
			} else {
				// we display notification here
				MainScreen.mReloadmbTopicsWhenActive = true;
				generateNotification(context, messageText);
			}
			// The counter rises in all three cases, e.g. the third post gives a badge reading "3".
			MainScreen.newMessageCount++;
			// The badge is a view, so its update is posted to the main looper instead of being
			// made on the service's worker thread.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					MainScreen.newMessageTikView.setVisibility(View.VISIBLE);
					MainScreen.newMessageTikView.setText(String.valueOf(MainScreen.newMessageCount));
				}
			});
		} else if ((messageType.equals("neighbor deleted a topic"))) {
			// A deleted topic reloads the board whether or not any screen is in the foreground.
			MainScreen.loadMessageBoardDataFromServerAsyncTask(context);
		}
	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		// The total is put into the gcm_deleted text.
		String message = getString(R.string.gcm_deleted, total);
		CommonUtilities.displayMessage(context, message);
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		// The base class decides whether the operation is retried.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, String message) {
		// build basic notification using support-v4 library
		String title = context.getString(R.string.app_name);
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(title)
		        .setContentText(message);
		
		// CLEAR_TOP with SINGLE_TOP brings an existing MainScreen to the top instead of stacking a
		// new copy.
		Intent notificationIntent = new Intent(context, MainScreen.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		        Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Builds the back stack from MainScreen's declared parent activities, so Back from the
		// opened screen follows that chain.
		stackBuilder.addParentStack(MainScreen.class);

		// Adds the Intent to be fired by the TaskStackBuilder to create the back stack
		stackBuilder.addNextIntent(notificationIntent);
		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );

		// Sets the Intent as the content of the notification
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the one before it instead of adding
		// another.
		mNotificationManager.notify(0, mBuilder.build());
	}
	
}
