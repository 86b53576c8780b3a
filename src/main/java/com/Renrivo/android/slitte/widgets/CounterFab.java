package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** Floating action button that carries a counter. */
public class CounterFab extends ImageButton {

    /**
     * Only the constructors; nothing is added to ImageButton yet.
     */
    public CounterFab(Context context) {
        super(context);
    }

    public CounterFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
