/*
 * Turns BaseChaynsWebView into the app's tab web view. It sets up WebSettings, the user agent and
 * both clients when constructed, then rewrites and loads tab URLs. It also routes native events
 * from the EventBus into JavaScript callbacks kept by the chaynsWebView call object. Every
 * constructor ends in init, which creates a ChaynsCallsImpl, hands the list from initFactories to
 * ChaynsCalls and installs the chrome and view clients; later code reads the Tab back from the
 * view tag. The @Subscribe handlers receive events only between onResume, which registers this
 * view on both EventBus instances, and onPause, which unregisters it. Loading a non-javascript URL
 * calls reset first, so the previous page's callbacks are dropped except an ongoing watchdog.
 */
package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceReadDataEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.chayns.calls.ChaynsCalls;
import com.Renrivo.android.chayns.calls.ChaynsLocationCallsInterface;
import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.chayns.calls.PaymentCallsInterface;
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.DavidServerResponse;
import com.Renrivo.android.chayns.calls.data.TobitLoginResponse;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.BaseFragmentWebActivity;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback;
import com.Renrivo.android.slitte.events.OnChoosePictureEvent;
import com.Renrivo.android.slitte.events.OnDavidServerChangedEvent;
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent;
import com.Renrivo.android.slitte.events.OnLoadFromCacheCompleteEvent;
import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnPushArrivedEvent;
import com.Renrivo.android.slitte.events.OnRequestPermissionsChangedEvent;
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.BluetoothManagerOld;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.call.ChaynsARFactory;
import com.Renrivo.android.slitte.web.call.ChaynsAudioFactory;
import com.Renrivo.android.slitte.web.call.ChaynsBeaconFactory;
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory;
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactory;
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory;
import com.Renrivo.android.slitte.web.call.ChaynsDeviceFactory;
import com.Renrivo.android.slitte.web.call.ChaynsDialogFactory;
import com.Renrivo.android.slitte.web.call.ChaynsFTLFactory;
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory;
import com.Renrivo.android.slitte.web.call.ChaynsLoginFactory;
import com.Renrivo.android.slitte.web.call.ChaynsNFCFactory;
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory;
import com.Renrivo.android.slitte.web.call.ChaynsOtaFactory;
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory;
import com.Renrivo.android.slitte.web.call.ChaynsQRCodeFactory;
import com.Renrivo.android.slitte.web.call.ChaynsSumupPaymentFactory;
import com.Renrivo.android.slitte.web.call.ChaynsTappFactory;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory;
import com.Renrivo.android.slitte.widgets.CounterFab;
import com.squareup.otto.Subscribe;
import com.tobit.android.utilities.ble.ride.ExternalRideManager;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ChaynsWebView extends BaseChaynsWebView
{
    private static final String TAG = ChaynsWebView.class.getName();
    
    public static final int     GEOLOCATION_RESULTCODE              = 5;
    public static final int     FILECHOOSER_RESULTCODE              = 4;
    /**
     * WebView-Version ab der die Webview keine Probleme mehr mit flickern macht
     */
    public static final int     WEBVIEW_VERSION_FLICKERING_BUG_RESOLVED = 256410650;
    
    public static final String  JS_PARAMS_ON_FOCUS                  = "onFocus";
    public static final String  JS_PARAMS_ON_LEAVE                  = "onLeave";
    public static final String  JS_PARAMS_ON_LOAD                   = "onLoad";
    public static final int     INTENT_ACTION_BLUETOOTH_ENABLE      = 0x00000010;

    /**
     * Set by setTappActionCallback and consumed by executeTappActionCallBack. The chrome client in
     * init nulls it on every progress report below 100, so only a callback registered after the
     * current load has finished survives.
     */
    private Callback<Map<String, Object>>   m_tappActionCallback;
    /**
     * Holds only the callback registered for ActionTypes.MAIL through setActionCallback; callbacks
     * for other action types are ignored and never stored.
     */
    private Callback<Map<String, Object>>   m_MailActionCallback;

    /**
     * Guard shared by the delayed runnables in onReceivedTitle and onConsoleMessage. The first
     * runnable to run sets it and every later one returns at once. It is reset to false only
     * inside initFactories during init, so each view instance performs at most one such restart or
     * reload.
     */
    private boolean             reloadForError;

    private Handler             mHandler;
    private Context             _context;
    
    /**
     * Dispatcher built from the factory list of initFactories; GeneralCallsInterface and
     * PaymentCallsInterface each wrap it together with chaynsWebView.
     */
    private ChaynsCalls         mChaynsCalls;
    
    /**
     * True when the last non-javascript URL loaded contained ##documentready## in any letter case;
     * read by callers through isSendDocumentReady.
     */
    private boolean             m_documentReadySend;
    /**
     * Recomputed from fullheight=1 in every non-javascript URL loaded, or set directly by
     * setFullHeight. When it is true, injectHeader adds no top padding.
     */
    private boolean             m_fullHeight;
    /**
     * Starts true and changes only through setWebViewLoading. setWebviewLoadedCallback fires its
     * callback at once only when this is false.
     */
    private boolean             isLoading                           = true;
    
    private ChaynsWebViewClient         chaynsWebViewClient;
    private ChaynsWebChromeClient       m_webChromeClient;

    /**
     * Set to true by reload just before it reloads the tab URL; callers read it through
     * isClearHistory.
     */
    private boolean             m_clearHistory;
    /**
     * When set, a successful login event passes the stored id and name to the page's facebookLogin
     * function and then clears the flag, so the page gets one answer per connect.
     */
    private boolean             m_bHasInitiateFacebookConnect;
    private boolean             m_IamKioskMode;
    /**
     * Name of a page JavaScript function used as the fallback target for Bluetooth events when no
     * matching Bluetooth callback is registered. A null value means there is no fallback, and the
     * error handler sets it back to null after one error.
     */
    private String m_strBluetoothCallback;

    /**
     * Call object created in init around this view. It keeps the per-page callback registry that
     * the event handlers check with hasCallback and getCallback, and reset empties that registry
     * whenever a new page loads.
     */
    private IChaynsWebView chaynsWebView;
    /**
     * When true, reload skips both the ACCESS_TOKEN_CHANGE check and the ##refresh## check; reload
     * clears it again before starting the load.
     */
    private boolean             m_bForceReload;
    private OnScrollWebViewCallback m_onScrollCallback;

    private boolean m_isRestoredState;
    private boolean             m_doNotLoadCodesAPI = false;
    /**
     * Reset to false by every non-javascript loadUrl, so the codes API counts as not loaded for
     * each new page.
     */
    private boolean             isCodesAPIloaded    = false;
    /**
     * Kept after it fires; callWebviewLoadedCallback can call it again on later loads until it is
     * replaced.
     */
    private Callback<Boolean>   m_webviewLoadedCallback = null;

    private GeneralCallsInterface mGeneralCallsInterface;
    private ChaynsLocationCallsInterface mChaynsLocationCallInterface;
    private PaymentCallsInterface mPaymentCallsInterface;

    /**
     * Called from the chrome client each time progress reaches 100, i.e. once per completed page
     * load; null when the view was not built with the tab constructor.
     */
    private ICallback m_pullToRefreshCallback;
    
    /**
     * Version code of the package named by SlitteApp.getDefaultBrowser, read in init. It stays 0
     * when the package lookup throws.
     */
    private int m_version;
    
    /**
     * Receives the new horizontal and vertical scroll offsets from onScrollChanged.
     */
    public interface OnScrollWebViewCallback{
        public void onScroll(int scrollX,int scrollY);
    }

    /**
     * Forwards each scanned code to ChaynsCodesHelper together with the call object. It is
     * registered under QR_CODE in initFactories when the sliding scanner is enabled, and again by
     * every reset in the isChaynsApp build, because reset removes all callbacks first.
     */
    private IValueCallback<Object> qrCodeCallback = chaynsCode -> ChaynsCodesHelper.forwardChaynsCode(getContext(), chaynsWebView, chaynsCode);
    
    /**
     * Uses the no-argument init, like the other constructors without a Tab. No progress bar, fab
     * or bridge is wired, and ChaynsCallsImpl receives a null Tab because no tag exists yet.
     */
    public ChaynsWebView( Context context ,AttributeSet attr, int defStyle, boolean privateBrowsing)
    {
        super( context, attr, defStyle, privateBrowsing );
        init();
    }
    
    public ChaynsWebView( Context context ,AttributeSet attr, int defStyle, int defStyleRes)
    {
        super( context, attr, defStyle, defStyleRes);
        init();
    }
    
    public ChaynsWebView( Context context ,AttributeSet attr, int defStyle)
    {
        super( context, attr, defStyle );
        init();
    }
    
    public ChaynsWebView( Context context ,AttributeSet atts )
    {
        super( context, atts );
        init();
    }
    
    /**
     * The tag has to be set before init, because init passes getTag() to ChaynsCallsImpl. The
     * reload, URL-parameter and callback code later read the same Tab back from the tag.
     */
    public ChaynsWebView( Context context , View _view , ProgressBar _progressBar , CounterFab fab, ICallback pullToRefreshCallback, Tab tab , IChaynsWebView.CallBridge bridge)
    {
        super(context);
        setTag( tab );
        m_pullToRefreshCallback = pullToRefreshCallback;
        init( _view ,_progressBar, fab, bridge  );
    }

    public ChaynsWebView( Context context )
    {
        super( context );
        init();
    }

    public Callback<Map<String, Object>> getMailActionCallback()
    {
        return m_MailActionCallback;
    }


    /**
     * Builds the handler list that ChaynsCalls dispatches page calls to. chaynsWebView must
     * already exist, since every factory except ChaynsBeaconFactory receives it. The method also
     * resets reloadForError and, when the sliding QR scanner is enabled, registers qrCodeCallback
     * under QR_CODE.
     */
    private ArrayList<Object> initFactories() {
        ArrayList<Object> factories = new ArrayList<>();
        factories.add(new ChaynsAudioFactory(chaynsWebView));
        factories.add(new ChaynsBeaconFactory());
        factories.add(new ChaynsBluetoothFactory(chaynsWebView));
        factories.add(new ChaynsDataFactory(chaynsWebView));
        factories.add(new ChaynsDialogFactory(chaynsWebView));
        factories.add(new ChaynsLoginFactory(chaynsWebView));
        factories.add(new ChaynsNetworkFactory(chaynsWebView));
        factories.add(new ChaynsNFCFactory(chaynsWebView));
        factories.add(new ChaynsQRCodeFactory(chaynsWebView));
        factories.add(new ChaynsTappFactory(chaynsWebView));
        factories.add(new ChaynsUIActionFactory(chaynsWebView));
        factories.add(new ChaynsUIFactory(chaynsWebView, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW));
        factories.add(new ChaynsGeoLocationFactory(chaynsWebView));
        factories.add(new ChaynsFTLFactory(chaynsWebView));
        factories.add(new ChaynsSumupPaymentFactory(chaynsWebView));
        factories.add(new ChaynsPaymentFactory(chaynsWebView));
        factories.add(new ChaynsDeviceFactory(chaynsWebView));
        factories.add(new ChaynsBleDevicesFactory(chaynsWebView));
        factories.add(new ChaynsARFactory(chaynsWebView));

        System.out.println("flavor: standard");
        factories.add(new ChaynsOtaFactory(chaynsWebView));

        //Reset state
        reloadForError = false;

        if(SlitteApp.Companion.isEnableSlidingQrScanner()){
            chaynsWebView.setCallback(ChaynsWebViewCallback.QR_CODE, qrCodeCallback);
        }

        return factories;
    }

    private void init()
    {
        init(null, null, null, null);
    }

    /**
     * The order of steps matters. chaynsWebView must exist before initFactories runs, and
     * mChaynsCalls before the two calls interfaces that wrap it. The chrome client, the
     * WebViewResizer bridge, the user agent and the WebSettings come next; the view client and
     * third-party cookie acceptance are set last.
     */
    private void init(final View _view , final ProgressBar _progressBar , CounterFab fab, IChaynsWebView.CallBridge bridge)
    {
        mHandler = new Handler();
        // Casts the context to Activity, so this view must be created with an Activity context.
        // The Tab argument is null here unless the tab constructor set the tag beforehand.
        chaynsWebView = new ChaynsCallsImpl( ChaynsWebView.this , (Activity)getContext(), (Tab)getTag(), fab, bridge);
        mChaynsCalls = new ChaynsCalls(initFactories());
        mGeneralCallsInterface = new GeneralCallsInterface(mChaynsCalls,chaynsWebView);
        mPaymentCallsInterface = new PaymentCallsInterface(mChaynsCalls, chaynsWebView);
        chaynsWebView.setBackgroundColor(Color.TRANSPARENT);

        // This anonymous subclass overrides onProgressChanged without calling super, so
        // ChaynsWebChromeClient's own onProgressChanged, which updates the window progress
        // feature, does not run for views built here.
        setWebChromeClient( m_webChromeClient = new ChaynsWebChromeClient()
        {
            //android 5
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if(SlitteActivity.getInstance() != null) {
                    SlitteActivity.getInstance().handleWebViewOnShowFileChooser(filePathCallback, fileChooserParams);
                }
                return true;

            }
            @Override
            public void onProgressChanged( WebView view , int progress )
            {
                // Below 100 the bar shows the percentage (except in the isChaynsApp build) and any
                // tapp action callback is dropped. At 100 the bar hides, the pull-to-refresh
                // callback runs and the cache mode goes back to LOAD_DEFAULT.
                if( progress < 100 )
                {
                    if(_progressBar!=null && !SlitteApp.Companion.isChaynsApp()) {
                        _progressBar.setVisibility(View.VISIBLE);
                        _progressBar.setProgress(progress);
                    }
                    
                    // Because this runs on every partial progress report, a tapp action callback
                    // registered while a load is still below 100 percent is cleared again by the
                    // next report.
                    m_tappActionCallback = null;
                }
                else
                {

                    if(_progressBar!=null)
                        _progressBar.setVisibility( View.GONE );

                    if(m_pullToRefreshCallback!=null)
                        m_pullToRefreshCallback.callback();

                    // checkReload switches to LOAD_NO_CACHE for its forced reload; restoring
                    // LOAD_DEFAULT here limits that mode to the one load that just finished.
                    getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                }
            }
        }
        );
        
        // Exposes a WebViewResizer instance to every page loaded here as the global JavaScript
        // object WebViewResizer.
        addJavascriptInterface( new ChaynsWebViewClient.WebViewResizer(getContext(), this), "WebViewResizer");
        
        // Any device whose model name contains "nexus" in any letter case gets software rendering
        // for this view.
        if (android.os.Build.MODEL.toLowerCase().contains("nexus"))
        {
            super.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        WebSettings s = super.getSettings();
        String baseUserAgent = s.getUserAgentString();
        PackageManager pm = getContext().getPackageManager();
        String defaultBrowserPackage = SlitteApp.Companion.getDefaultBrowser();
        try
        {
            // Looks the package up by name. If it is missing or the lookup fails, the exception is
            // only printed and m_version keeps its default 0.
            m_version = pm.getPackageInfo( defaultBrowserPackage , 0).versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        String site_id1 = SlitteApp.Companion.getAppContext().getString( R.string.site_id1 );
        String site_id2 = SlitteApp.Companion.getAppContext().getString( R.string.site_id2 );
        int locationId = SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.locationid);
        String versionCode = String.valueOf(StaticMethods.getVersionCode(SlitteApp.Companion.getAppContext()));
        int hmsServicesVersionCode = SlitteApp.Companion.getHuaweiServicesVersionCode();
        // A value of -1 means no services version is known. Otherwise " hms/" plus the code goes
        // in front of the app tag; for example, code 5 adds " hms/5".
        if (hmsServicesVersionCode != -1) {
            baseUserAgent += " hms/";
            baseUserAgent += hmsServicesVersionCode;
        }
        baseUserAgent += " chayns/";
        // Example: with versionCode 123, locationId 7 and site ids A and B, the default agent gets
        // " chayns/123 (App; 7; A-B)" appended, preceded by the hms part when one exists.
        String userAgent = baseUserAgent + versionCode + " (App; " + locationId + "; " + site_id1 + "-" + site_id2 + ")";
        s.setUserAgentString(userAgent);
        s.setBuiltInZoomControls( true );
        // setDisplayZoomControls needs API 11. Pinch zoom stays enabled through
        // setBuiltInZoomControls while the on-screen zoom buttons are hidden.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
        {
            s.setDisplayZoomControls( false );
        }
        s.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.NARROW_COLUMNS );
        s.setUseWideViewPort( true );
        s.setLoadWithOverviewMode( true );
        s.setSavePassword( true );
        s.setSaveFormData( true );
        s.setJavaScriptEnabled( true );
        // The plugin state is set to ON here and overwritten with ON_DEMAND a few lines below, so
        // ON_DEMAND is the value in effect.
        s.setPluginState( WebSettings.PluginState.ON );
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
        {
            // From API 17, page media may start playing without a user gesture.
            s.setMediaPlaybackRequiresUserGesture( false );
        }
        s.setPluginState( WebSettings.PluginState.ON_DEMAND );
        s.setSupportMultipleWindows( true );
        // From API 21, HTTPS pages may not load HTTP subresources in this view.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setGeolocationEnabled( true );
        // The geolocation and database paths share one directory under the files dir; for package
        // x.y the path ends in /data/x.y/databases/.
        s.setGeolocationDatabasePath( getContext().getFilesDir().getPath() + "/data/" + getContext().getPackageName() + "/databases/" );
        s.setDomStorageEnabled( true );
        // Caps the application cache at 1024*1024*8 = 8,388,608 bytes; the cache is stored in the
        // app's cache directory.
        s.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = SlitteApp.Companion.getAppContext().getCacheDir().getAbsolutePath();
        s.setAppCachePath( appCachePath );
        s.setDatabasePath(getContext().getFilesDir().getPath() + "/data/"+ getContext().getPackageName() +"/databases/");
        s.setDatabaseEnabled( true );
        s.setAllowFileAccess(true);
        s.setAppCacheEnabled( true );
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pins the WebView text zoom at 100 percent.
        s.setTextZoom(100);

        // clearCache(false) clears only the in-memory cache; disk cache files are kept.
        super.clearCache(false);
        
        super.setScrollBarStyle( SCROLLBARS_OUTSIDE_OVERLAY );

        // The view client is installed last. It receives the activity, this view and the optional
        // view from the tab constructor, and it tracks load errors that other methods read through
        // getErrorWhileLoading.
        super.setWebViewClient( chaynsWebViewClient = new ChaynsWebViewClient(((Activity)getContext()) , this , _view ));

        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 the platform blocks third-party cookies in a WebView by default; this allows
        // them for this view.
        cookieManager.setAcceptThirdPartyCookies(this,true);
        
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EventBus.getInstance().register( this );
        EventBus.getNotificationInstance().register( this );
    }

    public void injectChaynsCodeAPI() {
        ChaynsCodesHelper.prepareCodesAPI(getContext(), chaynsWebView);
    }
    
    /**
     * Pads the page body by the action bar height. It is skipped in the isChaynsApp build, when
     * the tag is not a Tab, when the Tab does not ask for header injection, and on full-height
     * pages. loadUrl calls it after a javascript: URL that contains GlobalData.
     */
    public void injectHeader()
    {
        if (SlitteApp.Companion.isChaynsApp()) {
            return;
        }

        int actionbarMargin = ActionBarManager.getActionBarHeightForWebView();

        Tab args = null;

        if( getTag() != null && getTag() instanceof Tab )
        {
            args = (Tab)getTag();
        }


        if (args != null && args.isInjectHeader() && !isFullHeight()) {
            // With a bar height of 56 the script appends "padding-top:56px !important" to
            // document.body.style.cssText, which wins over the page's own CSS for the top padding.
            String injectCssMarginJs = "(function() { document.body.style.cssText += 'padding-top:" + actionbarMargin + "px !important'; })()";
            evaluateJavascript(injectCssMarginJs, null);
        }
    }
    
    /**
     * Stops the FTL game, leaves both buses and closes any full-screen video. In the isChaynsApp
     * build it also destroys the ExternalRideManager for this context. An IllegalArgumentException
     * from unregistering a view that was never registered is only logged, so onPause does not
     * throw in that case.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        chaynsWebView.enabledFTLGame(false);
        try
        {
            EventBus.getInstance().unregister( this );
            EventBus.getNotificationInstance().unregister( this );
        }
        catch( IllegalArgumentException ignored ) {
            Log.v( TAG , "Not registered class unregistered" );
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(m_webChromeClient != null && m_webChromeClient.isCustomViewActive()) {
            m_webChromeClient.onHideCustomView();
        }

        if (SlitteApp.Companion.isChaynsApp()) {
            ExternalRideManager.get(getContext()).destroy();
        }
    }
    
    /**
     * Returns the call object, not a ChaynsCalls instance, despite the method name.
     */
    public IChaynsWebView getChaynsCalls()
    {
        return chaynsWebView;
    }
    
    public void stopHTML5Video()
    {
        //Beendet ein laufendes Vollbild-Video
        if (m_webChromeClient != null && m_webChromeClient.isCustomViewActive())
        {
            m_webChromeClient.onHideCustomView();
        }
    }
    
    @Override
    public void setWebViewClient( WebViewClient client )
    {
        super.setWebViewClient( client );
    }
    
    /**
     * Sends the platform's single-argument load through the full loadUrl with an empty callback,
     * so every load gets the same URL rewriting.
     */
    @Override
    public void loadUrl( final String url )
    {
        loadUrl(url, new ICallback() {
            @Override
            public void callback() {
            }
        });
    }
    
    /**
     * Rewrites and starts loading a URL. javascript: URLs run directly once ##colormode## is
     * replaced. Other URLs first reset page state; then a PDF is wrapped in a viewer URL, the ##
     * segments are parsed, tab parameters are appended, and the page is fetched by GET with an
     * optional Bearer header or by POST with an access token. A null URL returns without calling
     * the callback.
     */
    public void loadUrl( final String urlIn , final ICallback callback )
    {
        // The log entry holds a placeholder URL by default, so javascript: payloads are not
        // logged; the real URL replaces it only for page loads.
        LogData logData = new LogData()
                .add("url", "{{JS cropped}}")
                .add("oldUrl", getUrl());
        if (urlIn == null)
            return;
        // This prefix check is case-sensitive, while the javascript branch below compares in lower
        // case, so a "JavaScript:" URL also goes through reset before it runs as a script.
        if (!urlIn.startsWith("javascript:")) {
            // a new page starts from reset callbacks; its URL's ##onactivate, ##usenfc## and caption buttons are read below
            reset();
            isCodesAPIloaded = false;
            logData.addOrUpdate("url", urlIn);
        }
        Log.v(TAG , "Load URL", logData);
        Tab tabArgs = null;
        if( getTag() != null && getTag() instanceof Tab)
            tabArgs = (Tab)getTag();

        // If the test preference PREF_DARK_MODE_TEST exists, it overrides the theme mode: true
        // forces DARK and false forces LIGHT.
        ColorManager.MODE currentColorMode = SettingsManager.getINSTANCE().getThemeMode();

        if (Preferences.exists(SlitteApp.Companion.getAppContext(), "PREF_DARK_MODE_TEST")) {
            if (Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_DARK_MODE_TEST", false)) {
                currentColorMode = ColorManager.MODE.DARK;
            } else {
                currentColorMode = ColorManager.MODE.LIGHT;
            }
        }

        String url = "";
        // In the isChaynsApp build, ##colormode## becomes 1 when dark mode is on, when no
        // SlitteActivity instance exists, or when the location colour mode is DARK, and 0
        // otherwise. The (?i) flag matches the marker in any case, for example ##ColorMode##.
        if (SlitteApp.Companion.isChaynsApp()) {
            if ((SlitteApp.Companion.isDarkModeOn(SlitteActivity.getInstance())
                    || SlitteActivity.getInstance() == null
                    || SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK)
            ) {
                url = urlIn.replaceAll("(?i)##colormode##", String.valueOf(1));
            } else {
                url = urlIn.replaceAll("(?i)##colormode##", String.valueOf(0));
            }
        } else {
            url = urlIn.replaceAll("(?i)##colormode##", String.valueOf(currentColorMode.ordinal()));
        }
        Log.v(TAG , "loadUrl", new LogData().add("strUrl" , url));
        if( url.toLowerCase().startsWith("javascript:") )
        {
            // javascript: URLs return here, so the parsing, parameters, headers and POST handling
            // below never apply to them.
            super.loadUrl(url);
            // Scripts that mention GlobalData trigger the header padding right after the script
            // has been queued.
            if(url.contains("GlobalData")){
                injectHeader();
            }
            if (callback != null)
                callback.callback();
            return;
        }
        
        // Any URL containing ".pdf" in any letter case, even in its query, is appended as is to an
        // embedded document-viewer URL and loaded through that.
        if( url.toLowerCase().contains( ".pdf" ) )
        {
            url = "http://docs.google.com/gview?embedded=true&url=" + url;
        }

        // Splitting on ## turns markers into separate segments. For example,
        // "page##onActivate=show(1)##" gives "page" and "onActivate=show(1)"; trailing empty
        // segments are dropped by split.
        String[] splitByDelimeter = url.split("##");
        for(String string : splitByDelimeter)
        {
            if (string == null)
                continue;

            String strLower = string.toLowerCase();
            // Each segment takes at most one branch; when a segment contains both keys,
            // captionbutton wins.
            if (strLower.contains("captionbutton=")) {
                initURLTabCaptionButton(string);
            } else if(strLower.contains("onactivate=")) {
                // The segment is split on every "=", so only the text between the first and second
                // "=" is used. For "onActivate=show(1)" the callback name is cut at "(" and
                // becomes "show".
                String[] onActivateParts = string.split("=");

                if (onActivateParts.length >= 2) {
                    String callbackName = onActivateParts[1];
                    if (callbackName != null && callbackName.contains("(")) {
                        callbackName = callbackName.substring(0, callbackName.indexOf("("));
                    }

                    final String finalCallbackName = callbackName;
                    // Registers a visibility callback that calls the named page function with the
                    // value as a quoted string. For a value v and the name show, the script is
                    // show("v").
                    chaynsWebView.setCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED, (IValueCallback<String>) value -> {
                        String script = finalCallbackName + "(\"" + value +"\")";
                        evaluateJavascript(script, null);
                    });
                }
            }

        }
        
        String strUrlLow = url.toLowerCase();
        // Both flags are recomputed on every page load, so a URL without the marker switches them
        // off again, even after setFullHeight(true).
        m_documentReadySend = strUrlLow.contains( "##documentready##" );
        m_fullHeight =  strUrlLow.contains( "fullheight=1" );

        // NFC is switched on only on NFC-capable devices, by posting OnNFCEvent(true) on the UI
        // thread; reset has already posted OnNFCEvent(false) earlier in the same load.
        if (strUrlLow.contains("##usenfc##")) {
            if(StaticMethods.isNFCCompatible(SlitteApp.Companion.getAppContext())) {
                chaynsWebView.getActivity().runOnUiThread(() -> EventBus.getInstance().post(new OnNFCEvent(true)));
            }
        }

        Map<String , String > additionalHeader = new HashMap<>();
        if( tabArgs != null ){
            String AdditionalTappURLParameter = SlitteApp.Companion.getTappURLParam(tabArgs.getTappID());
            if(AdditionalTappURLParameter != null) {
                if (url.contains("?")) {
                    url = url + '&' + AdditionalTappURLParameter;
                } else {
                    url = url + "?" + AdditionalTappURLParameter;
                }
            }
        }
        String webToken = LoginManager.Companion.getInstance().getWebToken();
        // The Authorization header is added only when the Tab asks for it, the Tab URL is HTTPS
        // and a web token exists.
        boolean sendAuthenticationHeader = tabArgs != null && tabArgs.isSendAuthenticationHeader() && tabArgs.isURLHTTPS() && webToken != null;
        if (sendAuthenticationHeader) {
            additionalHeader.put("Authorization", "Bearer " + webToken);
        }
        // The POST body "TobitAccessToken=<token>" uses the same conditions but depends on
        // isLoadPostURL; getBytes() encodes it with the platform default charset.
        boolean sendPostParams = tabArgs != null && tabArgs.isLoadPostURL() && tabArgs.isURLHTTPS() && webToken != null;
        byte[] postParams = null;
        if (sendPostParams) {
            String authParam = "TobitAccessToken=" + webToken;
            postParams = authParam.getBytes();
        }

        if (SlitteApp.Companion.isChaynsApp() && tabArgs != null && tabArgs.getTappID() == SlitteActivity.getFirstTappId()) {
            if (!url.contains("##davidSiteId##")) {
                url = url + (url.contains("?") ? "&" : "?") + "davidSiteId=##davidSiteId##";
            }
        }

        // URLs with ##facebookconnect## or ##facebook-tobitcardlink## load at once. When
        // isFBLoggedIn is false, a login is started first and the URL is loaded without
        // replaceURLParams. This branch returns before the callback runs.
        if( strUrlLow.contains("##facebookconnect##") || strUrlLow.contains("##facebook-tobitcardlink##") ) {
            if (LoginManager.Companion.getInstance().isFBLoggedIn()) {
                if (sendPostParams) {
                    super.postUrl(SlitteURLHelper.replaceURLParams(url), postParams);
                } else {
                    super.loadUrl(SlitteURLHelper.replaceURLParams(url), additionalHeader);
                }
            } else {
                LoginManager.Companion.getInstance().login(chaynsWebView.getActivity(), true);
                if (sendPostParams) {
                    super.postUrl(url, postParams);
                } else {
                    super.loadUrl(url, additionalHeader);
                }
            }
            return;
        } else if (sendPostParams) {
            if (SlitteApp.Companion.isChaynsApp()) {
                super.postUrl(SlitteURLHelper.replaceURLParams(url), postParams);
            } else {
                super.loadUrl(SlitteURLHelper.replaceURLParams(url), additionalHeader);
            }
        } else {
            super.loadUrl(SlitteURLHelper.replaceURLParams(url), additionalHeader);
        }

        // Reached only by the two non-facebook branches, right after the load has been started,
        // not after it has finished.
        if (callback != null)
            callback.callback();
    }

    /**
     * Loads the event's URL into the event's web view, but only when a network connection exists.
     */
    public void onLoadFromCacheComplete(OnLoadFromCacheCompleteEvent event) {
        if (event.getWebView() != null && StaticMethods.hasNetworkConnection(getContext())) {
            event.getWebView().loadUrl(event.getURL());
        }
    }

    public void initURLTabCaptionButton(String strParams)
    {
        Log.v(TAG , "initURLTabCaptionButton", new LogData().add("strParams" , strParams));
        if(strParams==null)
            return;
        
        String[] strSplitedParams = strParams.split( "=" );
        
        ActionBarWebButtonManager webbuttonmanager = ActionBarWebButtonManager.getInstance();
        
        if( strSplitedParams.length == 1 )
        {
            if( strParams.toLowerCase().contains( "slitte://showcaptionbutton" ) )
            {
                EventBus.getInstance().post( new OnSaveWebButtonMethodEvent( null , (Tab)getTag() , true ) );
            }
            else if( strParams.toLowerCase().contains( "slitte://hidecaptionbutton" ) )
            {
                EventBus.getInstance().post( new OnSaveWebButtonMethodEvent( null , (Tab)getTag() , false ) );
            }
        }
        else if( strSplitedParams.length >= 2 )
        {
            String[] arrSplited = strSplitedParams[ 1 ].split( "," );
            if( arrSplited.length >= 2 )
            {
                String strButtonName = arrSplited[ 0 ];
                // Quote characters are removed first, then percent escapes are decoded, so
                // "\"My%20List\"" becomes "My List".
                strButtonName = strButtonName.replace( "\"" , "" ).trim();
                
                String strMethodeName = arrSplited[ 1 ];
                strMethodeName = strMethodeName.trim();

                // UTF-8 is a standard charset that every Java platform supports, so this catch
                // only logs.
                try {
                    strButtonName = URLDecoder.decode(strButtonName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.e(TAG, "initURLTabCaptionButton", new LogData().add("ex_message", e.getMessage()));
                }

                // WebButtonDataHolder is an inner class of the manager, so it has to be created
                // from the manager instance.
                ActionBarWebButtonManager.WebButtonDataHolder webbuttondata = webbuttonmanager.new WebButtonDataHolder();
                webbuttondata.strButtonText = strButtonName;
                webbuttondata.strMethodeName = strMethodeName;
                webbuttondata.webView = this;
                EventBus.getInstance().post( new OnSaveWebButtonMethodEvent( webbuttondata , (Tab)getTag() , true ) );
            }
        }
        
    }
    
    /**
     * Returns true whenever a back JavaScript method, a BACK_BUTTON callback or WebView history
     * exists, and also while a full-screen video is shown. Callers that check this before goBack
     * therefore let the page or the video handle back presses first.
     */
    @Override
    public boolean canGoBack()
    {
        if (TextUtils.isEmpty(m_strBackJSMethodeName) && !chaynsWebView.hasCallback(ChaynsWebViewCallback.BACK_BUTTON) && !super.canGoBack() )
        {
            if(m_webChromeClient != null && m_webChromeClient.isCustomViewActive()) {
                return true;
            }
            return super.canGoBack();
        }
        return true;
    }

    /**
     * Back handling, in order: close a full-screen video, else run the back method set by
     * initURLTabBackEvent, else call the BACK_BUTTON callback with null, else go back in the
     * WebView history.
     */
    @Override

    public void goBack()
    {
        Log.v( TAG , "goBack" );

        if(m_webChromeClient != null && m_webChromeClient.isCustomViewActive()) {
            m_webChromeClient.onHideCustomView();
        }
        else if( !TextUtils.isEmpty(m_strBackJSMethodeName) )
            super.evaluateJavascript( m_strBackJSMethodeName , null );
        else if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BACK_BUTTON))
        {
            chaynsWebView.getCallback(ChaynsWebViewCallback.BACK_BUTTON).callback(null);
            return;
        } else if (super.canGoBack()) {
            super.goBack();
        }
    }
    
    /**
     * Script that goBack evaluates; an empty string means there is none. Only initURLTabBackEvent
     * changes it, so it survives reset and new page loads.
     */
    private String   m_strBackJSMethodeName = "";
    
    /**
     * A REFRESH_REQUESTED callback takes over the refresh entirely. Otherwise the Tab URL is
     * reloaded with the watchdog cleared and LOAD_NO_CACHE set, without its tappAction parameter.
     * The stored tab URL parameters are removed once the load has started.
     */
    public void checkReload() {
        if(chaynsWebView.hasCallback(ChaynsWebViewCallback.REFRESH_REQUESTED)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.REFRESH_REQUESTED).callback(null);
            return;
        }
        Tab tapp = (Tab)getTag();
        if (tapp == null) {
            return;
        }
        getChaynsCalls().setWatchDog(null);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        String tappUrl = tapp.getUrl();
        if (tappUrl == null) {
            return;
        }

        tappUrl = this.removeQueryParameter(Uri.parse(tappUrl), "tappAction").toString();

        Log.d(TAG, "checkReload", new LogData().add("url", tappUrl));

        loadUrl(tappUrl, () -> SlitteApp.Companion.removeTappURLParam(tapp.getTappID()));
    }

    /**
     * An ADMIN_SWITCH callback gets 1 in admin user mode and 0 otherwise, instead of a reload.
     * Without that callback, the Tab URL reloads with the watchdog cleared, keeping any tappAction
     * parameter and the current cache mode.
     */
    public void checkAdminReload()
    {
        if( chaynsWebView.hasCallback(ChaynsWebViewCallback.ADMIN_SWITCH)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.ADMIN_SWITCH).callback((SlitteActivity.getInstance().getUserMode() == Globals.eUserModes.Admin) ? 1 : 0);
            return;
        }
        Tab tapp = (Tab)getTag();
        getChaynsCalls().setWatchDog(null);


        loadUrl(tapp.getUrl(), () -> SlitteApp.Companion.removeTappURLParam(tapp.getTappID()));
    }
    
    /**
     * Clears per-page native state before a new page: callbacks (except an ongoing watchdog), the
     * keep-screen-on flag, NFC, the orientation lock, the Bluetooth scan, the FTL game and
     * over-scroll. loadUrl calls it for every non-javascript URL.
     */
    public void reset()
    {

        WatchdogCall.WatchDogOptions watchDogOptions = chaynsWebView.getWatchDogOptions();

        IValueCallback watchDogCallback = null;

        //Laufenden Watchdog-Callback über das Zurücksetzen hinweg behalten
        if (watchDogOptions != null && chaynsWebView.getWatchDogOptions().isOngoing() && chaynsWebView.hasCallback(ChaynsWebViewCallback.WATCHDOG)) {
            watchDogCallback = chaynsWebView.getCallback(ChaynsWebViewCallback.WATCHDOG);
        } else {
            chaynsWebView.setWatchDog(null);
        }


        // removeCallbacks drops every registered callback, which is why the watchdog callback is
        // captured beforehand and registered again afterwards.
        chaynsWebView.removeCallbacks();

        if (watchDogCallback != null) {
            chaynsWebView.setCallback(ChaynsWebViewCallback.WATCHDOG, watchDogCallback);
        }
        setKeepScreenOn( false );
        EventBus.getInstance().post(new OnNFCEvent(false));

        // The orientation is written only when it differs from -2, so repeated page loads do not
        // set it again.
        if((chaynsWebView.getActivity()) != null && SlitteApp.Companion.getCurrentScreenOrientation() != -2)
        {
            SlitteApp.Companion.setCurrentScreenOrientation(chaynsWebView.getActivity(), -2);
        }
        chaynsWebView.enableBluetoothScan( false );
        chaynsWebView.enabledFTLGame(false);
        chaynsWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        if (SlitteApp.Companion.isChaynsApp()) {
            // QR_CODE is registered again after the wipe in the isChaynsApp build, matching
            // fireQRCodeResult, which keeps that callback registered in this build.
            chaynsWebView.setCallback(ChaynsWebViewCallback.QR_CODE, qrCodeCallback);
        }
    }

    public void initURLTabBackEvent(String strParams)
    {
        Log.v(TAG , "initURLTabBackEvent", new LogData().add("strParams" , strParams));
        if(strParams == null)
            return;
        
        String[] strSplitedParams = strParams.split( "," );
        
        if( strSplitedParams != null && strSplitedParams.length == 1 )
        {
            if( strParams.toLowerCase().contains( "slitte://hidebackbutton" ) )
                m_strBackJSMethodeName = "";
        }
        else if( strSplitedParams != null && strSplitedParams.length >= 2 )
        {
            if( strParams.toLowerCase().contains( "slitte://showbackbutton" ) )
                m_strBackJSMethodeName = strSplitedParams[ 1 ].trim();
        }
        
    }


    public void setClearHistory( boolean bClear )
    {
        m_clearHistory = bClear;
    }

    public boolean isClearHistory()
    {
        return m_clearHistory;
    }

    public void setHasInitiateFacebookConnect( boolean b )
    {
        m_bHasInitiateFacebookConnect = b;
    }

    public void setFullHeight( boolean b )
    {
        m_fullHeight = b;
    }

    public boolean isFullHeight()
    {
        return m_fullHeight;
    }

    /**
     * Stores the parameters for this tapp; onRequestPermissionsChangedEvent later reloads the Tab
     * URL when stored parameters exist, and loadUrl appends them.
     */
    public void setRequestPermissionURLParams(final String requestPermissionURLParams) {
        Tab tapp = (Tab)getTag();
        if(tapp != null) {
            SlitteApp.Companion.addTappURLParam(tapp.getTappID(), requestPermissionURLParams);
        }
    }

    public void setBluetoothCallbackFunction(final String strFunction) {
        setBluetoothCallbackFunction(strFunction, false);
    }

    /**
     * Sets the fallback JavaScript function. Unless scan control is disabled, a null name stops
     * the BluetoothManagerOld scan and a non-null name starts it.
     */
    public void setBluetoothCallbackFunction(final String strFunction, boolean disableBluetoothScanControl)
    {
        m_strBluetoothCallback = strFunction;
        if(disableBluetoothScanControl) {
            return;
        }
        if(m_strBluetoothCallback == null) {
            BluetoothManagerOld.getInstance().stopScan();
        } else {
            BluetoothManagerOld.getInstance().startScan();
        }
    }

    /**
     * When the connection comes back, a Tab whose URL is not loaded yet is loaded again. A
     * NETWORK_LISTENER callback then receives the response in every case, whether connected,
     * disconnected or null.
     */
    @Subscribe
    public void onNetworkChangeEvent(final OnNetworkChangeEvent event) {
        if (event == null)
            return;

        if(event.getResponse()!=null && event.getResponse().isConnected()){
            //Try to reload Current Tapp / Tab on reconnected
            Tab tapp = (Tab)getTag();
            if(tapp != null && !tapp.isUrlLoaded()){
                loadUrl(tapp.getUrl());
            }
        }

        if(chaynsWebView.hasCallback(ChaynsWebViewCallback.NETWORK_LISTENER)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.NETWORK_LISTENER).callback(event.getResponse());
        }
    }

    /**
     * Runs on the UI thread. If stored URL parameters exist for this tapp, the history is cleared
     * and the Tab URL reloaded with them. A REQUEST_PERMISSION callback, if still registered, gets
     * the success flag once and is then removed.
     */
    @Subscribe
    public void onRequestPermissionsChangedEvent(final OnRequestPermissionsChangedEvent _event)
    {
        Log.v( TAG , "onRequestPermissionsChangedEvent" );
        if(chaynsWebView.getActivity() != null) {
            chaynsWebView.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //noinspection ConstantConditions
                    Tab tapp = (Tab) getTag();
                    if (tapp != null) {
                        String AdditionalTappURLParameter = SlitteApp.Companion.getTappURLParam(tapp.getTappID());
                        if (AdditionalTappURLParameter != null) {
                            clearHistory();
                            loadUrl(tapp.getUrl(), new ICallback() {
                                @Override
                                public void callback() {
                                }
                            });
                        }

                        if(chaynsWebView.hasCallback(ChaynsWebViewCallback.REQUEST_PERMISSION))
                        {
                            chaynsWebView.getCallback(ChaynsWebViewCallback.REQUEST_PERMISSION).callback(_event.isSuccess());
                            chaynsWebView.removeCallback(ChaynsWebViewCallback.REQUEST_PERMISSION);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Only asks the call object, on the UI thread, to check for an access token change; no reload
     * is started here.
     */
    @Subscribe
    public void onLoggedOutEvent( OnLoggedOutEvent _event )
    {
        if(chaynsWebView.getActivity() != null) {
            chaynsWebView.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chaynsWebView.checkAccessTokenChange();
                }
            });
        }
    }
    
    /**
     * A pending LOGIN callback receives the login state and the current web token once, on the bus
     * thread, and is removed. On SUCCESS or ALREADY_LOGGED_IN the Tab reloads when stored
     * parameters exist, otherwise the token check runs; a pending facebook connect is answered
     * after that.
     */
    @Subscribe
    public void onLoggedInEvent( OnLoggedInEvent event )
    {

        if (chaynsWebView.getCallback(ChaynsWebViewCallback.LOGIN) != null) {
            TobitLoginResponse response = new TobitLoginResponse(event.getLoginState(), LoginManager.Companion.getInstance().getWebToken());
            chaynsWebView.getCallback(ChaynsWebViewCallback.LOGIN).callback(response);
            chaynsWebView.removeCallback(ChaynsWebViewCallback.LOGIN);
        }

        if (event.getLoginState() == TobitLoginCall.STATES.SUCCESS|| event.getLoginState() == TobitLoginCall.STATES.ALREADY_LOGGED_IN) {
            if(chaynsWebView.getActivity() != null) {
                chaynsWebView.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Tab tapp = (Tab) getTag();
                        if (tapp != null) {
                            String AdditionalTappURLParameter = SlitteApp.Companion.getTappURLParam(tapp.getTappID());
                            if (AdditionalTappURLParameter != null) {
                                loadUrl(tapp.getUrl(), new ICallback() {
                                    @Override
                                    public void callback() {
                                    }
                                });
                            } else {
                                chaynsWebView.checkAccessTokenChange();
                            }


                        }
                    }
                });
            }

            if (m_bHasInitiateFacebookConnect) {
                if (chaynsWebView.getActivity() != null) {
                    chaynsWebView.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String sFBID = LoginManager
                                    .Companion
                                    .getInstance()
                                    .getFBID();

                            // Double quotes in the name are escaped. All three values end up in
                            // one single-quoted argument, for example
                            // facebookLogin('"id","name","0"'), and a null id becomes an empty
                            // string.
                            String sName = LoginManager.Companion.getInstance().getName().replace("\"", "\\\"").trim();

                            String params = "\"" + (sFBID != null ? sFBID : "") + "\"";
                            params += ",\"" + sName + "\"";
                            params += ",\"0\"";

                            evaluateJavascript("facebookLogin('" + params + "')", null);
                            m_bHasInitiateFacebookConnect = false;
                        }
                    });
                }
            }
        }
    }
    
    /**
     * A BLUETOOTH callback receives the device object. Otherwise the fallback function is called
     * with the device's JSON as an object literal, for example fn({...}). Neither target is
     * removed, so every found device is delivered.
     */
    @Subscribe
    public void onBluetoothDeviceFoundEvent( final OnBluetoothDeviceFoundEvent _event )
    {
        if( ( chaynsWebView.getActivity() ) != null && ( m_strBluetoothCallback != null || chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH)) )
        {
            chaynsWebView.getActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH))
                    {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.BLUETOOTH).callback(_event.getDevice());
                    }
                    else
                    {
                        evaluateJavascript( m_strBluetoothCallback + "(" + _event.getDevice().toJSON() + ")" , null );
                    }
                }
            });
        }
    }
    
    /**
     * A BLUETOOTH_CONNECT callback receives the raw data. Otherwise the fallback function gets the
     * data inside single quotes, for example fn('data').
     */
    @Subscribe
    public void onBluetoothDeviceReadDataEvent( final OnBluetoothDeviceReadDataEvent _event )
    {
        if( ( chaynsWebView.getActivity() ) != null && ( m_strBluetoothCallback != null || chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT)) )
        {
            chaynsWebView.getActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    Log.v( TAG , "Bluetooth Data" , new LogData().add("data" , _event.getData()));
                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT))
                    {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT).callback(_event.getData());
                    }
                    else
                    {
                        evaluateJavascript( m_strBluetoothCallback + "('" + _event.getData() + "')" , null );
                    }

                }
            });
        }
    }



    /**
     * The error goes only to the first registered of BLUETOOTH_CONNECT, BLUETOOTH and
     * BLUETOOTH_WRITE, which is then removed. If none is registered, the fallback function gets
     * the error and is cleared, so later Bluetooth events skip it.
     */
    @Subscribe
    public void onBluetoothErrorEvent( final OnBluetoothErrorEvent _event )
    {
        if( ( chaynsWebView.getActivity() ) != null && ( m_strBluetoothCallback != null || chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT) || chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH) || chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE)) )
        {
            chaynsWebView.getActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT))
                    {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT).callback(_event.getError());
                        chaynsWebView.removeCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT);
                    }
                    else if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH))
                    {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.BLUETOOTH).callback(_event.getError());
                        chaynsWebView.removeCallback(ChaynsWebViewCallback.BLUETOOTH);
                    }
                    else if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE))
                    {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE).callback(_event.getError());
                        chaynsWebView.removeCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE);
                    }
                    else
                    {
                        evaluateJavascript(m_strBluetoothCallback + "('" + _event.getError() + "')" , null );
                        m_strBluetoothCallback = null;
                    }

                }
            });
        }
    }

    /**
     * Reads the enabled state on the posting thread and hands it once to BLUETOOTH_ENABLED. The
     * check is repeated on the UI thread because the callback may be removed between posting and
     * running.
     */
    @Subscribe
    public void onBluetoothEnabledCallback( final OnBluetoothEnabledCallback event )
    {
        if( ( chaynsWebView.getActivity() ) != null && chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED))
        {
            final boolean isEnabled = BluetoothManagerOld.getInstance().isBluetoothEnabled();
            chaynsWebView.getActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED))
                    {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED).callback(isEnabled);
                        chaynsWebView.removeCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED);
                    }

                }
            });
        }
    }

    /**
     * Does no navigation itself: for a Tab with a URL and no picture choice in progress, it only
     * asks the call object to check for an access token change.
     */
    public void facebookReload()
    {
        Log.v( TAG, "facebookReload" );
        Tab tapp = (Tab)getTag();
        if( tapp == null )
        {
            Log.e( "reload: " , "Args waren null!" );
            return;
        }
        
        if( TextUtils.isEmpty( tapp.getUrl() ) )
        {
            Log.v( "reload: " , "Kein URLTab" );
            return;
        }

        if (this.chaynsWebView.isChoosePicture()) {
            return;
        }
        
        chaynsWebView.checkAccessTokenChange();
    }
    
    public void setForceReloadOnNextLoad( boolean bForce )
    {
        Log.v( TAG , "setForceReloadOnNextLoad" );
        m_bForceReload = bForce;
    }

    /**
     * Replaces WebView.reload. For an already loaded Tab with stored tapp callbacks, those scripts
     * are evaluated once and removed instead of reloading. Otherwise a reload is considered only
     * when checkAccessTokenChange returns false, and it loads the Tab URL with history clearing
     * requested and the stored parameters removed afterwards.
     */
    @Override
    public void reload()
    {
        Log.v( TAG , "relaod" );
        Tab tapp = null;
        if( getTag() != null )
        {
            tapp = (Tab)getTag();
        }

        if( tapp == null )
        {
            Log.v( TAG , "Reload canceled -> args null" );
            return;
        }

        String strUrl = tapp.getUrl();
        
        if( TextUtils.isEmpty(strUrl ))
        {
            Log.v( TAG , "Reload canceled -> No tapp URL" );
            return;
        }

        if(tapp != null && tapp.isUrlLoaded() && SlitteApp.Companion.getTappCallbacks(tapp.getTappID()) != null) {
            evaluateJavascript(SlitteApp.Companion.getTappCallbacks(tapp.getTappID()), null);
            SlitteApp.Companion.removeTappCallbacks(tapp.getTappID());
            return;
        }

        if (! chaynsWebView
                .checkAccessTokenChange()) {

            // A registered ACCESS_TOKEN_CHANGE callback suppresses the reload unless a forced
            // reload was requested.
            if (this.chaynsWebView.getCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE) != null && !m_bForceReload) {
                return;
            }

            if (!m_bForceReload) {
                String strUrlLow = strUrl.toLowerCase();
                // A loaded Tab reloads only if its URL has ##refresh## and not ##norefresh##. For
                // example "p##refresh##" reloads, while "p" and "p##refresh####norefresh##" do
                // not; a Tab not yet loaded always reloads.
                boolean noReload = strUrlLow.contains("##norefresh##") || !strUrlLow.contains("##refresh##");
                if (tapp.isUrlLoaded() && noReload) {
                    Log.v(TAG, "Reload canceled -> Reload not allowed");
                    return;
                }
            }

            //Flag reseten
            m_bForceReload = false;

            setClearHistory(true);
            final Tab tab = tapp;
            loadUrl(strUrl, () -> SlitteApp.Companion.removeTappURLParam(tab.getTappID()));
        }
    }
    
    /**
     * Adjusts the separator to the Tab URL. If the URL already has "?", a leading "?" becomes "&"
     * ("?a=1" gives "&a=1"); otherwise a leading "&" is dropped and "?" added ("&a=1" gives
     * "?a=1"). The result is stored per tapp, and loadUrl reads it.
     */
    public void setAdditionalParams( String strParams )
    {
        Log.v( TAG , "setAdditionalParams", new LogData().add("strParams" , strParams));
        String strUrl;
        
        Tab tapp = (Tab)getTag();
        if( tapp == null )
        {
            Log.e( "setAdditionalParams" , "Args waren null!" );
            return;
        }
        
        strUrl = tapp.getUrl();
        
        if( TextUtils.isEmpty( strUrl ) )
        {
            Log.v( "setAdditionalParams" , "Kein URLTab" );
            return;
        }
        

        
        if (strUrl.contains("?"))
        {
            if(strParams.startsWith("?"))
            {
                strParams = "&" + strParams.substring(1);
            }
        }
        else
        {
            if(!strParams.startsWith("?"))
            {
                if(strParams.startsWith("&"))
                {
                    strParams = strParams.substring(1);
                }
                strParams= "?" + strParams;
            }
        }

        Tab tabInfo = (Tab)getTag();
        if(tabInfo!=null) {
            SlitteApp.Companion.addTappURLParam(tabInfo.getTappID(), strParams);
        }
    }
    
    /**
     * On the UI thread, NFC_PERSONID receives the account's person id when the event has an
     * account, and otherwise the RFID or an empty string. NFC_RFID separately receives the RFID or
     * an empty string. Neither callback is removed, so every card read is delivered.
     */
    @Subscribe
    public void onProCard( final OnProCardEvent _event )
    {
        Log.v( TAG , "onProCard" );
        if(chaynsWebView.getActivity() != null) {
            chaynsWebView.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID) ||
                            chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID)) {

                        String rfidOrEmptyString = "";

                        if (_event != null && _event.getAccount() != null) {
                            if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID))
                                chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_PERSONID).callback(_event.getAccount().getPersonId());
                        } else {
                            rfidOrEmptyString = _event != null && _event.getRFID() != null ? _event.getRFID() : "";
                            if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID))
                                chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_PERSONID).callback(rfidOrEmptyString);

                        }
                    }

                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)) {
                        String rfidOrEmptyString = _event != null && _event.getRFID() != null ? _event.getRFID() : "";
                        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID))
                            chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_RFID).callback(rfidOrEmptyString);

                    }
                }
            });
        }
    }



    /**
     * UPLOAD_IMAGE receives the chosen URL once. The picture-choice flag is cleared in every case,
     * which lets facebookReload proceed again.
     */
    @Subscribe
    public void onChoosePictureEvent( final OnChoosePictureEvent _event )
    {
        chaynsWebView.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chaynsWebView.hasCallback(ChaynsWebViewCallback.UPLOAD_IMAGE)) {
                    chaynsWebView.getCallback(ChaynsWebViewCallback.UPLOAD_IMAGE).callback(_event.getURL());
                    chaynsWebView.removeCallback(ChaynsWebViewCallback.UPLOAD_IMAGE);
                }

                chaynsWebView.setIsChoosePicture(false);
            }
        });
    }

    /**
     * FILE_CHOOSER receives the upload response once, and the upload server URL is cleared at the
     * same time.
     */
    @Subscribe
    public void onFileUploadResultEvent(final OnFileUploadResultEvent event)
    {

        if (event == null)
            return;

        chaynsWebView.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(chaynsWebView.hasCallback(ChaynsWebViewCallback.FILE_CHOOSER)) {
                    chaynsWebView.getCallback(ChaynsWebViewCallback.FILE_CHOOSER).callback(event.getResponse());
                    chaynsWebView.removeCallback(ChaynsWebViewCallback.FILE_CHOOSER);
                    chaynsWebView.setFileUploadServerUrl(null);
                }
            }
        });

    }

    /**
     * NFC_RECOGNITION receives every event and stays registered.
     */
    @Subscribe
    public void onNFCCardRecognitionEvent(final OnNFCCardRecognitionEvent event)
    {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION))
            chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_RECOGNITION).callback(event);

        // On a disconnect with a silent-disconnect script pending, the script is stored as a tapp
        // callback for this Tab, and reload evaluates it later. Any other event, including a null
        // one or a connect, removes the stored tapp callbacks.
        if (chaynsWebView.getNFCSilentDisconnectCallback() != null && event != null && !event.isConnected()) {
            if (getTag() instanceof Tab) {
                Tab tab = (Tab)getTag();

                if (tab != null) {
                    SlitteApp.Companion.addTappCallback(tab.getTappID(), chaynsWebView.getNFCSilentDisconnectCallback());
                    chaynsWebView.setNFCSilentDisconnectCallback(null);
                }
            }
        } else {
            if (getTag() instanceof Tab) {
                Tab tab = (Tab)getTag();

                if (tab != null) {
                    SlitteApp.Companion.removeTappCallbacks(tab.getTappID());
                }
            }
        }
    }

    /**
     * Posted to the view's message queue. It dispatches a bubbling "chaynsPush" CustomEvent on
     * window with chaynsData set to the push message. The message text is inserted as a JavaScript
     * expression, so it has to be valid JSON or script.
     */
    @Subscribe
    public void onPushArrivedEvent(final OnPushArrivedEvent event)
    {
        if (event == null) {
            return;
        }


        post(new Runnable() {
            @Override
            public void run() {
                String javascript =
                        "var chaynsEventPush = new CustomEvent('chaynsPush',{bubbles: true});"
                                + "if (typeof chaynsEventPush != 'undefined'){"
                                + "chaynsEventPush.chaynsData = " + event.getPushMessage() + ";"
                                + "window.dispatchEvent(chaynsEventPush);"
                                + "}";
                evaluateJavascript(javascript, null);
            }
        });

    }

    /**
     * DAVID_SERVER_CHANGE receives the current default server wrapped in a DavidServerResponse;
     * the callback stays registered for later changes.
     */
    @Subscribe
    public void onDavidServerChangedEvent(final OnDavidServerChangedEvent event) {
        if (event == null) {
            return;
        }

        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE)) {

            DavidServerResponse response = new DavidServerResponse(SlitteApp.Companion.getDefaultServer());
            chaynsWebView.getCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE).callback(response);
        }

    }

    /**
     * Passes the function name to a CLOSE_INTERNAL callback if one is registered; nothing happens
     * otherwise. closeCommunicationViewFired below works the same way.
     */
    public void closeInternalFired(String callbackFunctionName) {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.CLOSE_INTERNAL)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.CLOSE_INTERNAL).callback(callbackFunctionName);
        }
    }

    public void closeCommunicationViewFired(String callbackFunctionName) {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW).callback(callbackFunctionName);
        }
    }

    /**
     * Hands the recognised word list to a SPEECH_TO_TEXT callback, which stays registered.
     */
    public void fireSpeechToTextCallback(ArrayList<String> spokenWords) {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT).callback(spokenWords);
        }
    }

    public boolean isSendDocumentReady() {
        return m_documentReadySend;
    }

    /**
     * If the last load failed, the scan goes to the page through the URL instead. tappAction=cc
     * and ccUrl=<text> are added to the current URL, and that URL is loaded. Otherwise a
     * QRScanCallResponse with the text, the location and 0 is delivered.
     */
    public void fireQRCodeResult(String text, RequestGeoLocationCall.GeoLocation location) {
        if (chaynsWebViewClient.getErrorWhileLoading()) {
            Uri uriForParams = Uri.parse(this.getUrl()).buildUpon()
                    .appendQueryParameter("tappAction", "cc")
                    .appendQueryParameter("ccUrl", text).build();
            this.loadUrl(uriForParams.toString());
        } else {
            fireQRCodeResult(new QRScanCall.QRScanCallResponse(text, location, 0));
        }
    }

    /**
     * Delivery order: QR_CODE_ADVANCED on the dialog web view, then QR_CODE_ADVANCED here, then
     * QR_CODE here. Each path closes the sliding scanner and removes its callback, except QR_CODE
     * in the isChaynsApp build.
     */
    public void fireQRCodeResult(Object response) {
        if (WebDialog.getInstance().getWebViewDialog() != null && WebDialog.getInstance().getWebViewDialog().getChaynsCalls() != null && WebDialog.getInstance().getWebViewDialog().getChaynsCalls().hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED))
        {
            WebDialog.getInstance().getWebViewDialog().getChaynsCalls().getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED).callback(response);
            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance().closeSlidingQRScanner();
            }
            WebDialog.getInstance().getWebViewDialog().getChaynsCalls().removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED);
        }
        else if (chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED))
        {
            chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED).callback(response);
            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance().closeSlidingQRScanner();
            }
            chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED);
        } else if (chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE).callback(response);
            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance().closeSlidingQRScanner();
            }

            // In the chayns app the QR code callback stays registered.
            if (!SlitteApp.Companion.isChaynsApp()) {
                chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE);
            }
        }
    }

    public void clearQRScannerCallback() {
        if (chaynsWebView != null && chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED);
        }
    }

    /**
     * NFC counts as enabled while either the person-id or the RFID callback is registered; reset
     * turns it off by removing both.
     */
    public boolean isNFCEnabled()
    {
        return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID) || chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID);
    }

    public boolean isNFCRecognitionOn()
    {
        return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION);
    }

    public boolean isNFCRfidCallbackOn()
    {
        return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID);
    }

    public boolean isNFCPersonIDCallbackOn()
    {
        return chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_PERSONID);
    }

    public void setIsRestoredState( final boolean newState )
    {
        m_isRestoredState = newState;
    }

    public boolean isRestoredState()
    {
        return m_isRestoredState;
    }

    /**
     * Passes only the new offsets, l and t, to the listener; the old offsets are not forwarded.
     */
    @Override
    protected void onScrollChanged( int l, int t, int oldl, int oldt ) {
        super.onScrollChanged( l, t, oldl, oldt );
        if(m_onScrollCallback!=null)
            m_onScrollCallback.onScroll( l, t );
    }

    public void setOnScrollListener(OnScrollWebViewCallback onScrollListener)
    {
        m_onScrollCallback = onScrollListener;
    }
    
    /**
     * Version code of the default browser package read in init, or 0 when that lookup failed.
     */
    public int getWebViewVersion()
    {
        return m_version;
    }
    
    

    
    public void setIamKioskMode(boolean iamKioskMode)
    {
        m_IamKioskMode = iamKioskMode;
    }
    
    public boolean iamKioskMode()
    {
        return m_IamKioskMode;
    }
    
    public boolean isWebViewLoading()
    {
        return isLoading;
    }

    public void setWebViewLoading(boolean loading)
    {
        isLoading = loading;
    }


    @Override
    public void setTappActionCallback(final Callback<Map<String, Object>> value) {
        this.m_tappActionCallback = value;
    }

    @Override
    public void setActionCallback(final Callback<Map<String, Object>> value, SetActionCallbackCall.ActionTypes type) {
        if(type == SetActionCallbackCall.ActionTypes.MAIL)
        {
            this.m_MailActionCallback = value;
        }
    }

    /**
     * When a tapp action callback exists and the URI has a tappAction query parameter, every
     * parameter with a value is passed as a map and true is returned; otherwise false is returned.
     * For example "?tappAction=x&a=1" gives {tappAction=x, a=1}.
     */
    public boolean executeTappActionCallBack(Uri uriObj) {
        if (m_tappActionCallback == null) {
            return  false;
        }

        if (uriObj == null) {
            return  false;
        }

        Set<String> queryParameterNames = uriObj.getQueryParameterNames();
        if (!queryParameterNames.contains("tappAction")) {
            return false;
        }

        Map<String, Object> params = new HashMap<>();
        for(String param : queryParameterNames) {
            // getQueryParameter returns the first decoded value, so a repeated key contributes
            // only its first value.
            String value = uriObj.getQueryParameter(param);
            if (value == null) {
                continue;
            }
            params.put(param, value);
        }

        Log.d(TAG,"executeTappActionCallBack", new LogData().add("uri", uriObj.toString()));

        m_tappActionCallback.callback(params);

        return true;
    }

    public Uri removeQueryParameter(Uri uri, String ... skipParams)
    {
        if (skipParams == null) {
            return uri;
        }

        if (skipParams.length == 0) {
            return uri;
        }

        // Quick substring test on the whole lower-case URI. If no name occurs anywhere, the
        // original object is returned without rebuilding.
        String urlLower = uri.toString().toLowerCase();
        boolean foundAParamToRemove = false;
        for(String currentSkipParams : skipParams) {
            if (urlLower.contains(currentSkipParams.toLowerCase())) {
                foundAParamToRemove = true;
                break;
            }
        }

        if (!foundAParamToRemove) {
            return uri;
        }

        // Only scheme, authority, path, kept query parameters and fragment are carried over. Each
        // kept key gets its first value, re-encoded by appendQueryParameter, so duplicate keys
        // collapse to one.
        Uri.Builder builder = new Uri.Builder()
                .scheme(uri.getScheme())
                .authority(uri.getAuthority())
                .path(uri.getPath())
                .encodedFragment(uri.getEncodedFragment());

        for(String currentKey : uri.getQueryParameterNames())
        {
            String checkParameter = currentKey.trim().toLowerCase();
            boolean forceRemove = false;
            for(String currentSkipParams : skipParams) {
                String currentSkipLower = currentSkipParams.trim().toLowerCase();
                if (checkParameter.equals(currentSkipLower)) {
                    forceRemove = true;
                    break;
                }
            }
            if (forceRemove) {
                continue;
            }

            builder.appendQueryParameter(currentKey, uri.getQueryParameter(currentKey));
        }

        return builder.build();
    }

    /**
     * If loading has already finished, the callback fires at once with true when the view client
     * saw no error. Otherwise callWebviewLoadedCallback delivers the result later.
     */
    public void setWebviewLoadedCallback(Callback<Boolean> callback) {
        m_webviewLoadedCallback = callback;
        if (!isWebViewLoading() && m_webviewLoadedCallback != null) {
            m_webviewLoadedCallback.callback(!chaynsWebViewClient.getErrorWhileLoading());
        }
    }

    public void callWebviewLoadedCallback(boolean success) {
        if (m_webviewLoadedCallback != null) {
            m_webviewLoadedCallback.callback(success);
        }
    }

    /**
     * Both disable methods forward a flag to the view client and do nothing when the client is
     * null.
     */
    public void disableChaynsWebViewClientErrorPage() {
        if (chaynsWebViewClient != null) {
            chaynsWebViewClient.setDisableErrorPage(true);
        }
    }

    public void disableChaynsWebViewClientLongLoadTimeout() {
        if (chaynsWebViewClient != null) {
            chaynsWebViewClient.setDisableLongLoadTimeout(true);
        }
    }

    /**
     * Only sets m_doNotLoadCodesAPI; that flag is not cleared by reset or loadUrl.
     */
    public void doNotLoadChaynsCodesAPI() {
        m_doNotLoadCodesAPI = true;
    }

    public boolean didWebViewLoadErrorOccur() {
        return chaynsWebViewClient != null && chaynsWebViewClient.getErrorWhileLoading();
    }

    /**
     * Chrome client for this view. Popup windows go to WebActivity, full-screen video goes into
     * the activity's HTML5 container, page permission requests are denied, and geolocation is
     * granted. A non-null mTempCustomView marks full-screen mode.
     */
    public class ChaynsWebChromeClient extends WebChromeClient
    {
        /**
         * mTempCustomView and mCallback are set together in onShowCustomView, so mCallback is
         * present whenever onHideCustomView gets past its null check.
         */
        private View mTempCustomView;
        private FrameLayout customViewContainer;
        private WebChromeClient.CustomViewCallback mCallback;
        private View mVideoProgressView;


        public ChaynsWebChromeClient() {

        }

        /**
         * Hands the WebView a helper view that is never added to any layout. Its client starts a
         * WebActivity with the URL, the location name and the favicon whenever a page starts
         * loading in it.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(chaynsWebView.getActivity());
            // Pages requested for a new window are opened in a WebActivity instead
            WebViewClient webViewClient = new WebViewClient() {
                @Override                                                          
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Intent newUrlIntent = new Intent( chaynsWebView.getActivity(), WebActivity.class );
                    newUrlIntent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
                    newUrlIntent.putExtra("INTENT_EXTRA_TITLE", SlitteApp.Companion.getAppContext().getString(R.string.location_name));
                    newUrlIntent.putExtra("INTENT_EXTRA_ICON", favicon);
                    chaynsWebView.getActivity().startActivity( newUrlIntent );
                }
            };
            newWebView.setWebViewClient(webViewClient);
            newWebView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);            
                    // ACTION_VIEW with the download URL lets another app handle the file;
                    // startActivity throws ActivityNotFoundException when no app can.
                    chaynsWebView.getActivity().startActivity(intent);      

                }
            });

            // The new view has to be placed in the transport carried by resultMsg.obj, and the
            // message sent, for the popup request to go ahead; returning true confirms that a
            // window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Every web permission request, such as camera or microphone, is denied on the UI
            // thread.
            chaynsWebView.getActivity().runOnUiThread(() -> request.deny());
        }

        /**
         * Returns early when no custom view is shown. Otherwise it removes the view from its
         * container, shows the support action bar again and tells the WebView the view has been
         * hidden.
         */
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            if (mTempCustomView == null)
                return;

            if(customViewContainer != null) {
                customViewContainer.setVisibility(View.GONE);
                mTempCustomView.setVisibility(View.GONE);
                customViewContainer.removeView(mTempCustomView);
            }
            if (chaynsWebView.getActivity() instanceof BaseFragmentWebActivity) {
                if (((BaseFragmentWebActivity) chaynsWebView.getActivity()).getSupportActionBar() != null) {
                    ((BaseFragmentWebActivity) chaynsWebView.getActivity()).getSupportActionBar().show();
                }
            }
            mTempCustomView = null;
            mCallback.onCustomViewHidden();
        }

        @Override
        public Bitmap getDefaultVideoPoster() {

            // A blank 1x1 bitmap replaces the platform's default video poster.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        @Override
        public View getVideoLoadingProgressView()
        {
            if (mVideoProgressView == null)
            {
                // Inflated once on first use and reused for every later video.
                mVideoProgressView = LayoutInflater.from(getContext()).inflate(R.layout.video_loading_progress, null);
            }
            return mVideoProgressView;
        }

        /**
         * Sets the activity title to each page title. On WebViews with known caching issues, and
         * only while online, the error-page title clears the cache and, after 1000 ms, restarts
         * the app once, guarded by reloadForError.
         */
        @Override
        public void onReceivedTitle(WebView view, final String title) {
            chaynsWebView.getActivity().setTitle(title);

            /**
             * if we have webView cache problems, check if displayed page title is "Webseite nicht verfügbar"
             * if so, clear cache and restart the app after short time
             */
            if (TextUtils.isEmpty(title)) {
                return;
            }
            if (!SlitteApp.Companion.isWebViewWithKnownCachingIssues()) {
                return;
            }
            if (title.equalsIgnoreCase("Webseite nicht verf\u00fcgbar")) {
                if (!StaticMethods.hasNetworkConnection(SlitteApp.Companion.getAppContext())) {
                    return;
                }
                SlitteApp.Companion.clearCache();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (reloadForError) {
                            return;
                        }
                        reloadForError = true;
                        try {
                            StaticMethods.restartApp();
                        } catch (Exception e) {
                            Log.e(TAG, e, "Failed to restart App, after possible service worker issues were detected");
                        }
                    }
                }, 1000);
            }

        }

        /**
         * The anonymous subclass in init overrides this, so this version does not run for views
         * created here. It scales progress from 0–100 to the window's 0–10000 range; for example
         * 42 gives 4200.
         */
        @Override
        public void onProgressChanged(WebView view, int progress)
        {
            chaynsWebView.getActivity().getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // Grants geolocation to every origin without keeping the decision (retain is false),
            // so each new request is answered again here.
            callback.invoke(origin, true, false);
        }

        /**
         * Error-level messages are matched by substring against the key of each registered error
         * listener. Every matching listener gets the line number, 0, the source id and the
         * message. Then the message goes on to the default handling.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            String msg = consoleMessage.message();

            if (msg != null) {
                if (chaynsWebView.getErrorListener() != null && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    for (Map.Entry<String, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> listener: chaynsWebView.getErrorListener().entrySet()) {
                        if (msg.contains(listener.getKey())) {
                            listener.getValue().callback(new AddErrorListenerCall.AddErrorListenerCallResponse(consoleMessage.lineNumber(), 0, consoleMessage.sourceId(), msg));
                        }
                    }
                }
                // Any message containing net::ERR_FAILED, at any level, schedules a reload of the
                // Tab URL after 2000 ms. reloadForError limits this to one reload per view.
                if (msg.contains("net::ERR_FAILED")) {
                    /**
                     * if there was a net::ERR_FAILED, clear the cache (on webviews with known caching issues)
                     * and reload the tapp after a short time.
                     */
                    if(SlitteApp.Companion.isWebViewWithKnownCachingIssues()) {
                        SlitteApp.Companion.clearCache();
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (reloadForError) {
                                return;
                            }
                            reloadForError = true;
                            try {
                                Tab tapp = (Tab) getTag();
                                // Goes through the call object's loadUrl. Exceptions, such as a
                                // tag that is not a Tab, are only logged.
                                chaynsWebView.loadUrl(tapp.getUrl());
                            } catch (Exception e) {
                                Log.e("onConsoleMessage", e, "Failed to reload Tapp after clear cache");
                            }
                        }
                    }, 2000);
                }
            }
            return super.onConsoleMessage(consoleMessage);
        }

        /**
         * The view is placed in the HTML5 video container of a BaseFragmentActivity, and in a
         * BaseFragmentWebActivity the action bar is hidden. Without such an activity or container,
         * the request is rejected through onCustomViewHidden.
         */
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
        {
            super.onShowCustomView(view, callback);
            // Only one custom view at a time: a second show request while one is active is
            // rejected right away.
            if (mTempCustomView != null)
            {
                callback.onCustomViewHidden();
                return;
            }

            if (chaynsWebView.getActivity() instanceof BaseFragmentActivity) {
                customViewContainer = ((BaseFragmentActivity) chaynsWebView.getActivity()).getHTML5VideoContainer();
                if (customViewContainer != null) {
                    customViewContainer.setVisibility(View.VISIBLE);
                    customViewContainer.addView(view);
                    mTempCustomView = view;
                    mCallback = callback;
                } else {
                    callback.onCustomViewHidden();
                    return;
                }

                if (chaynsWebView.getActivity() instanceof BaseFragmentWebActivity) {
                    if (((BaseFragmentWebActivity) chaynsWebView.getActivity()).getSupportActionBar() != null) {
                        ((BaseFragmentWebActivity) chaynsWebView.getActivity()).getSupportActionBar().hide();
                    }
                }
            } else {
                callback.onCustomViewHidden();
                return;
            }
        }

        public boolean isCustomViewActive() {
            return mTempCustomView != null;
        }

        public int getContentHeight() {
            return ((ChaynsWebView) chaynsWebView).computeVerticalScrollRange();
        }
    }
}
