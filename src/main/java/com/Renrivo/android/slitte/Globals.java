package com.Renrivo.android.slitte;

/** App-wide preference defaults and enums. */
public class Globals {

    public static final boolean PREF_DEFAULT_SAVE_LAST_SITE_POSITION = true;

    public enum eDataTypes {
        PushRegistration,
        Suffixes,
        Tapps,
        MyChaynsPush
    }

    public enum eUserModes {
        Normal,
        Admin
    }
}
