/*
 * Holds one resident's profile and converts it between three forms: a server JSON object read by
 * the JSONObject constructor, a ContentValues row for a local database, and a list of HTTP form
 * parameters to send back. Names, occupation and hobbies travel URL-encoded as UTF-8 and are
 * decoded on read. The image travels as URL-safe Base64 text but is kept in memory as raw bytes.
 * The getters for those four text fields replace null or the text "NULL" with an empty string, so
 * both output methods see "" for them instead.
 */
package com.jalnelix.intercom;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.jalnelix.intercom.dbsync.ActionsHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	private String first_name;
	private String last_name;
	private String age;
	private String occupation;
	private String phone;
	private String register_status;
	private String GCM_registerID;
	private String hobbies;
	private String uID;
    /**
     * Holds raw image bytes, not text; the JSON constructor fills it from Base64, getImage and
     * setImage convert it through ActionsHandler, and getValues stores the bytes directly.
     */
    private byte[] user_image_url;
    private String created_at;
    private String last_update;
    private String apartmentID;
    private String buildingID;
    private String timeStamp;
	
	
	
	/**
	 * Builds a minimal user from the registration details. The other text fields start as "" and
	 * the image as null, while last_update and timeStamp stay null because they are not set here.
	 */
	public User(String apartmentID,String buildingID,String first_name,String phone,String register_status){
		this.first_name = first_name;
		this.phone = phone;
		this.register_status = register_status;
		this.apartmentID=apartmentID;
		this.buildingID=buildingID;
		this.uID = "";
        this.last_name = "";
        this.age = "";
        this.occupation = "";
        this.GCM_registerID = "";
        this.hobbies = "";
        this.user_image_url = null;
        this.created_at = "";
	}
	/**
	 * Builds a full profile without register_status, created_at, last_update or timeStamp, which
	 * stay null; a null register_status makes isRegistered return true.
	 */
	public User(String first_name,String last_name,String age,String occupation,String GCM_registerID,String hobbies,byte[] user_image_url,String phone, String uID,String apartmentID,String buildingID){
		this.setFirst_Name(first_name);
		this.setLast_name(last_name);
		this.age = age;
		this.occupation = occupation;
		this.GCM_registerID = GCM_registerID;
		this.hobbies = hobbies;
		this.user_image_url = user_image_url;
		this.phone = phone;
		this.uID = uID;
		this.apartmentID = apartmentID;
		this.buildingID=buildingID;
	}
	
	/**
	 * Fills fields in the order shown. getString throws JSONException on a missing key, so one
	 * absent key leaves that field and every later one null, and only a log line records it. Only
	 * user_image_url may be absent without that effect.
	 */
	public User(JSONObject json_user){
	try{
		this.apartmentID = json_user.getString("apartmentID");
		this.buildingID = json_user.getString("buildingID");
		this.phone = json_user.getString("phone");
		this.register_status = json_user.getString("register_status");
		this.setuID(json_user.getString("uid"));
		this.setAge(json_user.getString("age"));
	    this.setGCM_registerID(json_user.getString("gcm_register_id"));
	    this.setCreated_at(json_user.getString("created_at"));
	    this.setLast_update(json_user.getString("last_update"));
	    this.setTimeStamp(json_user.getString("timestamp"));
	    String first_name="";
	    try {
			// URLDecoder turns percent escapes and '+' back into text, e.g. "Night+shift%21"
			// becomes "Night shift!"; if UTF-8 were unsupported the field would be stored as "".
			first_name = URLDecoder.decode(json_user.getString("first_name"), "UTF-8");
		} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
	    this.setFirst_Name(first_name);
	    String last_name="";
	    try {
	    	last_name = URLDecoder.decode(json_user.getString("last_name"), "UTF-8");
		} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
	    this.setLast_name(last_name);
	    String occupation="";
	    try {
	    	occupation = URLDecoder.decode(json_user.getString("occupation"), "UTF-8");
		} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
	    this.setOccupation(occupation);
	    String hobbies="";
	    try {
	    	hobbies = URLDecoder.decode(json_user.getString("hobbies"), "UTF-8");
		} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
	    this.setHobbies(hobbies);
	    // Base64.decode throws IllegalArgumentException on malformed Base64 text; the catch below
	    // handles it, leaving the image unset.
	    if(json_user.has("user_image_url"))
	    	this.setUser_image_url(Base64.decode(json_user.getString("user_image_url"), Base64.URL_SAFE));

	    }catch(JSONException e){
	    	Log.d("JSON CAST", "Cannot create user object from jsonObject");
	    }catch (IllegalArgumentException e) {
			Log.d("JSON CAST", "Cannot create user object from jsonObject");
		} 
	    
	}
	
	/**
	 * Returns "" when the field is null or holds "NULL" in any letter case, e.g. "null" or "Null";
	 * the last name, occupation and hobbies getters follow the same rule.
	 */
	public String getFirst_Name() {
		if (first_name==null || first_name.equalsIgnoreCase("NULL"))
			return "";
		return first_name;
	}
	public void setFirst_Name(String first_name) {
		this.first_name = first_name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getLast_name() {
		if (last_name==null || last_name.equalsIgnoreCase("NULL"))
			return "";
		return last_name;
	}
	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}
	public String getAge() {
		return age;
	}
	public void setAge(String age) {
		this.age = age;
	}
	public String getOccupation() {
		if (occupation==null || occupation.equalsIgnoreCase("NULL"))
			return "";
		return occupation;
	}
	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}
	public String getGCM_registerID() {
		return GCM_registerID;
	}
	public void setGCM_registerID(String gCM_registerID) {
		GCM_registerID = gCM_registerID;
	}
	public String getHobbies() {
		if (hobbies==null || hobbies.equalsIgnoreCase("NULL"))
			return "";
		return hobbies;
	}
	public void setHobbies(String hobbies) {
		this.hobbies = hobbies;
	}
	public byte[] getUser_image_url() {
		return user_image_url;
	}
	public void setUser_image_url(byte[] user_image_url) {
		this.user_image_url = user_image_url;
	}
	public String getuID() {
		return uID;
	}
	public void setuID(String uID) {
		this.uID = uID;
	}
	public String getLast_update() {
		return last_update;
	}
	public void setLast_update(String last_update) {
		this.last_update = last_update;
	}
	public String getApartmentID() {
		return apartmentID;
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
	public String getCreated_at() {
		return created_at;
	}
	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	/**
	 * Converts through ActionsHandler on every call; nothing is cached, and setImage replaces the
	 * stored bytes.
	 */
	public Bitmap getImage(){		
		return ActionsHandler.byteArrayToImage(getUser_image_url());
	}
	public void setImage(Bitmap image){
		this.setUser_image_url(ActionsHandler.imageToByteArray(image));
	}
	public String getRegister_status() {
		return register_status;
	}
	public void setRegister_status(String register_status) {
		this.register_status = register_status;
	}
	/**
	 * Only the exact string "0" counts as unregistered; null, "1" or any other value returns true.
	 * For example, a User built with the eleven-argument constructor has a null status and reports
	 * registered.
	 */
	public boolean isRegistered(){
		if(register_status==null)
			return true;
		if(!this.getRegister_status().equals("0"))
			return true;
		return false;
	}

	/**
	 * Keys are the local column names. The name-like fields go through their getters, so a stored
	 * "NULL" is written as "", and the image is put as a byte array.
	 */
	public ContentValues getValues(){
		ContentValues values = new ContentValues();
		values.put("uid", this.getuID());
        values.put("phone", this.getPhone());
        values.put("first_name", this.getFirst_Name());
        values.put("last_name", this.getLast_name());
        values.put("register_status", this.getRegister_status());
        values.put("age", this.getAge());
        values.put("created_at",this.getCreated_at());
        values.put("occupation", this.getOccupation());
        values.put("gcm_register_id", this.getGCM_registerID());
        values.put("hobbies", this.getHobbies());
        values.put("last_update", this.getLast_update());
        values.put("user_image_url", this.getUser_image_url());
        values.put("apartmentID", this.getApartmentID());
        values.put("timestamp", this.getTimeStamp());
        values.put("buildingID", this.getBuildingID());
        return values;
        
	}

    /**
     * Sends the same fields as getValues except register_status, last_update and timestamp. The
     * four free-text fields are URL-encoded as UTF-8 so the JSON constructor's URLDecoder can
     * reverse them. Their getters never return null, so a missing value goes out as "". Example:
     * "Night shift!" is sent as "Night+shift%21".
     */
    public List<NameValuePair> getHttpParams(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", this.getuID()));
        params.add(new BasicNameValuePair("age", this.getAge()));
        params.add(new BasicNameValuePair("gcm_register_id", this.getGCM_registerID()));
        params.add(new BasicNameValuePair("phone", this.getPhone()));
        params.add(new BasicNameValuePair("created_at", this.getCreated_at()));
        params.add(new BasicNameValuePair("apartmentID", this.getApartmentID()));
        params.add(new BasicNameValuePair("buildingID", this.getBuildingID()));
        String fn  = "";
        try {
            if (this.getFirst_Name()!=null) fn = URLEncoder.encode(this.getFirst_Name(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {}
        params.add(new BasicNameValuePair("first_name", fn));
        String ln  = "";
        try {
            if (this.getLast_name()!=null) ln = URLEncoder.encode(this.getLast_name(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {}
        params.add(new BasicNameValuePair("last_name", ln));
        String occupation = "";
        try {
            if (this.getOccupation()!=null) occupation  = URLEncoder.encode(this.getOccupation(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {}
        params.add(new BasicNameValuePair("occupation", occupation));
        String hobbies  = "";
        try {
            if (this.getHobbies()!=null) hobbies  = URLEncoder.encode(this.getHobbies(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {}
        params.add(new BasicNameValuePair("hobbies", hobbies));
        byte[] image_array = this.getUser_image_url();

        String user_img_string = "";
        // URL_SAFE is the same alphabet the JSON constructor decodes with; changing one side alone
        // breaks images. No image is sent as "".
        if (image_array!=null) user_img_string=Base64.encodeToString(image_array,Base64.URL_SAFE);
        params.add(new BasicNameValuePair("user_image_url",user_img_string));

    return params;
    }
}
