package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.BluetoothManagerOld;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.widgets.CounterFab;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** The bridge side of one web view: keeps the page's callbacks and the state its calls set. */
public class ChaynsCallsImpl implements IChaynsWebView {

    private final BaseChaynsWebView webView;
    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks are set and read from the JavaScript bridge thread and the main thread.
     * ConcurrentHashMap rejects null, so a null callback or type throws.
     */
    private final Map<ChaynsWebViewCallback, IValueCallback> callbacks = new ConcurrentHashMap<>();
    private final Map<String, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> errorListener = new ConcurrentHashMap<>();

    /**
     * Holds the token the page last got, starting with the token at construction.
     */
    private String lastWebToken;
    private LocationListener liveLocationListener;
    private boolean bluetoothScanEnabled;
    private String nfcSilentDisconnectCallback;
    private WatchdogCall.WatchDogOptions watchDogOptions;
    private boolean choosePicture;

    /**
     * tab, fab and bridge are not kept.
     */
    public ChaynsCallsImpl(BaseChaynsWebView webView, Activity activity, Tab tab, CounterFab fab, IChaynsWebView.CallBridge bridge) {
        this.webView = webView;
        this.activity = activity;
        this.lastWebToken = LoginManager.Companion.getInstance().getWebToken();
    }

    @Override
    public BaseChaynsWebView getWebView() {
        return webView;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    @Override
    public void evaluateJavascript(String script) {
        // WebView must be used on the main thread. From any other thread the script is posted and
        // runs later, after this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, null);
        } else {
            mainHandler.post(() -> webView.evaluateJavascript(script, null));
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        webView.setBackgroundColor(color);
    }

    @Override
    public void setOverScrollMode(int mode) {
        webView.setOverScrollMode(mode);
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void setCallback(ChaynsWebViewCallback type, IValueCallback<?> callback) {
        callbacks.put(type, callback);
    }

    @Override
    public boolean hasCallback(ChaynsWebViewCallback type) {
        return callbacks.containsKey(type);
    }

    /**
     * Callbacks of any type come back as IValueCallback<Object>. The caller must pass the value
     * type the callback was registered for.
     */
    @SuppressWarnings("unchecked")
    @Override
    public IValueCallback<Object> getCallback(ChaynsWebViewCallback type) {
        return callbacks.get(type);
    }

    @Override
    public void removeCallback(ChaynsWebViewCallback type) {
        callbacks.remove(type);
    }

    @Override
    public void removeCallbacks() {
        callbacks.clear();
        errorListener.clear();
    }

    /** @return true when the web token changed and the page's ACCESS_TOKEN_CHANGE callback got the new one */
    @Override
    public boolean checkAccessTokenChange() {
        String webToken = LoginManager.Companion.getInstance().getWebToken();
        // Two null tokens count as equal. A change to or from null counts as a change.
        if (Objects.equals(webToken, lastWebToken)) {
            return false;
        }
        // This is updated even when no callback exists, so a callback registered later never gets
        // this change.
        lastWebToken = webToken;
        IValueCallback<Object> callback = getCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE);
        if (callback == null) {
            return false;
        }
        callback.callback(webToken);
        return true;
    }

    @Override
    public void tappVisibilityChanged(String state) {
        IValueCallback<Object> callback = getCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED);
        if (callback != null) {
            callback.callback(state);
        }
    }

    @Override
    public void tappVisibilityChanged() {
        tappVisibilityChanged(ChaynsWebView.JS_PARAMS_ON_LEAVE);
    }

    /** Reports every new position to the page's GEO_LOCATION callback until stopLiveGeoLocation. */
    @Override
    public void startLiveGeoLocation() {
        // Each instance keeps at most one listener, so a second start does nothing.
        if (liveLocationListener != null) {
            return;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = location -> {
            IValueCallback<Object> callback = getCallback(ChaynsWebViewCallback.GEO_LOCATION);
            if (callback != null) {
                callback.callback(new RequestGeoLocationCall.GeoLocation(location.getLatitude(), location.getLongitude()));
            }
        };
        // Asks the GPS provider for fixes at most every 1000 ms with no minimum distance,
        // delivered on the main thread. Without location permission this throws SecurityException.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper());
        // The field is set only after the request succeeds, so a throwing request leaves it null
        // and start can be tried again.
        liveLocationListener = listener;
    }

    @Override
    public boolean isGPSScanning() {
        return liveLocationListener != null;
    }

    @Override
    public void stopLiveGeoLocation() {
        if (liveLocationListener == null) {
            return;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Updates are removed with the same listener object. Clearing the field lets start work
        // again.
        locationManager.removeUpdates(liveLocationListener);
        liveLocationListener = null;
    }

    @Override
    public void enableBluetoothScan(boolean enable) {
        // Only a change of state reaches the manager, so repeated enables never restart the scan.
        if (enable == bluetoothScanEnabled) {
            return;
        }
        bluetoothScanEnabled = enable;
        if (enable) {
            BluetoothManagerOld.getInstance().startScan();
        } else {
            BluetoothManagerOld.getInstance().stopScan();
        }
    }

    /** The app has no FTL game, so there is nothing to switch. */
    @Override
    public void enabledFTLGame(boolean enable) {
    }

    @Override
    public Map<String, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> getErrorListener() {
        return errorListener;
    }

    @Override
    public String getNFCSilentDisconnectCallback() {
        return nfcSilentDisconnectCallback;
    }

    @Override
    public void setNFCSilentDisconnectCallback(String script) {
        nfcSilentDisconnectCallback = script;
    }

    @Override
    public WatchdogCall.WatchDogOptions getWatchDogOptions() {
        return watchDogOptions;
    }

    @Override
    public void setWatchDog(WatchdogCall.WatchDogOptions options) {
        watchDogOptions = options;
    }

    @Override
    public boolean isChoosePicture() {
        return choosePicture;
    }

    @Override
    public void setIsChoosePicture(boolean choosePicture) {
        this.choosePicture = choosePicture;
    }

    /** Uploads always go to the backend's "upload" path (SlitteDataConnector.upload), so no other server is kept. */
    @Override
    public void setFileUploadServerUrl(String url) {
    }
}
