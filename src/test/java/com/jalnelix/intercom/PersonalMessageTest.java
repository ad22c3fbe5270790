/*
 * Checks the two private conversation screens. Each screen is built directly with Robolectric
 * after registering, its rows are read to see which side each message sits on, and send is pressed
 * to add a message. side() reduces a row's gravity to its horizontal part so it can be compared
 * with LEFT or RIGHT.
 */
package com.jalnelix.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalnelix.intercom.activities.PersonalMessage;
import com.jalnelix.intercom.activities.PersonalMessageScreen;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PersonalMessageTest extends AppTest {

	static int side(View row) {
		// Masking drops vertical bits, so a row set to RIGHT combined with CENTER_VERTICAL still
		// compares equal to RIGHT.
		return ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	@Test
	public void personalMessageShowsTheConversationAndAddsYourMessages() throws Exception {
		register("0506660001", "1", "1");
		ActivityController<PersonalMessage> controller = Robolectric.buildActivity(PersonalMessage.class,
				new Intent(app, PersonalMessage.class).putExtra("apartment_name", "Cohen")).setup();
		// The screen is recreated before any check, so every assertion reads the rebuilt screen
		// with its family name extra.
		PersonalMessage screen = controller.recreate().get();

		assertEquals("Cohen", text(screen.getWindow().getDecorView(), R.id.familyName));
		// Before sending there are two rows. Your own message sits on the right and the other
		// family's on the left, each labelled with its author and a colon.
		assertEquals(2, listRows(screen, R.id.pmList));
		assertEquals("My Home:", text(listRow(screen, R.id.pmList, 0), R.id.AuthorNameView));
		assertEquals(Gravity.RIGHT, side(listRow(screen, R.id.pmList, 0)));
		assertEquals("Cohen:", text(listRow(screen, R.id.pmList, 1), R.id.AuthorNameView));
		assertEquals(Gravity.LEFT, side(listRow(screen, R.id.pmList, 1)));

		EditText field = (EditText) screen.findViewById(R.id.replayCommentView);
		field.setText("See you at 7");
		click(screen, R.id.stickItButton);
		assertEquals(3, listRows(screen, R.id.pmList));
		assertEquals("See you at 7", text(listRow(screen, R.id.pmList, 2), R.id.topicData));
		assertEquals(Gravity.RIGHT, side(listRow(screen, R.id.pmList, 2)));
		// Sending clears the field, so pressing send again with it empty adds no row.
		assertEquals("", field.getText().toString());

		click(screen, R.id.stickItButton);
		assertEquals(3, listRows(screen, R.id.pmList));
	}

	@Test
	public void conversationScreenAlternatesSidesSendsAndGoesBack() throws Exception {
		register("0506660002", "1", "1");
		// Conversation's static title and message list are filled before the screen is built, and
		// the screen shows them when created.
		Conversation.currentTitle = R.string.app_name;
		Conversation.ndata.clear();
		Conversation.ndata.addAll(Arrays.asList("Can you lend me sugar?", "Sure!"));
		PersonalMessageScreen screen = Robolectric.buildActivity(PersonalMessageScreen.class).setup().get();

		assertEquals(app.getString(R.string.app_name), screen.getTitle().toString());
		// Rows alternate sides by position: row 0 on the left, row 1 on the right.
		assertEquals(Gravity.LEFT, side(listRow(screen, R.id.myList, 0)));
		assertEquals("Sure!", text(listRow(screen, R.id.myList, 1), R.id.text));
		assertEquals(Gravity.RIGHT, side(listRow(screen, R.id.myList, 1)));

		EditText field = (EditText) screen.findViewById(R.id.editText1);
		field.setText("Thanks");
		// The send button is reached as the second child of the field's parent layout, not by id.
		click(((ViewGroup) field.getParent()).getChildAt(1));
		assertEquals(3, listRows(screen, R.id.myList));
		assertEquals("Thanks", text(listRow(screen, R.id.myList, 2), R.id.text));
		assertEquals("", field.getText().toString());

		click(screen, R.id.btnBack);
		// Back finishes the screen.
		assertTrue(screen.isFinishing());
	}
}
