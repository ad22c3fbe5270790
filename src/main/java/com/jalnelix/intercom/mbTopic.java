/*
 * Represents one message-board topic as a list row of type MB_TOPIC_HEADLINE and holds its
 * comments in an in-memory list. It converts its own fields between server JSON, a ContentValues
 * row and HTTP form parameters. Both constructors create the comment list first, so getComments is
 * non-null even when JSON parsing stops early. The comments are not part of getValues or
 * getHttpParams; each mbComment is converted on its own and carries the topicID that links it
 * back. Message text and author name are URL-encoded as UTF-8 on the way out and decoded on the
 * way in.
 */
package com.jalnelix.intercom;

import android.content.ContentValues;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class mbTopic implements RowElement {
	private String topicID;
	private String buildingID;
	private String authorApartmentID;
	private String authorApartmentName;
	private String createdDate;
	private String lastUpdateTime;
	private String timestamp;
	private String messageData;
	private boolean newFlag;
	/**
	 * Deletion marker, "0" by default; stored and sent under the key deletedMessage.
	 */
	private String delete;
	private RowType type;

	private ArrayList<mbComment> comments;

	/**
	 * topicID, buildingID and timestamp stay null here until set. lastUpdateTime is set only by
	 * this constructor and is not written by getValues or getHttpParams.
	 */
	public mbTopic(String authorApartmentID, String authorApartmentName,
			String createdDate, String lastUpdateTime,String messageData) {
		this.type=RowType.MB_TOPIC_HEADLINE;
		this.authorApartmentID = authorApartmentID;
		this.authorApartmentName = authorApartmentName;
		this.createdDate = createdDate;
		this.lastUpdateTime = lastUpdateTime;
		this.delete="0";//default
		this.setMessageData(messageData);
		this.setComments(new ArrayList<mbComment>());

	}
	
	/**
	 * Appends to the in-memory list only; this call neither stores nor sends anything, and
	 * duplicates are not checked.
	 */
	public void addComment(mbComment commentToAdd) {
		this.getComments().add(commentToAdd);
		return;
	}

	public ContentValues getValues(){
		ContentValues values = new ContentValues();
		values.put("topicID", this.getTopicID());
		values.put("buildingID", this.getBuildingID());
        values.put("apartmentID", this.getAuthorApartmentID());
        values.put("apartment_name", this.getAuthorApartmentName());
        values.put("createdDate", this.getCreatedDate());
        values.put("messageData", this.getMessageData());
        values.put("timestamp", this.getTimestamp());
        values.put("new_flag",this.getNewFlagSTR());
        values.put("deletedMessage",this.getDelete());
		
        return values;
        
	}
	
	/**
	 * Leaves out timestamp and new_flag; a null or unencodable messageData or author name is sent
	 * as "".
	 */
	public List<NameValuePair> getHttpParams(){
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("topicID",this.getTopicID()));
	    params.add(new BasicNameValuePair("buildingID",this.getBuildingID()));
	    params.add(new BasicNameValuePair("apartmentID",this.getAuthorApartmentID()));
	    params.add(new BasicNameValuePair("createdDate",this.getCreatedDate()));
	    params.add(new BasicNameValuePair("deletedMessage",this.getDelete()));
	    String mData = this.getMessageData();
	    if (mData==null) mData="";
	    else try {
			mData = URLEncoder.encode(mData, "UTF-8");
		} catch (UnsupportedEncodingException e) {mData="";}
	    params.add(new BasicNameValuePair("messageData",mData));
	    String an = this.getAuthorApartmentName();
	    if (an==null) an="";
	    else try {
			an = URLEncoder.encode(an, "UTF-8");
		} catch (UnsupportedEncodingException e) {an="";}
	    params.add(new BasicNameValuePair("apartment_name",an));
	return params;

}

	
	/**
	 * Sets the empty comment list and the type before the try, so a failed parse still yields a
	 * row with null fields and newFlag false.
	 */
	public mbTopic(JSONObject json_topic) {
		
		this.setComments(new ArrayList<mbComment>());
		this.type=RowType.MB_TOPIC_HEADLINE;
		try{
			
			this.topicID=json_topic.getString("topicID");
			this.buildingID=json_topic.getString("buildingID");
			this.authorApartmentID=json_topic.getString("apartmentID");
			// Holds the raw, still-encoded name only until the decoded value replaces it below; if
			// decoding throws, the name becomes "".
			this.authorApartmentName=json_topic.getString("apartment_name");
			this.createdDate=json_topic.getString("createdDate");
			this.timestamp=json_topic.getString("timestamp");
			if (json_topic.has("deletedMessage"))
				this.delete=json_topic.getString("deletedMessage");
			else
				this.delete="0";//default
			this.newFlag=true;
			
			String an="";
			String encodedName=json_topic.getString("apartment_name");
		    try {
		    	an = URLDecoder.decode(encodedName, "UTF-8");
			} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
			this.setAuthorApartmentName(an);
			
			String m = "";
		    try {
				m = URLDecoder.decode(json_topic.getString("messageData"), "UTF-8");
			} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
			this.setMessageData(m);
			
			
			
		}catch(JSONException e){
	    	Log.d("JSON CAST", "Cannot create messageBoard topic object from jsonObject");
		}
	}

	
	public String getNewFlagSTR(){
		
		if (newFlag==true) return "1";
		else return "0";
	}
	/**
	 * Only the exact string "1" sets the flag; anything else, including null, clears it.
	 */
	public void setNewFlagSTR(String newFlag){
		if(newFlag!=null && newFlag.equals("1")) this.newFlag=true;
		else this.newFlag=false;
	}
	
	/**
	 * Returns a new random UUID string on every call and does not assign topicID; setTopicID is
	 * needed to keep it.
	 */
	public String generateUniqueTopicID(){
		return UUID.randomUUID().toString();
		
	}

	public String getAuthorApartmentID() {
		return authorApartmentID;
	}
	public void setAuthorApartmentID(String authorApartmentID) {
		this.authorApartmentID = authorApartmentID;
	}
	public String getAuthorApartmentName() {
		return authorApartmentName;
	}
	public void setAuthorApartmentName(String authorApartmentName) {
		this.authorApartmentName = authorApartmentName;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}
	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public boolean isNewFlag() {
		return newFlag;
	}
	public void setNewFlag(boolean newFlag) {
		this.newFlag = newFlag;
	}
	public String getMessageData() {
		return messageData;
	}
	public void setMessageData(String messageData) {
		this.messageData = messageData;
	}

	public String getTopicID() {
		return topicID;
	}
	public void setTopicID(String topicID) {
		this.topicID = topicID;
	}
	
	@Override
	public RowType getType() {
		return type;
	}
	public ArrayList<mbComment> getComments() {
		return comments;
	}
	public void setComments(ArrayList<mbComment> comments) {
		this.comments = comments;
	}
	public String getBuildingID() {
		return buildingID;
	}
	public void setBuildingID(String buildingID) {
		this.buildingID = buildingID;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getDelete() {
		return delete;
	}

	public void setDelete(String delete) {
		this.delete = delete;
	}
	
	

}
