/*
 * Hosts a ChaynsLocationWebView inside a SwipeRefreshLayout and decides which URL that web view
 * opens. onCreate reads settings from the fragment arguments, and onCreateView inflates the view
 * tree only once. The three-argument loadLocationUrl takes either a custom domain or the final URL
 * of an OkHttp HEAD request, stores it in locationUrl, and calls the no-argument loadLocationUrl.
 * That method waits for onViewCreated and then loads the URL with login headers. Other parts pick
 * a light or dark background, notify the page of color mode changes, and show or hide an error
 * overlay. The lifecycle methods pause, resume and finally tear down the web view.
 */
package com.Renrivo.android.slitte.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.icons.iconify.FAIcon;
import com.Renrivo.android.icons.iconify.FAIconManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsLocationWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.tobit.utilities.logger.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A fragment instance keeps its web view and view tree for its whole life, so the page stays
 * loaded when the view is requested again.
 */
public class ChaynsLocationFragment extends Fragment {


    private static final String TAG = ChaynsLocationFragment.class.getName();
    /**
     * Created once in onCreateView and destroyed in onDestroy; null before the first onCreateView.
     */
    private ChaynsLocationWebView m_webView;
    private ViewGroup containerView;
    private ImageView centerIcon;
    private boolean withAnim;
    /**
     * The URL that the web view finally loads. It comes from the arguments, a bundle, a HEAD
     * response or customDomain, with any appendToUrl already added.
     */
    private String locationUrl;
    /**
     * Flipped at each animation start in onCreateAnimation. It starts true when no in-animation is
     * wanted, and onDetach and onDestroy reset it to false.
     */
    private boolean isShown;
    private boolean noPushNotification;

    /**
     * True from onPause until an onResume that runs while the fragment is visible.
     */
    private boolean isWebviewPaused = false;

    private boolean login;
    private boolean forceSelectLocation;

    private SwipeRefreshLayout mySwipeRefreshLayout;

    /**
     * Set only from a bundle given to the three-argument loadLocationUrl; when non-empty, the HEAD
     * request is skipped.
     */
    private String customDomain;
    private String siteId;

    /**
     * Cache for getColorMode. setColorMode and showErrorPage can overwrite it, and a bundle that
     * carries INTENT_COLOR_MODE clears it.
     */
    private ColorManager.MODE colorMode;

    /**
     * Raw mode string: "1" maps to DARK, "2" to PURE, anything else to LIGHT.
     */
    private String _colorMode;

    private String chaynsSiteMainColor;

    private int fragmentTappId;

    /**
     * Starts at -1 so the first reloadColormode call, which computes 0 or 1, always counts as a
     * change.
     */
    private int currentColorMode = -1;
    private View vChaynsSite;

    private ConstraintLayout clErrorContent;

    /**
     * Kept so onDestroy can cancel a HEAD request that is still pending.
     */
    private Call resolveLocationRequest;
    private boolean stickyLocation;
    private String mainColor;

    /**
     * Option for AsyncParams. If 'async_load_url' is set to true and this Instance needs String parameter, which are Asynchronous loaded,
     * you can prevent the Application to load the URL. Just call loadLocationUrl to start the Loading Process
     */
    private boolean preventLoadURLOnCreate = false;
    /**
     * Set to true once the fragment's view has been created
     */
    private boolean isViewCreated = false;

