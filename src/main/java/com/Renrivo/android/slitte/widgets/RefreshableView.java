package com.Renrivo.android.slitte.widgets;

import android.content.Context;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Pull-to-refresh container of a tapp's web view; pages can switch it off and on. */
public class RefreshableView extends SwipeRefreshLayout {

    public RefreshableView(Context context) {
        super(context);
    }

    /**
     * False once refreshing has been switched off.
     */
    public boolean getRefreshableViewEnabled() {
        return isEnabled();
    }
}
