/*
 * Puts a SettingsFragment into the container of activity_fragment_main and, as the IntentHandler,
 * starts any intent that is passed to openIntent.
 */
package com.brivivex.katalkcapturer.settings.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivex.katalkcapturer.R;

import app.settings.SettingsFragment;
import listener.IntentHandler;

/**
 * Hosts the settings screen and opens the screens its preferences ask for.
 */
public class SettingsActivity extends AppCompatActivity implements IntentHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_main);
        // On recreation the fragment manager restores the earlier fragment, so a new one is added
        // only when there is no saved state; otherwise the restored fragment and its state would
        // be replaced.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public void openIntent(Intent intent) {
        startActivity(intent);
    }
}
