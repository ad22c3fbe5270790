/*
 * Keeps a local SQLite copy of neighbours, buildings, apartments, message-board topics and their
 * comments, and reads it back as the app's model objects. The open helper creates five tables on
 * first open and drops and rebuilds them on a version change or when eraseLocalDBData is called.
 * Most writers try an update keyed on the row's ID and fall back to an insert, so repeated syncs
 * replace rows rather than duplicate them. The timestamp getters return the greatest stored
 * timestamp for a building. Each method except the constructor holds the lock on
 * DatabaseHandler.class while it works, so database calls from any instance run one at a time.
 */
package com.jalnelix.intercom.dbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnelix.intercom.Apartment;
import com.jalnelix.intercom.Building;
import com.jalnelix.intercom.User;
import com.jalnelix.intercom.mbComment;
import com.jalnelix.intercom.mbTopic;

import java.util.ArrayList;
import java.util.List;

/**
 * The database handler class contains all the methods and fields that are being held locally in the local DB, on the device.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
/**
* global database arguments - version number, context...
* */
	private Context context;
	/**
	 * Passed to the open helper; raising it makes the helper call onUpgrade on existing installs,
	 * which drops every table and its data before recreating the schema.
	 */
	private static final int DATABASE_VERSION = 5;

/**
	 * constructor
	 */
	public DatabaseHandler(Context context) {
		// Names the file neighboursManager.db and uses the default cursor factory; the file is
		// only opened at the first getReadableDatabase or getWritableDatabase call.
		super(context, "neighboursManager.db", null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * creates a new DB with 'neighbours', 'buildings', 'apartments', 'mbTopics', 'mbComments' tables
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Called by the helper on first open, and also by onUpgrade and eraseLocalDBData after
		// they drop the tables, so the five CREATE statements here must match the table names in
		// those DROP lists.
		synchronized (DatabaseHandler.class) {

			// Keyed by uid, the column that updateOrInsertNeighbour, updateOrInsertUser, getUser
			// and deleteNeighbour match on. apartmentID and buildingID link a neighbour to the
			// other tables by value only, with no foreign key constraints. user_image_url holds
			// bytes and is read back with getBlob.
			String CREATE_CONTACTS_TABLE = "CREATE TABLE "
					+ "neighbours"
					+ "(uid TEXT PRIMARY KEY,"
					+ "first_name TEXT,"
					+ "last_name TEXT,"
					+ "register_status TEXT,"
					+ "phone TEXT,"
					+ "apartmentID TEXT,"
					+ "buildingID TEXT,"
					+ "gcm_register_id TEXT,"
					+ "timestamp TEXT,"
					+ "created_at TEXT,"
					+ "last_update TEXT,"
					+ "age TEXT,"
					+  "occupation TEXT,hobbies TEXT,user_image_url BLOB)";
			db.execSQL(CREATE_CONTACTS_TABLE);

			// buildingID is the key addBuilding updates on; number_of_floors is stored as text and
			// parsed to an int by getNumberOfFloors.
			String CREATE_BUILDINGS_TABLE = "CREATE TABLE "
					+ "buildings"
					+ "(buildingID TEXT PRIMARY KEY,"
					+ "address TEXT,"
					+ "lat TEXT,"
					+ "lon TEXT,"
					+ "timestamp TEXT,"
					+ "building_name TEXT,"
					+ "number_of_floors TEXT)";
			db.execSQL(CREATE_BUILDINGS_TABLE);

			// One row per apartmentID; buildingID is what getAllApartmentsInBuilding and
			// getLastApartmentTimestamp filter on, and door_number is the text the apartment list
			// is sorted by.
			String CREATE_APARTMENTS_TABLE = "CREATE TABLE "
					+ "apartments"
					+ "(apartmentID TEXT PRIMARY KEY,"
					+ "buildingID TEXT,"
					+ "floor_number TEXT,"
					+ "door_number TEXT,"
					+ "apartment_name TEXT,"
					+ "is_owner TEXT,"
					+ "apartment_image_url BLOB,"
					+ "pets TEXT,"
					+ "is_home TEXT,"
					+ "dynamic_status TEXT,"
					+ "apartment_phone TEXT,"
					+  "timestamp TEXT"+")";
			db.execSQL(CREATE_APARTMENTS_TABLE);

			// Topics and comments share the same columns apart from commentID. A deletedMessage of
			// "1" marks a row that getAllmbTopicsInBuilding leaves out, while the row itself stays
			// in the table.
			String CREATE_MBTOPIC_TABLE = "CREATE TABLE "
					+ "mbTopics"
					+ "(topicID TEXT PRIMARY KEY,"
					+ "buildingID TEXT,"
					+ "apartmentID TEXT,"
					+ "apartment_name TEXT,"
					+ "createdDate TEXT,"
					+ "messageData TEXT,"
					+ "new_flag TEXT,"
					+ "deletedMessage TEXT,"
					+ "timestamp TEXT)";
			db.execSQL(CREATE_MBTOPIC_TABLE);

			String CREATE_MB_COMMENTS_TABLE = "CREATE TABLE "
					+ "mbComments"
					+ "(commentID TEXT PRIMARY KEY,"
					+ "topicID TEXT,"
					+ "buildingID TEXT,"
					+ "apartmentID TEXT,"
					+ "apartment_name TEXT,"
					+ "createdDate TEXT,"
					+ "messageData TEXT,"
					+ "new_flag TEXT,"
					+ "deletedMessage TEXT,"
					+ "timestamp TEXT)";
			db.execSQL(CREATE_MB_COMMENTS_TABLE);
		}
	}

	/**
	 * deletes the old tables and create new tables ('neighbours', 'buildings', 'apartments', 'mbTopics', 'mbComments')
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		synchronized (DatabaseHandler.class) {
			// Drops all five tables with their data; IF EXISTS lets this run even when a table was
			// never created.
			db.execSQL("DROP TABLE IF EXISTS " + "neighbours");
			db.execSQL("DROP TABLE IF EXISTS " + "buildings");
			db.execSQL("DROP TABLE IF EXISTS " + "apartments");
			db.execSQL("DROP TABLE IF EXISTS " + "mbTopics");
			db.execSQL("DROP TABLE IF EXISTS " + "mbComments");

			// Create tables again
			onCreate(db);
		}
	}

	/**
	 * Same drop-and-recreate as onUpgrade, but on demand, leaving an empty schema at the current
	 * version; it opens its own writable connection because no database is passed in.
	 */
	public void eraseLocalDBData() {
		synchronized (DatabaseHandler.class) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("DROP TABLE IF EXISTS " + "neighbours");
			db.execSQL("DROP TABLE IF EXISTS " + "buildings");
			db.execSQL("DROP TABLE IF EXISTS " + "apartments");
			db.execSQL("DROP TABLE IF EXISTS " + "mbTopics");
			db.execSQL("DROP TABLE IF EXISTS " + "mbComments");
			onCreate(db);
			db.close();
		}
	}

	// ====================================mpTopics============================================================================
	boolean updateOrAddMBTopic(mbTopic e) {
		// update returns the number of rows changed and insert returns the new row ID or -1, so
		// both start at -1 and read as failure when a step does not run.
		long insertSucceed=-1;
		long updateSucceed=-1;
		boolean operationSuccess = false;
		synchronized (DatabaseHandler.class) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = e.getValues();
			// Upsert by topicID. For an existing topic, update reports 1 and the insert is
			// skipped. For a new one, update reports 0, the insert runs and returns a positive row
			// ID. Either path yields true; false only when both fail.
			updateSucceed = db.update("mbTopics", values, "topicID = ?", new String[]{e.getTopicID()});
			if (updateSucceed<1)
				insertSucceed = db.insert("mbTopics", null, values);


			if (updateSucceed>0 || insertSucceed>0)
				operationSuccess = true;
			else
				operationSuccess = false;

			db.close();
		}
		return operationSuccess;
	}

	// ====================================mbComment============================================================================
	boolean updateOrAddMBComment(mbComment e) {
		long insertSucceed=-1;
		long updateSucceed=-1;
		boolean operationSuccess = false;
		synchronized (DatabaseHandler.class) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = e.getValues();
			// Same update-then-insert as updateOrAddMBTopic, keyed on commentID, so a re-synced
			// comment replaces its earlier row instead of adding a second.
			updateSucceed = db.update("mbComments", values, "commentID = ?", new String[]{e.getCommentID()});
			if (updateSucceed<1)
				insertSucceed = db.insert("mbComments", null, values);

			if (updateSucceed>0 || insertSucceed>0)
				operationSuccess = true;
			else
				operationSuccess = false;
			db.close();
		}
		return operationSuccess;
	}
	// ====================================Building============================================================================


	boolean addBuilding(Building e) {
		long insertSucceed=-1;
		long updateSucceed=-1;
		boolean operationSuccess = false;

		synchronized (DatabaseHandler.class) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Built field by field rather than from a getValues method; every column of the
			// buildings table is set, so an update overwrites the whole row.
			ContentValues values = new ContentValues();
			values.put("buildingID", e.getBuildingID());
			values.put("address", e.getAddress());
			values.put("lat", e.getLat());
			values.put("lon", e.getLon());
			values.put("number_of_floors", e.getNumber_of_floors());
			values.put("timestamp", e.getTimestamp());
			values.put("building_name", e.getBuildingName());

			updateSucceed=db.update("buildings", values, "buildingID = ?", new String[] { e.getBuildingID() });

			if (updateSucceed<1)
				insertSucceed = db.insert("buildings", null, values);

			if (updateSucceed>0 || insertSucceed>0)
				operationSuccess = true;
			else
				operationSuccess = false;

			db.close();

		}
		return operationSuccess;
	}

	// ====================================Apartments============================================================================
	boolean addAppartment(Apartment e) {

		// Plain insert with no update step. Because apartmentID is the primary key, inserting an
		// ID already present fails inside insert, which returns -1, so this reports false for a
		// duplicate rather than throwing.
		synchronized (DatabaseHandler.class) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = e.getValues();
			// Inserting Row
			long id = db.insert("apartments", null, values);
			db.close(); // Closing database connection
			return id != -1;
		}
	}

	// ====================================Neighbours============================================================================

	boolean addNeighbour(User e) {

		// Same insert-only behaviour for neighbours keyed on uid; updateOrInsertNeighbour and
		// updateOrInsertUser are the paths that replace an existing row.
		synchronized (DatabaseHandler.class) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = e.getValues();
			long id = db.insert("neighbours", null, values);// Inserting Row
			db.close(); // Closing database connection
			return id != -1;
		}
	}

	/**
	 * Returns -1 when the building has no row. A stored value that is not a decimal integer, such
	 * as "3a" or null, makes Integer.parseInt throw NumberFormatException here.
	 */
	public int getNumberOfFloors(String myBuildingID) {
		int num = -1;
		synchronized (DatabaseHandler.class) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query("buildings", new String[] { "number_of_floors" }, "buildingID" + "=?",
					new String[] { myBuildingID }, null, null, null, null);
			if (cursor.moveToFirst()) {
				num = Integer.parseInt(cursor.getString(0));
			}

			cursor.close();
			db.close();
		}
		return num;
	}

	public Building getBuilding(String buildingID) {
		Building b = null;
		synchronized (DatabaseHandler.class) {
			SQLiteDatabase db = this.getReadableDatabase();

			// The Building constructor receives the six strings in exactly this select order:
			// buildingID, address, lon, lat, number_of_floors, building_name. Reordering either
			// list shifts values into other fields. Null is returned when no row matches.
			Cursor cursor = db.query("buildings", new String[] { "buildingID", "address", "lon", "lat",
							"number_of_floors", "building_name", }, "buildingID" + "=?",
					new String[] { buildingID }, null, null, null, null);

			if (cursor.moveToFirst()) {
				b = new Building(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5));
			}
			db.close();
			cursor.close();
		}
		return b;
	}

	public List<Apartment> getAllApartmentsInBuilding(String buildingID) {
		List<Apartment> neighbourList = new ArrayList<Apartment>();
		synchronized(DatabaseHandler.class) {
			SQLiteDatabase db = this.getReadableDatabase();
			// Sorted by door_number as text, so "10" comes before "9". Column index 7 is the image
			// blob, which is read separately below.
			Cursor cursor = db.query("apartments", new String[] { "buildingID", "apartmentID", "floor_number",
							"door_number", "apartment_name", "is_owner", "pets", "apartment_image_url",
							"dynamic_status", "apartment_phone", "is_home" }, "buildingID" + "=?",
					new String[] { buildingID }, null, null, "door_number", null);

			if (cursor.moveToFirst()) {
				do {
					// The constructor gets null in the image slot; the bytes of the binary image
					// column are set from getBlob(7) on the next step instead.
					Apartment e = new Apartment(cursor.getString(0), cursor.getString(1), cursor.getString(2),
							cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
							null, cursor.getString(8), cursor.getString(9), cursor.getString(10));
					// Apartment's image getBlob.
					e.setApartment_image_url(cursor.getBlob(7));
					// Calls getAllUsersInApartment while still holding the class lock. Java
					// monitors are reentrant, so the nested synchronized block does not deadlock.
					// Each apartment costs one extra neighbours query.
					e.setRoomates(getAllUsersInApartment(e.getApartmentID()));
					neighbourList.add(e);
				} while (cursor.moveToNext());
			}
			db.close();
			cursor.close();
		}

		return neighbourList;
	}

	public ArrayList<User> getAllUsersInApartment(String apartmentID) {
		ArrayList<User> neighbourList = new ArrayList<User>();
		synchronized(DatabaseHandler.class) {
			SQLiteDatabase db = this.getReadableDatabase();

			// Index 6 is the image blob and index 11 is register_status, which the constructor
			// does not take, so both are applied through setters after construction.
			Cursor cursor = db.query("neighbours", new String[] { "first_name", "last_name", "age", "occupation",
							"gcm_register_id", "hobbies", "user_image_url", "phone", "uid", "apartmentID",
							"buildingID", "register_status" },
					"apartmentID" + "=?",
					new String[] { apartmentID }, null, null, null, null);

			if (cursor.moveToFirst()) {
				do {

					User e = new User(cursor.getString(0), cursor.getString(1), cursor.getString(2),
							cursor.getString(3), cursor.getString(4), cursor.getString(5), null,
							cursor.getString(7), cursor.getString(8), cursor.getString(9),
							cursor.getString(10));
					// User's image getBlob.
					e.setUser_image_url(cursor.getBlob(6));
					e.setRegister_status(cursor.getString(11));
					neighbourList.add(e);

				} while (cursor.moveToNext());
			}
			db.close();
			cursor.close();
		}
		return neighbourList;
	}

	// ======================================================

	public String getLastUserTimestamp(String buildingID) {
		// An empty string, not null, is returned when the building has no neighbours rows.
		String timestamp = "";
		synchronized (DatabaseHandler.class){
			SQLiteDatabase db = this.getReadableDatabase();
			// timestamp DESC compares the stored strings, so the first row holds the greatest
			// timestamp text; for example "9" ranks above "10".
			Cursor cursor = db.query("neighbours", new String[] { "timestamp" }, "buildingID" + "=?",
					new String[] { buildingID }, null, null, "timestamp DESC", null);

			if (cursor.moveToFirst())
				timestamp = cursor.getString(0);
			db.close();
			cursor.close();
		}
		return timestamp;
	}

	public boolean updateOrInsertNeighbour(User newUser) {
		boolean updateSucceed=false;
		boolean insertSucceed=false;
		synchronized (DatabaseHandler.class) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = newUser.getValues();

			// True only when exactly one row changed; uid is the primary key, so at most one row
			// can match, and 0 sends control to the insert.
			updateSucceed=1==db.update("neighbours", values, "uid = ?", new String[]{newUser.getuID()});

			if (!updateSucceed) {
				insertSucceed = db.insert("neighbours", null, values) != -1;
			}

			db.close();
		}
		// Non-short-circuit OR of the two flags: true if either the update or the insert
		// succeeded.
		return updateSucceed | insertSucceed;
	}

	// ====================================Methods============================================================================

	public String getLastApartmentTimestamp(String buildingID) {
		// Same lookup as getLastUserTimestamp, over the apartments table.
		String timestamp = "";
		synchronized(DatabaseHandler.class){
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query("apartments", new String[] { "timestamp" }, "buildingID" + "=?",
					new String[] { buildingID }, null, null, "timestamp DESC", null);

			if (cursor.moveToFirst())
				timestamp = cursor.getString(0);
			db.close();
			cursor.close();
		}
		return timestamp;
	}

	/**
	 * check if apartment exist, if so update it, else, if it doesn't insert it.
	 */
	public boolean updateOrInsertApartment(Apartment newApartment) {
		long insertSucceed=-1;
		long updateSucceed=-1;
		boolean operationSuccess = false;
		synchronized (DatabaseHandler.class) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = newApartment.getValues();
			// Mirrors updateOrAddMBTopic, keyed on apartmentID; the contents of getValues decide
			// which columns an update overwrites.
			updateSucceed=db.update("apartments", values, "apartmentID = ?", new String[]{newApartment.getApartmentID()});
			if (updateSucceed<1)
				insertSucceed=db.insert("apartments", null, values);

			if (updateSucceed>0 || insertSucceed>0)
				operationSuccess = true;
			else
				operationSuccess = false;

			db.close();
		}
		return operationSuccess;
	}

	/**
	 * returns a user (User instance) by given userId
	 */
	public User getUser(String userId) {
		User m = null;
		synchronized(DatabaseHandler.class){
			SQLiteDatabase db = this.getReadableDatabase();

			// Unlike getAllUsersInApartment, register_status is neither selected nor set here. The
			// blob goes straight into the constructor. Null is returned when no row has this uid.
			Cursor cursor = db.query("neighbours", new String[] { "first_name", "last_name", "age", "occupation",
							"gcm_register_id", "hobbies", "user_image_url", "phone", "uid", "apartmentID", "buildingID" }, "uid" + "=?",
					new String[] { userId }, null, null, null, null);

			if (cursor.moveToFirst()) {
				m = new User(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5), cursor.getBlob(6), cursor.getString(7),
						cursor.getString(8), cursor.getString(9), cursor.getString(10));
			}
			db.close();
			cursor.close();
		}
		return m;
	}

	public boolean updateOrInsertUser(User user) {
		long insertSucceed=-1;
		long updateSucceed=-1;
		boolean operationSuccess = false;
		synchronized (DatabaseHandler.class) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = user.getValues();
			// Same upsert as updateOrInsertNeighbour on uid, but judged by counts: success when
			// update changes any row or insert returns a positive row ID.
			updateSucceed=db.update("neighbours", values, "uid = ?", new String[]{user.getuID()});

			if (updateSucceed<1) {
				insertSucceed = db.insert("neighbours", null, values);
			}
			if (updateSucceed>0 || insertSucceed>0)
				operationSuccess = true;
			else
				operationSuccess = false;

			db.close();
		}
		return operationSuccess;
	}

	/**
	 * Update only, with no insert fallback, so an apartment not yet stored stays absent.
	 */
	public boolean updateApartment(Apartment newApartment) {
		int updated;
		synchronized(DatabaseHandler.class){
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = newApartment.getValues();
			// False when no row matched apartmentID.
			updated = db.update("apartments", values, "apartmentID = ?", new String[]{newApartment.getApartmentID()});
			db.close();
		}
		return updated > 0;
	}


	public boolean updateApartmentHomeStatus(String apartmentID, String apartmentHomeStatus,String createdDate) {
		SQLiteDatabase db=null;
		synchronized(DatabaseHandler.class){
			// The method returns true even when no row has this apartmentID, because the row count
			// from update is not checked. False comes only from an SQLiteException.
			try {
				db = this.getWritableDatabase();
				// Only is_home and timestamp are written; the row's other columns keep their
				// values.
				ContentValues values = new ContentValues();
				values.put("is_home",apartmentHomeStatus);
				values.put("timestamp",createdDate);
//		Updating the is_home element of the apartment with apartmentID.
				db.update("apartments", values, "apartmentID = ?", new String[]{apartmentID});
			}catch (SQLiteException e) {
				// The finally block still runs after this return, closing the database if it was
				// opened.
				return false;
			}
			finally {
				if(db!=null)
					db.close();
			}
		}
		return true;
	}

	public void deleteNeighbour(User neighbour) {
		synchronized(DatabaseHandler.class){
			SQLiteDatabase db = this.getWritableDatabase();
			// Deletes by uid only; a uid that is not stored deletes nothing.
			db.delete("neighbours", "uid = ?", new String[] { neighbour.getuID() });
			db.close();
		}

	}

	/**
	 * This method does not close the database. It counts by fetching every row of neighbours.
	 */
	public int getNeighboursCount() {
		String countQuery = "SELECT  * FROM " + "neighbours";
		int count;
		synchronized(DatabaseHandler.class){
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(countQuery, null);
			count = cursor.getCount();
			cursor.close();
		}


	    return count;
	}

	// ====================================mbTopics============================================================================
	public String getLastmbTopicsTimestamp(String myBuildingID) {
		// Same empty-string default and text ordering as the other timestamp getters, here over
		// mbTopics.
		String timestamp = "";
		synchronized(DatabaseHandler.class){
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query("mbTopics", new String[] { "timestamp" }, "buildingID" + "=?",
					new String[] { myBuildingID }, null, null, "timestamp DESC", null);

			if (cursor.moveToFirst())
				timestamp = cursor.getString(0);
			db.close();
			cursor.close();
		}
		return timestamp;
	}

	public ArrayList<mbTopic> getAllmbTopicsInBuilding(String buildingID) {
		ArrayList<mbTopic> mbTopicList = new ArrayList<mbTopic>();

		synchronized(DatabaseHandler.class){
			SQLiteDatabase db = this.getReadableDatabase();

			// Topics arrive with the greatest timestamp text first. For each kept topic, a second
			// query on the same open database fetches its comments in ascending timestamp order,
			// so each topic carries its thread in that order.
			Cursor cursor = db.query("mbTopics", new String[] { "topicID", "buildingID",
							"apartmentID", "apartment_name", "createdDate", "messageData", "new_flag","timestamp","deletedMessage" }, "buildingID" + "=?",
					new String[] { buildingID }, null, null, "timestamp DESC", null);

			if (cursor.moveToFirst()) {
				do {
					// A topic whose deletedMessage is "1" is skipped before its comments are
					// queried. A continue inside a do-while jumps to the moveToNext condition, so
					// the loop still advances.
					boolean isDeletedMessage = cursor.getString(8).equals("1");
					if (isDeletedMessage)
						continue;

					// The constructor takes apartmentID, apartment_name, createdDate, timestamp
					// and messageData (indices 2, 3, 4, 7, 5); the remaining columns go through
					// setters.
					mbTopic topic = new mbTopic(cursor.getString(2), cursor.getString(3), cursor.getString(4),cursor.getString(7),
							cursor.getString(5));
					topic.setTopicID(cursor.getString(0));
					topic.setBuildingID(cursor.getString(1));
					topic.setNewFlagSTR(cursor.getString(6));


					//get all comments and insert them to the current topic
					//Find me all the comments that their "topicID" hold this request's ID
					Cursor cursorComments = db.query("mbComments", new String[]{"commentID", "topicID", "buildingID",
									"apartmentID", "apartment_name", "createdDate", "messageData", "new_flag","timestamp","deletedMessage" }, "topicID" + "=?",
							new String[]{topic.getTopicID()}, null, null, "timestamp ASC", null);

					// Add each comment and add it into the current request
					if (cursorComments.moveToFirst()) {
						do {

							// Indices 3, 4, 8 and 6 map to apartmentID, apartment_name, timestamp
							// and messageData. createdDate, the flag and the deleted marker are
							// set afterwards, and the marker is then tested so comments marked "1"
							// never reach the topic.
							mbComment comment = new mbComment(cursorComments.getString(3), cursorComments.getString(4),
									cursorComments.getString(8), cursorComments.getString(6));
							comment.setCommentID(cursorComments.getString(0));
							comment.setTopicID(cursorComments.getString(1));
							comment.setBuildingID(cursorComments.getString(2));
							comment.setCreatedDate(cursorComments.getString(5));
							comment.setNewFlagSTR(cursorComments.getString(7));
							comment.setDeletedMessage(cursorComments.getString(9));

							if(!comment.getDeletedMessage().equals("1")) {
								//Saving in the mbTopic. Which will create a list inside the topic.
								topic.addComment(comment);
							}
						} while (cursorComments.moveToNext());
					}

					// Closed once per topic, so only one inner cursor is open at a time while the
					// outer cursor walks the topics.
					cursorComments.close();

					//Saving in the arrayList inside the activity.
					mbTopicList.add(topic);

				} while (cursor.moveToNext());
			}
			db.close();
			cursor.close();
		}

		return mbTopicList;
	}

	public String getLastmbCommentTimestamp(String buildingID) {
		String timestamp = "";
		synchronized(DatabaseHandler.class){
			SQLiteDatabase db = this.getReadableDatabase();
			// Filters comments by their own buildingID column, not through their topic, so a
			// comment counts here only if its buildingID was stored.
			Cursor cursor = db.query("mbComments", new String[]{"timestamp"}, "buildingID" + "=?",
					new String[]{buildingID}, null, null, "timestamp DESC", null);

			if (cursor.moveToFirst())
				timestamp = cursor.getString(0);
			db.close();
			cursor.close();
		}
		return timestamp;
	}

}
