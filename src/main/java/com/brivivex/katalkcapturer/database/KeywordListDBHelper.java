/*
 * Opens keyword_list.db, which holds one table of unique keywords with key_word as its text
 * primary key. getInstance hands out one shared helper bound to the application context. On a
 * version change the table is dropped and rebuilt, losing its rows. MessageDBHelper's version 5
 * upgrade copies these rows out and then drops this table.
 */
package com.brivivex.katalkcapturer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KeywordListDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "keyword_list.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_NAME = "keyword_list";
	public static final String COLUMN_KEYWORD = "key_word";

	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + " (" + COLUMN_KEYWORD
			+ " TEXT primary key not null " + ");";

	// DB instance singleton pattern
	private static KeywordListDBHelper mInstance;

	public static synchronized KeywordListDBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new KeywordListDBHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	public KeywordListDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
