/*
 * Shows a chat thread whose lines live in the static list Conversation.ndata, alternating left and
 * right bubble layouts by row index. onCreate titles the screen from Conversation.currentTitle,
 * makes the back view finish the activity, and binds MyCustomAdapter to a bottom-stacked,
 * auto-scrolling list. updateList appends the text field's content to Conversation.ndata and
 * notifies the adapter, so the new line appears at the bottom. Because the list is static, lines
 * added here are still there when the screen is opened again within the same process.
 */
package com.jalnelix.intercom.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnelix.intercom.Conversation;
import com.jalnelix.intercom.R;

public class PersonalMessageScreen extends Activity {

	String[] data = {"Can you give me suger? ","Sure man! "};
	int even_resID;
	int odd_resID;
	Drawable [] usrimg = null;  
	String bgimg=""; 
	MyCustomAdapter adapter;
	ListView myList;  
	String _user ="";
	String _pass ="";
	private MediaPlayer mpSendMessageSound;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_message_screen);
		setTitle(Conversation.currentTitle);
		View Back = findViewById(R.id.btnBack);
		Back.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	finish();
		            }
		        });
		
		
	       
        // Building the List
    	myList = (ListView)findViewById(R.id.myList);
    	adapter = new MyCustomAdapter();
    	myList.setAdapter(adapter);
    	myList.setCacheColorHint(Color.TRANSPARENT);
		myList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		myList.setStackFromBottom(true);

	}

	/**
	 * The text is added as-is, so pressing send with an empty field adds a blank row.
	 */
	public void updateList(View V){
	    EditText inText = (EditText)findViewById(R.id.editText1);
	    Conversation.ndata.add(inText.getText().toString());
	    inText.setText("");
	    myList.refreshDrawableState();
	    adapter.notifyDataSetChanged();
	    
	    // The sound plays only when a player has been assigned; otherwise sending is silent, but
	    // the toast still shows.
	    if (mpSendMessageSound != null) {
	        mpSendMessageSound.start();
	    }
	    Toast.makeText(getApplicationContext(), "Message Sent!", 
	              Toast.LENGTH_SHORT).show();
	}
	
	class MyCustomAdapter extends BaseAdapter {

	  public MyCustomAdapter() {
	   
	  }
     
	  @Override
	  public int getCount() {
	    return Conversation.ndata.size();
	  }

	  @Override
	  public String getItem(int position) {
	    return null;
	  }

	  @Override
	  public long getItemId(int position) {
	    return position;
	  }
	  
	  
	  
	  
  //Building the View for Each Row
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  	LayoutInflater inflater = getLayoutInflater();
		  	// Read on every row draw, so a preference change shows on the next redraw; the
		  	// defaults apply when a key is absent.
		  	SharedPreferences prefList = getSharedPreferences("PrefsFile",Context.MODE_PRIVATE);
	    	String even_color = prefList.getString("even_bubble_color", "pink");
	    	String odd_color = prefList.getString("odd_bubble_color", "green");

	    	// getIdentifier returns 0 when no drawable of that name exists in the given package.
	    	int even_resID = getResources().getIdentifier(even_color , "drawable","com.teks.chilltwit");
	        int odd_resID = getResources().getIdentifier(odd_color , "drawable","com.teks.chilltwit");
	    	
		  	// Side is fixed by index parity alone. Indexes 0, 2 and 4 use the left layout and 1, 3
		  	// and 5 the right, whoever wrote the line. Inserting a line shifts every later line to
		  	// the other side.
		  	if(position % 2 == 0)
		  	{
		  		//Even rows
		    	View row = inflater.inflate(R.layout.list_row_layout_left, parent, false);
		    	
		    	TextView textLabel = (TextView)row.findViewById(R.id.text);
		    	// Each call inflates a new row; convertView is not reused.
		    	textLabel.setText(Conversation.ndata.get(position));
		    	return row;
		    	} 
		    	else
		    	{
		    	//Odd rows
		    	View row = inflater.inflate(R.layout.list_row_layout_right, parent, false);
		    	TextView textLabel = (TextView)row.findViewById(R.id.text);
		    	textLabel.setText(Conversation.ndata.get(position));
		    	return row;
		    	}
	  }
	  
	}

}
