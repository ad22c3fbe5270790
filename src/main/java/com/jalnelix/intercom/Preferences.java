/*
 * Holds shared constants as public static fields on one final class: the server endpoint URLs, the
 * shared-preferences file and key names, the database and table names, the string keys for data
 * fields, the message-type texts, and the request tag strings. Most fields are final compile-time
 * constants. HOME_RANGE, PHONE_NUMBER_VERIFICATION_OVERRIDE, LOCATION_SERVICE_ENABLE and
 * IMAGE_SAVE_QUALITY are non-final statics, so they are process-wide mutable state that any code
 * can change at runtime.
 */
package com.jalnelix.intercom;

public final class Preferences {

	//URLs:
	public static final String SERVER_URL = "https://intercom-server.example/php-server-side/";
	/**
	 * Each manager URL is built by concatenating onto SERVER_URL. For example, DATA_MANAGER_URL
	 * becomes SERVER_URL followed by "data-manager/", ending in
	 * ".../php-server-side/data-manager/". The trailing slash on SERVER_URL is what keeps the two
	 * path segments apart.
	 */
	public static final String DATA_MANAGER_URL = SERVER_URL + "data-manager/";
	public static final String SMS_MANAGER_URL = SERVER_URL + "sms-manager/";
	public static final String GCM_MANAGER_URL = SERVER_URL + "gcm-server/";

	
	//boolean flag to declare if User changed its profile
	public static final boolean PROFILE_CHANGED = false;
	
	public static final String DEFAULT_BUILDING_NAME = "";
	public static final String COUNTRY_CODE = "00972"; // = +972
	//shared preferences file name:
	public static final String PREFS_NAME = "com.jalnelix.intercom";
	
	//shared preferences value if user phone number registered:
	public static final String USER_REGISTERED_PREFS = "user_registered";
	
	//shared preferences value for pin code
	public static final String PIN_HASH_CODE = "hash_code";
	
	//shared preferences value for pin code
	public static final String PIN_CODE_SENT_TO_USER = "PIN_CDOE_SENT_TO_USER";
	
	//DataBase data:
	public static final String DATABASE_NAME = "neighboursManager.db";
	/**
	 * The table names are separate from DATABASE_NAME, so renaming a table constant changes the
	 * name that is used for that table but not the database file.
	 */
	public static final String TABLE_NEIGHBOURS = "neighbours";
	public static final String TABLE_BUILDINGS = "buildings";
	public static final String TABLE_APARTMENTS = "apartments";
	public static final String TABLE_MB_COMMENTS = "mbComments";
	public static final String TABLE_MB_TOPICS = "mbTopics";
	
	
	/**
	 * Not final, so this range value is shared global state that can be reassigned while the
	 * program runs. The literal 100 is stored as a float.
	 */
	public static float HOME_RANGE = 100;
	
	
	
	//   Keys   //
	public static final String KEY_PHONE = "phone";
	/**
	 * Each key is the literal string used to store or look up a value, so the exact spelling
	 * matters. Snake case and camel case are mixed, and "created_at" and "createdDate" are two
	 * distinct keys.
	 */
	public static final String KEY_USER = "user";
	public static final String KEY_BUILDING = "building";
	public static final String KEY_BUILDINGID = "buildingID";
	public static final String KEY_APARTMENT = "apartment";
	public static final String KEY_APARTMENTID = "apartmentID";
	public static final String KEY_CREATED_AT = "created_at";
	public static final String KEY_CREATED_DATE = "createdDate";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_FLOOR_NUMBER = "floor_number";
	public static final String KEY_DOOR_NUMBER = "door_number";
	public static final String KEY_NUMBER_OF_FLOORS = "number_of_floors";
	public static final String KEY_NEW_FLAG = "new_flag";
	public static final String KEY_TIME_STAMP = "timestamp";
	public static final String KEY_LAST_UPDATE = "last_update";
	public static final String KEY_LAST_TIMESTAMP = "lastTimestamp";
	public static final String KEY_FIRST_NAME = "first_name";
	public static final String KEY_LAST_NAME = "last_name";
	public static final String KEY_AGE = "age";
	public static final String KEY_OCCUPATION = "occupation";
	public static final String KEY_PETS = "pets";
	public static final String KEY_HOBBIES = "hobbies";
	public static final String KEY_BUILDING_NAME = "building_name";
	public static final String KEY_APARTMENT_NAME = "apartment_name";
	public static final String KEY_USER_IMAGE_URL = "user_image_url";
	public static final String KEY_APARTMENT_IMAGE_URL = "apartment_image_url";
	public static final String KEY_IS_EDITABLE = "is_editable";
	public static final String KEY_IS_HOME = "is_home";
	public static final String KEY_DYNAMIC_STATUS = "dynamic_status";
	public static final String KEY_APARTMENT_PHONE = "apartment_phone";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON = "lon";
	
	
	/**
	 * These message-board keys use camel-case values. NEW_MESSAGES_COUNT has no KEY_ prefix but is
	 * the same kind of lookup string.
	 */
	public static final String KEY_MB_TOPIC_ID = "topicID";
	public static final String KEY_MB_COMMENT_ID = "commentID";
	public static final String KEY_DELETED = "deletedMessage";
	public static final String NEW_MESSAGES_COUNT = "newMessageCount";
	
	
	
