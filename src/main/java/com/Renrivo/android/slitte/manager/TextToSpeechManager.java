package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

/** Speaks texts aloud with the platform TextToSpeech; texts given before it is ready wait in a queue. */
public class TextToSpeechManager implements TextToSpeech.OnInitListener {

    private static TextToSpeechManager instance;

    private final TextToSpeech textToSpeech;
    private final List<String> pending = new ArrayList<>();
    private boolean ready;

    private TextToSpeechManager(Context context) {
        // The engine reports through onInit later. Until then speakMessage queues the texts.
        textToSpeech = new TextToSpeech(context, this);
    }

    public static synchronized TextToSpeechManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton holds on to no activity.
            instance = new TextToSpeechManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onInit(int status) {
        List<String> messages;
        synchronized (this) {
            // After a failed start, ready stays false, so later texts keep queueing.
            if (status != TextToSpeech.SUCCESS) {
                pending.clear();
                return;
            }
            ready = true;
            // Copies the queue and speaks outside the lock. QUEUE_ADD keeps the texts in the order
            // they were given.
            messages = new ArrayList<>(pending);
            pending.clear();
        }
        for (String message : messages) {
            speak(message);
        }
    }

    public void speakMessage(String message) {
        synchronized (this) {
            if (!ready) {
                pending.add(message);
                return;
            }
        }
        speak(message);
    }

    private void speak(String message) {
        // QUEUE_ADD appends to the current speech instead of cutting it off.
        textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, null, null);
    }
}
