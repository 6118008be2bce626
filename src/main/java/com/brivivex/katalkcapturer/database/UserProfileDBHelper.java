/*
 * Opens user_prof_list.db with one users_profile table keyed by user name, holding an integer
 * group id, an integer block flag and the app name. getInstance shares one helper built on the
 * application context. The schema matches MessageDBHelper's users_profile table, whose version 5
 * upgrade copies these rows across and drops this table.
 */
package com.brivivex.katalkcapturer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * User Database
 */
public class UserProfileDBHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "user_prof_list.db";
	private static final int DATABASE_VERSION = 2;

	public static final String TABLE_NAME = "users_profile";
	
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + " (" 
			+ "user_name TEXT primary key not null, " 
			+ "group_id INTEGER not null, "
			+ "is_block INTEGER not null, " 
			+ "app_name TEXT not null " + ");";
	
	// DB instance singleton pattern
	private static UserProfileDBHelper mInstance;

	public static synchronized UserProfileDBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new UserProfileDBHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	public UserProfileDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops the table, so its rows are lost before it is rebuilt.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
