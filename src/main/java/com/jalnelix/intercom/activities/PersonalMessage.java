/*
 * Shows a two-party personal message thread with the apartment named in the launching intent, as a
 * chat-style list anchored to the bottom. onCreate seeds pmData with two sample messages and wires
 * the send button to append a right-side message stamped with the current date and time. It then
 * attaches MBListAdapter, which reads pmData by position on every getView and picks a left or
 * right bubble layout from each row's RowType. The adapter's helper methods rely on the inflater
 * field that getView sets first. Each handler that changes a backing list calls
 * notifyDataSetChanged afterwards so the list redraws.
 */
package com.jalnelix.intercom.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnelix.intercom.R;
import com.jalnelix.intercom.ReplayElement;
import com.jalnelix.intercom.RowElement;
import com.jalnelix.intercom.mbComment;
import com.jalnelix.intercom.mbTopic;
import com.jalnelix.intercom.pmMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PersonalMessage extends Activity {

	private ListView pmListView;
	private MBListAdapter pmListAdapter;
	private Context appContext;
	/**
	 * Backing list for the adapter: row position in the ListView equals the index here, and each
	 * element's RowType decides how the row is drawn.
	 */
	private ArrayList<RowElement> pmData;
	private String apartmentName; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_message);
		appContext = this;
		// The intent keeps its extras when the activity is recreated from saved state.
		Bundle extras = getIntent().getExtras();
		if (extras!=null){
			apartmentName = extras.getString("apartment_name");
			TextView familyName = (TextView) findViewById(R.id.familyName);
			familyName.setText(apartmentName);
		}
		// Read once and captured by the send listener below, so messages sent later carry this
		// name even if MainScreen.myApartment's name changes afterwards.
		final String myApartmentName = MainScreen.myApartment.getApartment_name();
		pmData = new ArrayList<RowElement>();
		pmData.add(new pmMessage("Hi, I see you're not home. When will you be so we can discuss fixing the elevator?", "234", (myApartmentName+":"), "20.03.13", "14:37", "234234",  RowElement.RowType.PM_RIGHT_HEADLINE));
		// When the activity is started without extras, apartmentName stays null and this row
		// shows "null:".
		pmData.add(new pmMessage("Hi, I think I'll be home around 18:00\nWe can meet in 19:00 in my place.\nsee you!", "234", (apartmentName+":"), "20.03.13", "14:30", "234234",  RowElement.RowType.PM_LEFT_HEADLINE));
		
		//Receive message from edittext and handle it
		Button replayButton = (Button) findViewById(R.id.stickItButton);
		final EditText replayView = (EditText) findViewById(R.id.replayCommentView);
		
		replayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newMessageData = replayView.getText().toString();  
				// Empty input is ignored: nothing is added, and the field and keyboard stay as
				// they are.
				if (newMessageData.length()!=0){
					replayView.setText("");
					// Each message carries the date and time it is sent at.
					String currentDate = new SimpleDateFormat("dd.MM.yy").format(Calendar.getInstance().getTime());
					// Pattern letter k gives the hour as 1-24, so a message sent five minutes
					// after midnight shows 24:05 rather than 00:05.
					String currentTime = new SimpleDateFormat("kk:mm").format(Calendar.getInstance().getTime());
					// Unlike the seeded rows, no colon is appended to the author name here.
					pmMessage newMessage = new pmMessage(newMessageData, MainScreen.myApartment.getApartmentID(), myApartmentName, currentDate, currentTime, "bla",  RowElement.RowType.PM_RIGHT_HEADLINE);
					pmData.add(newMessage);
					InputMethodManager inputManager = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE); 
					// The keyboard belongs to the field typed in; the screen may have no focused view.
					inputManager.hideSoftInputFromWindow(replayView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// Must follow the add so getCount sees the new size; transcript mode
					// ALWAYS_SCROLL then moves the list to the new bottom row.
					pmListAdapter.notifyDataSetChanged();
				}
			}
		});
		
		pmListView = (ListView)findViewById(R.id.pmList);
		// Assigned before any click can fire, so the send listener's use of pmListAdapter finds it
		// set.
		pmListAdapter = new MBListAdapter();
		pmListView.setAdapter(pmListAdapter);
		pmListView.setCacheColorHint(Color.TRANSPARENT);
		// Together with stack-from-bottom, this keeps a short thread pinned to the bottom edge and
		// scrolls to the end whenever the data set changes.
		pmListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		pmListView.setStackFromBottom(true);
		
	}
	
	/**
	 * Rows are never recycled: each getView call inflates a fresh view and ignores convertView.
	 */
	class MBListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
	  
		public MBListAdapter() {	  
		}
	      
		@Override
		public int getCount() {
		  return pmData.size();
		}

		@Override
		public String getItem(int position) {
		  return null;
		}

		@Override
		public long getItemId(int position) {
		  return position;
		}
		
		private View drawTopic (mbTopic topic, ViewGroup parent){
			View row = inflater.inflate(R.layout.topic_layout, parent, false);
			TextView label = (TextView)row.findViewById(R.id.AuthorNameView);
			label.setText(topic.getAuthorApartmentName());
			label = (TextView)row.findViewById(R.id.createdDateView);
			label.setText(topic.getCreatedDate());
			label = (TextView)row.findViewById(R.id.topicData);
			label.setText(topic.getMessageData());
			return row;
		}
		
		private View drawComment (mbComment comment, ViewGroup parent){
			View row = inflater.inflate(R.layout.comment_layout, parent, false);
			TextView label = (TextView)row.findViewById(R.id.AuthorNameView);
			label.setText(comment.getAuthorApartmentName()+":");
			label = (TextView)row.findViewById(R.id.commentData);
			label.setText(comment.getMessageData());
			return row;
		}
		
		/**
		 * The reply button adds a new mbComment at index position of MainScreen.mbData.data, which
		 * moves the element previously there one place later. It then clears the field, hides the
		 * keyboard, redraws and scrolls to that position.
		 */
		private View drawReplay (final int position, final ReplayElement replayElement, ViewGroup parent){
			
			View row = inflater.inflate(R.layout.replay_layout, parent, false);
			Button stickItButton = (Button) row.findViewById(R.id.stickItButton);
			final EditText replayMessage = (EditText) row.findViewById(R.id.replayCommentView);
			stickItButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String replayMessageStr = replayMessage.getText().toString();  
					if (replayMessageStr.length()!=0){
						mbComment newComment = new mbComment(MainScreen.myApartment.getApartmentID(), MainScreen.myApartment.getApartment_name(), "currentTimeStamp", replayMessageStr);
						newComment.setTopicID(replayElement.getTopicID());
						replayMessage.setText("");
						MainScreen.mbData.data.add(position,newComment);
						InputMethodManager inputManager = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE); 
						inputManager.hideSoftInputFromWindow(replayMessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						pmListAdapter.notifyDataSetChanged();
						pmListView.smoothScrollToPosition(position);
					}
				}
			});
			return row;
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Sets the shared inflater field read by drawReplay, drawTopic and drawComment, so it
	    	// has to happen before any of them is called.
	    	inflater = getLayoutInflater();
	    	View row = null;
	    	RowElement currentRowElement =  pmData.get(position);
	    	RowElement.RowType currentRowType = currentRowElement.getType();
	    	// Only the two PM row types reach the binding code below; a replay row returns early
	    	// through its own helper.
	    	if (currentRowType == RowElement.RowType.PM_LEFT_HEADLINE){
	    		row = inflater.inflate(R.layout.left_message_layout, parent, false);
	    	}else if (currentRowType == RowElement.RowType.PM_RIGHT_HEADLINE){
	    		row = inflater.inflate(R.layout.right_message_layout, parent, false);
	    	}else if (currentRowType == RowElement.RowType.MB_REPLAY_HEADLINE){
	    		return drawReplay(position, (ReplayElement)currentRowElement, parent);
	    	}
	    	// The cast holds for PM rows because pmData fills those with pmMessage objects.
	    	pmMessage message = (pmMessage) currentRowElement;
			TextView label = (TextView)row.findViewById(R.id.AuthorNameView);
			label.setText(message.getAuthorApartmentName());
			label = (TextView)row.findViewById(R.id.createdTimeView);
			label.setText(message.getCreatedTime());
			label = (TextView)row.findViewById(R.id.topicData);
			label.setText(message.getMessageData());
	  
	    	return row;
	    }
	}
	
	/**
	 * Dialog button handler that puts a new mbTopic first in MainScreen.mbData.data, using
	 * currentDate for both date fields. It then refreshes the list and scrolls to the top so the
	 * new topic is visible.
	 */
	private class onPostNewTopicListener implements DialogInterface.OnClickListener{
		Context appContext;
		String currentDate;
		String authorName;
		EditText topicMessageView;
		
		public onPostNewTopicListener(Context appContext, EditText topicMessageView, String authorName, String currentDate){
			this.appContext = appContext;
			this.topicMessageView = topicMessageView;
			this.currentDate = currentDate;
			this.authorName = authorName;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String newTopicMessage = topicMessageView.getText().toString();
			mbTopic newTopic = new mbTopic(MainScreen.myApartment.getApartmentID(), authorName, currentDate, currentDate, newTopicMessage);
			MainScreen.mbData.data.add(0,newTopic);
			pmListAdapter.notifyDataSetChanged();
			pmListView.smoothScrollToPosition(0);
		}
	}
	
}
