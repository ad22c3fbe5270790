/*
 * Row abstraction in which each implementer returns its own RowType.
 */
package com.jalnelix.intercom;

public interface RowElement {
	public enum RowType{
		FLOOR_HEADLINE,
		APARTMENT_HEADLINE,
		MB_TOPIC_HEADLINE,
		MB_COMMENT_HEADLINE,
		MB_REPLAY_HEADLINE,
		PM_LEFT_HEADLINE,
		PM_RIGHT_HEADLINE
	}
	
	/**
	 * An interface field is implicitly static and final, so this is a shared null constant, not
	 * per-instance state.
	 */
	public RowType type = null;
	public RowType getType();

}
