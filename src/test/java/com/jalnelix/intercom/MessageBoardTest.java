/*
 * Drives the building message board from the main screen: tests register a user, open the board,
 * post topics through the add dialog and reply from a row. They then check the rows shown, what
 * the server recorded, and what a second device sees after registering as an invited neighbour.
 * Rows list a topic, then its comments, then its reply field. Right after one topic is posted, row
 * 1 is therefore that topic's reply row. PushTest also reads board rows through the static helpers
 * here.
 */
package com.jalnelix.intercom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.jalnelix.intercom.activities.MainScreen;
import com.jalnelix.intercom.activities.MessageBoard;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessageBoardTest extends AppTest {

	static View boardRow(Activity board, int position) {
		return listRow(board, R.id.mbList, position);
	}

	static int boardRows(Activity board) {
		return listRows(board, R.id.mbList);
	}

	/**
	 * Registers the phone with fixed second and third arguments, presses the board button and
	 * follows the screen it started.
	 */
	MessageBoard openBoard(String phone) throws Exception {
		MainScreen main = register(phone, "1", "1").get();
		click(main, R.id.messageBoardButton);
		return next(main, MessageBoard.class).get();
	}

	/**
	 * Reads the newest dialog, so it must run right after the add button opens it. The text is set
	 * before the positive button is pressed so the posted topic carries it.
	 */
	static void postTopic(Activity board, String text) {
		click(board, R.id.addTopicButton);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.newTopicTxt)).setText(text);
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/**
	 * replyRow must be the row holding the reply field. With one topic and no comments that is row
	 * 1.
	 */
	static void reply(Activity board, int replyRow, String text) {
		View row = boardRow(board, replyRow);
		((EditText) row.findViewById(R.id.replayCommentView)).setText(text);
		click(row.findViewById(R.id.stickItButton));
	}

	@Test
	public void topicsAndRepliesReachTheServerTheBoardAndANeighboursBoard() throws Exception {
		MainScreen main = register("0504440001", "1", "1").get();
		String buildingID = MainScreen.myBuildingID;
		neighbour("tag", "invite_user", "buildingID", buildingID, "phone", "0504440002", "apartmentID", "",
				"gcm_register_id", "push-2");
		// Preset to 2 so the check after opening shows that opening the board resets the unread
		// count to zero.
		MainScreen.newMessageCount = 2;
		click(main, R.id.messageBoardButton);
		MessageBoard board = next(main, MessageBoard.class).get();
		assertEquals(0, MainScreen.newMessageCount);

		postTopic(board, "Elevator fixed");
		reply(board, 1, "Great news");

		// One topic, one comment and the reply row give three rows, with the comment between the
		// topic and the reply row.
		assertEquals(3, boardRows(board));
		assertEquals("Elevator fixed", text(boardRow(board, 0), R.id.topicData));
		assertEquals("Great news", text(boardRow(board, 1), R.id.commentData));
		// The last recorded push goes to the push id given with the invite above, so the invited
		// neighbour is the one told of the comment.
		Map<String, String> push = server.pushes.get(server.pushes.size() - 1);
		assertEquals("push-2", push.get("gcm_register_id"));
		assertEquals("neighbor posted new comment", push.get("messageType"));
		assertEquals("My Home has commented on post in your building's message board", push.get("messageText"));

		// A fresh device registers the invited phone and must load the same topic and comment from
		// the server.
		newDevice();
		MainScreen neighbours = register("0504440002", "2", "2").get();
		click(neighbours, R.id.messageBoardButton);
		MessageBoard neighboursBoard = next(neighbours, MessageBoard.class).get();
		assertEquals(3, boardRows(neighboursBoard));
		assertEquals("Elevator fixed", text(boardRow(neighboursBoard, 0), R.id.topicData));
		assertEquals("Great news", text(boardRow(neighboursBoard, 1), R.id.commentData));
		// The delete button is hidden on a topic the viewer did not post.
		assertEquals(View.GONE, boardRow(neighboursBoard, 0).findViewById(R.id.deleteButton).getVisibility());
	}

	@Test
	public void emptyReplySendsNothingAndYourOwnTopicCanBeDeleted() throws Exception {
		MessageBoard board = openBoard("0504440003");
		postTopic(board, "Keys");
		// Counted after the topic is posted, so only the reply could change it.
		int comments = server.comments.size();

		reply(board, 1, "");
		assertEquals(comments, server.comments.size());
		// Still two rows, the topic and its reply row, because an empty reply adds no comment.
		assertEquals(2, boardRows(board));

		// Deleting the only topic removes both its row and its reply row.
		click(boardRow(board, 0).findViewById(R.id.deleteButton));
		assertEquals(0, boardRows(board));
		// The loop keeps the last value the server's topic map yields. The deleted topic is kept
		// there, flagged with deletedMessage 1, instead of being dropped.
		Map<String, String> topic = null;
		for (Map<String, String> each : server.topics.values())
			topic = each;
		assertEquals("Keys", topic.get("messageData"));
		assertEquals("1", topic.get("deletedMessage"));
	}

	@Test
	public void boardShowsTheNewestTopicFirstAfterAReload() throws Exception {
		MessageBoard board = openBoard("0504440004");
		postTopic(board, "First");
		neighbour("tag", "addMBTopic", "topicID", "neighbour-topic-1", "buildingID", MainScreen.myBuildingID,
				"apartmentID", "other", "apartment_name", "Cohen", "createdDate", "01.01.27", "deletedMessage", "0",
				"messageData", "Second");

		// The reload fetches the topic added through neighbour. idle lets queued work finish
		// before the rows are read.
		MessageBoard.reloadAndRefresh(app);
		idle();

		// The newer topic sits at row 0. The older one is at row 2, after the newer topic's reply
		// row.
		assertEquals("Second", text(boardRow(board, 0), R.id.topicData));
		assertEquals("First", text(boardRow(board, 2), R.id.topicData));
	}
}
