package com.Renrivo.android.slitte;

import android.view.MenuItem;

/** Base of the screens that show one web page; the action bar's up arrow closes them. */
public class BaseFragmentWebActivity extends BaseFragmentActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
