package com.Renrivo.android.slitte.data.model;

/** A sub-tapp entry; it never gets its own cached fragment. */
public class SubTapp extends Tab {
}
