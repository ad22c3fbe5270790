/*
 * Holds one private message as a list row whose row type is chosen by the caller. It has no JSON,
 * database or HTTP conversion, and every field is read and written through plain accessors.
 */
package com.jalnelix.intercom;

public class pmMessage implements RowElement {

	private String messageID;
	private String authorApartmentID;
	private String createdDate;
	private String createdTime;
	private String authorApartmentName;
	private String lastUpdateTime;
	private String messageData;
	private boolean newFlag;
	private RowType type;
	
	/**
	 * messageID is not a parameter and stays null until setMessageID is called; newFlag starts
	 * false.
	 */
	public pmMessage(String messageData,String authorApartmentID,String authorApartmentName,String createdDate,String createdTime,String lastUpdateTime,RowType type) {
		// getType returns whatever type was passed here, unlike mbTopic and mbComment, which fix
		// their own.
		this.type=type;
		this.authorApartmentID=authorApartmentID;
		this.authorApartmentName=authorApartmentName;
		this.createdDate=createdDate;
		this.createdTime=createdTime;
		this.lastUpdateTime=lastUpdateTime;
		this.setMessageData(messageData);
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

	@Override
	public RowType getType() {
		return type;
	}

	public String getMessageData() {
		return messageData;
	}

	public void setMessageData(String messageData) {
		this.messageData = messageData;
	}

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}
	
	

}
