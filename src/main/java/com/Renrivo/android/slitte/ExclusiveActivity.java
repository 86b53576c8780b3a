package com.Renrivo.android.slitte;

import android.os.Bundle;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.web.ChaynsWebView;

/** Shows a tapp whose view mode is EXCLUSIVE on its own screen. */
public class ExclusiveActivity extends BaseFragmentWebActivity {

    private ChaynsWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tab tab = getIntent().getParcelableExtra("INTENT_EXTRA_TAPP");
        setTitle(tab.getName());
        webView = new ChaynsWebView(this, null, null, null, null, tab, null);
        setContentView(webView);
        webView.loadUrl(tab.getUrl());
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
