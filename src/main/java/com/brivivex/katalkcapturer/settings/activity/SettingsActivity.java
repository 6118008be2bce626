package com.brivivex.katalkcapturer.settings.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivex.katalkcapturer.R;

/**
 * Hosts the settings screen.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_main);
    }
}
