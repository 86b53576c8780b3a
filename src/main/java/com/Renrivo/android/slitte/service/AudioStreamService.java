package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.tobit.utilities.logger.Log;

import java.io.IOException;

/** Plays the site's audio stream (START_STREAM with INTENT_EXTRA_STREAM_URL) until STOP_STREAM. */
public class AudioStreamService extends Service {

    public static final String ACTION_START_STREAM = "com.Renrivo.android.slitte.START_STREAM";
    public static final String ACTION_STOP_STREAM = "com.Renrivo.android.slitte.STOP_STREAM";
    public static final String EXTRA_STREAM_URL = "INTENT_EXTRA_STREAM_URL";

    private static final String TAG = "AudioStreamService";

    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent, so
        // intent is set here.
        if (ACTION_START_STREAM.equals(intent.getAction())) {
            startStream(intent.getStringExtra(EXTRA_STREAM_URL));
        } else if (ACTION_STOP_STREAM.equals(intent.getAction())) {
            // stopSelf leads to onDestroy, which releases the player.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void startStream(String url) {
        // A new start replaces a running stream. The old player is released first, which also
        // posts "not playing".
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // Playback begins only once preparation ends. prepareAsync does not block the main thread.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            // The playing flag goes up when preparation starts, before any sound is heard.
            setPlaying(true);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, e, "startStream");
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // Posts only when a player existed, so a stop without a stream posts nothing.
            setPlaying(false);
        }
    }

    private static void setPlaying(boolean playing) {
        // The flag is set before the event, so listeners read the new state.
        SlitteApp.Companion.setPlayStream(playing);
        EventBus.getInstance().post(new OnAudioStreamStatusChangedEvent());
    }
}
