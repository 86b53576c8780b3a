/*
 * Hosts a location web page in a WebView and bridges it to native features through a calls object
 * built around this view. The constructor sets up the browser settings and user agent, builds the
 * bridge and its factories, and registers on the event bus. Event handlers then route native
 * results (QR scans, NFC, login, picture and file uploads) into callbacks that the page registered
 * on the bridge, mostly on the UI thread. Load calls can swap the requested URL for the last one
 * saved for the site, and a history callback from the web view client keeps that saved URL
 * current. Pause and resume unregister and re-register the event bus subscriptions, and resume can
 * also start or stop the audio stream.
 */
package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.Renrivo.android.chayns.calls.ChaynsCalls;
import com.Renrivo.android.chayns.calls.ChaynsLocationCallsInterface;
import com.Renrivo.android.chayns.calls.PaymentCallsInterface;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.TobitLoginResponse;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent;
import com.Renrivo.android.slitte.events.OnChoosePictureEvent;
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent;
import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.call.ChaynsARFactory;
import com.Renrivo.android.slitte.web.call.ChaynsAudioFactory;
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory;
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactory;
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory;
import com.Renrivo.android.slitte.web.call.ChaynsDeviceFactory;
import com.Renrivo.android.slitte.web.call.ChaynsDialogFactory;
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory;
import com.Renrivo.android.slitte.web.call.ChaynsLoginFactory;
import com.Renrivo.android.slitte.web.call.ChaynsNFCFactory;
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory;
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory;
import com.Renrivo.android.slitte.web.call.ChaynsQRCodeFactory;
import com.Renrivo.android.slitte.web.call.ChaynsTappFactory;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory;
import com.squareup.otto.Subscribe;
import com.tobit.android.utilities.ble.ride.ExternalRideManager;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.Map;

