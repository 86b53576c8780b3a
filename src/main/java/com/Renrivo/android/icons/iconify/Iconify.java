package com.Renrivo.android.icons.iconify;

/** Icon-font settings. */
public final class Iconify {

    private Iconify() {
    }

    /** SOLID draws the glyph bold, REGULAR plain. */
    public enum FAIconStyle {
        SOLID, REGULAR
    }
}
