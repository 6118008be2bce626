/*
 * Lets the user tick two or more senders from the users_profile table, gives them one new shared
 * group_id, and returns the ticked names to the caller. onCreate fills a multiple-choice list from
 * getSenderList. The make-group action runs setGroupId, which reads the ticked rows through
 * checkedSenders, takes the next id from getLargestGroupId and updates all ticked rows in one
 * statement. Ads are set up only when the premium setting is off, so mAdmanager stays null
 * otherwise and the lifecycle hooks check it.
 */
package com.brivivex.katalkcapturer.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.adlib.adviews.AdAPIKeys;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.database.MessageDBHelper;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;
import com.mocoplex.adlib.AdlibAdViewContainer;
import com.mocoplex.adlib.AdlibConfig;
import com.mocoplex.adlib.AdlibManager;

import java.util.ArrayList;

public class MakeGroupActivity extends AppCompatActivity {

	private AdlibManager mAdmanager;

	private ListView mListView = null;
	private ArrayAdapter<String> mAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_group);

		// Premium users get the ad slot hidden and no manager. Otherwise the manager must exist
		// before initAds and setAdsContainer, which call it directly.
		if (KatalkMoleSettings.isEnable(this, "premium")) {
			findViewById(R.id.group_maker_adview).setVisibility(View.GONE);
		} else {
			mAdmanager = new AdlibManager();
			mAdmanager.onCreate(this);
			initAds();

			setAdsContainer(R.id.group_maker_adview);

		}

		Toolbar titlebar = findViewById(R.id.group_maker_toolbar);
		setSupportActionBar(titlebar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.make_group));

		ArrayList<String> senderList = getSenderList();
		// Row positions in the list match indexes in senderList, which is how later code maps
		// checked positions back to names.
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, senderList);
		mAdapter.setNotifyOnChange(true);
		mListView = findViewById(R.id.group_maker_list_senders);
		mListView.setAdapter(mAdapter);
		// Multiple-choice mode is what makes getCheckedItemPositions track every ticked row.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mAdmanager != null) {
			mAdmanager.onDestroy(this);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_make_group) {
			// setGroupId returns false for fewer than two ticked senders or when no row was
			// updated. The activity then stays open with no message, but the menu event is still
			// consumed.
			if (setGroupId(mListView)) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.groupping_success), Toast.LENGTH_SHORT).show();

				SparseBooleanArray checkedItemPos = checkedSenders(mListView);
				String senderNames = "";
				if (checkedItemPos.size() > 1) {
					for (int i = 0; i < checkedItemPos.size(); i++) {
						// Each name is followed by the separator, so ticking A and B gives
						// "A/%/B/%/", with a trailing separator.
						senderNames += mAdapter.getItem(checkedItemPos.keyAt(i)) + "/%/";
					}
				}
				Intent intent = new Intent();
				intent.putExtra("sender_name", senderNames);
				setResult(RESULT_OK, intent);

				finish();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.group_menu, menu);
		return true;
	}

	/**
	 * The list keeps a row that was checked and then unchecked, with the value false; only the
	 * rows still checked are returned.
	 */
	private SparseBooleanArray checkedSenders(ListView senderList) {
		// Cloning keeps the deletes below from altering the ListView's own checked state.
		SparseBooleanArray checked = senderList.getCheckedItemPositions().clone();
		// Walking from the end keeps the remaining indexes valid while entries are removed.
		for (int i = checked.size() - 1; i >= 0; i--) {
			if (!checked.valueAt(i)) checked.delete(checked.keyAt(i));
		}
		return checked;
	}

	private boolean setGroupId(ListView senderList) {

		boolean result = false;
		SparseBooleanArray checkedItemPos = checkedSenders(senderList);
		int count = checkedItemPos.size();

		// A group needs at least two members, so zero or one ticked sender leaves the table
		// untouched.
		if (count <= 1) {
			result = false;
		} else {
			StringBuilder whereClause = new StringBuilder("");
			for (int i = 0; i < checkedItemPos.size(); i++) {
				// Single quotes are doubled, so a name such as O'Neil becomes O''Neil and stays
				// inside the SQL literal.
				String userName = mAdapter.getItem(checkedItemPos.keyAt(i)).replace("'", "''");
				// For ticked names A and B this builds user_name = 'A' OR user_name = 'B', with no
				// OR after the last term.
				whereClause.append("user_name").append(" = '").append(userName).append(i != count - 1 ? "' OR " : "'");
			}

			// If the largest existing id is 3, the new group gets 4. With no grouped users it gets
			// 1.
			int groupId = getLargestGroupId() + 1;

			MessageDBHelper dbHelper = MessageDBHelper.getInstance(getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// It stays -1 if the update throws.
			long updatedRows = -1;

			ContentValues values = new ContentValues();
			values.put("group_id", groupId);

			try {
				updatedRows = db.update(MessageDBHelper.TABLE_NAME_USER, values, whereClause.toString(), null);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}

			// update returns how many rows matched, so success means at least one ticked name was
			// found.
			if (updatedRows > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns the highest group_id above zero by sorting descending with a limit of one. An empty
	 * result or a query error yields 0.
	 */
	private int getLargestGroupId() {
		int groupId = 0;

		MessageDBHelper dbHelper = MessageDBHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = null;

		String[] column = { "group_id" };
		String whereClause = "group_id > 0";

		try {
			cur = db.query(MessageDBHelper.TABLE_NAME_USER, column, whereClause, null, null, null, "group_id DESC", "1");
			if (cur != null && cur.moveToFirst()) {
				groupId = cur.getInt(cur.getColumnIndex("group_id"));
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}

		return groupId;
	}

	/**
	 * Returns every user_name in users_profile in the order the query yields them. An empty table
	 * or a query error yields an empty list.
	 */
	private ArrayList<String> getSenderList() {
		ArrayList<String> senderList = new ArrayList<String>();

		MessageDBHelper dbHelper = MessageDBHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = null;
		String[] column = { "user_name" };

		try {
			cur = db.query(MessageDBHelper.TABLE_NAME_USER, column, null, null, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				int nameColumnIndex = cur.getColumnIndex("user_name");
				do {
					senderList.add(cur.getString(nameColumnIndex));
				} while (cur.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}

		return senderList;
	}

	@Override
	protected void onResume() {
		if (mAdmanager != null) {
			mAdmanager.onResume(this);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mAdmanager != null) {
			mAdmanager.onPause(this);
		}
		super.onPause();
	}

	/**
	 * Maps three platform names to ad view class names before the key is set. The key then depends
	 * on the device language.
	 */
	private void initAds() {
		AdlibConfig.getInstance().bindPlatform("ADMOB", "com.adlib.adviews.SubAdlibAdViewAdmob");
		AdlibConfig.getInstance().bindPlatform("ADAM", "com.adlib.adviews.SubAdlibAdViewAdam");
		AdlibConfig.getInstance().bindPlatform("FACEBOOK", "com.adlib.adviews.SubAdlibAdViewFacebook");

		if (getResources().getConfiguration().locale.getLanguage().equals("ko")) {
			// Korean
			mAdmanager.setAdlibKey(AdAPIKeys.ADLIB);
		} else {
			// Language is not Korean
			mAdmanager.setAdlibKey(AdAPIKeys.ADLIB_INTER);
		}
	}

	/**
	 * The public helpers below forward straight to mAdmanager, which onCreate creates only for
	 * non-premium users.
	 */
	public void setAdsContainer(int resId) {
		mAdmanager.setAdsContainer(resId);
	}

	public void bindAdsContainer(AdlibAdViewContainer adContainer) {
		mAdmanager.bindAdsContainer(adContainer);
	}

	public void loadFullInterstitialAd() {
		mAdmanager.loadFullInterstitialAd(this);
	}

	public void loadFullInterstitialAd(Handler showMsghandler) {
		mAdmanager.loadFullInterstitialAd(this, showMsghandler);
	}

	public void requestInterstitial() {
		mAdmanager.requestInterstitial();
	}

	public void showInterstitial() {
		mAdmanager.showInterstitial();
	}

	public void showInterstitial(Handler showMsghandler) {
		mAdmanager.showInterstitial(showMsghandler);
	}

	public void destroyAdsContainer() {
		mAdmanager.destroyAdsContainer();
	}

}
