package com.Renrivo.android.chayns.calls.action;

import com.Renrivo.android.chayns.calls.data.ICallsWebview;
import com.google.gson.Gson;

/** A call from a page: its value as parsed from the call's JSON, and the callback the page named. */
public abstract class BaseCall {

    protected static final Gson GSON = new Gson();

    protected String callback;

    public String getCallback() {
        return callback;
    }

    /** Hands the answer to the page's callback function as JSON. */
    public void answer(ICallsWebview webView, Object result) {
        if (callback != null && webView != null) {
            // Sends callback(<result as JSON>). A null result still calls the page, passing null.
            webView.evaluateJavascript(callback + "(" + GSON.toJson(result) + ");");
        }
    }
}
