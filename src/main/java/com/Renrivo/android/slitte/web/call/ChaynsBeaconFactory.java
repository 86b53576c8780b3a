package com.Renrivo.android.slitte.web.call;

/** Handles no call yet. */
public class ChaynsBeaconFactory {
}
