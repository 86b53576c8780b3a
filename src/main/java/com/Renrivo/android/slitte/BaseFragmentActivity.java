package com.Renrivo.android.slitte;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Base activity that owns a full-screen container for HTML5 video, laid over its content. */
public class BaseFragmentActivity extends BaseActivity {

    private FrameLayout html5VideoContainer;

    public FrameLayout getHTML5VideoContainer() {
        if (html5VideoContainer == null) {
            html5VideoContainer = new FrameLayout(this);
            html5VideoContainer.setVisibility(View.GONE);
            ((ViewGroup) findViewById(android.R.id.content)).addView(html5VideoContainer,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return html5VideoContainer;
    }
}
