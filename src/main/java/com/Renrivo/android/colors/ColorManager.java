package com.Renrivo.android.colors;

import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.slitte.SlitteApp;

/**
 * The app's colour scheme, computed from its main colour (colour resource colormanager_main_color)
 * and the colour mode.
 */
public class ColorManager {

    public enum MODE {
        LIGHT, DARK, PURE
    }

    public enum COLORS {
        WHITE(0xFFFFFFFF),
        BLACK(0xFF000000),
        BACKGROUND10(0xFF1A1A1A);

        private final int color;

        COLORS(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    private static ColorManager instance;

    private final int mainColor;
    /**
     * Starts as LIGHT. A new mode affects only colours asked for afterwards; nothing is
     * recalculated.
     */
    private MODE mode = MODE.LIGHT;

    private ColorManager(int mainColor) {
        this.mainColor = mainColor;
    }

    public static synchronized ColorManager getINSTANCE() {
        if (instance == null) {
            // Reads the main colour once, on first use, which needs the app context to be set.
            instance = new ColorManager(ContextCompat.getColor(SlitteApp.Companion.getAppContext(),
                    com.Renrivo.android.slitte.R.color.colormanager_main_color));
        }
        return instance;
    }

    public MODE getMode() {
        return mode;
    }

    public void setMode(MODE mode) {
        this.mode = mode;
    }

    /** The main colour at the given intensity over the mode's base (black in DARK, else white). */
    public int getColor(float factor) {
        // Example: factor 0.1 in LIGHT mode moves each channel a tenth of the way from white
        // toward the main colour.
        return calculateColor(factor, mainColor, mode == MODE.DARK ? COLORS.BLACK.getColor() : COLORS.WHITE.getColor());
    }

    public int getToolbar() {
        return mode == MODE.DARK ? calculateColor(0.1f, mainColor, COLORS.BACKGROUND10.getColor()) : mainColor;
    }

    public int getMenuActiveIcon() {
        return mode == MODE.DARK ? COLORS.WHITE.getColor() : mainColor;
    }

    public int getTappBackground() {
        switch (mode) {
            case DARK:
                return calculateColor(0.1f, mainColor, COLORS.BACKGROUND10.getColor());
            case PURE:
                return COLORS.WHITE.getColor();
            default:
                return calculateColor(0.07f, mainColor, COLORS.WHITE.getColor());
        }
    }

    /** Mixes factor (0..1) of color over baseColor; the result is opaque. */
    public int calculateColor(float factor, int color, int baseColor) {
        // This is a linear mix per channel, and input alpha is ignored. Example: base 0x1A (26),
        // colour 200, factor 0.1 gives 26 + 174 * 0.1 = 43.4, which rounds to 43. Keep factor
        // within 0..1, or a channel leaves the range 0..255.
        int red = Math.round(Color.red(baseColor) + (Color.red(color) - Color.red(baseColor)) * factor);
        int green = Math.round(Color.green(baseColor) + (Color.green(color) - Color.green(baseColor)) * factor);
        int blue = Math.round(Color.blue(baseColor) + (Color.blue(color) - Color.blue(baseColor)) * factor);
        return Color.rgb(red, green, blue);
    }
}
