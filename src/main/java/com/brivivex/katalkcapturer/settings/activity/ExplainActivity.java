/*
 * Shows the explanation layout with a title, the body text and a button that opens the system
 * notification-listener settings and then closes this screen.
 */
package com.brivivex.katalkcapturer.settings.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivex.katalkcapturer.R;

/**
 * Shown while notification access is off: says why it is needed and opens its settings screen.
 */
public class ExplainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain);
        setTitle(R.string.explain_title);
        ((TextView) findViewById(R.id.explainText)).setText(R.string.explain_body);
        Button button = findViewById(R.id.explainButton);
        button.setText(R.string.open_listener_settings);
        button.setOnClickListener(v -> {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            // Finishing right after the launch means going back from the settings screen does not
            // land here again.
            finish();
        });
    }
}
