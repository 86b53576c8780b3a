package com.Renrivo.android.slitte;

import android.os.Bundle;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.web.ChaynsWebView;

/** Shows a tapp whose view mode is EXCLUSIVE on its own screen. */
public class ExclusiveActivity extends BaseFragmentWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tab tab = getIntent().getParcelableExtra("INTENT_EXTRA_TAPP");
        setTitle(tab.getName());
        showPage(new ChaynsWebView(this, null, null, null, null, tab, null), tab.getUrl());
    }
}