	// Login Activity Keys:
	public static final String KEY_UID = "uid";
	/**
	 * The result keys such as "error", "error_msg" and "success" are plain strings, so lookups
	 * with them are case-sensitive.
	 */
	public static final String KEY_ERROR = "error";
	public static final String KEY_ERROR_MSG = "error_msg";
	public static final String KEY_GCM_REGISTERID = "gcm_register_id";
	public static final String KEY_SUCCESS = "success";
	public static final String KEY_IS_OWNER = "is_owner";
	public static final String KEY_TAG = "tag";
	public static final String KEY_GET_BUILDING_BY_BUILDINGID = "get_building_by_buildingid";
	public static final String KEY_RETRIEVE_PICTURES = "retrieve_pictures";
	public static final String KEY_REGISTER_STATUS = "register_status";
	public final static String KEY_MESSAGE_DATA = "messageData";

	//GCM Keys:
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * The message-type values are whole sentences, so their exact wording, spacing and case are
	 * part of the value. Changing a word produces a different type string.
	 */
	public static final String GCM_MSG_TEXT = "messageText";
	public static final String GCM_MSG_TYPE = "messageType";
	public static final String GCM_MB_NEW_COMMENT_MSG_TYPE = "neighbor posted new comment";
	public static final String GCM_MB_NEW_TOPIC_MSG_TYPE = "neighbor posted new topic";
	public static final String GCM_MB_TOPIC_DELETED_MSG_TYPE = "neighbor deleted a topic";
	public static final String GCM_NEIGHBOR_JOINED_MSG_TYPE = "neighbor joined your building";
	public static final String GCM_NEIGHBOR_BUILDING_NAME_UPDATED_MSG_TYPE = "neighbor updated building name";
	public static final String GCM_NEIGHBOR_APARTMENT_UPDATED_MSG_TYPE = "neighbor updated his apartment profile";
	public static final String GCM_NEIGHBOR_APARTMENT_HOME_STATUS_UPDATED_MSG_TYPE = "neighbor updated his apartment home status";
	public static final String GCM_NEIGHBOR_USER_UPDATE_MSG_TYPE = "neighbor update his user profile";
	
	
	
	//register
	public static final String REGISTER_USER_TAG = "register_user";
	/**
	 * The tags mix snake-case and camel-case values, for example "register_user" next to
	 * "addBuilding". Each one must be used exactly as spelled.
	 */
	public static final String REGISTER_BUILDING_TAG = "addBuilding";
	public static final String REGISTER_APARTMENT_TAG = "addApartment";
	public static final String REGISTER_INVITED_USER_TAG = "register_invited_user";
	
	
	//get data
	public static final String GET_BUILDING_TAG = "getBuildings";
	/**
	 * The get-data tag values begin with "get" followed by a plural noun.
	 */
	public static final String GET_APARTMENTS_TAG = "getApartments";
	public static final String GET_APARTMENTS_HOME_STATUS_TAG = "getApartmentsHomeStatus";
	public static final String GET_MB_TOPICS_TAG = "getMBTopics";
	public static final String GET_MB_COMMENTS_TAG = "getMBComments";
	public static final String GET_USERS_TAG = "getUsers";
	
	
	//settings
	public static final String UPDATE_USER_TAG = "update_user";
	/**
	 * The settings tags also mix naming styles, for example "update_user" and "updateApartment".
	 */
	public static final String UPDATE_APARTMENT_TAG = "updateApartment";
	public static final String INVITE_USER_TAG = "invite_user";
	public static final String IS_INVITED_TAG = "is_invited";
	public static final String UPDATE_BUILDING_TAG = "updateBuilding";
	
	//Message board
	public static final String ADD_MB_TOPIC_TAG = "addMBTopic";
	public static final String ADD_MB_COMMENT_TAG = "addMBComment";
	public static final String UPDATE_MB_TOPICS_TAG = "updateMBTopics";
	
	//GCM
	public static final String SEND_GCM_MESSAGE_TAG = "sendMSGToBuilding";
	/**
	 * Grouped with the send-message tag under the GCM heading, although its value describes a
	 * home-status update.
	 */
	public static final String UPDATE_APARTMENT_HOME_STATUS_TAG = "updateApartmentHomeStatus";



	//boolean flag to declare if phone number verification is overridden
	public static boolean PHONE_NUMBER_VERIFICATION_OVERRIDE = false;
	
	
	//boolean flag to declare if we want to use the location services feature, normally set to true
	public static boolean LOCATION_SERVICE_ENABLE = true;
	
	
	/**
	 * A non-final int set to 80, so this image quality setting can be reassigned globally at
	 * runtime.
	 */
	public static int IMAGE_SAVE_QUALITY = 80;

	
}
