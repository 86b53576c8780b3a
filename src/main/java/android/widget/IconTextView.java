package android.widget;

import android.content.Context;
import android.util.AttributeSet;

/** A TextView that shows an icon glyph (layouts use the bare tag IconTextView). */
public class IconTextView extends TextView {

    public IconTextView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor, so keep it public or the bare tag no
     * longer inflates.
     */
    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
