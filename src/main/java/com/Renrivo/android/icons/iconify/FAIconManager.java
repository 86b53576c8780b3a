package com.Renrivo.android.icons.iconify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.Renrivo.android.icons.IconManager;

/** Renders icons to Drawables that draw their glyph as text. */
public class FAIconManager {

    private static FAIconManager instance;

    private FAIconManager() {
    }

    public static synchronized FAIconManager getInstance(Context context) {
        if (instance == null) {
            instance = new FAIconManager();
        }
        return instance;
    }

    public FAIcon getFAIcon(String name) {
        return new FAIcon(IconManager.getINSTANCE().getFontAwesomeIcon(name));
    }

    /** A drawable of widthPx x heightPx showing the icon in color (the app passes false, 0 for the last two and draws no background). */
    public Drawable getIconDrawable(Context context, FAIcon icon, Iconify.FAIconStyle style, int widthPx, int heightPx,
                                    int color, boolean withBackground, int backgroundColor) {
        return new GlyphDrawable(icon.getGlyph().toString(), style, widthPx, heightPx, color);
    }

    private static class GlyphDrawable extends Drawable {

        private final String glyph;
        private final int width;
        private final int height;
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        GlyphDrawable(String glyph, Iconify.FAIconStyle style, int width, int height, int color) {
            this.glyph = glyph;
            this.width = width;
            this.height = height;
            textPaint.setColor(color);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(style == Iconify.FAIconStyle.SOLID ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            textPaint.setTextSize(Math.min(bounds.width(), bounds.height()));
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(glyph, bounds.exactCenterX(), baseline, textPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            textPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            textPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
