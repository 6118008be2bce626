/*
 * Stops the card's speech whenever the phone's call state changes away from idle.
 */
package com.brivivex.katalkcapturer.activity;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * A ringing or ongoing call silences the card's speech.
 */
class SpeechPhoneStateListener extends PhoneStateListener {
    private final SpeechCardActivity activity;

    SpeechPhoneStateListener(SpeechCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        // Both RINGING and OFFHOOK stop the speech; returning to IDLE does not start it again.
        if (state != TelephonyManager.CALL_STATE_IDLE && activity.textToSpeech != null) {
            activity.textToSpeech.stop();
        }
    }
}
