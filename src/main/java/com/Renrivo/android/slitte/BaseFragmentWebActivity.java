package com.Renrivo.android.slitte;

import android.view.MenuItem;

import com.Renrivo.android.slitte.web.ChaynsWebView;

/** Base of the screens that show one web page; the action bar's up arrow closes them. */
public class BaseFragmentWebActivity extends BaseFragmentActivity {

    protected ChaynsWebView webView;

    /** Shows the web view as the screen's content and loads the URL. */
    protected void showPage(ChaynsWebView webView, String url) {
        this.webView = webView;
        setContentView(webView);
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
