/*
 * Holds one apartment's record and converts it between three forms: a server JSON object (read by
 * the JSON constructor), HTTP form parameters (getHttpParams) and database ContentValues
 * (getValues). On the HTTP and JSON side, the name and dynamic status travel URL-encoded as UTF-8
 * and the image travels as URL-safe Base64. getHttpParams encodes them and the JSON constructor
 * decodes them, while getValues stores them decoded and as raw bytes. It is also a RowElement of
 * type APARTMENT_HEADLINE, and Building groups apartments into floors by getFloorNumberInt.
 */
package com.jalnelix.intercom;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.jalnelix.intercom.dbsync.ActionsHandler;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Apartment implements Serializable, RowElement {
	private static final long serialVersionUID = 1L;
	private String apartmentID;
	private String buildingID;
	private String floor_number;
	private String door_number;
	private String apartment_name;
	private String is_owner;
	private String pets;
	/**
	 * Raw image bytes, not text; filled from Base64 in the JSON constructor or from a Bitmap via
	 * setImage, and may be null.
	 */
	private byte[] apartment_image_url;
	private ArrayList<User> roomates;
	private String dynamic_status;
	private String timestamp;
	/**
	 * Holds the digit code "0", "1" or "2" that LocationStatus.toString produces and getHomeStatus
	 * parses back.
	 */
	private String is_home;
	private String apartmentPhone;

	public enum LocationStatus {
		NOT_HOME, AT_HOME, UNKNOWN;

		@Override
		public String toString() {
			// Maps each status to the digit string stored in is_home, e.g. AT_HOME gives "1", so
			// getHomeStatus on that string returns AT_HOME again.
			return this == NOT_HOME ? "0" : (this == AT_HOME ? "1" : "2");
		}
	}

	/**
	 * Fills the profile with defaults: pets and is_owner "0", name "My Home" and no image;
	 * dynamic_status and timestamp stay null.
	 */
	public Apartment(String buildingID, String apartment_id, String floor_number, String door_number, String apartmentPhone, String is_home) {
		this.buildingID = buildingID;
		this.apartmentID = apartment_id;
		this.floor_number = floor_number;
		this.door_number = door_number;
		this.pets = "0";
		this.apartment_image_url = null;
		this.is_owner = "0";
		this.apartment_name = "My Home";
		this.apartmentPhone = apartmentPhone;
		this.setIs_home(is_home);
		this.roomates = new ArrayList<User>();
	}

	public Apartment(String buildingID, String apartment_id, String floor_number, String door_number, String apartment_name, String is_owner, String pets,
			byte[] apartment_image_url, String dynamic_status, String apartmentPhone, String is_home) {
		this.buildingID = buildingID;
		this.apartmentID = apartment_id;
		this.floor_number = floor_number;
		this.door_number = door_number;
		this.apartment_name = apartment_name;
		this.is_owner = is_owner;
		this.pets = pets;
		this.apartment_image_url = apartment_image_url;
		this.dynamic_status = dynamic_status;
		this.apartmentPhone = apartmentPhone;
		this.setIs_home(is_home);
		this.roomates = new ArrayList<User>();
	}

	/**
	 * getString throws JSONException on a missing key, and the single catch at the end stops
	 * reading there, so every field after the missing key stays null; roomates is set first so the
	 * list is never null.
	 */
	public Apartment(JSONObject json_apartment) {
		this.roomates = new ArrayList<User>();
		try {
			this.buildingID = json_apartment.getString("buildingID");
			this.apartmentID = json_apartment.getString("apartmentID");
			this.floor_number = json_apartment.getString("floor_number");
			this.door_number = json_apartment.getString("door_number");
			this.is_owner = json_apartment.getString("is_owner");
			this.pets = json_apartment.getString("pets");
			this.apartmentPhone = json_apartment.getString("apartment_phone");
			this.setIs_home(json_apartment.getString("is_home"));
			this.setTimestamp(json_apartment.getString("timestamp"));

			// Deal with encoded dynamic status strings
			String apartmentStatus = "";
			String dynamicStatusJson = json_apartment.getString("dynamic_status");
			try {
				// URLDecoder also turns '+' into a space, e.g. "At+work%21" becomes "At work!"; if
				// decoding fails the status is stored as "".
				apartmentStatus = URLDecoder.decode(dynamicStatusJson, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			this.setDynamic_status(apartmentStatus);

			// Deal with encoded apartment name strings
			String apartmentName = "";
			try {
				apartmentName = URLDecoder.decode(json_apartment.getString("apartment_name"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			this.setApartment_name(apartmentName);

			// Deal with base64 encoded images
			if (json_apartment.has("apartment_image_url")) {
				// URL_SAFE must match the flag getHttpParams encodes with, since that alphabet
				// uses '-' and '_' where standard Base64 uses '+' and '/'.
				setApartment_image_url(Base64.decode(json_apartment.getString("apartment_image_url"), Base64.URL_SAFE));
			}

		} catch (JSONException e) {
			Log.d("JSON CAST", "Cannot create apartment object from jsonObject");
		}
	}

	/**
	 * Builds the form parameters the server reads back through the JSON constructor, using the
	 * same key names. Null image, status or name become "", and name and status are URL-encoded,
	 * e.g. "My Home" becomes "My+Home". timestamp and roomates are not sent.
	 */
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("apartmentID", this.getApartmentID()));
		httpParams.add(new BasicNameValuePair("buildingID", this.getBuildingID()));
		httpParams.add(new BasicNameValuePair("floor_number", this.getFloor_number()));
		httpParams.add(new BasicNameValuePair("door_number", this.getDoor_number()));
		httpParams.add(new BasicNameValuePair("pets", this.getPets()));
		httpParams.add(new BasicNameValuePair("is_home", this.getIs_home()));
		httpParams.add(new BasicNameValuePair("is_owner", this.getIs_owner()));
		httpParams.add(new BasicNameValuePair("apartment_phone", this.getApartmentPhone()));

		byte[] apartmentImageArray = this.getApartment_image_url();
		String apartmentImageString = "";
		if (apartmentImageArray != null) {
			apartmentImageString = Base64.encodeToString(apartmentImageArray, Base64.URL_SAFE);
		}

		String apartmentStatusUTF = "";
		String apartmentStatus = this.getDynamic_status();
		if (apartmentStatus != null) {
			try {
				apartmentStatusUTF = URLEncoder.encode(apartmentStatus, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		String apartmentNameUTF = "";
		String apartmentName = this.getApartment_name();
		if (apartmentName != null) {
			try {
				apartmentNameUTF = URLEncoder.encode(apartmentName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		httpParams.add(new BasicNameValuePair("apartment_image_url", apartmentImageString));
		httpParams.add(new BasicNameValuePair("dynamic_status", apartmentStatusUTF));
		httpParams.add(new BasicNameValuePair("apartment_name", apartmentNameUTF));
		return httpParams;
	}

	public void addRoomate(User roomate) {
		this.roomates.add(roomate);
	}

	/**
	 * Returns the live list, so changes made by the caller change this apartment's roommates.
	 */
	public ArrayList<User> getRoomates() {
		return roomates;
	}

	public void setRoomates(ArrayList<User> roomates) {
		this.roomates = roomates;
	}

	/**
	 * Indexes into roomates; an index outside 0..size-1 throws IndexOutOfBoundsException.
	 */
	public User getUser(int userNum) {
		return this.getRoomates().get(userNum);
	}

	public String getPets() {
		return pets;
	}

	public void setPets(String pets) {
		this.pets = pets;
	}

	public byte[] getApartment_image_url() {
		return apartment_image_url;
	}

	public void setApartment_image_url(byte[] apartment_image_url) {
		this.apartment_image_url = apartment_image_url;
	}

	public String getIs_owner() {
		return is_owner;
	}

	public void setIs_owner(String is_owner) {
		this.is_owner = is_owner;
	}

	public String getDoor_number() {
		return door_number;
	}

	public void setDoor_number(String door_number) {
		this.door_number = door_number;
	}

	public String getFloor_number() {
		return floor_number;
	}

	public void setFloor_number(String floor_number) {
		this.floor_number = floor_number;
	}

	public String getDynamic_status() {
		return dynamic_status ;
	}

	public void setDynamic_status(String dynamic_status) {
		this.dynamic_status = dynamic_status;
	}

	public String getApartmentID() {
		return this.apartmentID;
	}

	public void setApartmentID(String apartmentID) {
		this.apartmentID = apartmentID;
	}

	public String getBuildingID() {
		return buildingID;
	}

	public void setBuildingID(String buildingID) {
		this.buildingID = buildingID;
	}

	public String getApartment_name() {
		return apartment_name;
	}

	public void setApartment_name(String apartment_name) {
		this.apartment_name = apartment_name;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Gives -1 when floor_number is null or not an integer, e.g. "3" gives 3 but "G" gives -1.
	 * Building uses this value as the floor key, so all such apartments share floor -1.
	 */
	public int getFloorNumberInt() {
		int result = -1;
		try {
			result = Integer.parseInt(this.getFloor_number());
		} catch (NumberFormatException nfe) {
		}
		return result;
	}

	public String getApartmentPhone() {
		return apartmentPhone;
	}

	public void setApartmentPhone(String apartmentPhone) {
		this.apartmentPhone = apartmentPhone;
	}

	public String getIs_home() {
		return is_home;
	}

	public void setIs_home(String is_home) {
		this.is_home = is_home;
	}
	
	/**
	 * parseInt throws NumberFormatException for a null or non-numeric is_home, and this method
	 * does not catch it. Any number other than 0 or 1, e.g. "7", gives UNKNOWN.
	 */
	public LocationStatus getHomeStatus() {
		LocationStatus ls;
		switch (Integer.parseInt(this.getIs_home())) {
		case 0:
			ls = LocationStatus.NOT_HOME;
			break;
		case 1:
			ls = LocationStatus.AT_HOME;
			break;
		case 2:
		default:
			ls = LocationStatus.UNKNOWN;
			break;
		}
		return ls;
	}

	/**
	 * Unlike getHttpParams, this stores the name and status decoded, the image as raw bytes and
	 * includes timestamp; the phone goes under the key "apartment_phone".
	 */
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("buildingID", this.getBuildingID());
		values.put("apartmentID", this.getApartmentID());
		values.put("floor_number", this.getFloor_number());
		values.put("door_number", this.getDoor_number());
		values.put("apartment_name", this.getApartment_name());
		values.put("is_owner", this.getIs_owner());
		values.put("apartment_image_url", this.getApartment_image_url());
		values.put("pets", this.getPets());
		values.put("is_home", this.getIs_home());
		values.put("dynamic_status", this.getDynamic_status());
		values.put("apartment_phone", this.getApartmentPhone());
		values.put("timestamp", this.getTimestamp());
		return values;
	}

	@Override
	public RowType getType() {
		return RowType.APARTMENT_HEADLINE;
	}
	
	/**
	 * Both image accessors go through ActionsHandler, so the stored bytes must be in the format
	 * its byteArrayToImage reads.
	 */
	public Bitmap getImage() {
		return ActionsHandler.byteArrayToImage(getApartment_image_url());
	}
	
	public void setImage(Bitmap image) {
		this.apartment_image_url = ActionsHandler.imageToByteArray(image);
	}
}
