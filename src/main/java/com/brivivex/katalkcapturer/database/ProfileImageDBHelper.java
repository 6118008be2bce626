/*
 * Opens profile_img_list.db with one profile_img table: an integer _id key, a user name, an image
 * path and three integer pixel columns. getInstance shares one helper built on the application
 * context. The columns match MessageDBHelper's profile_img table, whose version 5 upgrade copies
 * these rows across by column name and drops this table.
 */
package com.brivivex.katalkcapturer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ProfileImageDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "profile_img_list.db";
	private static final int DATABASE_VERSION = 2;

	public static final String TABLE_NAME = "profile_img";
	public static final String _ID = "_id";

	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + " (" + _ID + " INTEGER primary key not null, " 
			+ "user_name TEXT not null, " 
			+ "image_path TEXT not null, "
			+ "pixel_top INTEGER not null, "
			+ "pixel_mid INTEGER not null, "
			+ "pixel_btom INTEGER not null " + ");";

	// DB instance singleton pattern
	private static ProfileImageDBHelper mInstance;

	public static synchronized ProfileImageDBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ProfileImageDBHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	public ProfileImageDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and rebuilds it empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
