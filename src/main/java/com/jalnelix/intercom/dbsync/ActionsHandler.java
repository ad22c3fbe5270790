/*
 * Keeps a building's data in step between a remote web service and the local DatabaseHandler
 * store, and drives first-time registration. Most methods follow one pattern. They build
 * name-value pairs with a "tag" that picks the server operation, post them with
 * ServerComunicationHandler, and treat a null reply or a "success" other than 1 as failure. They
 * then copy the server-assigned IDs and timestamps onto the model object before writing it
 * locally. Incremental fetches send the newest timestamp held locally for the building. The class
 * also shares state through MainScreen's static fields and the "com.jalnelix.intercom"
 * SharedPreferences, where RegisterationData writes the buildingID that getBuilding later reads,
 * and offers static helpers that turn a Bitmap into JPEG bytes and URL-safe Base64 and back.
 */
package com.jalnelix.intercom.dbsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.jalnelix.intercom.Apartment;
import com.jalnelix.intercom.Building;
import com.jalnelix.intercom.FloorElement;
import com.jalnelix.intercom.NetworkErrorException;
import com.jalnelix.intercom.Preferences;
import com.jalnelix.intercom.RowElement;
import com.jalnelix.intercom.ServerComunicationHandler;
import com.jalnelix.intercom.User;
import com.jalnelix.intercom.activities.MainScreen;
import com.jalnelix.intercom.mbComment;
import com.jalnelix.intercom.mbTopic;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state but the context; every method opens its own DatabaseHandler, so calls can be made
 * in any order once registration has stored a buildingID.
 */
public class ActionsHandler {
/**
 * Single endpoint for every request in this class; the operation is chosen by the "tag" parameter,
 * not by the path.
 */
private static final String WEBSERVICE_URL = "https://data-server.example/php-server-side/data-manager/";
/**
 * Passed to DatabaseHandler, to the JSON POST helper and to getSharedPreferences.
 */
private Context applicationContext;
	
	public ActionsHandler(Context context){
		this.applicationContext = context;
	}
	
	/**
	 * Fetches one building by ID, saves it with db.addBuilding and only then publishes it to
	 * MainScreen.myBuilding and MainScreen.buildingName. It returns null on no reply, on a status
	 * other than 1, on a failed local save or on a JSON error.
	 */
	public Building getBuildingByBuildingID(String buildingID){
		Building newBuilding = null;
		boolean saveLocalDBSuccess = false;
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("tag", "get_building_by_buildingid"));
		httpParams.add(new BasicNameValuePair("buildingID", buildingID));
		
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return null;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String res = serverResponse.getString("success");
					// Only the value 1 counts as success; any other number leaves
					// saveLocalDBSuccess false, so the method falls through to return null.
					if(Integer.parseInt(res) == 1){
						DatabaseHandler db = new DatabaseHandler(applicationContext);
						JSONObject json_building = serverResponse.getJSONObject("building");
						newBuilding = new Building(json_building);
						saveLocalDBSuccess = db.addBuilding(newBuilding);
					}
					// The MainScreen statics are set only after the local save returned true, so a
					// building that failed to store is not shown.
					if(saveLocalDBSuccess){
						MainScreen.myBuilding = newBuilding;
						MainScreen.buildingName = newBuilding.getBuildingName();
						return newBuilding;
					} else {
						return null;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON error yields the building only if the local save had already finished
				// before the exception was thrown.
				if(saveLocalDBSuccess){
					return newBuilding;
				} else {
					return null;
				}
			}
			if(saveLocalDBSuccess){
				return newBuilding;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Asks the server whether this phone has a user record, using the "is_invited" tag. Status 0
	 * gives null, and any other number is treated as found, with the User built from the "user"
	 * object. Nothing is written to the local database here.
	 */
	public User getUserByPhone(String phone){
		User newUser = null;
		
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("tag", "is_invited"));
		httpParams.add(new BasicNameValuePair("phone", phone));
		
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return null;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String responseStatus = serverResponse.getString("success");
					if(Integer.parseInt(responseStatus) == 0){
						return null;
					} else {
						JSONObject json_user = serverResponse.getJSONObject("user");
						newUser = new User(json_user);
						return newUser;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return null;
		}
	}
	
