package com.Renrivo.android.slitte.events;

/** The audio stream started or stopped. */
public class OnAudioStreamStatusChangedEvent {
}
