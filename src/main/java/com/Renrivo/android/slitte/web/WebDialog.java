package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * The chayns dialog: a dialog holding a ChaynsWebView with the dialog page. The page gets the dialog
 * JSON once loaded and answers through a dialog-answer call (ChaynsDialogFactory).
 */
public class WebDialog {

    private static final Gson GSON = new Gson();
    /**
     * The single instance shows one dialog at a time. A new createWebDialog closes the previous
     * dialog without answering it, so that dialog's callback never runs.
     */
    private static WebDialog instance;

    private Activity activity;
    private Dialog dialog;
    private ChaynsWebView webViewDialog;
    private Callback<JsonObject> callback;
    private String serverUrl;

    private WebDialog() {
    }

    public static synchronized WebDialog getInstance() {
        if (instance == null) {
            instance = new WebDialog();
        }
        return instance;
    }

    public void createWebDialog(Activity activity, Callback<JsonObject> callback, boolean flag1, boolean flag2, boolean flag3,
                                Object data, Object dialogConfig, Object extra) {
        resetWebDialogs();
        // The dialog page is fixed by the first dialog. Only setWebViewDialogServerUrl changes it.
        if (serverUrl == null) {
            serverUrl = dialogServerUrl(activity);
        }
        this.activity = activity;
        this.callback = callback;
        final ChaynsWebView webView = new ChaynsWebView(activity);
        final String script = "window.chaynsDialog(" + GSON.toJson(dialogConfig) + ");";
        // The config is sent only after a successful load. After a failed load the dialog stays
        // open without it.
        webView.setWebviewLoadedCallback(new Callback<Boolean>() {
            @Override
            public void callback(Boolean success) {
                if (success) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
        webViewDialog = webView;
        dialog = new Dialog(activity);
        dialog.setContentView(webView);
        // Back or a tap outside answers as the cancel button.
        dialog.setOnCancelListener(d -> returnDefaultValue());
        dialog.show();
        webView.loadUrl(serverUrl);
    }

    public ChaynsWebView getWebViewDialog() {
        return webViewDialog;
    }

    /** The page's answer: goes to the dialog's callback, then the dialog closes. */
    public void onDialogAnswer(JsonObject answer) {
        // The fields are copied because resetWebDialogs clears them. A second answer finds
        // activity null and is dropped, so each dialog answers at most once.
        Callback<JsonObject> resultCallback = callback;
        Activity dialogActivity = activity;
        if (dialogActivity == null) {
            return;
        }
        dialogActivity.runOnUiThread(() -> {
            resetWebDialogs();
            if (resultCallback != null) {
                resultCallback.callback(answer);
            }
        });
    }

    /** Answers like the cancel button ({"buttonType":-1}) and closes the dialog. */
    public void returnDefaultValue() {
        JsonObject answer = new JsonObject();
        answer.addProperty("buttonType", -1);
        onDialogAnswer(answer);
    }

    public void resetWebDialogs() {
        if (dialog != null) {
            // Detached so a closed dialog cannot answer again through returnDefaultValue.
            dialog.setOnCancelListener(null);
            dialog.dismiss();
        }
        if (webViewDialog != null) {
            webViewDialog.destroy();
        }
        dialog = null;
        webViewDialog = null;
        callback = null;
        activity = null;
    }

    public boolean isWebDialogIsShown() {
        return dialog != null && dialog.isShowing();
    }

    /** Takes the dialog page from the current backend for the next dialog. */
    public void setWebViewDialogServerUrl() {
        // Takes effect with the next dialog; an open dialog keeps its page.
        serverUrl = dialogServerUrl(SlitteApp.Companion.getAppContext());
    }

    private static String dialogServerUrl(Context context) {
        return SlitteDataConnector.getBackendUrl(context) + context.getString(R.string.web_dialog_url);
    }
}
