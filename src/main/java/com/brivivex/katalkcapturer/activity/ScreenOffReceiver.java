/*
 * Stops any speech in progress on the card when the screen-off broadcast arrives.
 */
package com.brivivex.katalkcapturer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turning the screen off silences the card's speech.
 */
class ScreenOffReceiver extends BroadcastReceiver {
    private final SpeechCardActivity activity;

    ScreenOffReceiver(SpeechCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The engine can be null before the card creates it or after the card releases it.
        if (activity.textToSpeech != null) {
            activity.textToSpeech.stop();
        }
    }
}
