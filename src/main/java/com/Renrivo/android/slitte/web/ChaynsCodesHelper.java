package com.Renrivo.android.slitte.web;

import android.content.Context;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.google.gson.Gson;

/** Loads the chayns API and the codes API into a page and hands scanned chayns codes to it. */
public final class ChaynsCodesHelper {

    private static final Gson GSON = new Gson();

    private ChaynsCodesHelper() {
    }

    public static String getChaynsAPIURL(Context context) {
        // Both URLs are the backend URL plus a path from a string resource, so switching backend
        // moves both.
        return SlitteDataConnector.getBackendUrl(context) + context.getString(R.string.chayns_api_url);
    }

    public static String getChaynsCodesAPIUrl(Context context) {
        return SlitteDataConnector.getBackendUrl(context) + context.getString(R.string.chayns_codes_api_url);
    }

    /** Adds both API scripts to the page unless it already holds them. */
    public static void prepareCodesAPI(Context context, IChaynsWebView webView) {
        // Gson turns the array into a JavaScript array literal with the URLs quoted and escaped.
        String urls = GSON.toJson(new String[]{getChaynsAPIURL(context), getChaynsCodesAPIUrl(context)});
        // A tag is added only if no script with that src exists, so running this after every load
        // adds nothing twice. The scripts load asynchronously.
        webView.evaluateJavascript("(function(urls){urls.forEach(function(src){"
                + "if(!document.querySelector('script[src=\"'+src+'\"]')){"
                + "var s=document.createElement('script');s.src=src;document.head.appendChild(s);}});})(" + urls + ");");
    }

    public static void forwardChaynsCode(Context context, IChaynsWebView webView, Object chaynsCode) {
        // If the codes API has not loaded yet, the code is dropped without an error.
        webView.evaluateJavascript("window.ChaynsCodes&&window.ChaynsCodes.handleCode(" + GSON.toJson(chaynsCode) + ");");
    }
}
