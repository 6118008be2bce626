/*
 * Keeps captured data in one SQLite file with four tables: msg_data, profile_img, keyword_list and
 * users_profile. getInstance shares one helper built on the application context, and destroy
 * closes and clears it so the next getInstance makes a new one. onCreate builds all four tables on
 * a new install. onUpgrade adds a group_id column to msg_data for versions below 4. For versions
 * below 5 it creates the other three tables and moves their rows out of three older single-table
 * databases through copyDatabase and getAllData, dropping each source table afterwards.
 */
package com.brivivex.katalkcapturer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class MessageDBHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "captured_msg_db.db";
	/**
	 * Raising this number runs onUpgrade on existing installs. Its version checks run in order, so
	 * an install at version 3 gets both steps.
	 */
	private static final int DATABASE_VERSION = 5;
	
	public static final String TABLE_NAME_USER = "users_profile";
	
	public static final String TABLE_NAME_IMAGE = "profile_img";
	public static final String _ID = "_id";
	
	public static final String TABLE_NAME_KEYWORD = "keyword_list";
	public static final String COLUMN_KEYWORD = "key_word";
	
	private static final String DATABASE_CREATE_MESSAGE = "create table IF NOT EXISTS msg_data (" 
			+ _ID + " INTEGER primary key autoincrement, " 
			+ "app_name TEXT not null, "
			+ "sender_name TEXT not null, " 
			+ "msg TEXT not null, " 
			+ "receive_time INTEGER not null, "
			+ "group_id TEXT" + ");";

	private static final String DATABASE_CREATE_IMAGE = "create table IF NOT EXISTS " + TABLE_NAME_IMAGE 
			+ " (" + _ID + " INTEGER primary key not null, " 
			+ "user_name TEXT not null, " 
			+ "image_path TEXT not null, "
			+ "pixel_top INTEGER not null, "
			+ "pixel_mid INTEGER not null, "
			+ "pixel_btom INTEGER not null " + ");";
	
	private static final String DATABASE_CREATE_KEYWORD = "create table IF NOT EXISTS " + TABLE_NAME_KEYWORD + " (" 
			+ COLUMN_KEYWORD + " TEXT primary key not null " + ");";
	
	private static final String DATABASE_CREATE_USER = "create table IF NOT EXISTS " + TABLE_NAME_USER + " (" 
			+ "user_name TEXT primary key not null, " 
			+ "group_id INTEGER not null, "
			+ "is_block INTEGER not null, " 
			+ "app_name TEXT not null " + ");";
	
	private Context mContext;
	
	public MessageDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Kept for onUpgrade, which needs a Context to open the older databases. release clears
		// it, and onUpgrade then skips the copy.
		mContext = context;
	}

	// DB instance singleton pattern
	private static MessageDBHelper mInstance = null;

	public static synchronized MessageDBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new MessageDBHelper(context.getApplicationContext());
		}
		return mInstance;
	}
	
	public void release(){
		this.close();
		mContext = null;
	}

	public static synchronized void destroy() {
		if (mInstance != null) {
			mInstance.release();
			mInstance = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_MESSAGE);
		db.execSQL(DATABASE_CREATE_IMAGE);
		db.execSQL(DATABASE_CREATE_KEYWORD);
		db.execSQL(DATABASE_CREATE_USER);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion < 4){
			try{
				// The column add and the backfill commit together. Without
				// setTransactionSuccessful, endTransaction rolls both back.
				db.beginTransaction();
				db.execSQL("ALTER TABLE msg_data ADD COLUMN group_id TEXT");
				// Existing messages get their sender name as group id, so each sender starts as
				// its own group.
				db.execSQL("UPDATE msg_data SET group_id = sender_name");
				db.setTransactionSuccessful();
			}catch (IllegalStateException e){
				e.printStackTrace();
			}finally {
				db.endTransaction();
			}
		}
		
		if(oldVersion < 5){
			// IF NOT EXISTS in these statements keeps them from failing when a table already
			// exists.
			db.execSQL(DATABASE_CREATE_IMAGE);
			db.execSQL(DATABASE_CREATE_KEYWORD);
			db.execSQL(DATABASE_CREATE_USER);
			
			if(mContext != null){
				//Copy Profile Image List from 'profile_img_list' to 'captured_msg_db'.
				ProfileImageDBHelper profImgDBHelper = ProfileImageDBHelper.getInstance(mContext);
				SQLiteDatabase imgDB = profImgDBHelper.getReadableDatabase();
				copyDatabase(db, imgDB, TABLE_NAME_IMAGE);
				profImgDBHelper.close();
				
				//Copy User Profile List from 'user_prof_list' to 'captured_msg_db'.
				UserProfileDBHelper userListDBHelper = UserProfileDBHelper.getInstance(mContext);
				SQLiteDatabase userDB = UserProfileDBHelper.getInstance(mContext).getReadableDatabase();
				copyDatabase(db, userDB, TABLE_NAME_USER);
				userListDBHelper.close();
				
				//Copy Keyword List from 'keyword_list' to 'captured_msg_db'.
				KeywordListDBHelper keywordListDBHelper = KeywordListDBHelper.getInstance(mContext);
				SQLiteDatabase keywordDB = KeywordListDBHelper.getInstance(mContext).getReadableDatabase();
				copyDatabase(db, keywordDB, TABLE_NAME_KEYWORD);
				keywordListDBHelper.close();
			}
			
		}
	}
	
	/**
	 * Reads every row of tableName from sourceDB and inserts each into the same table in targetDB.
	 * In finally it drops the source table and closes sourceDB, so the old data is removed even if
	 * reading or inserting failed.
	 */
	private void copyDatabase(SQLiteDatabase targetDB, SQLiteDatabase sourceDB, String tableName){
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		Cursor cur = null;
		try {
			cur = sourceDB.query(tableName, null, null, null, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				rows = getAllData(cur, tableName);
			}
			
			for(ContentValues row : rows){
				// insert returns -1 instead of throwing on a conflict, so a row whose key already
				// exists in the target is skipped and the loop goes on.
				targetDB.insert(tableName, null, row);
			}
			
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (IllegalStateException e){
			e.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
			sourceDB.execSQL("DROP TABLE IF EXISTS " + tableName);
			sourceDB.close();
		}
	}
	/**
	 * Expects the cursor to be on its first row. Columns are chosen by table name, and any other
	 * table yields empty rows.
	 */
	private ArrayList<ContentValues> getAllData(Cursor cur, String tableName) {
		ArrayList<ContentValues> resultList = new ArrayList<ContentValues>();
		ContentValues row;
		do{
			row = new ContentValues();
			if(TABLE_NAME_IMAGE.equals(tableName)){
				// Each column is looked up by name, so the source table's column order does not
				// matter.
				row.put(MessageDBHelper._ID, cur.getInt(cur.getColumnIndex(MessageDBHelper._ID)));
				row.put("user_name", cur.getString(cur.getColumnIndex("user_name")));
				row.put("pixel_top", cur.getInt(cur.getColumnIndex("pixel_top")));
				row.put("pixel_mid", cur.getInt(cur.getColumnIndex("pixel_mid")));
				row.put("pixel_btom", cur.getInt(cur.getColumnIndex("pixel_btom")));
				row.put("image_path", cur.getString(cur.getColumnIndex("image_path")));
				
			}else if(TABLE_NAME_KEYWORD.equals(tableName)){
				row.put(MessageDBHelper.COLUMN_KEYWORD, cur.getString(cur.getColumnIndex(MessageDBHelper.COLUMN_KEYWORD)));
			}else if(TABLE_NAME_USER.equals(tableName)){
				row.put("user_name", cur.getString(cur.getColumnIndex("user_name")));
				row.put("group_id", cur.getInt(cur.getColumnIndex("group_id")));
				row.put("is_block", cur.getInt(cur.getColumnIndex("is_block")));
				row.put("app_name", cur.getString(cur.getColumnIndex("app_name")));
			}
			resultList.add(row);
		} while(cur.moveToNext());
		
		return resultList;
		
	}
	
}
