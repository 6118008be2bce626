/*
 * Reuses the explanation layout and body text, with no title set and a close button, so this
 * screen only informs and opens nothing.
 */
package com.brivivex.katalkcapturer.settings.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivex.katalkcapturer.R;

/**
 * Shown over the notification access screen: tells which switch to turn on.
 */
public class ExplainAlertActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain);
        ((TextView) findViewById(R.id.explainText)).setText(R.string.explain_body);
        Button button = findViewById(R.id.explainButton);
        button.setText(R.string.close);
        // Closing just finishes this activity and uncovers the screen beneath it.
        button.setOnClickListener(v -> finish());
    }
}
