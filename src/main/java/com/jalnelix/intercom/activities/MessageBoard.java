/*
 * Lists the shared board rows, MainScreen.mbData.data, through one adapter that draws topics,
 * comments and reply boxes according to the row type. Every write, whether a new topic, a reply or
 * a topic delete, runs the server call and a reload from the local database in one background
 * task, then notifies the adapter on the main thread. The activity clears MainScreen's new-message
 * count when created and flags itself in MainScreen while it is in the foreground.
 */
package com.jalnelix.intercom.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnelix.intercom.R;
import com.jalnelix.intercom.ReplayElement;
import com.jalnelix.intercom.RowElement;
import com.jalnelix.intercom.dbsync.ActionsHandler;
import com.jalnelix.intercom.mbComment;
import com.jalnelix.intercom.mbTopic;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The building's message board: MainScreen.mbData's topics, their comments and a reply row for
 * each topic.
 */
public class MessageBoard extends Activity {

	/**
	 * Static so that the static reloadAndRefresh can notify it; each onCreate replaces it with a
	 * fresh adapter.
	 */
	private static BaseAdapter mbListAdapter;
	private Context appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_board);
		appContext = getApplicationContext();
		// Opening the board counts as reading every new message.
		MainScreen.newMessageCount = 0;

		mbListAdapter = new MBListAdapter();
		((ListView) findViewById(R.id.mbList)).setAdapter(mbListAdapter);

		findViewById(R.id.addTopicButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View promptView = getLayoutInflater().inflate(R.layout.write_new_topic_dialog_layout, null);
				final EditText topicText = (EditText) promptView.findViewById(R.id.newTopicTxt);
				new AlertDialog.Builder(MessageBoard.this).setView(promptView)
						.setPositiveButton("Post", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// A new topic gets the current date as both its created and its
								// modified date.
								String currentDate = currentDate();
								final mbTopic newTopic = new mbTopic(MainScreen.myApartment.getApartmentID(),
										MainScreen.myApartment.getApartment_name(), currentDate, currentDate,
										topicText.getText().toString());
								// The topic id is generated on the device before sending, and the
								// topic is tagged with the user's building.
								newTopic.setTopicID(newTopic.generateUniqueTopicID());
								newTopic.setBuildingID(MainScreen.myBuildingID);
								sendAndRedraw(new Runnable() {
									public void run() {
										new ActionsHandler(appContext).addmbTopic(newTopic);
									}
								});
							}
						}).setNegativeButton("Cancel", null).show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on resume and cleared on pause, so the flag is true only while the board is visible.
		MainScreen.mMessageBoardIsInForegroundMode = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MainScreen.mMessageBoardIsInForegroundMode = false;
	}

	private static String currentDate() {
		// Day, month and two-digit year, each zero-padded and dot-separated, in the device's
		// default time zone.
		return new SimpleDateFormat("dd.MM.yy").format(Calendar.getInstance().getTime());
	}

	/**
	 * Runs a server call off the main thread, then reloads the board from the local database and
	 * redraws it.
	 */
	private void sendAndRedraw(final Runnable serverCall) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The reload follows the server call in the same task, so it runs only after the
				// call returns.
				serverCall.run();
				MainScreen.loadLocalTopicsForMB(appContext);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// notifyDataSetChanged runs in onPostExecute, on the main thread, as list adapters
				// require.
				mbListAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * Fetches the board from the server off the main thread, then redraws it.
	 */
	public static void reloadAndRefresh(Context context) {
		new AsyncTask<Context, Void, Void>() {
			@Override
			protected Void doInBackground(Context... appContext) {
				// Unlike sendAndRedraw, this loads from the server rather than from the local
				// database.
				MainScreen.loadMessageBoardDataFromServer(appContext[0]);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The redraw goes through the static adapter, so it reaches the most recently
				// created board.
				mbListAdapter.notifyDataSetChanged();
			}
		}.execute(context);
	}

	class MBListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the shared list live, so a reload shows up at the next notifyDataSetChanged.
			return MainScreen.mbData.data.size();
		}

		@Override
		public Object getItem(int position) {
			return MainScreen.mbData.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			RowElement currentRowElement = MainScreen.mbData.data.get(position);
			// Topic and comment headlines are tested by type, and any other row is cast to
			// ReplayElement, so the list must hold only these three kinds.
			if (currentRowElement.getType() == RowElement.RowType.MB_TOPIC_HEADLINE)
				return drawTopic(inflater, (mbTopic) currentRowElement, parent);
			if (currentRowElement.getType() == RowElement.RowType.MB_COMMENT_HEADLINE) {
				mbComment comment = (mbComment) currentRowElement;
				View row = inflater.inflate(R.layout.comment_layout, parent, false);
				((TextView) row.findViewById(R.id.AuthorNameView)).setText(comment.getAuthorApartmentName() + ":");
				((TextView) row.findViewById(R.id.commentData)).setText(comment.getMessageData());
				return row;
			}
			return drawReplay(inflater, (ReplayElement) currentRowElement, parent);
		}

		private View drawTopic(LayoutInflater inflater, final mbTopic topic, ViewGroup parent) {
			View row = inflater.inflate(R.layout.topic_layout, parent, false);
			((TextView) row.findViewById(R.id.AuthorNameView)).setText(topic.getAuthorApartmentName());
			((TextView) row.findViewById(R.id.createdDateView)).setText(topic.getCreatedDate());
			((TextView) row.findViewById(R.id.topicData)).setText(topic.getMessageData());
			View deleteButton = row.findViewById(R.id.deleteButton);
			// Only the author's apartment gets a working delete button; on other topics the button
			// is removed from the layout.
			if (MainScreen.myApartmentID.equals(topic.getAuthorApartmentID())) {
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deleting marks the topic with delete flag "1" and sends it as an update
						// rather than removing it on the device.
						topic.setDelete("1");
						sendAndRedraw(new Runnable() {
							public void run() {
								new ActionsHandler(appContext).updatembTopicsOnServer(topic);
							}
						});
					}
				});
			} else {
				deleteButton.setVisibility(View.GONE);
			}
			return row;
		}

		private View drawReplay(LayoutInflater inflater, final ReplayElement replayElement, ViewGroup parent) {
			View row = inflater.inflate(R.layout.replay_layout, parent, false);
			final EditText replayMessage = (EditText) row.findViewById(R.id.replayCommentView);
			row.findViewById(R.id.stickItButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String replayMessageStr = replayMessage.getText().toString();
					// An empty reply is ignored; whitespace alone still counts as text.
					if (replayMessageStr.length() != 0) {
						final mbComment newComment = new mbComment(MainScreen.myApartment.getApartmentID(),
								MainScreen.myApartment.getApartment_name(), null, replayMessageStr);
						// The comment is tied to the topic of the reply row it was typed in.
						newComment.setTopicID(replayElement.getTopicID());
						newComment.setBuildingID(MainScreen.myBuildingID);
						newComment.setCreatedDate(currentDate());
						// The box is cleared before sending, so a second tap finds it empty and
						// sends nothing.
						replayMessage.setText("");
						sendAndRedraw(new Runnable() {
							public void run() {
								new ActionsHandler(appContext).addmbComment(newComment);
							}
						});
					}
				}
			});
			return row;
		}
	}
}
