package com.dallanix.fbase.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class contains methods for opening, closing a database and CRUD file
 * operations.
 * 
 */
public class DatabaseEngine {
	/***** DATABASE ACCESS CONSTANTS *****/
	public static final String DATABASE_NAME = "fbase_db";
	public static final int DATABASE_VERSION = 1;

	/***** DATABASE COLOUMN NAMES DEFINITIIONS *******/
	/** FILE FILTERS TABLE.. **/
	public static final String FF_COLUMN_FILTER_ID = "filter_id";
	public static final String FF_COLUMN_FILTER_PATH = "filter_path";
	public static final String FF_COLUMN_FILTER_FILES_LIST = "filter_files_list";
	public static final String FF_COLUMN_FILTER_TYPE = "filter_type";
	public static final String FF_COLUMN_FILTER_TIME = "filter_time";

	/** TRASH FILES TABLE.. **/
	public static final String TF_FILE_PATH = "trash_file_path";
	public static final String TF_FILE_NAME = "trash_file_name";
	public static final String TF_FILE_ID = "trash_file_id";
	public static final String TF_TRASH_TIME = "trash_file_time";
	public static final String TF_HASH_CODE = "trash_file_hash_code";

	/*** DATABASE TABLES CREATION **/
	public static final String TABLE_FILE_FILTER = "file_filters";
	/**
	 * Every filter column except the id is declared not null, so an insert that leaves out path,
	 * files list, type or time fails.
	 */
	private static final String CREATE_TABLE_FILEFILTER = "CREATE TABLE "
			+ TABLE_FILE_FILTER + "(" + FF_COLUMN_FILTER_ID
			+ " integer primary key autoincrement not null, "
			+ FF_COLUMN_FILTER_PATH + " text not null, "
			+ FF_COLUMN_FILTER_FILES_LIST + " text not null, "
			+ FF_COLUMN_FILTER_TYPE + " text not null, " + FF_COLUMN_FILTER_TIME
			+ " text not null)";

	public static final String TABLE_TRASH_FILES = "trash_files";
	/**
	 * Trash rows get an autoincrement id. All other columns are required text, including the hash,
	 * which is meant to hold a stringHash result.
	 */
	private static final String CREATE_TABLE_TRASHFILES = "CREATE TABLE "
			+ TABLE_TRASH_FILES + "(" + TF_FILE_ID
			+ " integer primary key autoincrement not null, " + TF_FILE_PATH
			+ " text not null, " + TF_FILE_NAME + " text not null, "
			+ TF_TRASH_TIME + " text not null, " + TF_HASH_CODE
			+ " text not null)";

	/** DATABASE VARIABLES.. **/
	Context context;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * This constructor initializes the context.
	 * 
	 * @param context
	 */
	public DatabaseEngine(Context context) {
		this.context = context;
	}

	/**
	 * Returns the string to be placed in a quoted SQL literal, with each apostrophe doubled.
	 */
	public static String cleanString(String retStr) {
		if (retStr.contains("'")) {
			retStr = retStr.replace("'", "''");
		}

		return retStr;
	}

	/**
	 * Takes a string and returns a hash code that will be used for identifying
	 * an entry into database, especially for deleting process.
	 */
	public static String stringHash(String input) {
		// Stays null when the platform has no MD5, so callers can get null back.
		String result = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(input.getBytes());
			// Signum 1 reads the digest as a positive number. toString(16) drops leading zeros, so
			// a digest starting with byte 0x0a gives a string starting with "a", shorter than 32
			// characters.
			result = new BigInteger(1, messageDigest.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
		}

		return result;
	}

	/**
	 * Inserts content values into database table and returns an id for newly
	 * added data.
	 */
	public long insertIntoDatabaseTable(ContentValues initialValues,
			String tableName) {
		// Returns the new row id, or -1 when SQLite rejects the insert.
		long returnId = mDb.insert(tableName, null, initialValues);

		return returnId;
	}

	/**
	 * This method retrieves unique values from the database table. Returns a
	 * database Cursor.
	 */
	public Cursor getDistinctDataFromDatabaseTable(String[] gets,
			String tableName, String whereClause, String[] whereArgs) {
		// Distinct query; each "?" in the where clause takes the next of whereArgs.
		Cursor mCursor = mDb.query(true, tableName, gets, whereClause, whereArgs,
				null, null, null, null);

		return mCursor;
	}

	/**
	 * This method retrieves data from database table based on specified
	 * parameters. Returns a database Cursor.
	 */
	public Cursor getDataFromDatabaseTable(String[] gets, String tableName,
			String whereClause, String orderBy, String limit) {
		Cursor mCursor = mDb.query(tableName, gets, whereClause, null, null,
				null, orderBy, limit);

		return mCursor;
	}

	/**
	 * The method updates data in database table. Returns true or false based on
	 * success or failure.
	 */
	public boolean updateDataInDatabase(String tableName,
			ContentValues initialValues, String whereClause) {
		// True only if at least one row changed; a clause that matches nothing gives false.
		return mDb.update(tableName, initialValues, whereClause, null) > 0;
	}

	/**
	 * This method deletes a row from the database table. Returns true or false
	 * based on success or failure.
	 */
	public boolean deleteDataFromDatabase(String tableName, String whereClause) {
		// A null where clause deletes every row in the table.
		return mDb.delete(tableName, whereClause, null) > 0;
	}

	/**
	 * This method opens a database, throws an exception if there is one,
	 * returns database engines that can be used for reading and writing
	 * databases.
	 * 
	 * @throws SQLException
	 */
	public DatabaseEngine open() throws SQLException {
		// Every data method uses mDb, so this must run first. Each call builds a new helper.
		mDbHelper = new DatabaseHelper(context);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes an opened database.
	 */
	public void close() {
		// Only valid after open(); mDbHelper is null until then.
		mDbHelper.close();
	}

	/**
	 * This class is an internal access to users of the engine to Android
	 * SQLiteOpenHelper, this allows override methods for creating and updating
	 * tables.
	 * 
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// onCreate runs only when the database file does not exist yet, so schema changes
			// reach existing installs only through a higher version.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both tables are created in the same callback, on first open only.
			db.execSQL(CREATE_TABLE_FILEFILTER);
			db.execSQL(CREATE_TABLE_TRASHFILES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
