/*
 * Fills the shared explanation layout with the FAQ title and text; its only button closes the
 * screen.
 */
package com.brivivex.katalkcapturer.settings.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivex.katalkcapturer.R;

/**
 * The frequently asked questions.
 */
public class FAQactivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain);
        // Only the title and body text differ from the other screens built on activity_explain.
        setTitle(R.string.action_faq);
        ((TextView) findViewById(R.id.explainText)).setText(R.string.faq_body);
        Button button = findViewById(R.id.explainButton);
        button.setText(R.string.close);
        button.setOnClickListener(v -> finish());
    }
}
