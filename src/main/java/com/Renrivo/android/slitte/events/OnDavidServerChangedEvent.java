package com.Renrivo.android.slitte.events;

/** The server setting changed. */
public class OnDavidServerChangedEvent {
}