	/**
	 * Registers a new user using the user's own parameter list plus the "register_user" tag. On
	 * status 1 the server's "user" object becomes a new User, which is stored with addNeighbour
	 * and returned in place of userToAdd.
	 */
	public User addUser(User userToAdd){
		User newUser = null;
		boolean saveLocalDBSuccess = false;
		List<NameValuePair> httpParams = userToAdd.getHttpParams();
		httpParams.add(new BasicNameValuePair("tag", "register_user"));
		
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return null;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String responseStatus = serverResponse.getString("success");
					if(Integer.parseInt(responseStatus) == 1){
						DatabaseHandler db = new DatabaseHandler(applicationContext);
						JSONObject json_user = serverResponse.getJSONObject("user");
						newUser = new User(json_user);
						saveLocalDBSuccess = db.addNeighbour(newUser);
					}
				}
				if(saveLocalDBSuccess){
					return newUser;
				} else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Marks the passed user as registered ("1") before the request, so the caller's object carries
	 * that status even when this returns null. It sends only phone, GCM register ID and
	 * apartmentID. On success it copies the server's "uid" and upserts the same object locally.
	 */
	public User registerInvitedUser(User userToUpdate){
		userToUpdate.setRegister_status("1");
		boolean saveLocalDBSuccess = false;
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("tag", "register_invited_user"));
		httpParams.add(new BasicNameValuePair("phone", userToUpdate.getPhone()));
		httpParams.add(new BasicNameValuePair("gcm_register_id", userToUpdate.getGCM_registerID()));
		httpParams.add(new BasicNameValuePair("apartmentID", userToUpdate.getApartmentID()));
		
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return null;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String responseStatus = serverResponse.getString("success");
					if(Integer.parseInt(responseStatus) == 1){
						// The uid must be set before updateOrInsertUser so the local row is keyed
						// by the server's ID.
						userToUpdate.setuID(serverResponse.getString("uid"));
						DatabaseHandler db = new DatabaseHandler(applicationContext);
						saveLocalDBSuccess = db.updateOrInsertUser(userToUpdate);
					}
				}
				if(saveLocalDBSuccess){
					return userToUpdate;
				} else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Pushes the user's fields with the "update_user" tag and, on status 1, stores the server's
	 * timestamp on the object before upserting it locally. It returns the same object, or null on
	 * any failure.
	 */
	public User updateUserOnServer(User userToUpdate){
		boolean saveLocalDBSuccess = false;
		List<NameValuePair> httpParams = userToUpdate.getHttpParams();
		httpParams.add(new BasicNameValuePair("tag", "update_user"));
		
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return null;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String responseStatus = serverResponse.getString("success");
					if(Integer.parseInt(responseStatus) == 1){
						userToUpdate.setTimeStamp(serverResponse.getString("timestamp"));
						DatabaseHandler db = new DatabaseHandler(applicationContext);
						saveLocalDBSuccess = db.updateOrInsertUser(userToUpdate);
					} else {
						return null;
					}
				}
				if(saveLocalDBSuccess){
					return userToUpdate;
				} else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Creates an apartment on the server, sending retrievePictures as "1" or "0". The reply may
	 * carry "apartments_array" with the building's apartments, which are upserted first; the
	 * result then depends only on storing apartmentToAdd with its server-assigned ID.
	 */
	public Apartment addApartment(Apartment apartmentToAdd, boolean retrievePictures){
		boolean saveLocalDBSuccess = false;
		List<NameValuePair> httpParams = apartmentToAdd.getHttpParams();
		httpParams.add(new BasicNameValuePair("tag", "addApartment"));
		String retrievePicturesSTR;
		if(retrievePictures){
			retrievePicturesSTR = "1";
		} else {
			retrievePicturesSTR = "0";
		}
		httpParams.add(new BasicNameValuePair("retrieve_pictures", retrievePicturesSTR));
		
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return null;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String responseStatus = serverResponse.getString("success");
					if(Integer.parseInt(responseStatus) == 1){
						DatabaseHandler db = new DatabaseHandler(applicationContext);
						// isNull is true both for a missing key and for a JSON null, so a reply
						// without the array skips the merge instead of throwing.
						if(!serverResponse.isNull("apartments_array")){
							JSONArray json_apartments = serverResponse.getJSONArray("apartments_array");
							if (json_apartments != null) {
								for(int i = 0; i < json_apartments.length(); i++){
									JSONObject json_apartment = json_apartments.getJSONObject(i);
									Apartment newApartment = new Apartment(json_apartment);
									// When pictures were not requested, each merged apartment is
									// stored with an empty timestamp rather than the server's.
									if(!retrievePictures){
										newApartment.setTimestamp("");
									}
									// The upsert result is ignored; a failure here does not change
									// the return value.
									db.updateOrInsertApartment(newApartment);
								}
							}
						}
						apartmentToAdd.setApartmentID(serverResponse.getString("apartmentID"));
						// The server timestamp is copied onto the new apartment only when pictures
						// were not requested; with retrievePictures true it keeps whatever
						// timestamp it had.
						if(!retrievePictures){
							apartmentToAdd.setTimestamp(serverResponse.getString("timestamp"));
						}
						saveLocalDBSuccess = db.addAppartment(apartmentToAdd);
					}
				}
				if(saveLocalDBSuccess){
					return apartmentToAdd;
				} else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Creates a building on the server and, on status 1, stores the server's buildingID and
	 * timestamp on the object before saving it locally. Unlike getBuildingByBuildingID it leaves
	 * the MainScreen fields untouched.
	 */
	public Building addBuilding(Building buildingToAdd){
		boolean saveLocalDBSuccess = false;
		List<NameValuePair> httpParams = buildingToAdd.getHttpParams();
		httpParams.add(new BasicNameValuePair("tag", "addBuilding"));
		
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return null;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String res = serverResponse.getString("success");
					if(Integer.parseInt(res) == 1){
						DatabaseHandler db = new DatabaseHandler(applicationContext);
						buildingToAdd.setBuildingID(serverResponse.getString("buildingID"));
						buildingToAdd.setTimestamp(serverResponse.getString("timestamp"));
						saveLocalDBSuccess = db.addBuilding(buildingToAdd);
					}
					if(saveLocalDBSuccess){
						return buildingToAdd;
					} else {
						return null;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if(saveLocalDBSuccess){
					return buildingToAdd;
				} else {
					return null;
				}
			}
			if(saveLocalDBSuccess){
				return buildingToAdd;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Marks the user as invited but not registered ("0"), matching the "1" set by
	 * registerInvitedUser. It posts the user with the "invite_user" tag. The reply's status is
	 * parsed and discarded, nothing is stored locally and the caller gets no result.
	 */
	public void inviteUser(User invitedUser){
		invitedUser.setRegister_status("0");
		List<NameValuePair> httpParams = invitedUser.getHttpParams();
		httpParams.add(new BasicNameValuePair("tag", "invite_user"));
		
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String responseStatus = serverResponse.getString("success");
					// The parsed number is not used; a non-numeric status would throw
					// NumberFormatException, which this catch block does not handle.
					Integer.parseInt(responseStatus);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Downloads the building's users and upserts each with updateOrInsertNeighbour. With
	 * fetchAllUsers true the timestamp sent is "", otherwise it is the newest user timestamp
	 * stored locally for the building.
	 */
	public boolean updateUsersFromServer(String buildingID, boolean fetchAllUsers){
		boolean saveLocalDBSuccess = false;
		DatabaseHandler db = new DatabaseHandler(applicationContext);
		String lastTimestamp = "";
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		
		if(!fetchAllUsers){
			lastTimestamp = db.getLastUserTimestamp(buildingID);
		} 
		
		httpParams.add(new BasicNameValuePair("timestamp", lastTimestamp));
		httpParams.add(new BasicNameValuePair("tag", "getUsers"));
		httpParams.add(new BasicNameValuePair("buildingID", buildingID));
		
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return false;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String responseStatus = serverResponse.getString("success");
					// A status of 1 returns true once the loop ends, whatever the individual
					// upserts returned; a missing "users_array" throws JSONException instead.
					if(Integer.parseInt(responseStatus) == 1){
						JSONArray json_users = serverResponse.getJSONArray("users_array");
						if (json_users != null) {
							for(int i = 0; i < json_users.length(); i++){
								JSONObject json_user = json_users.getJSONObject(i);
								User newUser = new User(json_user);
								saveLocalDBSuccess = db.updateOrInsertNeighbour(newUser);
							}
							return true;
						} else {
							return false;
						}
					} else {
						return false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached only after a JSONException. For example, if the second of three users fails
			// to parse, this returns the first user's upsert result, or false if the array itself
			// was missing.
			return saveLocalDBSuccess;
		}
	}
	
	/**
	 * Downloads apartments changed since the newest locally stored apartment timestamp, with no
	 * full-fetch option. As in addApartment, timestamps are blanked when pictures were not
	 * requested.
	 */
	public boolean updateApartmentsFromServer(String buildingID, boolean retrievePictures){
		boolean saveLocalDBSuccess = false;
		DatabaseHandler db = new DatabaseHandler(applicationContext);
		String lastTimestamp = db.getLastApartmentTimestamp(buildingID);
	
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("tag", "getApartments"));
		httpParams.add(new BasicNameValuePair("timestamp", lastTimestamp));
		httpParams.add(new BasicNameValuePair("buildingID", buildingID));
		String retrievePicturesSTR;
		if(retrievePictures){
			retrievePicturesSTR = "1";
		} else {
			retrievePicturesSTR = "0";
		}
		httpParams.add(new BasicNameValuePair("retrieve_pictures", retrievePicturesSTR));
		
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return false;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String responseStatus = serverResponse.getString("success");
					if(Integer.parseInt(responseStatus) == 1){
						JSONArray json_apartments = serverResponse.getJSONArray("apartments_array");
						if (json_apartments != null) {
							for(int i = 0; i < json_apartments.length(); i++){
								JSONObject json_apartment = json_apartments.getJSONObject(i);
								Apartment newApartment = new Apartment(json_apartment);
								if(!retrievePictures){
									newApartment.setTimestamp("");
								}
								saveLocalDBSuccess = db.updateOrInsertApartment(newApartment);
							}
						}
						// True on status 1 even when some upserts failed; saveLocalDBSuccess
						// matters only for the JSON-error path below.
						return true;
					} else {
						return false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return saveLocalDBSuccess;
		}
	}
	
	/**
	 * Refreshes only the is_home flag and timestamp of each apartment the server lists, using the
	 * same stored apartment timestamp as updateApartmentsFromServer. A missing "apartments_array"
	 * throws and ends in false unless an earlier row had already been updated.
	 */
	public boolean updateApartmentsHomeStatusFromServer(String buildingID){
		boolean saveLocalDBSuccess = false;
		DatabaseHandler db = new DatabaseHandler(applicationContext);
		String lastTimestamp = db.getLastApartmentTimestamp(buildingID);
	
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("tag", "getApartmentsHomeStatus"));
		httpParams.add(new BasicNameValuePair("timestamp", lastTimestamp));
		httpParams.add(new BasicNameValuePair("buildingID", buildingID));
		
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return false;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String responseStatus = serverResponse.getString("success");
					if(Integer.parseInt(responseStatus) == 1){
						JSONArray json_apartments = serverResponse.getJSONArray("apartments_array");
						for(int i = 0; i < json_apartments.length(); i++){
							JSONObject json_apartment = json_apartments.getJSONObject(i);
							saveLocalDBSuccess = db.updateApartmentHomeStatus(json_apartment.getString("apartmentID"), json_apartment.getString("is_home"), json_apartment.getString("timestamp"));
						}
						return true;
					} else {
						return false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return saveLocalDBSuccess;
		}
	}
	
	/**
	 * Encodes the bitmap as JPEG at Preferences.IMAGE_SAVE_QUALITY; JPEG is lossy, so decoding the
	 * bytes gives back an image close to but not equal to the input. A null image gives null.
	 */
	public static byte[] imageToByteArray(Bitmap image) {
		byte[] b;
		if(image == null){
			b = null;
		} else {
			ByteArrayOutputStream stream = new ByteArrayOutputStream(); //an encoded image, which byteArrayToImage decodes
			image.compress(Bitmap.CompressFormat.JPEG, Preferences.IMAGE_SAVE_QUALITY, stream);
			b = stream.toByteArray();
		}
        return b;
	}
	
	/**
	 * BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image, so
	 * callers must handle null both for null input and for bad data.
	 */
	public static Bitmap byteArrayToImage(byte[] b) {
		Bitmap image;
		if(b == null){
			image = null;
		} else {
			image = BitmapFactory.decodeByteArray(b, 0, b.length);
		}		
		return image;
	}
	
	/*
	 * encodeTobase64 - 
	 * 
	 * Summary:
	 * 	Accepts a Bitmap image and converts it to a String.
	 * 
	 * @param image - Bitmap image
	 * 
	 * @return:		encoded String
	 */
	public static String encodeTobase64 (Bitmap image){
		// A null or missing image gives a null string instead of an empty one.
		byte[] b = imageToByteArray(image);
        String imageEncoded;
        if(b == null){
        	imageEncoded = null;
        } else {
        	// URL_SAFE replaces '+' and '/' with '-' and '_', so decodeBase64 must use the same
        	// flag; the default flags also insert line breaks into long output.
        	imageEncoded = Base64.encodeToString(b, Base64.URL_SAFE);
        	Log.e("LOOK", imageEncoded);
        }
		return imageEncoded;
	}
	
	/*
	 * decodeBase64
	 * 
	 * Summary:
	 * 	Accepts a String representing a Bitmap image encoded into a String 
	 * 	and returns a decoded image.
	 * 
	 * @param input - The string representing the encoded image.
	 * 
	 * @return 		 -  decoded image 
	 */
	public static Bitmap decodeBase64(String input){
		Bitmap bitmap;
		if(input == null){
			bitmap = null;
		} else {
		    // Must use the same URL_SAFE flag as encodeTobase64, or the '-' and '_' characters
		    // will not decode.
		    byte[] decodedByte = Base64.decode(input, Base64.URL_SAFE);
		    bitmap = byteArrayToImage(decodedByte);
		}
	    return bitmap; 
	}
	
	/**
	 * Flattens the building into display rows: one FloorElement header per floor followed by that
	 * floor's apartments, in the key order of getFloors(). Floors {1:[A,B], 2:[C]} give [F1, A, B,
	 * F2, C]. The building needs at least one floor, because the first floorIterator.next() is not
	 * guarded.
	 */
	public ArrayList<RowElement> getUsersInBuilding(){
		
		ArrayList<RowElement> myBuildingRows = new ArrayList<RowElement>();
		
		Building myBuilding = getBuilding();
		
		MainScreen.buildingName = myBuilding.getBuildingName();
		
		Iterator<Integer> floorIterator = myBuilding.getFloors().keySet().iterator();
		int currentFloorNumber = floorIterator.next();
		Iterator<Apartment> apartmentIterator = myBuilding.getFloor(currentFloorNumber).iterator();
		myBuildingRows.add(new FloorElement(currentFloorNumber));
		//outer loop = floors iterator loop
		while (apartmentIterator.hasNext() || floorIterator.hasNext()){
			//inner loop = apartment iterator loop (for each floor)
			if (apartmentIterator.hasNext()){
				Apartment currentApartment = apartmentIterator.next();
				myBuildingRows.add(currentApartment);
			} else if (floorIterator.hasNext()){
				currentFloorNumber = floorIterator.next();
				apartmentIterator = myBuilding.getFloor(currentFloorNumber).iterator();
				myBuildingRows.add(new FloorElement(currentFloorNumber));
			}
		}
		
		return myBuildingRows;
	}
	
	/**
	 * Builds the same floor-and-apartment row list as getUsersInBuilding, and also finds the
	 * user's own apartment on the way.
	 */
	public ArrayList<RowElement> getBuildingRows(){

		ArrayList<RowElement> myBuildingRows = new ArrayList<RowElement>();

		Building myBuilding = getBuilding();
		
		MainScreen.buildingName = myBuilding.getBuildingName();

		Iterator<Integer> floorIterator = myBuilding.getFloors().keySet().iterator();
		int currentFloorNumber = floorIterator.next();
		Iterator<Apartment> apartmentIterator = myBuilding.getFloor(currentFloorNumber).iterator();
		myBuildingRows.add(new FloorElement(currentFloorNumber));
		//outer loop = floors iterator loop
		while (apartmentIterator.hasNext() || floorIterator.hasNext()){
			
			//inner loop = apartment iterator loop (for each floor)
			if (apartmentIterator.hasNext()){				
				Apartment currentApartment = apartmentIterator.next();
				// When no apartment ID equals MainScreen.myApartmentID, MainScreen.myApartment
				// keeps its previous value.
				if(currentApartment.getApartmentID().equals(MainScreen.myApartmentID)){
					MainScreen.myApartment = currentApartment;
				}
				myBuildingRows.add(currentApartment);
			} else if (floorIterator.hasNext()){
				currentFloorNumber = floorIterator.next();
				apartmentIterator = myBuilding.getFloor(currentFloorNumber).iterator();
				myBuildingRows.add(new FloorElement(currentFloorNumber));
			}
		}
		return myBuildingRows;
	}
	
		/**
		 * Rebuilds the building from local storage using the buildingID saved in preferences by
		 * RegisterationData, then attaches its apartments. It publishes the result to MainScreen
		 * and refreshes the name sign.
		 */
		public Building getBuilding(){
			SharedPreferences prefs = applicationContext. getSharedPreferences("com.jalnelix.intercom", Context.MODE_PRIVATE);
			DatabaseHandler db = new DatabaseHandler(applicationContext);
			
			// get building data from local db
			String myBuildingID = prefs.getString("buildingID", null);
			// A null buildingID, before registration has stored one, is passed straight to the
			// database lookup.
			Building myBuilding = db.getBuilding(myBuildingID);
			List<Apartment> apartments = db.getAllApartmentsInBuilding(myBuildingID);
			MainScreen.buildingName = myBuilding.getBuildingName();
			// Publishing before the apartments are added still works, because
			// MainScreen.myBuilding refers to the same object the loop below fills.
			MainScreen.myBuilding = myBuilding;
			MainScreen.refreshBuildingNameSign();
			Iterator<Apartment> apartmentsIterator = apartments.iterator();
			while(apartmentsIterator.hasNext()){
				myBuilding.addApartment(apartmentsIterator.next());
			}
			return myBuilding;
		}
		
		/**
		 * Reads only the local database; no server request is made.
		 */
		public User getUserFromLocalDB(String userID){
			DatabaseHandler db = new DatabaseHandler(applicationContext);
			return db.getUser(userID);
		}

	/**
	 * Sends the apartment with the "updateApartment" tag and, on status 1, stores the server
	 * timestamp and updates the local row. It then notifies the building's neighbours and returns
	 * the object only if the local update succeeded.
	 */
	public Apartment updateApartment(Apartment apartmentToUpdate){
		boolean saveLocalDBSuccess = false;
		
		List<NameValuePair> httpParams = apartmentToUpdate.getHttpParams();
		httpParams.add(new BasicNameValuePair("tag", "updateApartment"));
			
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
			
		if (serverResponse == null){
				return null;
		} else {
			try {
				if(serverResponse.getString("success") != null){
						String responseStatus = serverResponse.getString("success");
						if(Integer.parseInt(responseStatus) == 1){
							DatabaseHandler db = new DatabaseHandler(applicationContext);
							apartmentToUpdate.setTimestamp(serverResponse.getString("timestamp"));
							saveLocalDBSuccess = db.updateApartment(apartmentToUpdate);
							//we notify our neighbor apt. resident
							String notifyMessage = "Your neighbor just udated his apartment, reload to stay relevant";
							// The notification goes out once the server reports success, even if
							// the local update returned false. The sender ID is "", unlike the
							// message-board methods, which pass the current user's uid.
							notifiyNeighborsViaGCM(apartmentToUpdate.getBuildingID(), "", "neighbor updated his apartment profile", notifyMessage);
						}
				}
				if(saveLocalDBSuccess){
					return apartmentToUpdate;
				} else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Same flow as updateApartment but for the building. The local write reuses addBuilding and
	 * its result is ignored, and the method returns nothing either way.
	 */
	public void updateBuilding(Building buildingToUpdate){
		List<NameValuePair> httpParams = buildingToUpdate.getHttpParams();
		httpParams.add(new BasicNameValuePair("tag", "updateBuilding"));
		
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String responseStatus = serverResponse.getString("success");
					if(Integer.parseInt(responseStatus) == 1){
						DatabaseHandler db = new DatabaseHandler(applicationContext);
						buildingToUpdate.setTimestamp(serverResponse.getString("timestamp"));
						db.addBuilding(buildingToUpdate);
						
						String notifyMessage = "Your neighbor just udated building name, reload to stay relevant";
						notifiyNeighborsViaGCM(buildingToUpdate.getBuildingID(), "", "neighbor updated building name", notifyMessage);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
	}
	
	/**
	 * Sends only the apartment ID and is_home flag. On status 1 it stores the server timestamp,
	 * updates just the home-status columns locally and notifies neighbours, returning the object
	 * only if that local update succeeded.
	 */
	public Apartment updateApartmentHomeStatus(Apartment apartmentToUpdate){
		boolean saveLocalDBSuccess = false;
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("tag", "updateApartmentHomeStatus"));
		httpParams.add(new BasicNameValuePair("apartmentID", apartmentToUpdate.getApartmentID()));
		httpParams.add(new BasicNameValuePair("is_home", apartmentToUpdate.getIs_home()));

		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return null;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String responseStatus = serverResponse.getString("success");
					if(Integer.parseInt(responseStatus) == 1){
						DatabaseHandler db = new DatabaseHandler(applicationContext);
						apartmentToUpdate.setTimestamp(serverResponse.getString("timestamp"));
						saveLocalDBSuccess = db.updateApartmentHomeStatus(apartmentToUpdate.getApartmentID(), apartmentToUpdate.getIs_home(), apartmentToUpdate.getTimestamp());
						String notifyMessage = "Your neighbor just udated his home status, reload apartment's home_status to stay relevant";
						notifiyNeighborsViaGCM(apartmentToUpdate.getBuildingID(), "", "neighbor updated his apartment home status", notifyMessage);
					}
				}
				if(saveLocalDBSuccess){
					return apartmentToUpdate;
				} else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Posts a new message-board topic together with the newest local topic timestamp. On success
	 * it stores the topic with the server's timestamp, notifies neighbours, then merges any topics
	 * the server returns in "mb_topics_array". MainScreen.myUser must be set, since its uid is
	 * sent as the sender.
	 */
	public boolean addmbTopic(mbTopic topicToAdd){
		DatabaseHandler db = new DatabaseHandler(applicationContext);
		// Read before the new topic is stored, so the timestamp reflects what the device had
		// before this post.
		String lastTopicTimestamp = db.getLastmbTopicsTimestamp(topicToAdd.getBuildingID());
		
		List<NameValuePair> httpParams = topicToAdd.getHttpParams();
		httpParams.add(new BasicNameValuePair("tag", "addMBTopic"));
		httpParams.add(new BasicNameValuePair("lastTimestamp", lastTopicTimestamp));

		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return false;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String res = serverResponse.getString("success");
					if(Integer.parseInt(res) == 1){
						topicToAdd.setTimestamp(serverResponse.getString("timestamp"));
						// Stops at the first failed local write and returns false; topics stored
						// before it stay stored, and when this happens no notification has been
						// sent.
						if(!db.updateOrAddMBTopic(topicToAdd)){
							return false;
						}
						//Here we notify other users of the building of the new topic created
						String notifyMessage = topicToAdd.getAuthorApartmentName() + " has just posted a new message on your building's message board";
						notifiyNeighborsViaGCM(topicToAdd.getBuildingID(), MainScreen.myUser.getuID(), "neighbor posted new topic", notifyMessage);
						if(!serverResponse.isNull("mb_topics_array")){
							JSONArray json_topics = serverResponse.getJSONArray("mb_topics_array");
							if (json_topics != null) {
								for(int i = 0; i < json_topics.length(); i++){
									JSONObject json_topic = json_topics.getJSONObject(i);
									mbTopic newTopic = new mbTopic(json_topic);
									// A failure while merging returns false even though the new
									// topic is already stored and the notification already sent.
									if(!db.updateOrAddMBTopic(newTopic)){
										return false;
									}
								}
							}
						}
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	/**
	 * Pulls topics newer than the newest local topic timestamp and upserts them in order. The
	 * first failed write returns false and leaves the earlier ones in place.
	 */
	public boolean getmbTopicsFromServer(String buildingID){
		DatabaseHandler db = new DatabaseHandler(applicationContext);
		String lastTopicTimestamp = db.getLastmbTopicsTimestamp(buildingID);
				
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("tag", "getMBTopics"));
		httpParams.add(new BasicNameValuePair("lastTimestamp", lastTopicTimestamp));
		httpParams.add(new BasicNameValuePair("buildingID", buildingID));

		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
				
		if (serverResponse == null){
			return false;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String res = serverResponse.getString("success");
					if(Integer.parseInt(res) == 1){
						if(!serverResponse.isNull("mb_topics_array")){// return true if empty
							JSONArray json_topics = serverResponse.getJSONArray("mb_topics_array");
							for(int i = 0; i < json_topics.length(); i++){
								JSONObject json_topic = json_topics.getJSONObject(i);
								mbTopic newTopic = new mbTopic(json_topic);
								if(!db.updateOrAddMBTopic(newTopic)){
									return false;
								}
							}
						}
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	/**
	 * Pushes a changed topic with the "updateMBTopics" tag and stores it locally with the server's
	 * timestamp. The "deleted" notification is sent only when that local write succeeded, and the
	 * returned flag is that write's result.
	 */
	public boolean updatembTopicsOnServer(mbTopic topicToUpdate){
		boolean saveLocalDBSuccess = false;
		DatabaseHandler db = new DatabaseHandler(applicationContext);
				
		List<NameValuePair> httpParams = topicToUpdate.getHttpParams();
		httpParams.add(new BasicNameValuePair("tag", "updateMBTopics"));

		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return saveLocalDBSuccess;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String res = serverResponse.getString("success");
					if(Integer.parseInt(res) == 1){
						topicToUpdate.setTimestamp(serverResponse.getString("timestamp"));
						saveLocalDBSuccess = db.updateOrAddMBTopic(topicToUpdate);
						if(saveLocalDBSuccess){
							//we notify other neighbors of this building regarding the update (deletion in this case)
							String notifyMessage = topicToUpdate.getAuthorApartmentName() + " has deleted a post from your building's message board";
							notifiyNeighborsViaGCM(topicToUpdate.getBuildingID(), MainScreen.myUser.getuID(), "neighbor deleted a topic", notifyMessage);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return saveLocalDBSuccess;
			}
			return saveLocalDBSuccess;
		}
	}
	
	/**
	 * Same incremental pattern as getmbTopicsFromServer, keyed on the newest local comment
	 * timestamp. A missing or null "mb_comments_array" counts as success with nothing stored.
	 */
	public boolean getmbCommentsFromServer(String buildingID){
		DatabaseHandler db = new DatabaseHandler(applicationContext);
		String lastCommentTimestamp = db.getLastmbCommentTimestamp(buildingID);
			
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("tag", "getMBComments"));
		httpParams.add(new BasicNameValuePair("lastTimestamp", lastCommentTimestamp));
		httpParams.add(new BasicNameValuePair("buildingID", buildingID));

		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
			
		if (serverResponse == null){
			return false;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String res = serverResponse.getString("success");
					if(Integer.parseInt(res) == 1){
						if(!serverResponse.isNull("mb_comments_array")){//if no comments 
							JSONArray json_comments = serverResponse.getJSONArray("mb_comments_array");
							if (json_comments != null) {
								for(int i = 0; i < json_comments.length(); i++){
									JSONObject json_comment = json_comments.getJSONObject(i);
									mbComment newComment = new mbComment(json_comment);
									if(!db.updateOrAddMBComment(newComment)){
										return false;
									}
								}
							}
						}
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	/**
	 * Posts a new comment and, on status 1, takes the server-assigned commentID and timestamp
	 * before storing it. It notifies neighbours with the current user's uid and then merges any
	 * comments returned alongside. Any failed local write returns false at once.
	 */
	public boolean addmbComment(mbComment commentToAdd){
		DatabaseHandler db = new DatabaseHandler(applicationContext);
		String lastCommentTimestamp = db.getLastmbCommentTimestamp(commentToAdd.getBuildingID());
				
		List<NameValuePair> httpParams = commentToAdd.getHttpParams();
		httpParams.add(new BasicNameValuePair("tag", "addMBComment"));
		httpParams.add(new BasicNameValuePair("lastTimestamp", lastCommentTimestamp));
		
		JSONObject serverResponse = ServerComunicationHandler.getJSONFromUrlPOST(WEBSERVICE_URL, httpParams, applicationContext);
		
		if (serverResponse == null){
			return false;
		} else {
			try {
				if(serverResponse.getString("success") != null){
					String res = serverResponse.getString("success");
					if(Integer.parseInt(res) == 1){
						commentToAdd.setCommentID(serverResponse.getString("commentID"));
						commentToAdd.setTimestamp(serverResponse.getString("timestamp"));
						if(!db.updateOrAddMBComment(commentToAdd)){
							return false;
						}
						//Here we notify other users of the new comment created
						String notifyMessage = commentToAdd.getAuthorApartmentName() + " has commented on post in your building's message board";
						notifiyNeighborsViaGCM(commentToAdd.getBuildingID(), MainScreen.myUser.getuID(), "neighbor posted new comment", notifyMessage);
						if(!serverResponse.isNull("mb_comments_array")){
							JSONArray json_comments = serverResponse.getJSONArray("mb_comments_array");
							if (json_comments != null) {
								for(int i = 0; i < json_comments.length(); i++){
									JSONObject json_comment = json_comments.getJSONObject(i);
									mbComment newComment = new mbComment(json_comment);
									if(!db.updateOrAddMBComment(newComment)){
										return false;
									}
								}
							}
						}
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	/**
	 * Asks the server to push a message to the building's users, sending senderID as "uid". It
	 * returns the raw reply text, or null when NetworkErrorException is thrown. This variant uses
	 * getStringFromUrlPOST, which takes no context, and the callers in this class ignore the
	 * returned string.
	 */
	public String notifiyNeighborsViaGCM(String buildingID, String senderID, String messageType, String messageText){
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("tag", "sendMSGToBuilding"));
		httpParams.add(new BasicNameValuePair("buildingID", buildingID));
		httpParams.add(new BasicNameValuePair("uid", senderID));
		httpParams.add(new BasicNameValuePair("messageType", messageType));
		httpParams.add(new BasicNameValuePair("messageText", messageText));
	
		String stringFromUrlPOST = null;
		try {
			stringFromUrlPOST = ServerComunicationHandler.getStringFromUrlPOST(WEBSERVICE_URL, httpParams);
		} catch (NetworkErrorException e) {
			e.printStackTrace();
		}
		return stringFromUrlPOST;
	}
	
	/**
	 * Runs the whole sign-up for one phone and returns the building ID it ends up in, or null on
	 * failure. An invited user joins the inviter's building; anyone else gets a new building and
	 * apartment. Apartments and users are then fully synced, the user is created or registered,
	 * neighbours are told and the IDs are saved to preferences.
	 */
	public String RegisterationData(String mPhone, String mFloor, String mApartment){
		Log.i("RegistrationProcess", "1");
		User uUser = getUserByPhone(mPhone);
		Log.i("RegistrationProcess", "2");
		String buildingID = null;
		String apartmentID = null;
		// Captured before registerInvitedUser runs, so the join notification below goes only to
		// users who were not already registered.
		boolean userWasAlreadyRegisterd = false;
		boolean errorInRegistration = false;
		//here we test registration process results
		try {
			if (uUser != null && uUser.isRegistered()){
				userWasAlreadyRegisterd = true;
			}
			//user wasn't invited
			if (uUser == null){
				// A user unknown to the server gets a new building whose fields are the literal
				// string "null" (the last one empty); the server assigns its ID.
				Building buildingToAdd = new Building("null", "null","null","null","null", "");
				Log.i("RegistrationProcess", "2.1");
				Building newBuilding = addBuilding(buildingToAdd);
				Log.i("RegistrationProcess", "2.2");
				//building couldn't be created
				if (newBuilding == null){
					errorInRegistration = true;
				}
				Log.i("RegistrationProcess", "2.3");
				// When addBuilding returned null, this dereference throws NullPointerException,
				// which the catch at the end turns into a null result.
				buildingID = newBuilding.getBuildingID();
				//user was invited
			} else {
				buildingID = uUser.getBuildingID();
				// Besides checking that the building exists, this saves it locally and sets the
				// MainScreen building fields.
				Building invitedBuilding = getBuildingByBuildingID(buildingID);
				//there was an error in getting building even though a buildingID exists in DB according to userByPhone
				if (invitedBuilding == null){
					errorInRegistration = true;
				}
			}
			Log.i("RegistrationProcess", "3");
			
			// An invited user's apartmentID must be non-null here, since length() is called on it
			// directly.
			if (uUser != null && uUser.getApartmentID().length() != 0){
				apartmentID = uUser.getApartmentID(); //existing user and apt.
			} else {//add a new apt to the building of your neighbours
				String locationStatus = Apartment.LocationStatus.UNKNOWN.toString();
				Apartment apartmentToAdd = new Apartment(buildingID, "null", mFloor, mApartment, mPhone, locationStatus);
				// Pictures are requested, so the other apartments keep their server timestamps and
				// the new one does not take the timestamp from the reply.
				Apartment newApartment = addApartment(apartmentToAdd, true);
				if(newApartment == null){ //no apartment was created although we should have had one
					errorInRegistration = true;
				}
				// As with the building above, a null apartment makes this line throw and the catch
				// returns null.
				apartmentID = newApartment.getApartmentID(); // hopefully we've created a new apartment or we've got a registered apartmentID from the server
			}
			
			/*
			 * This is a point in code where there is a building_id created/obtained + apartent_id created/obtained
			 * We now have to:
			 * 		1. DB Sync: retrieve an update reguarding all relevent apartments and users profiles
			 * 		2. add a new user on the DB with a state reguarding whether it was an invited guest or an arbitrary member
			 */
			
			Log.i("RegistrationProcess", "4");
			// Both syncs run before the user record is created, and their results are ignored.
			// Passing true for users sends an empty timestamp, so every user of the building is
			// fetched.
			updateApartmentsFromServer(buildingID, true);
			Log.i("RegistrationProcess", "4.1");
			updateUsersFromServer(buildingID, true);
			Log.i("RegistrationProcess", "4.2");
			
			if (uUser == null) {
				uUser = new User(apartmentID, buildingID, "", mPhone, "1");
				uUser = addUser(uUser);
			} else {
				//user was invited so now he is registered
				if (!uUser.isRegistered()) {
					uUser.setApartmentID(apartmentID);
					uUser.setRegister_status("1");
				}
				uUser = registerInvitedUser(uUser);
			}
			
			Log.i("RegistrationProcess", "5");
			// Either failure clears buildingID, so the caller sees null and no preferences are
			// written.
			if (uUser == null || errorInRegistration){
				buildingID = null;
			} else {
				if(!userWasAlreadyRegisterd){
					String notifyMessage = "Neighbour has just join your building!";
					notifiyNeighborsViaGCM(buildingID, uUser.getuID(), "neighbor joined your building", notifyMessage);
				}
				Log.i("RegistrationProcess", "6");
				// If we have fully registered our user, we can save his info to shared preferences
                SharedPreferences prefs = applicationContext. getSharedPreferences("com.jalnelix.intercom", Context.MODE_PRIVATE);
                // Each key is committed separately and synchronously; if the process stopped
                // midway, "user_registered" could be true without the IDs that follow.
                prefs.edit().putBoolean("user_registered", true).commit();
                prefs.edit().putString("buildingID", buildingID).commit();
                prefs.edit().putString("apartmentID", apartmentID).commit();
                prefs.edit().putString("uid", uUser.getuID()).commit();
                Log.i("RegistrationProcess", "7");
			}
		} catch(NullPointerException e){
			// Catches the null dereferences after a failed addBuilding or addApartment, as well as
			// any thrown inside the calls above, and reports them as a failed registration.
			buildingID = null;
		}
		
		return buildingID;
	}
}
