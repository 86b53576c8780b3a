package com.Renrivo.android.slitte;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.Renrivo.android.slitte.web.ChaynsWebView;

/** Shows a page that a web view asked to open in a new window. */
public class WebActivity extends BaseFragmentWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("INTENT_EXTRA_TITLE"));
        // The icon is optional, and the theme may have no action bar.
        Bitmap icon = getIntent().getParcelableExtra("INTENT_EXTRA_ICON");
        if (icon != null && getSupportActionBar() != null) {
            getSupportActionBar().setIcon(new BitmapDrawable(getResources(), icon));
        }
        // A new web view is built on every onCreate.
        showPage(new ChaynsWebView(this), getIntent().getStringExtra("INTENT_EXTRA_URL_EXTERN"));
    }
}
