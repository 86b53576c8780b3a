package com.Renrivo.android.slitte.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Map;

/** Common base of the chayns web views; receives the action callbacks a page sets. */
public class BaseChaynsWebView extends WebView {

    public BaseChaynsWebView(Context context) {
        super(context);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * This WebView constructor is deprecated; privateBrowsing is passed on as it is.
     */
    @SuppressWarnings("deprecation")
    public BaseChaynsWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    /**
     * Does nothing here, so setting a tapp action callback has no effect unless a subclass
     * overrides this.
     */
    public void setTappActionCallback(Callback<Map<String, Object>> callback) {
    }

    /**
     * Does nothing here, for every action type, unless overridden.
     */
    public void setActionCallback(Callback<Map<String, Object>> callback, SetActionCallbackCall.ActionTypes type) {
    }
}
