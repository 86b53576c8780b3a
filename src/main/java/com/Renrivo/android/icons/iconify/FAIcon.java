package com.Renrivo.android.icons.iconify;

/** One icon: the glyph that draws it. */
public class FAIcon {

    private final CharSequence glyph;

    public FAIcon(CharSequence glyph) {
        this.glyph = glyph;
    }

    public CharSequence getGlyph() {
        return glyph;
    }
}
