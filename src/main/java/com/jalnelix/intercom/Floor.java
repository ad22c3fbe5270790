/*
 * Holds the apartments of one floor in the order they were added and lets callers loop over them
 * with for-each. The apartment count rises with each addApartment call.
 */
package com.jalnelix.intercom;

import java.util.ArrayList;
import java.util.Iterator;

public class Floor implements Iterable<Apartment>{
	private int floorNumber;
	private ArrayList<Apartment> floor;
	private int apartmentCount;

	public Floor(int floorNumber) {
		this.floorNumber = floorNumber;
		this.apartmentCount = 0;
		this.floor = new ArrayList<Apartment>();
	}

	public void addApartment(Apartment apartment) {
		this.floor.add(apartment);
		// Only addApartment raises the count; setFloor replaces the list without updating it.
		this.apartmentCount++;
	}

	public ArrayList<Apartment> getFloor() {
		return floor;
	}

	public void setFloor(ArrayList<Apartment> floor) {
		this.floor = floor;
	}

	public int getFloorNumber() {
		return floorNumber;
	}

	public void setFloorNumber(int floorNumber) {
		this.floorNumber = floorNumber;
	}

	public int getApartmentCount() {
		return this.apartmentCount;
	}

	public void setApartmentCount(int apartmentCount) {
		this.apartmentCount = apartmentCount;
	}

	public Apartment getApartment(int apartmentNum) {
		return this.getFloor().get(apartmentNum);
	}

	@Override
	public Iterator<Apartment> iterator() {
		// The iterator reads the floor field on each call, so hasNext compares against the current
		// size of the list.
		return new Iterator<Apartment>() {
			
			private int currentIndex = 0;
			
			@Override
			public boolean hasNext() {
				return currentIndex < floor.size();
			}

			@Override
			public Apartment next() {
				return floor.get(currentIndex++);
			}

			@Override
			public void remove() {
			}
		};
	}
}
