/*
 * A list row that marks the start of one floor and carries only the floor number.
 */
package com.jalnelix.intercom;

public class FloorElement implements RowElement {
	
	private int floorNumber;

	public FloorElement(int floorNumber) {
		this.setFloorNumber(floorNumber);
	}

	@Override
	public RowType getType() {
		return RowType.FLOOR_HEADLINE;
	}

	public int getFloorNumber() {
		return floorNumber;
	}

	public void setFloorNumber(int floorNumber) {
		this.floorNumber = floorNumber;
	}
}
