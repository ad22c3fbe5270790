/*
 * A row element that holds a single topic ID and always reports MB_REPLAY_HEADLINE as its row
 * type, whatever ID it holds.
 */
package com.jalnelix.intercom;

public class ReplayElement implements RowElement{
	private String topicID;

	@Override
	public RowType getType() {
		return RowType.MB_REPLAY_HEADLINE;
	}
	
	public ReplayElement(String topicID){
		this.setTopicID(topicID);
	}

	public String getTopicID() {
		return topicID;
	}

	public void setTopicID(String topicID) {
		this.topicID = topicID;
	}

}
