/*
 * Models a building as a set of floors that is sorted by floor number, each floor holding its
 * apartments, and converts the building to and from the server's JSON and HTTP form. Apartments
 * arrive one by one through addApartment, which creates the floor entry on demand and counts the
 * apartment. The floor map and the apartment count are filled only by addApartment, not by the
 * constructors, so a freshly built Building is empty. The building name is URL-encoded as UTF-8 on
 * the way out and decoded on the way in.
 */
package com.jalnelix.intercom;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Building {
	private String buildingID;
	private String timestamp;
	private String number_of_floors;
	private String buildingName;
	/**
	 * The TreeMap keeps floors in ascending order, so iterating gives floor order; floor -1, used
	 * for unparseable floor numbers, comes first.
	 */
	private TreeMap<Integer, Floor> floors = new TreeMap<Integer, Floor>();
	private int numberOfApartments;
	private String address;
	private String lon;
	private String lat;

	/**
	 * Counts only floors that hold at least one added apartment; it does not read the
	 * number_of_floors string.
	 */
	public int getNumberOfFloors() {
		return this.getFloors().size();
	}

	/**
	 * Leaves an existing floor untouched, so repeated calls never drop apartments already placed
	 * on it.
	 */
	public void addFloor(int floorNumber) {
		if (!this.getFloors().containsKey(floorNumber)) {
			this.getFloors().put(floorNumber, new Floor(floorNumber));
		}
	}

	/**
	 * Returns null when no apartment has been added on that floor.
	 */
	public Floor getFloor(int floorNumber) {
		return this.getFloors().get(floorNumber);
	}

	/**
	 * addFloor runs first so getFloor never returns null here. Example: apartments on floors "2",
	 * "2" and "5" give two floors and a count of 3. Adding the same apartment twice counts it
	 * twice.
	 */
	public void addApartment(Apartment apartmentToAdd) {
		this.addFloor(apartmentToAdd.getFloorNumberInt());
		this.getFloor(apartmentToAdd.getFloorNumberInt()).addApartment(apartmentToAdd);
		numberOfApartments ++;
	}

	/**
	 * number_of_floors starts at "-1", address at null and lon and lat at ""; getHttpParams sends
	 * these values as they are.
	 */
	public Building(String buildingID, String address, String lon, String lat, String number_of_floors, String buildingName) {
		this.numberOfApartments = 0;
		this.number_of_floors = "-1";
		this.address = null;
		this.lon = "";
		this.lat = "";
		this.buildingID = buildingID;
		this.buildingName = buildingName;
	}

	/**
	 * address and timestamp are not read here. A missing key stops reading at that point, and the
	 * fields after it stay null.
	 */
	public Building(JSONObject json_building) {
		try {
			this.buildingID = json_building.getString("buildingID");
			this.lon = json_building.getString("lon");
			this.lat = json_building.getString("lat");
			this.number_of_floors = json_building.getString("number_of_floors");
			String buildingNameStr = "";
			String buildingNameJson = json_building.getString("building_name");
			try {
				buildingNameStr = URLDecoder.decode(buildingNameJson, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			this.setBuildingName(buildingNameStr);
		} catch (JSONException e) {
			Log.d("JSON CAST", "Cannot create building object from jsonObject");
		}
	}

	/**
	 * A null building name is sent as ""; the address is sent as stored and may be null.
	 */
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("buildingID", this.getBuildingID()));
		httpParams.add(new BasicNameValuePair("number_of_floors", this.getNumber_of_floors()));
		httpParams.add(new BasicNameValuePair("lon", this.getLon()));
		httpParams.add(new BasicNameValuePair("lat", this.getLat()));
		httpParams.add(new BasicNameValuePair("address", this.getAddress()));

		String buildingNameStr = this.getBuildingName();
		String buildingNameUTF = "";
		if (buildingNameStr != null) {
			try {
				buildingNameUTF = URLEncoder.encode(buildingNameStr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		httpParams.add(new BasicNameValuePair("building_name", buildingNameUTF));
		return httpParams;
	}
	
	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getBuildingID() {
		return buildingID;
	}

	public void setBuildingID(String buildingID) {
		this.buildingID = buildingID;
	}

	public String getNumber_of_floors() {
		return number_of_floors;
	}

	public void setNumber_of_floors(String number_of_floors) {
		this.number_of_floors = number_of_floors;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getNumberOfApartments() {
		return numberOfApartments;
	}

	public void setNumberOfApartments(int numberOfApartments) {
		this.numberOfApartments = numberOfApartments;
	}

	public TreeMap<Integer, Floor> getFloors() {
		return floors;
	}

	public void setFloors(TreeMap<Integer, Floor> floors) {
		this.floors = floors;
	}

	public String getBuildingName() {
		return buildingName;
	}

	public void setBuildingName(String buildingName) {
		this.buildingName = buildingName;
	}
}
