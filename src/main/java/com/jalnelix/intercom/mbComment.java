/*
 * Represents one message-board comment as a list row of type MB_COMMENT_HEADLINE and converts it
 * between server JSON, a ContentValues row and HTTP form parameters. The message text and author
 * apartment name are URL-encoded as UTF-8 when sent and decoded when read from JSON. newFlag is
 * kept as a boolean but is stored as "1" or "0" through getNewFlagSTR and setNewFlagSTR.
 * deletedMessage defaults to "0" when not given.
 */
package com.jalnelix.intercom;

import android.content.ContentValues;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class mbComment implements RowElement {

	private String commentID;
	private String topicID;
	private String buildingID;
	private String authorApartmentID;
	private String createdDate;
	private String authorApartmentName;
	private String timestamp;
	private String messageData;
	private boolean newFlag;
	private String deletedMessage;//"0","1"
	private RowType type;


	/**
	 * Local constructor; commentID, topicID, buildingID and createdDate stay null until set.
	 */
	public mbComment(String authorApartmentID,String authorApartmentName,String timestamp,String messageData) {
		this.type=RowType.MB_COMMENT_HEADLINE;
		
		this.authorApartmentID=authorApartmentID;
		this.authorApartmentName=authorApartmentName;
		this.timestamp=timestamp;
		this.messageData=messageData;
		setDeletedMessage("0");//default
	}
	/**
	 * Column keys differ from field names: the author goes under apartmentID and apartment_name,
	 * and newFlag is written as its "1"/"0" string.
	 */
	public ContentValues getValues(){
		ContentValues values = new ContentValues();
		values.put("commentID", this.getCommentID());
		values.put("topicID", this.getTopicID());
		values.put("buildingID", this.getBuildingID());
        values.put("apartmentID", this.getAuthorApartmentID());
        values.put("apartment_name", this.getAuthorApartmentName());
        values.put("createdDate", this.getCreatedDate());
        values.put("messageData", this.getMessageData());
        values.put("timestamp", this.getTimestamp());
        values.put("new_flag",this.getNewFlagSTR());
        values.put("deletedMessage",this.getDeletedMessage());
		
        return values;
        
	}
	/**
	 * Sends no timestamp or new_flag. messageData and apartment_name are URL-encoded, and a null
	 * value or an encoding failure becomes "" rather than a null parameter.
	 */
	public List<NameValuePair> getHttpParams(){
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("commentID",this.getCommentID()));
	    params.add(new BasicNameValuePair("topicID",this.getTopicID()));
	    params.add(new BasicNameValuePair("buildingID",this.getBuildingID()));
	    params.add(new BasicNameValuePair("apartmentID",this.getAuthorApartmentID()));
	    params.add(new BasicNameValuePair("createdDate",this.getCreatedDate()));
	    params.add(new BasicNameValuePair("deletedMessage",this.getDeletedMessage()));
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
	 * Comments read from JSON start with newFlag true. A missing required key throws
	 * JSONException, which is logged and leaves the remaining fields null, including messageData
	 * and the author name, which are parsed last. deletedMessage is the only optional key.
	 */
	public mbComment(JSONObject json_comment) {
		this.type=RowType.MB_COMMENT_HEADLINE;
		try{
			
			this.commentID=json_comment.getString("commentID");
			this.topicID=json_comment.getString("topicID");
			this.buildingID=json_comment.getString("buildingID");
			this.authorApartmentID=json_comment.getString("apartmentID");
			this.createdDate=json_comment.getString("createdDate");
			this.timestamp=json_comment.getString("timestamp");
			if(json_comment.has("deletedMessage"))
				this.deletedMessage=json_comment.getString("deletedMessage");
			else
				this.deletedMessage="0";//default

			this.newFlag=true;
			
			String m = "";
		    try {
				m = URLDecoder.decode(json_comment.getString("messageData"), "UTF-8");
			} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
			this.setMessageData(m);
			
			m="";
			String an=json_comment.getString("apartment_name");
		    try {
		    	m = URLDecoder.decode(an, "UTF-8");
			} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
			this.setAuthorApartmentName(m);
		}catch(JSONException e){
	    	Log.d("JSON CAST", "Cannot create messageBoard topic object from jsonObject");
		}
	}

	
	/**
	 * Gives "1" for true and "0" otherwise, the form getValues stores under new_flag.
	 */
	public String getNewFlagSTR(){
		
		if (newFlag==true) return "1";
		else return "0";
	}
	/**
	 * Only the exact string "1" sets the flag; null, "0", "true" or " 1" all clear it.
	 */
	public void setNewFlagSTR(String newFlag){
		if(newFlag!=null && newFlag.equals("1")) this.newFlag=true;
		else this.newFlag=false;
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
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getMessageData() {
		return messageData;
	}
	public void setMessageData(String messageData) {
		this.messageData = messageData;
	}

	public boolean isNewFlag() {
		return newFlag;
	}
	public void setNewFlag(boolean newFlag) {
		this.newFlag = newFlag;
	}

	public String getCommentID() {
		return commentID;
	}
	public void setCommentID(String commentID) {
		this.commentID = commentID;
	}

	@Override
	public RowType getType() {
		return type;
	}
	public String getTopicID() {
		return topicID;
	}
	public void setTopicID(String topicID) {
		this.topicID = topicID;
	}
	public String getBuildingID() {
		return buildingID;
	}
	public void setBuildingID(String buildingID) {
		this.buildingID = buildingID;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public String getDeletedMessage() {
		return deletedMessage;
	}
	public void setDeletedMessage(String deletedMessage) {
		this.deletedMessage = deletedMessage;
	}


	

}
