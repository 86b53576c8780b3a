package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;

/** Defines or removes (null holder) the web caption button of a tapp. */
public class OnSaveWebButtonMethodEvent {

    private final ActionBarWebButtonManager.WebButtonDataHolder holder;
    private final Tab tab;

    /**
     * A null holder removes the tapp's button. tab names the tapp the button belongs to.
     */
    public OnSaveWebButtonMethodEvent(ActionBarWebButtonManager.WebButtonDataHolder holder, Tab tab, boolean show) {
        this.holder = holder;
        this.tab = tab;
    }

    public ActionBarWebButtonManager.WebButtonDataHolder getHolder() {
        return holder;
    }

    public Tab getTab() {
        return tab;
    }
}
