package com.Renrivo.android.icons;

import java.util.HashMap;
import java.util.Map;

/** Maps icon names to the glyph that shows them. */
public class IconManager {

    private static final IconManager INSTANCE = new IconManager();

    private final Map<String, String> glyphs = new HashMap<>();

    private IconManager() {
        glyphs.put("ts-wrong", "\u00D7");
        glyphs.put("fa-wifi-slash", "\u2298");
    }

    public static IconManager getINSTANCE() {
        return INSTANCE;
    }

    public CharSequence getFontAwesomeIcon(String name) {
        return glyphs.get(name);
    }
}
