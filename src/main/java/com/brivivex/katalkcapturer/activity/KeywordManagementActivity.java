package com.brivivex.katalkcapturer.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.database.MessageDBHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

/**
 * Lists the keyword_list rows. Tapping a row asks to delete it, and the toolbar action or a click
 * asks to add one.
 */
public class KeywordManagementActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    ArrayList<String> keywords = null;
    ArrayAdapter<String> keywordAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_management_keyword);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        setSupportActionBar(findViewById(R.id.keyword_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.str_setting_edit_key_word));

        // keywordAdapter wraps this same list, so row positions in the list view index keywords
        // directly.
        keywords = loadKeywords();
        keywordAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.capture_list_item, R.id.text_capture_row, keywords);
		keywordAdapter.setNotifyOnChange(true);
        ListView listView = findViewById(R.id.manage_keyword_list);
        listView.setAdapter(keywordAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_keyword_mgmt, menu);
        return true;
    }

    private AlertDialog showDeleteKeywordDialog(String keyword) {
		return new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(getResources().getString(R.string.str_confirm))
                .setMessage(getResources().getString(R.string.str_ask_to_delete_key_word))
                .setPositiveButton("Ok", new DeleteKeywordListener(this, keyword))
                .setNegativeButton("Cancel", new CancelDeleteListener(this))
				.create();
    }

    private AlertDialog showAddKeywordDialog() {
        EditText keywordField = new EditText(getApplicationContext());
        keywordField.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
        return new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(getResources().getString(R.string.str_setting_regist_key_word))
                .setMessage(getResources().getString(R.string.str_ask_to_add_key_word))
				.setView(keywordField)
                .setPositiveButton("Ok", new AddKeywordListener(this, keywordField))
                .setNegativeButton("Cancel", new CancelAddListener(this))
				.create();
    }
    /**
     * Reads every key_word row. A SQLite error is logged and returns whatever was read so far,
     * possibly nothing.
     */
    private ArrayList<String> loadKeywords() {
        ArrayList<String> keywords = new ArrayList<>();
        SQLiteDatabase db = MessageDBHelper.getInstance(getApplicationContext()).getReadableDatabase();
        Cursor cursor = null;
        String[] columns = {"key_word"};

        try {
            cursor = db.query("keyword_list", columns, null, null, null, null, null);

            // moveToFirst is false on an empty table, so the do-while never runs without a row.
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex("key_word");
                do {
                	keywords.add(cursor.getString(idx));
				} while (cursor.moveToNext());
            }
        } catch(SQLiteException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // The cursor is closed on both the normal and the error path.
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return keywords;
    }

    /**
     * Returns true only for a positive row id. A failed insert gives -1, or an exception, which
     * leaves -1.
     */
    final boolean insertKeyword(String keyword) {
        SQLiteDatabase db = MessageDBHelper.getInstance(getApplicationContext()).getWritableDatabase();
        long result = -1;
        ContentValues values = new ContentValues();
        values.put("key_word", keyword);
        try {
           	result = db.insert("keyword_list", "key_word", values);
        } catch(SQLiteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
			if (result > 0) return true;
        }

        return false;
    }

    final boolean deleteKeyword(String keyword) {
		SQLiteDatabase db = MessageDBHelper.getInstance(getApplicationContext()).getWritableDatabase();
        long result = -1;
        // The keyword is passed as a bound argument, and every row with exactly that text is
        // deleted.
        String clause = "key_word=?";

        try {
            result = db.delete("keyword_list", clause, new String[]{keyword});
        } catch(SQLiteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }
        return result > 0;
    }

    final void showToast(String message) {
	    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
        if (id == R.id.action_add_keyword) {
            showAddKeywordDialog().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        showAddKeywordDialog().show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // position is valid only while the adapter shows this same keywords list.
        showDeleteKeywordDialog(keywords.get(position)).show();
    }
}
