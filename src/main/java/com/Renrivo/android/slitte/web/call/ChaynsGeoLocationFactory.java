package com.Renrivo.android.slitte.web.call;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.tobit.utilities.logger.Log;

/**
 * Geolocation calls: the newest last-known position of the enabled providers (null when there is
 * none or no permission), or with "permanent" every new position through GEO_LOCATION.
 */
public class ChaynsGeoLocationFactory implements All {

    private static final String TAG = "ChaynsGeoLocationFactory";

    private final IChaynsWebView webView;

    public ChaynsGeoLocationFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean handle(BaseCall call) {
        if (!(call instanceof RequestGeoLocationCall)) {
            return false;
        }
        try {
            // A permanent request answers the same call again for every position GEO_LOCATION
            // delivers.
            if (((RequestGeoLocationCall) call).isPermanent()) {
                webView.setCallback(ChaynsWebViewCallback.GEO_LOCATION, location -> call.answer(webView, location));
                webView.startLiveGeoLocation();
            } else {
                call.answer(webView, lastKnownLocation());
            }
        } catch (SecurityException e) {
            Log.w(TAG, e, "no location permission");
            webView.removeCallback(ChaynsWebViewCallback.GEO_LOCATION);
            call.answer(webView, null);
        }
        // Handled even when the answer was null.
        return true;
    }

    private RequestGeoLocationCall.GeoLocation lastKnownLocation() {
        LocationManager locationManager = (LocationManager) webView.getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // Only enabled providers; with none, or none with a fix, the result is null.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the fix with the latest timestamp; on equal times the provider listed first
            // wins.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest == null ? null : new RequestGeoLocationCall.GeoLocation(newest.getLatitude(), newest.getLongitude());
    }
}
