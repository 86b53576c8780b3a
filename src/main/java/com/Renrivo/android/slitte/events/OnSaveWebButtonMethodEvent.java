package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;

/** Shows, hides or defines the web caption button of a tapp (a null holder only shows or hides). */
public class OnSaveWebButtonMethodEvent {

    private final ActionBarWebButtonManager.WebButtonDataHolder holder;
    private final Tab tab;
    private final boolean show;

    public OnSaveWebButtonMethodEvent(ActionBarWebButtonManager.WebButtonDataHolder holder, Tab tab, boolean show) {
        this.holder = holder;
        this.tab = tab;
        this.show = show;
    }

    public ActionBarWebButtonManager.WebButtonDataHolder getHolder() {
        return holder;
    }

    public Tab getTab() {
        return tab;
    }

    public boolean isShow() {
        return show;
    }
}
