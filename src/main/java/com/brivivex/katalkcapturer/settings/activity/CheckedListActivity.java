package com.brivivex.katalkcapturer.settings.activity;

import android.content.SharedPreferences;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of rows with checkboxes; the values of the checked rows are kept as a string set under
 * one key of the default preferences, saved again on every tap.
 */
public abstract class CheckedListActivity extends AppCompatActivity {

    /** Shows one row per label; values[i] is what row i stands for. */
    protected void showChoices(List<String> labels, List<String> values, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> chosen = preferences.getStringSet(key, Collections.emptySet());

        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < values.size(); i++) {
            listView.setItemChecked(i, chosen.contains(values.get(i)));
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            Set<String> checkedValues = new HashSet<>();
            for (int i = 0; i < values.size(); i++) {
                if (checked.get(i)) {
                    checkedValues.add(values.get(i));
                }
            }
            preferences.edit().putStringSet(key, checkedValues).apply();
        });
        setContentView(listView);
    }
}
