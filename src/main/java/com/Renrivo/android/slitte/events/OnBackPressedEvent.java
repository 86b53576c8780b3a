package com.Renrivo.android.slitte.events;

/** Back was pressed while a web dialog is shown. */
public class OnBackPressedEvent {
}