    /**
     * if 'shouldLoadLocationURLAfterCreate' is set to true. The Code call automatic the loadLocationUrl function on next onViewCreated Fragment Event
     */
    private boolean shouldLoadLocationURLAfterCreate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A URL set by an earlier loadLocationUrl (HEAD result or custom domain) is kept.
            if (locationUrl == null) locationUrl = getArguments().getString("INTENT_EXTRA_URL_EXTERN");
            _colorMode = getArguments().getString("INTENT_COLOR_MODE");
            chaynsSiteMainColor = getArguments().getString("INTENT_MAIN_COLOR");
            withAnim = getArguments().getBoolean("BUNDLE_SHOW_ANIMATION_IN", true);
            // With no in-animation, isShown starts true instead of waiting for an animation start
            // to flip it.
            if (!withAnim) {
                isShown = true;
            }
            noPushNotification = getArguments().getBoolean("INTENT_NOPUSHNOTIFICATION");
            login = getArguments().getBoolean("INTENT_LOGIN");
            forceSelectLocation = getArguments().getBoolean("BUNDLE_FORCE_SELECT_LOCATION");
            siteId = getArguments().getString("INTENT_SITEID");
            stickyLocation = getArguments().getBoolean("BUNDLE_STICKY_LOCATION", false);
            fragmentTappId = getArguments().getInt("INTENT_FRAGMENT_TAPPID");
            // When true, onCreateView does not start loading, and the caller must call
            // loadLocationUrl once its data is ready.
            preventLoadURLOnCreate = getArguments().getBoolean("INTENT_ASYNC_LOAD_URL", false);
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mySwipeRefreshLayout;
    }

    public ImageView getCenterIcon() {
        return centerIcon;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {
        // Inflation and web view setup run only on the first call; later calls return the same
        // vChaynsSite.
        if (vChaynsSite == null) {
            vChaynsSite = inflater.inflate(R.layout.dialog_layout, containerView, false);

            mySwipeRefreshLayout = vChaynsSite.findViewById(R.id.swipeContainer);


            // The cast expects the swipe container's parent to be a LinearLayout; any other layout
            // throws ClassCastException here.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mySwipeRefreshLayout.getLayoutParams();

            if (SlitteApp.Companion.isChaynsApp()) {
                // Only in the chayns app the content is pushed below the status bar.
                params.topMargin = SlitteApp.Companion.getStatusBarHeight();
            }

            mySwipeRefreshLayout.setFitsSystemWindows(true);

            // Pull-to-refresh reloads the current page. The spinner is not stopped here.
            mySwipeRefreshLayout.setOnRefreshListener(
                    () -> {
                        if (m_webView != null) {
                            m_webView.reload();
                        }
                    }
            );


            m_webView = new ChaynsLocationWebView(getActivity());

            final LinearLayout.LayoutParams webview_params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            if (m_webView.getParent() == null) {

                mySwipeRefreshLayout.addView(m_webView, webview_params);
            }

            // The background is dark if the system is in night mode or the activity's location
            // color mode is DARK.
            boolean isDarkMode = SlitteApp.Companion.isDarkModeOn(getActivity()) || (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK);
            setBackgroundColor(isDarkMode);

            centerIcon = vChaynsSite.findViewById(R.id.centerIcon);

            if (SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance().setChaynsWebviewSettings();
            }

            // At this point isViewCreated is still false, so this call only sets
            // shouldLoadLocationURLAfterCreate; the real load runs in onViewCreated.
            if (!preventLoadURLOnCreate)
                loadLocationUrl();

            // Do not show animation
            if (!withAnim) {
                // With no animation, both start and end callbacks are fired at once, so the
                // activity still gets the in-animation events.
                SlitteActivity.getInstance().onLocationAnimationInStart();
                SlitteActivity.getInstance().onLocationAnimationInEnd();
            }

        }
        return vChaynsSite;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again, the background is recomputed because the color mode
        // may have changed while it was hidden.
        if (!hidden) {
            boolean isDarkMode = SlitteApp.Companion.isDarkModeOn(getActivity()) || (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK);
            setBackgroundColor(isDarkMode);
        }
    }

    /**
     * Colors only the one tapp whose id equals the david3_tappid resource, and only in the chayns
     * app after the view exists. The change is posted to the main looper, so callers on any thread
     * are handled.
     */
    private void setBackgroundColor(boolean isDarkMode) {
        if (SlitteApp.Companion.isChaynsApp() && getActivity() != null && getFragmentTappId() == getActivity().getResources().getInteger(R.integer.david3_tappid)
        && vChaynsSite != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isDarkMode) {
                    vChaynsSite.setBackgroundColor(ContextCompat.getColor(SlitteApp.Companion.getAppContext(), R.color.fragment_background_light_mode));
                } else {
                    vChaynsSite.setBackgroundColor(ContextCompat.getColor(SlitteApp.Companion.getAppContext(), R.color.fragment_background_dark_mode));
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Masks uiMode down to its night bits. Undefined night mode matches no case and leaves the
        // background as it is.
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:

                // In system night mode, the dark background is used only while the preference
                // PREF_ENABLE_SYSTEMCOLORMODE is on; it defaults to true when unset.
                if (Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_SYSTEMCOLORMODE", true)) {
                    setBackgroundColor(true);

                } else {
                    setBackgroundColor(false);
                }
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                boolean locationUseDarkMode = false;
                if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getNavigationManager() != null) {
                    // In day mode, the choice follows whichever location fragment the navigation
                    // manager reports as open, which need not be this instance.
                    ChaynsLocationFragment fragment = SlitteActivity.getInstance().getNavigationManager().getOpenChaynsLocationFragment();
                    locationUseDarkMode = fragment != null && fragment.getColorMode() == ColorManager.MODE.DARK;
                }

                setBackgroundColor(locationUseDarkMode);

        }
    }

    /**
     * Marks the view as created and runs a location load that was deferred until now.
     *
     * @param view      the view
     * @param icicle the transmitted Bundle
     */
    @Override
    public void onViewCreated(final View view, final Bundle icicle) {
        super.onViewCreated(view, icicle);
        isViewCreated = true;
        if (shouldLoadLocationURLAfterCreate) {
            // The flag is cleared before the call; with isViewCreated now true, loadLocationUrl
            // loads directly instead of deferring again.
            shouldLoadLocationURLAfterCreate = false;
            loadLocationUrl();
        }
    }


    /**
     * Works out the URL, stores it in locationUrl and hands off to loadLocationUrl(). An empty
     * stringToCheck returns at once, before the bundle is applied and even when a custom domain is
     * set.
     */
    public void loadLocationUrl(String stringToCheck, String appendToUrl, Bundle bundle) {

        if (TextUtils.isEmpty(stringToCheck))
            return;

        // Each bundle key overrides its field. A missing key keeps the current value, because that
        // value is passed as the default.
        if (bundle != null) {

            locationUrl = bundle.getString("INTENT_EXTRA_URL_EXTERN", locationUrl);
            _colorMode = bundle.getString("INTENT_COLOR_MODE", _colorMode);
            // Clearing the cache makes getColorMode parse the new string again. This also drops
            // any value given through setColorMode.
            if (bundle.containsKey("INTENT_COLOR_MODE")) colorMode = null;
            chaynsSiteMainColor = bundle.getString("INTENT_MAIN_COLOR", chaynsSiteMainColor);
            withAnim = bundle.getBoolean("BUNDLE_SHOW_ANIMATION_IN", withAnim);
            noPushNotification = bundle.getBoolean("INTENT_NOPUSHNOTIFICATION", noPushNotification);
            login = bundle.getBoolean("INTENT_LOGIN", login);
            forceSelectLocation = bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION", forceSelectLocation);
            siteId = bundle.getString("INTENT_SITEID", siteId);
            stickyLocation = bundle.getBoolean("BUNDLE_STICKY_LOCATION", stickyLocation);
            fragmentTappId = bundle.getInt("INTENT_FRAGMENT_TAPPID", fragmentTappId);
            preventLoadURLOnCreate = bundle.getBoolean("INTENT_ASYNC_LOAD_URL", preventLoadURLOnCreate);
            customDomain = bundle.getString("BUNDLE_CUSTOM_DOMAIN", customDomain);
        }

        // Without a custom domain, a HEAD request finds the URL that stringToCheck finally leads
        // to.
        if (TextUtils.isEmpty(customDomain)) {
            final ChaynsLocationFragment fragment = this;
            final String url = stringToCheck;

            // A new client is built for each call. Its short timeouts, 500 ms to connect and 1 s
            // to read, send slow hosts quickly to onFailure, which falls back to the unresolved
            // URL.
            OkHttpClient client  = new OkHttpClient.Builder()
                    .connectTimeout(500, TimeUnit.MILLISECONDS)
                    .readTimeout(1, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            // Every call on this client passes through onIntercept.
                            return fragment.onIntercept(chain);
                        }
                    })
                    .build();
            // HEAD fetches only status and headers. The caller needs only the status code and the
            // URL of the final request.
            Request request = new Request.Builder()
                    .url(url)
                    .cacheControl(new CacheControl.Builder().maxAge(10, TimeUnit.DAYS).build())
                    .head()
                    .build();

            resolveLocationRequest = client.newCall(request);
            // OkHttp runs these callbacks on its own background thread. loadLocationUrl() posts
            // the actual load to the web view, so it still runs on the UI thread.
            resolveLocationRequest.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    // A cancelled call means onDestroy has run, so nothing is loaded into the
                    // torn-down web view.
                    if (call.isCanceled()) {
                        Log.v(TAG, "openLocationRequest was canceled");
                        return;
                    }

                    Log.w(TAG, e, "openLocationRequest failed");

                    // On any failure, timeouts included, the unchecked URL is used, followed by
                    // appendToUrl.
                    locationUrl = url;

                    if (appendToUrl != null) {
                        locationUrl = locationUrl + appendToUrl;
                    }

                    loadLocationUrl();
                }

                @Override
                public void onResponse(Call call, Response response) {

                    if (call.isCanceled()) {
                        Log.v(TAG, "openLocationRequest was canceled");
                        return;
                    }

                    // response.request() is the request after any redirects. If U1 redirects to U2
                    // with status 200 and appendToUrl is "?x=1", locationUrl becomes U2 followed
                    // by "?x=1".
                    if (response.code() == 200) {
                        locationUrl = response.request().url().toString();

                        if (appendToUrl != null) {
                            locationUrl = locationUrl + appendToUrl;
                        }
                    } else {
                        // Any other status code keeps the original URL, so a 404 still loads
                        // stringToCheck plus appendToUrl.
                        locationUrl = url;

                        if (appendToUrl != null) {
                            locationUrl = locationUrl + appendToUrl;
                        }
                    }

                    loadLocationUrl();
                }
            });

        } else {
            // Set CustomDomain
            String domain = customDomain;
            // The trailing slash makes appendToUrl join as a path under the domain rather than
            // being glued to the host name.
            if (!domain.endsWith("/")) {
                domain = domain + "/";
            }

            // Set LocationUrl
            locationUrl = domain;
            if (appendToUrl != null) {
                locationUrl = locationUrl + appendToUrl;
            }
            loadLocationUrl();
        }
    }

    /**
     * Does nothing while locationUrl is empty. Before onViewCreated it only records that a load is
     * due.
     */
    public void loadLocationUrl() {
        if (TextUtils.isEmpty(locationUrl))
            return;

        // Is the Location View already created ? If not. save status and wait until is created
        if (!isViewCreated) {
            shouldLoadLocationURLAfterCreate = true;
            return;
        }

        // Headers are built now, with the current web token, before the load is posted.
        Map<String, String> chaynsLoginHeader = getChaynsLoginHeader();
        // Posting to the web view moves the load onto the UI thread. This matters when the call
        // comes from the OkHttp callback thread.
        m_webView.post(() -> m_webView.loadUrl(locationUrl, chaynsLoginHeader, siteId, forceSelectLocation));


    }

    /**
     * Builds a new map on each call. Authorization is added only when a web token exists, and
     * chayns-login is "1" or "0" from the login flag.
     */
    private Map<String, String> getChaynsLoginHeader() {
        Map<String, String> chaynsLoginHeader = new HashMap<>();
        String webToken = LoginManager.Companion.getInstance().getWebToken();
        if (webToken != null) {
            chaynsLoginHeader.put("Authorization", "Bearer " + webToken);
        }
        chaynsLoginHeader.put("X-mychanys", "" + StaticMethods.getVersionCode(SlitteApp.Companion.getAppContext()));
        chaynsLoginHeader.put("chayns-login", String.valueOf(login ? 1 : 0));
        return chaynsLoginHeader;
    }

    /**
     * A nextAnim of 0 returns null, which means no custom animation, so isShown is not flipped.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        if (nextAnim == 0) {
            return null;
        }
        Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The state is toggled rather than read from enter, so in and out are decided only
                // by animations alternating. Two in-animations in a row would report the second as
                // out.
                isShown = !isShown;

                if (getActivity() instanceof SlitteActivity) {
                    if (isShown) {
                        ((SlitteActivity) getActivity()).onLocationAnimationInStart();
                    } else {
                        ((SlitteActivity) getActivity()).onLocationAnimationOutStart();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() instanceof SlitteActivity) {
                    // An end counts as the in-animation end only while shown and both the web view
                    // and the root view are visible; every other end is reported as an out end.
                    if (isShown && m_webView.getVisibility() == View.VISIBLE && vChaynsSite.getVisibility() == View.VISIBLE) {
                        ((SlitteActivity) getActivity()).onLocationAnimationInEnd();
                    } else {
                        ((SlitteActivity) getActivity()).onLocationAnimationOutEnd();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return anim;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isShown = false;
    }

    public ChaynsLocationWebView getWebView() {
        return m_webView;
    }

    /**
     * Cancels the HEAD request first, so its callbacks see isCanceled and skip loading. It then
     * empties the web view, stops it and removes it from its parent, and calls destroy last.
     */
    @Override
    public void onDestroy() {

        if (resolveLocationRequest != null && !resolveLocationRequest.isCanceled()) {
            resolveLocationRequest.cancel();
        }

        if (getWebView() != null) {
            // Loading a blank page before stopping drops the current page's content and scripts.
            getWebView().loadUrl("about:blank");
            getWebView().stopLoading();

            if (getWebView().getHandler() != null) {
                // Passing null removes every pending callback and message on the web view's
                // handler, including a queued loadUrl post.
                getWebView().getHandler().removeCallbacksAndMessages(null);
            }
            getWebView().onPause();
            getWebView().destroyDrawingCache();
            getWebView().removeAllViews();
            // The web view is removed from its parent before destroy.
            ViewGroup parent = (ViewGroup) getWebView().getParent();
            if (parent != null) {
                parent.removeView(getWebView());
            }
            getWebView().setWebChromeClient(null);
            getWebView().setWebViewClient(null);
            getWebView().setTag(null);
            getWebView().clearHistory();
            getWebView().destroy();
        }
        isShown = false;

        // Should always be last call
        super.onDestroy();
    }

    /**
     * Computes 1 for dark (only in the chayns app, with an activity instance, when the location
     * mode is DARK or the system is dark) and 0 otherwise. It acts only when this differs from
     * currentColorMode. Example: the first call in light mode gives 0, which differs from -1, so
     * the page is notified; a second light call does nothing.
     */
    public void reloadColormode() {

        boolean isDarkMode = SlitteApp.Companion.isChaynsApp() && SlitteActivity.getInstance() != null
                && (SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK ||
                SlitteApp.Companion.isDarkModeOn(SlitteActivity.getInstance()));
        int newColorMode = (isDarkMode) ? 1 : 0;


        if (newColorMode != this.currentColorMode && getWebView() != null) {

            // If the page registered a DESIGN_SETTING_CHANGE callback, the new mode is sent to it.
            // Otherwise the current URL is reloaded with the URL parameters added by addUrlParams.
            if (getWebView().getChaynsCalls() != null && getWebView().getChaynsCalls().hasCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)) {
                try {
                    DesignSettingsChanged.DesignSettingsResponse response = new DesignSettingsChanged.DesignSettingsResponse(newColorMode);
                    getWebView().getChaynsCalls().getCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE).callback(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e, "Update color exception");
                }
            } else {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Map<String, String> chaynsLoginHeader = getChaynsLoginHeader();
                    getWebView().loadUrl(getWebView().addUrlParams(getWebView().getUrl()), chaynsLoginHeader);
                });
            }

            // Updated even when the callback threw, so a failed notification is not repeated until
            // the mode changes again.
            this.currentColorMode = newColorMode;
        }

    }

    public boolean isStickyLocation() {
        return stickyLocation;
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        // Only logs; the inherited callback is all that runs.
        Log.v(TAG, "onActivityCreated");

        super.onActivityCreated(icicle);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The background is recomputed on every resume, like in onHiddenChanged.
        boolean isDarkMode = SlitteApp.Companion.isDarkModeOn(getActivity()) || (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK);
        setBackgroundColor(isDarkMode);
        if (getWebView() != null) {
            try {
                // A hidden fragment stays paused and keeps isWebviewPaused true. resumeTimers
                // applies to all WebViews in the process, not only this one.
                if (isVisible()) {
                    getWebView().resumeTimers();
                    getWebView().onResume();
                    // The web view receives EventBus events only between a visible onResume and
                    // onPause.
                    EventBus.getInstance().register(getWebView());

                    isWebviewPaused = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getWebView() != null) {
            try {
                // The flag is set before pausing, so it reads true even if onPause or unregister
                // then throws; such exceptions are printed and swallowed.
                isWebviewPaused = true;
                getWebView().onPause();
                EventBus.getInstance().unregister(getWebView());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses _colorMode once and caches the result. A null _colorMode returns LIGHT without
     * caching, so a later string is still read.
     */
    public ColorManager.MODE getColorMode() {
        if (colorMode != null) {
            return colorMode;
        }

        if (this._colorMode == null) {
            return ColorManager.MODE.LIGHT;
        }
        switch (_colorMode) {

            case "1":
                colorMode = ColorManager.MODE.DARK;
                break;

            case "2":
                // "2" gives PURE.
                colorMode = ColorManager.MODE.PURE;
                break;
            default:
                colorMode = ColorManager.MODE.LIGHT;
                break;
        }
        return colorMode;
    }

    public String getChaynsSiteMainColor() {
        return chaynsSiteMainColor;
    }

    /**
     * The value set here takes precedence over INTENT_COLOR_MODE in getColorMode, until a bundle
     * given to loadLocationUrl carries a new INTENT_COLOR_MODE.
     */
    public void setColorMode(ColorManager.MODE colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * Returns the same field as getChaynsSiteMainColor.
     */
    public String getMainColor() {
        return chaynsSiteMainColor;
    }

    public void setMainColor(String mainColor) {
        this.chaynsSiteMainColor = mainColor;
    }

    public int getFragmentTappId() {
        return fragmentTappId;
    }

    public boolean isWebviewPaused() {
        return isWebviewPaused;
    }

    public View getVChaynsSite() {
        return vChaynsSite;
    }

    /**
     * The overlay is built and colored only on the first call, so later color changes do not reach
     * it. Each call, the first included, then fades it in. It relies on vChaynsSite having been
     * inflated.
     */
    public void showErrorPage() {

        if (clErrorContent == null) {
            clErrorContent = vChaynsSite.findViewById(R.id.errorContent);
            TextView tvErrorMessage = clErrorContent.findViewById(R.id.errorText);
            Button btnReload = clErrorContent.findViewById(R.id.errorButton);
            ImageView vIcon = clErrorContent.findViewById(R.id.errorIcon);

            // Fills the colorMode cache from the string, so the checks below see the parsed mode.
            if (colorMode == null && this._colorMode != null) getColorMode();

            // Tapp id -700 forces PURE. This writes the field itself, so later getColorMode calls
            // also return PURE.
            if (fragmentTappId == -700) {
                colorMode = ColorManager.MODE.PURE;
            }

            int tappColor;

            try {
                // A null or unparseable main color falls back to the app's default scheme color.
                tappColor = Color.parseColor(chaynsSiteMainColor);
            } catch (Exception e) {
                tappColor = SlitteApp.Companion.getDefaultColorSchemeColor();
            }

            ColorManager.MODE actualColorMode = colorMode == null ? ColorManager.MODE.LIGHT : colorMode;


            // getTappBackground also receives the raw main color. When that color is null it
            // returns -1, which as an ARGB int is opaque white.
            int tappBackground = getTappBackground(actualColorMode, chaynsSiteMainColor);
            clErrorContent.setBackgroundColor(tappBackground);
            FAIcon icon = FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getFAIcon("fa-wifi-slash");

            // Reads the field, not actualColorMode; both are DARK in the same cases, since a null
            // field becomes LIGHT.
            boolean isDarkMode = (colorMode == ColorManager.MODE.DARK);

            // Only the dark background takes a white icon and text
            boolean useTappColor = actualColorMode != ColorManager.MODE.DARK;

            vIcon.setImageDrawable(FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getIconDrawable(
                    SlitteApp.Companion.getAppContext(),
                    icon,
                    Iconify.FAIconStyle.SOLID,
                    (int) getResources().getDimension(R.dimen.bottom_navigation_chayns_icon_width),
                    (int) getResources().getDimension(R.dimen.bottom_navigation_icon_height),
                    useTappColor ?
                            tappColor
                            : ColorManager.COLORS.WHITE.getColor(),
                    false, 0

            ));

            // The icon is drawn at 30% opacity.
            vIcon.setAlpha(0.3f);

            if (useTappColor) {
                tvErrorMessage.setTextColor(ColorManager.COLORS.BLACK.getColor());
            } else {
                tvErrorMessage.setTextColor(ColorManager.COLORS.WHITE.getColor());
            }

            Drawable background = SlitteApp.Companion.getAppContext().getDrawable(R.drawable.rounded_corner);
            if (background != null) {
                // Tints the rounded button background with calculateColor on the tapp color and
                // white. It passes factor 0.88 in dark mode and 0.77 otherwise.
                background.setColorFilter(
                        ColorManager.getINSTANCE().calculateColor(isDarkMode ? 0.88f : 0.77f, tappColor, ColorManager.COLORS.WHITE.getColor()),
                        PorterDuff.Mode.SRC_ATOP
                );
                btnReload.setBackground(background);
            }

            // Fades out only the text, button and icon and reloads the page. The overlay itself
            // stays until hideErrorPage.
            btnReload.setOnClickListener(v -> {
                final Animation fade_out = AnimationUtils.loadAnimation(SlitteApp.Companion.getAppContext(), R.anim.fade_out);
                fade_out.setInterpolator(new DecelerateInterpolator());
                tvErrorMessage.startAnimation(fade_out);
                btnReload.startAnimation(fade_out);
                vIcon.startAnimation(fade_out);

                if (m_webView != null) {
                    m_webView.reload();
                }
            });
        }
        if (clErrorContent != null) {

            TextView tvErrorMessage = clErrorContent.findViewById(R.id.errorText);
            Button btnReload = clErrorContent.findViewById(R.id.errorButton);
            ImageView vIcon = clErrorContent.findViewById(R.id.errorIcon);

            Animation fade_in = AnimationUtils.loadAnimation(SlitteApp.Companion.getAppContext(), R.anim.fade_in);
            fade_in.setInterpolator(new DecelerateInterpolator());
            tvErrorMessage.startAnimation(fade_in);
            btnReload.startAnimation(fade_in);
            vIcon.startAnimation(fade_in);
            // Alpha is reset to 1 because hideErrorPage sets it to 0.
            clErrorContent.setAlpha(1f);
            clErrorContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing if showErrorPage never ran. Alpha drops to 0 at once, so the overlay vanishes
     * immediately, and the fade-out only times the switch to GONE.
     */
    public void hideErrorPage() {
        if (clErrorContent != null) {

            clErrorContent.setAlpha(0f);

            final Animation fade_out = AnimationUtils.loadAnimation(SlitteApp.Companion.getAppContext(), R.anim.fade_out);
            fade_out.setInterpolator(new DecelerateInterpolator());
            fade_out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The field check guards the callback that runs after the animation ends.
                    if (clErrorContent != null) {
                        clErrorContent.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            clErrorContent.startAnimation(fade_out);
        }
    }

    /**
     * Picks a mixing factor and base per mode: LIGHT uses 0.07 over white, DARK uses 0.1 over
     * BACKGROUND10, and PURE uses 0 over white. A null color returns -1 (opaque white) without
     * mixing.
     */
    private int getTappBackground(ColorManager.MODE colorMode, final String backgroundColor) {
        if (backgroundColor == null) return -1;

        float factor = 0f;
        int baseColor = 0;
        switch (colorMode) {
            case LIGHT: {
                factor = 0.07f;
                baseColor = ColorManager.COLORS.WHITE.getColor();
                break;
            }
            case DARK: {
                factor = 0.1f;
                baseColor = ColorManager.COLORS.BACKGROUND10.getColor();
                break;
            }
            case PURE: {
                baseColor = ColorManager.COLORS.WHITE.getColor();
                break;
            }
            default:
                break;
        }
        try {
            Log.v("TAG", "mainColor: " + backgroundColor);
            return ColorManager.getINSTANCE().calculateColor(factor, Color.parseColor(backgroundColor), baseColor);
        } catch (Exception e) {
            Log.w(TAG, e);
            // An unparseable color is replaced by -1 (white) and mixed with the same factor and
            // base.
            return ColorManager.getINSTANCE().calculateColor(factor, -1, baseColor);
        }
    }

    /**
     * Replaces the response body with the text of response.toString() under the original content
     * type; the HEAD callbacks read only the status and request URL. If the first attempt throws
     * an IOException, a timeout included, the request is sent once more. An error from that second
     * attempt reaches onFailure.
     */
    private Response onIntercept(Interceptor.Chain chain) throws IOException {
        try{
            Request request = chain.request();
            Response response = chain.proceed(request);
            return response.newBuilder()
                    .body(
                            ResponseBody.create(
                                response.body().contentType(),
                                    response.toString()
                            )
                    )
                    .build();

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        }catch(IOException e) {
            e.printStackTrace();
        }

        return chain.proceed(chain.request());
    }

}
