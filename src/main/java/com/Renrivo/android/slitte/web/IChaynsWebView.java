package com.Renrivo.android.slitte.web;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import java.util.Map;

/** The bridge side of one web view: the page's callbacks and the state the calls keep. */
public interface IChaynsWebView extends ICallsWebview {

    /** Host of a web view's calls (nothing is asked of it yet). */
    interface CallBridge {
    }

    BaseChaynsWebView getWebView();

    void setBackgroundColor(int color);

    void setOverScrollMode(int mode);

    void loadUrl(String url);

    /**
     * ChaynsCallsImpl keeps one callback per type; setting it again replaces the old one.
     */
    void setCallback(ChaynsWebViewCallback type, IValueCallback<?> callback);

    boolean hasCallback(ChaynsWebViewCallback type);

    IValueCallback<Object> getCallback(ChaynsWebViewCallback type);

    void removeCallback(ChaynsWebViewCallback type);

    /**
     * Clears the error listeners as well as the callbacks.
     */
    void removeCallbacks();

    /**
     * Returns true only when the token changed and an ACCESS_TOKEN_CHANGE callback received it.
     */
    boolean checkAccessTokenChange();

    void tappVisibilityChanged(String state);

    /**
     * In ChaynsCallsImpl this reports ChaynsWebView.JS_PARAMS_ON_LEAVE.
     */
    void tappVisibilityChanged();

    void startLiveGeoLocation();

    boolean isGPSScanning();

    void stopLiveGeoLocation();

    void enableBluetoothScan(boolean enable);

    void enabledFTLGame(boolean enable);

    /**
     * This is the live listener map, not a copy.
     */
    Map<String, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> getErrorListener();

    String getNFCSilentDisconnectCallback();

    void setNFCSilentDisconnectCallback(String script);

    WatchdogCall.WatchDogOptions getWatchDogOptions();

    void setWatchDog(WatchdogCall.WatchDogOptions options);

    boolean isChoosePicture();

    void setIsChoosePicture(boolean choosePicture);

    void setFileUploadServerUrl(String url);
}
