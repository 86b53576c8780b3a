package com.Renrivo.android.chayns.calls.data;

import android.app.Activity;

/** What the calls code needs of a web view. */
public interface ICallsWebview {

    Activity getActivity();

    /**
     * Exposes the object to page scripts under the given global name.
     */
    void addJavascriptInterface(Object object, String name);

    /** Runs the script in the page (on the UI thread). */
    void evaluateJavascript(String script);
}
