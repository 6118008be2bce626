package com.brivivex.katalkcapturer.activity;

import android.speech.tts.TextToSpeech;

import com.brivivex.katalkcapturer.model.CapturedMessage;

/**
 * Speaks the message that made the card start its speech engine, once the engine is ready; what
 * was spoken is kept as the card's last spoken text.
 */
class SpeakOnInitListener implements TextToSpeech.OnInitListener {
    private final SpeechCardActivity activity;
    private final CapturedMessage message;

    SpeakOnInitListener(SpeechCardActivity activity, CapturedMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onInit(int status) {
        TextToSpeech textToSpeech = activity.textToSpeech;
        if (status == TextToSpeech.SUCCESS && textToSpeech != null
                && textToSpeech.speak(message.getSenderName() + "," + message.getMessage(),
                TextToSpeech.QUEUE_ADD, null, String.valueOf(activity.hashCode())) == TextToSpeech.SUCCESS) {
            activity.lastSpokenText = message.getMessage();
        }
    }
}