public class ChaynsLocationWebView
        extends BaseChaynsWebView {
    private final String TAG = ChaynsLocationWebView.class.getName();
    /**
     * Last URL written by updateHistory, so a repeated report of the same URL skips the
     * preferences write.
     */
    String lastUpdateUrl = null;
    /**
     * Set from outside before a login starts; onLoggedInEvent reads it to send the login data to
     * the page once, then clears it.
     */
    private boolean m_bHasInitiateFacebookConnect;
    /**
     * Set only by doNotLoadChaynsCodesAPI.
     */
    private boolean m_doNotLoadCodesAPI;
    /**
     * Cleared by reload.
     */
    private boolean isCodesAPIloaded;
    ChaynsCalls mChaynsCalls;
    PaymentCallsInterface mPaymentCallsInterface;
    /**
     * Bridge between the page and native code; every callback lookup in the event handlers goes
     * through it, and it is passed to each factory.
     */
    IChaynsWebView chaynsWebView;
    /**
     * Only mail action callbacks are kept here, by setActionCallback.
     */
    private Callback<Map<String, Object>> m_MailActionCallback;

    /**
     * Gibt den Callback für Mail-Aktionen zurück.
     */
    public Callback<Map<String, Object>> getMailActionCallback() {
        return m_MailActionCallback;
    }

    /**
     * Settings are applied before the bridge is built, and the bridge must exist before
     * initFactories runs because each factory is created with it.
     */
    public ChaynsLocationWebView(Context context){
        super(context);
        final WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Ermittlung User Agent mit Version am Ende
        String strUserAgent = webSettings.getUserAgentString();

        int iLocationID = SlitteApp.Companion.getAppContext().getResources().getInteger( R.integer.locationid );
        String strSiteID = SlitteApp.Companion.getSiteID();
        String versionCode = String.valueOf( StaticMethods.getVersionCode( SlitteApp.Companion.getAppContext() ) );
        int hmsVersionCode = SlitteApp.Companion.getHuaweiServicesVersionCode();
        if ( hmsVersionCode != -1 ) {
            strUserAgent += " hms/";
            strUserAgent += hmsVersionCode;
        }

        strUserAgent += " mychayns/";
        strUserAgent += versionCode;
        strUserAgent += " (Web; " + iLocationID + "; " + strSiteID + ")";
        webSettings.setUserAgentString( strUserAgent );

        webSettings.setBuiltInZoomControls( true );
        webSettings.setDisplayZoomControls( false );
        webSettings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.NARROW_COLUMNS );
        webSettings.setUseWideViewPort( true );
        webSettings.setLoadWithOverviewMode( true );
        webSettings.setSavePassword( true );
        webSettings.setSaveFormData( true );

        webSettings.setPluginState( WebSettings.PluginState.ON );
        webSettings.setMediaPlaybackRequiresUserGesture( false );
        webSettings.setPluginState( WebSettings.PluginState.ON_DEMAND );
        webSettings.setSupportMultipleWindows( false );
        webSettings.setJavaScriptCanOpenWindowsAutomatically( false );
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // Mixed content settings exist only from Lollipop onward; from then on HTTP resources
            // are never loaded into HTTPS pages.
            webSettings.setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW );
        }

        webSettings.setGeolocationEnabled( true );
        // Geolocation permissions are stored under the app's private files directory, in a
        // per-package databases folder.
        webSettings.setGeolocationDatabasePath( context.getFilesDir().getPath() + "/data/" + context.getPackageName() + "/databases/" );
        webSettings.setDomStorageEnabled(true);

        // 2 * 1024 * 1024 * 4 bytes is an 8 MiB application cache limit.
        webSettings.setAppCacheMaxSize(2 * 1024 * 1024 * 4);
        webSettings.setAppCachePath( SlitteApp.Companion.getAppContext().getCacheDir().getAbsolutePath() );
        webSettings.setPluginState( WebSettings.PluginState.ON );
        webSettings.setMediaPlaybackRequiresUserGesture( false );

        webSettings.setTextZoom( 100 );

        // The tag is read as the Tab this view belongs to; the cast goes through whatever getTag
        // returns at this point.
        chaynsWebView = new ChaynsCallsImpl( this, (Activity) getContext(), (Tab) this.getTag(), null, null );
        // chaynsWebView must be assigned before this line, since initFactories hands it to every
        // factory.
        mChaynsCalls = new ChaynsCalls( initFactories() );

        // The returned interface is not stored here; its constructor is called with the calls and
        // the bridge.
        new ChaynsLocationCallsInterface( mChaynsCalls, chaynsWebView );
        mPaymentCallsInterface = new PaymentCallsInterface( mChaynsCalls, chaynsWebView );
        // Only the main bus is registered here; onResume also registers the notification bus. A
        // registration failure is logged, not thrown, so construction still completes.
        try {
            EventBus.getInstance().register( this );
        } catch ( Exception e ) {
            e.printStackTrace();
            com.tobit.utilities.logger.Log.v( TAG, "Eventbus registration in constructor", new LogData().add( "ex_message", e.getMessage() ) );

        }
        // Third-party cookies are accepted for this view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies( this, true );
        setBackgroundColor( Color.TRANSPARENT );
    }

    /**
     * Only the activity's own client type gets the history hook, so any other client leaves the
     * saved position untouched.
     */
    @Override
    public void setWebViewClient(final WebViewClient webViewClient){
        super.setWebViewClient(webViewClient);
        if (webViewClient instanceof SlitteActivity.MyWebViewClient) {
            ((SlitteActivity.MyWebViewClient) webViewClient).setUpdateHistoryCallback(url -> updateHistory(url));
        }
    }

    /**
     * Saves a URL as the site's last position in that site's own preferences file. The editor is
     * applied in the finally block only once it was created, so the early returns write nothing.
     */
    private void updateHistory(String url){
        Log.v(TAG, "update_history", new LogData().add("url", url));
        if(url == null){
            return;
        }
        SharedPreferences.Editor editor = null;
        try{
            System.out.println("update_history " + url);
            // Skips the write when the same URL was saved last; lastUpdateUrl is updated only
            // after a successful put.
            if(lastUpdateUrl != null && lastUpdateUrl.equals(url)){ // already updated!
                return;
            }
            // No site has been set yet when siteId is null, and getPreferences then returns null.
            SharedPreferences preferences = getPreferences(this.siteId);
            if(preferences == null){
                return;
            }
            editor = preferences.edit();
            editor.putString("last_position", url);
            lastUpdateUrl = url;
        }finally {
            if(editor != null) {
                editor.apply();
            }
        }
    }

    public IChaynsWebView getChaynsWebView() {
        return chaynsWebView;
    }

    @Override
    public void loadUrl(String url){
        super.loadUrl(url);
    }

    /**
     * Header loads get the color-mode parameter but never the saved-position check.
     */
    @Override
    public void loadUrl(String url, Map<String, String> headers){
        super.loadUrl(addUrlParams(url), headers);
    }

    /**
     * Site whose preferences hold the saved position; set by the siteId load overloads and read by
     * updateHistory and checkLastPosition.
     */
    private String siteId = null;
    /**
     * With reset false, the saved position may replace the URL first, and the color-mode parameter
     * is then added to whichever URL was chosen.
     */
    public void loadUrl(String url, String siteId, boolean reset){
        this.siteId = siteId;
        if(!reset) {
            url = checkLastPosition(url);
        }
        super.loadUrl(addUrlParams(url));
    }

    /**
     * Here the color-mode parameter is added before the saved-position check, so a saved URL that
     * wins the check is loaded exactly as stored.
     */
    public void loadUrl(String url, Map<String, String> headers, String siteId, boolean reset){
        this.siteId = siteId;
        url = addUrlParams(url);
        if(!reset) {
            url = checkLastPosition(url);
        }
        super.loadUrl(url, headers);
    }

    /**
     * Adds or updates the device color mode query parameter. Example: a non-dark "x/page/" becomes
     * "x/page?deviceColorMode=0", and "x/page?a=1" becomes "x/page?a=1&deviceColorMode=0".
     */
    public String addUrlParams(String url){
        // Empty URLs, any URL that contains "javascript" anywhere, and non-chayns app builds are
        // returned unchanged.
        if(!TextUtils.isEmpty(url) && !url.contains("javascript") && SlitteApp.Companion.isChaynsApp()) {
            // One trailing slash is dropped so the parameter is appended to the path without a
            // dangling "/".
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            String key = "deviceColorMode=";
            // Dark is chosen when the activity exists and either the location's color mode or the
            // system dark setting is dark; with no activity the value is 0.
            boolean isDarkMode = SlitteActivity.getInstance() != null && (SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK || SlitteApp.Companion.isDarkModeOn(SlitteActivity.getInstance()));
            key = key + (isDarkMode ? 1 : 0);
            // An existing value of either kind is replaced in place, so repeated calls never add
            // the parameter twice.
            if (url.contains("deviceColorMode=0")) {
                url = url.replace("deviceColorMode=0", key);
            } else if (url.contains("deviceColorMode=1")) {
                url = url.replace("deviceColorMode=1", key);
            } else {
                // Uses "&" when a query already exists, otherwise starts one with "?".
                key = url.contains("?")? ("&" + key) : ("?" + key);
                url += key;
            }
        }
        return url;
    }

    /**
     * Returns the saved URL instead of the requested one only when a site is set, the saving
     * preference is on, a saved URL exists, it differs from the request, and both share the same
     * authority. Example: saved and requested URLs on the same host give the saved one; on
     * different hosts the request is kept.
     */
    private String checkLastPosition(String url){
        try{
            if(this.siteId == null){
                return url;
            }
            if(!Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_SAVE_LAST_SITE_POSITION_1", Globals.PREF_DEFAULT_SAVE_LAST_SITE_POSITION)){
                return url;
            }
            SharedPreferences preferences = getPreferences(siteId);
            String lastUrl = preferences.getString("last_position", null);
            if(lastUrl == null){
                return url;
            }
            // A null request with a saved URL present is logged and returned as null.
            if(url == null){
                Log.e(TAG, "Uri is null!");
                return null;
            }
            System.out.println("check_last_position " + url);
            if(lastUrl.equals(url)){
                return url;
            }
            Uri lastUri = Uri.parse(lastUrl);
            Uri newUri = Uri.parse(url);
            // A saved URL without an authority is never used.
            if(lastUri.getAuthority() == null || !lastUri.getAuthority().equals(newUri.getAuthority())){
                return url;
            }
            return lastUrl;
        }catch (Exception e) {}
        return url;
    }

    /**
     * Each site gets its own private preferences file named from the site id; null means no file.
     */
    private SharedPreferences getPreferences(String siteId){
        if(siteId == null){
            return null;
        }
        return getContext().getSharedPreferences("ChaynsLocationWebView_"+siteId, Context.MODE_PRIVATE);
    }

    /**
     * Callbacks are removed and the bus subscription is dropped before the view itself is
     * destroyed, so events arriving later no longer reach this view.
     */
    @Override
    public void destroy() {
        chaynsWebView.removeCallbacks();
        try {
            EventBus.getInstance().unregister( this );
            if(chaynsWebView != null){
                chaynsWebView.tappVisibilityChanged();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            com.tobit.utilities.logger.Log.v( TAG, "destroy", new LogData().add( "ex_message", e.getMessage() ) );
        }
        super.destroy();
    }

    /**
     * Builds the list of factories that the calls object is created with, each one sharing the
     * same bridge. When the sliding QR scanner is enabled, it also sets the basic QR callback so
     * scanned codes are forwarded to the codes helper.
     */
    public ArrayList<Object> initFactories() {
        ArrayList<Object> factories = new ArrayList<>();
        factories.add( new ChaynsBluetoothFactory( chaynsWebView ) );
        factories.add( new ChaynsNFCFactory( chaynsWebView ) );
        factories.add( new ChaynsQRCodeFactory( chaynsWebView ) );
        factories.add( new ChaynsUIFactory(chaynsWebView, ChaynsUIFactory.WebviewType.CHAYNSLOCATION_WEBVIEW ) );
        factories.add( new ChaynsDataFactory( chaynsWebView ) );
        factories.add( new ChaynsPaymentFactory( chaynsWebView ) );
        factories.add( new ChaynsNetworkFactory( chaynsWebView ) );
        factories.add( new ChaynsLoginFactory( chaynsWebView ) );
        factories.add( new ChaynsUIActionFactory( chaynsWebView ) );
        factories.add( new ChaynsDialogFactory( chaynsWebView ) );
        factories.add( new ChaynsGeoLocationFactory( chaynsWebView ) );
        factories.add( new ChaynsDeviceFactory( chaynsWebView ) );
        factories.add( new ChaynsTappFactory( chaynsWebView ) );
        factories.add( new ChaynsDeviceFactory(chaynsWebView) );
        factories.add( new ChaynsBleDevicesFactory(chaynsWebView) );
        factories.add( new ChaynsAudioFactory(chaynsWebView));
        factories.add( new ChaynsARFactory(chaynsWebView));


        if(SlitteApp.Companion.isEnableSlidingQrScanner()){
            chaynsWebView.setCallback(ChaynsWebViewCallback.QR_CODE, chaynsCode -> {
                ChaynsCodesHelper.forwardChaynsCode(getContext(), chaynsWebView, chaynsCode);
            });
        }
        return factories;
    }

    /**
     * Both event buses are left while paused, so native events received in the background do not
     * reach the page.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            EventBus.getInstance().unregister( this );
            EventBus.getNotificationInstance().unregister( this );
        } catch ( Exception e ) {
            e.printStackTrace();
            com.tobit.utilities.logger.Log.v( TAG, "onPause", new LogData().add( "ex_message", e.getMessage() ) );
        }
        // Ride manager teardown happens only in the chayns app build.
        if(SlitteApp.Companion.isChaynsApp()) {
            ExternalRideManager.get(getContext()).destroy();
        }
    }

    /**
     * Re-registers on both buses, which mirrors onPause; failures are logged.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            EventBus.getInstance().register( this );
            EventBus.getNotificationInstance().register(this);
        } catch ( Exception e ) {
            e.printStackTrace();
            com.tobit.utilities.logger.Log.v( TAG, "onResume", new LogData().add( "ex_message", e.getMessage() ) );
        }
        // With the play-on-start preference set, every resume toggles the stream through
        // handleAudioStream.
        if ( Preferences.getPreference( SlitteApp.Companion.getAppContext(), "PREF_AUDIO_PLAY_ON_START", false ) ) {
            handleAudioStream();
        }
    }

    /**
     * Returns whether the stream may be used. It is false when no stream URL is configured, or
     * when the Wi-Fi-only preference is on and Wi-Fi is not connected; in that case a running
     * stream is also stopped.
     */
    private boolean checkAudioButtonState() {
        final ConnectivityManager conManager = (ConnectivityManager) SlitteActivity.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE );
        final NetworkInfo network = conManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
        if ( TextUtils.isEmpty( SettingsManager.getINSTANCE().getStreamURL() ) ) {
            return false;
        } else if ( Preferences.getPreference( SlitteApp.Companion.getAppContext(), "PREF_AUDIO_ONLY_ON_WIFI", false ) && !network.isConnected() ) {
            if ( SlitteApp.Companion.isPlayStream() ) {
                final Intent intent = new Intent( SlitteApp.Companion.getAppContext(), AudioStreamService.class );
                intent.setAction( "com.Renrivo.android.slitte.STOP_STREAM" );
                SlitteApp.Companion.getAppContext().startService( intent );
            }
            return false;
        }
        return true;
    }

    /**
     * Toggles the audio service: a playing stream is stopped and a stopped one is started, in both
     * cases with the stream URL as an extra.
     */
    private void handleAudioStream() {
        Log.v( TAG, "handleAudioStream" );
        if ( !checkAudioButtonState() ) {
            return;
        }
        String streamURL = SettingsManager.getINSTANCE().getStreamURL();
        if ( TextUtils.isEmpty( streamURL ) ) {
            return;
        }

        // Intent erstellen, Aktion setzen (start/stop)
        Intent intent = new Intent( SlitteApp.Companion.getAppContext(), AudioStreamService.class );
        // The action depends on the app's play flag at this moment, so two calls in a row start
        // and then stop.
        if ( SlitteApp.Companion.isPlayStream() ) {
            intent.setAction( "com.Renrivo.android.slitte.STOP_STREAM" );
        } else {
            intent.setAction( "com.Renrivo.android.slitte.START_STREAM" );
        }

        // Url des Streams anhängen
        intent.putExtra( "INTENT_EXTRA_STREAM_URL", streamURL );
        // Service starten
        try {
            // Service start failures are logged and do not reach the caller.
            SlitteApp.Companion.getAppContext().startService( intent );
        } catch ( Exception e ) {
            e.printStackTrace();
            Log.e( TAG, "handleAudioStream", new LogData().add( "ex_message", e.getMessage() ) );

        }
    }

    /**
     * Wraps scan data and location in a response with code 0.
     */
    public void fireQRCodeResult(String data, RequestGeoLocationCall.GeoLocation location) {
        fireQRCodeResult(new QRScanCall.QRScanCallResponse(data, location, 0));
    }

    /**
     * Delivers a scan result to one receiver, in order: an open web dialog's advanced QR callback,
     * this view's advanced callback, else this view's basic QR callback. Advanced callbacks are
     * removed after one use; the basic one stays registered for later scans.
     */
    public void fireQRCodeResult(Object data) {
        if ( WebDialog.getInstance().getWebViewDialog() != null && WebDialog.getInstance().getWebViewDialog().getChaynsCalls() != null &&
                WebDialog.getInstance().getWebViewDialog().getChaynsCalls().hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED) ) {
            // Ein offener Dialog bekommt das Ergebnis zuerst
            WebDialog.getInstance().getWebViewDialog().getChaynsCalls().getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED).callback( data );
            if ( SlitteActivity.getInstance() != null ) {
                SlitteActivity.getInstance().closeSlidingQRScanner();
            }
            WebDialog.getInstance().getWebViewDialog().getChaynsCalls().removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED);
        } else if ( chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED) ) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED).callback( data );
            if ( SlitteActivity.getInstance() != null ) {
                SlitteActivity.getInstance().closeSlidingQRScanner();
            }
            chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED);
        } else {
            chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE).callback( data );
            if ( SlitteActivity.getInstance() != null ) {
                SlitteActivity.getInstance().closeSlidingQRScanner();
            }
        }
    }

    @Subscribe
    public void onAudioStreamStatusChange(OnAudioStreamStatusChangedEvent event) {

    }

    /**
     * The recognition callback gets every event. On a disconnect with a silent-disconnect callback
     * pending, that callback is handed over to the app for this tab's tapp and cleared here; any
     * other event clears the app's callbacks for that tapp.
     */
    @Subscribe
    public void onNFCCardRecognitionEvent(OnNFCCardRecognitionEvent event){
        if(chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION)){
            chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_RECOGNITION).callback(event);
        }
       if(chaynsWebView.getNFCSilentDisconnectCallback() != null && event != null && !event.isConnected()){
            // Without a Tab tag there is no tapp id, so nothing is registered or removed.
            if(!(this.getTag() instanceof Tab)){
                return;
            }
            Tab currentTab = (Tab)this.getTag();
            if(currentTab == null){
                return;
            }
            SlitteApp.Companion.addTappCallback(currentTab.getTappID(), chaynsWebView.getNFCSilentDisconnectCallback());
            chaynsWebView.setNFCSilentDisconnectCallback(null);
        } else {
           if (!(this.getTag() instanceof Tab)) {
               return;
           }
           Tab currentTab = (Tab) this.getTag();
           if (currentTab == null) {
               return;
           }
           SlitteApp.Companion.removeTappCallbacks(currentTab.getTappID());
       }
    }

    /**
     * Runs on the activity's UI thread, and does nothing when the bridge has no activity.
     */
    @Subscribe
    public void onProCard(OnProCardEvent event) {
        Log.v(TAG, "onProCard");

        if (chaynsWebView.getActivity() == null) {
            return;
        }

        chaynsWebView.getActivity().runOnUiThread(() -> {
            IValueCallback personIDAndRFIDCb = null;
            // When a person-ID or RFID callback exists, the person-ID callback gets the account's
            // person id if the event has an account, else the RFID or an empty string.
            if(isNFCEnabled())
            {
                    if(chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID))
                    {
                        personIDAndRFIDCb = chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_PERSONID);
                    }
                        if(event != null && event.getAccount() != null)
                        {
                            if(personIDAndRFIDCb != null)
                            {
                                personIDAndRFIDCb.callback(event.getAccount().getPersonId());
                            }
                        }
                        else
                        {
                            String rfidOrEmptyString = "";
                            if ( event != null && event.getRFID() != null )
                            {
                                rfidOrEmptyString = event.getRFID();
                            }
                            if(personIDAndRFIDCb != null)
                            {
                                personIDAndRFIDCb.callback(rfidOrEmptyString);
                            }
                        }
            }
            // Independently of the branch above, an RFID callback always gets the RFID or an empty
            // string, so one event can fire both callbacks.
            if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID))
            {
                personIDAndRFIDCb = null;
                if(chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID))
                {
                    personIDAndRFIDCb = chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_RFID);
                }
                String rfidOrEmptyString = "";
                if ( event != null && event.getRFID() != null ) {
                    rfidOrEmptyString = event.getRFID();
                }
                if(personIDAndRFIDCb != null)
                {
                    personIDAndRFIDCb.callback(rfidOrEmptyString);
                }
            }
        });
    }

    /**
     * Clearing the loaded flag makes the codes API count as not yet loaded for the page that comes
     * next.
     */
    @Override
    public void reload() {
        isCodesAPIloaded = false;
        super.reload();
    }

    /**
     * True when either the RFID or the person-ID callback is registered.
     */
    public boolean isNFCEnabled(){
        return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID) || chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID);
    }

    public boolean isNFCRecognitionOn(){
        return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION);
    }

    public boolean isNFCRfidCallbackOn() { return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID);}
    public boolean isNFCPersonIDCallbackOn() { return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID);}

    /**
     * Returns the same bridge object as getChaynsWebView.
     */
    public IChaynsWebView getChaynsCalls() {
        return chaynsWebView;
    }

    /**
     * Passes data to the close-internal callback if one is registered; the callback stays
     * registered.
     */
    public void closeInternalFired(String data) {
        IValueCallback cb = null;
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.CLOSE_INTERNAL)) {
            cb = chaynsWebView.getCallback(ChaynsWebViewCallback.CLOSE_INTERNAL);
        }
        if (cb != null) {
            cb.callback(data);
        }
    }

    /**
     * Same as closeInternalFired, for the communication-view close callback.
     */
    public void closeCommunicationViewFired(String data) {
        IValueCallback cb = null;
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW)) {
            cb = chaynsWebView.getCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW);
        }
        if (cb != null) {
            cb.callback(data);
        }
    }

    /**
     * On logout, the bridge is asked on the UI thread to check for an access token change.
     */
    @Subscribe
    public void onLoggedOutEvent( OnLoggedOutEvent event)
    {
        if (chaynsWebView.getActivity() != null) {
            chaynsWebView.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chaynsWebView.checkAccessTokenChange();
                }
            });
        }
    }

    /**
     * Set before a Facebook connect so the next successful login sends its data to the page.
     */
    public void setHasInitiateFacebookConnect( boolean bHasInitiateFacebookConnect ) {
        m_bHasInitiateFacebookConnect = bHasInitiateFacebookConnect;
    }


    /**
     * Handles a login result in up to three steps: answer and remove the one-shot LOGIN callback,
     * refresh the page after success, and send Facebook data to the page if a connect was started.
     */
    @Subscribe
    public void onLoggedInEvent( OnLoggedInEvent event ) {
        // Errors while building or delivering the login response are printed and do not stop the
        // steps that follow.
        if(chaynsWebView.getCallback(ChaynsWebViewCallback.LOGIN) != null) {
            try {
                TobitLoginResponse resp = new TobitLoginResponse(event.getLoginState(), LoginManager.Companion.getInstance().getWebToken());
                chaynsWebView.getCallback( ChaynsWebViewCallback.LOGIN ).callback(resp);
                chaynsWebView.removeCallback(ChaynsWebViewCallback.LOGIN);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Only success and already-logged-in states refresh the page or send Facebook data.
        if ( event.getLoginState() == TobitLoginCall.STATES.SUCCESS ||
                event.getLoginState() == TobitLoginCall.STATES.ALREADY_LOGGED_IN ) {
            if ( chaynsWebView.getActivity() != null ) {
                chaynsWebView.getActivity().runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        Tab currentTab = (Tab) getTag();
                        // Tabs with a stored tapp URL parameter are reloaded from their URL so the
                        // parameter is used; otherwise only the token check runs.
                        if (currentTab != null && (SlitteApp.Companion.getTappURLParam(currentTab.getTappID()) != null) ) {
                            loadUrl(addUrlParams(currentTab.getUrl()));
                        } else {
                            chaynsWebView.checkAccessTokenChange();
                        }
                    }
                } );
            }

            // The flag is cleared inside the posted runnable, after the script call.
            if ( m_bHasInitiateFacebookConnect ) {
                if ( chaynsWebView.getActivity() != null ) {
                    chaynsWebView.getActivity().runOnUiThread( new Runnable() {

                        @Override
                        public void run() {
                            String currentFacebookID = LoginManager.Companion.getInstance().getFBID();

                            // Quotes in the name are backslash-escaped first, then
                            // escapeJsSingleQuoted escapes the whole list again. Example: empty id
                            // and name Ann give "","Ann","0" as the argument string.
                            String userName = LoginManager.Companion.getInstance().getName().replace( "\"", "\\\"" ).trim();
                            String param = "\"" + (!TextUtils.isEmpty( currentFacebookID ) ? currentFacebookID : "") + "\"";
                            param += ",\"" + userName + "\"";
                            param += ",\"" + "0" + "\"";
                            evaluateJavascript( "facebookLogin('" + escapeJsSingleQuoted( param ) + "')", null );

                            m_bHasInitiateFacebookConnect = false;
                        }
                    } );
                }
            }
        }
    }


    /**
     * Escapes a value for a single-quoted JavaScript string literal. Backslashes are doubled first
     * so the backslashes added by later replacements are not doubled again; line and paragraph
     * separators are escaped because they end a JavaScript string.
     */
    private static String escapeJsSingleQuoted( String value ) {
        return value.replace( "\\", "\\\\" )
                .replace( "'", "\\'" )
                .replace( "\n", "\\n" )
                .replace( "\r", "\\r" )
                .replace( "\u2028", "\\u2028" )
                .replace( "\u2029", "\\u2029" );
    }

    /**
     * Delivers the chosen picture URL to the one-shot upload callback on the UI thread, and always
     * resets the choose-picture flag, even with no callback.
     */
    @Subscribe
    public void onChoosePictureEvent(OnChoosePictureEvent event){
        chaynsWebView.getActivity().runOnUiThread(()-> {
            if (chaynsWebView.hasCallback(ChaynsWebViewCallback.UPLOAD_IMAGE)) {
                chaynsWebView.getCallback(ChaynsWebViewCallback.UPLOAD_IMAGE).callback(event.getURL());
                chaynsWebView.removeCallback(ChaynsWebViewCallback.UPLOAD_IMAGE);
            }
            chaynsWebView.setIsChoosePicture(false);
        });
    }

    /**
     * Null events are ignored; otherwise the file chooser callback gets the response once, and the
     * upload server URL is cleared with it.
     */
    @Subscribe
    public void onFileUploadResultEvent(OnFileUploadResultEvent event){
        if(event == null){
            return;
        }
        chaynsWebView.getActivity().runOnUiThread(()-> {
            if(chaynsWebView.hasCallback(ChaynsWebViewCallback.FILE_CHOOSER)) {
                chaynsWebView.getCallback(ChaynsWebViewCallback.FILE_CHOOSER).callback(event.getResponse());
                chaynsWebView.removeCallback(ChaynsWebViewCallback.FILE_CHOOSER);
                chaynsWebView.setFileUploadServerUrl(null);
            }
        });
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // From Android O onward, with a fullscreen chrome client, a vertical overscroll that pulls
        // exactly back to the top by more than one pixel is not applied. Example: scrollY 5 with
        // deltaY -5 is suppressed, while scrollY 1 with deltaY -1 is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getWebChromeClient() instanceof SlitteActivity.ChaynsLocationWebChromeClient && ((SlitteActivity.ChaynsLocationWebChromeClient)getWebChromeClient()).isFullscreen() && deltaY == -scrollY && deltaY < -1) {
            return false; // suppress the overscroll while the web chrome client is fullscreen
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * Window and view visibility both go to handleVisibilityChanged, so one change can notify the
     * page more than once.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        handleVisibilityChanged(visibility);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        handleVisibilityChanged(visibility);

    }

    /**
     * Tells the page "onLeave" when hidden or gone and "onFocus" when visible. The field is null
     * until the constructor assigns it, hence the guard. Errors from the bridge are printed and
     * swallowed.
     */
    private void handleVisibilityChanged(int visibility){
        if(chaynsWebView == null){
            return;
        }
        switch (visibility){
            case View.GONE :
                try {
                    chaynsWebView.tappVisibilityChanged("onLeave");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case View.INVISIBLE :
                try {
                    chaynsWebView.tappVisibilityChanged("onLeave");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case VISIBLE:
                try {
                    // VISIBLE is reported only when the view and all its ancestors are visible.
                    if(!isShown()){ //check if shown (problem: underlying dropdown is shown )
                        return;
                    }
                    chaynsWebView.tappVisibilityChanged("onFocus");
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Uses non-forced back navigation.
     */
    public boolean tryGoBack(){
        return tryGoBack(false);
    }

    /**
     * Goes back to the nearest earlier history entry whose URL differs from the current one,
     * returning whether it navigated. It stops with false at an about:blank entry, when no
     * differing entry exists, or on any exception.
     */
    public boolean tryGoBack(boolean forceBackNavigation){
        if(!this.canGoBack()){
            return false;
        }
        try {
            WebBackForwardList list = this.copyBackForwardList();
            int currentIndex = list.getCurrentIndex();
            WebHistoryItem currentHistoryItem = list.getItemAtIndex(currentIndex);
            String currentUrl = currentHistoryItem.getUrl();
            Integer goBackSteps = null;
            // Example: history [A, B, B] at index 2 skips the duplicate B at index 1 and picks A
            // with two steps back.
            for (int i = 1, n = list.getCurrentIndex(); i <= n; i++) {
                int pos = currentIndex - i;
                if(pos < 0){
                    break;
                }
                WebHistoryItem item = list.getItemAtIndex(pos);
                if(item.getUrl().equals(currentUrl)){
                    continue;
                }
                if(!TextUtils.isEmpty(item.getUrl()) && item.getUrl().equals("about:blank")){
                    return false;
                }
                goBackSteps = i;
                break;
            }
            if(goBackSteps == null){
                return false;
            }
            this.goBackOrForward(-1 * goBackSteps);
            // The check runs 100 ms later: if the current entry still shows the URL being left,
            // the navigation is treated as not taken and the page is reloaded.
            if(currentIndex == goBackSteps && !forceBackNavigation) { // navigating back to the first history entry
                new Handler().postDelayed(() -> {
                    WebHistoryItem currentItem = copyBackForwardList().getCurrentItem();
                    if(currentItem == null){
                        return;
                    }
                    if(!currentUrl.equals(currentItem.getUrl())){
                        return;
                    }
                    this.reload();
                }, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Hands the bridge to the codes helper, which prepares the codes API for this page.
     */
    public void injectChaynsCodeAPI(){
        ChaynsCodesHelper.prepareCodesAPI(getContext(), this.chaynsWebView);
    }

    public void doNotLoadChaynsCodesAPI(){
        m_doNotLoadCodesAPI = true;
    }

    /**
     * Only mail-type action callbacks are stored, and a new one replaces the old; other types are
     * ignored.
     */
    @Override
    public void setActionCallback( Callback<Map<String, Object>> actionCallback, SetActionCallbackCall.ActionTypes type ) {
        if ( type == SetActionCallbackCall.ActionTypes.MAIL ) {
            // Callback speichern
            m_MailActionCallback = actionCallback;
        }
    }
}
