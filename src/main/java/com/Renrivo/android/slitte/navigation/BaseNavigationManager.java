/*
 * Abstract navigation base that tracks the selected tapp id and sends lifecycle, back,
 * scan-result, pull-to-refresh and selection events to the fragment stored for that id.
 * getINSTANCE reads the layout mode from SettingsManager and, in debug builds only, a navigation
 * mode from preferences, then caches the matching subclass singleton. Subclasses own fragment
 * storage through the abstract methods, and base methods reach the current fragment with
 * getFragmentNew(m_lastSelectedTappId), acting on its ChaynsWebView when it is a NewURLFragment.
 * selectTapp, onPageSelectedNew and closeChaynsLocation update m_lastSelectedTappId before
 * fetching fragments, then report to m_onpageChanged. That listener is called without a null
 * check, so it must be set before any page change is reported.
 */
package com.Renrivo.android.slitte.navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Renrivo.android.barcode.activities.CameraActivity;
import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.helpers.ShortcutBuilder;
import com.Renrivo.android.slitte.ExclusiveActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.BeaconAction.CCAction;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity;
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.web.ChaynsCodesWebView;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.WebDialog;
import com.Renrivo.android.slitte.web.call.ChaynsScreenRecordingFactory;
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory;
import com.google.gson.JsonElement;
import com.tobit.labs.deviceControlLibrary.Util.BaseUtil;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseNavigationManager
{
    private static final String TAG = "BaseNavigationManager";
    /**
     * Static cache shared by every caller of getINSTANCE; it holds the subclass instance, and
     * clearing it makes the next getINSTANCE re-read the stored modes.
     */
    private static BaseNavigationManager INSTANCE;

    /**
     * The int stored by SettingsManager is matched to these constants by ordinal: 0 gives
     * TITLE_IMAGE and 1 gives WITHOUT_TITLE_IMAGE.
     */
    public enum LAYOUT_MODE {
        TITLE_IMAGE,
        WITHOUT_TITLE_IMAGE;
    }

    public enum NAVIGATION_MODE {
        NORMAL;
    }

    /**
     * Receives the fragment now shown, the one it replaced (may be null), the new tapp id and the
     * previously selected tapp id.
     */
    public interface OnPageChanged
    {
        void onPageChanged(Fragment newActiveFragment, Fragment oldActiveFragment, int currentPageID, int lastTappId);
    }

    /**
     * Static defaults that stay in effect whenever a stored value matches no ordinal; they are not
     * reset by clearINSTANCE.
     */
    private static NAVIGATION_MODE m_navigationMode = NAVIGATION_MODE.NORMAL;
    private static LAYOUT_MODE m_layoutMode = LAYOUT_MODE.TITLE_IMAGE;

    /**
     * Builds the singleton lazily: mode fields are resolved only when INSTANCE is null, so later
     * setting changes have no effect until clearINSTANCE is called.
     */
    public static BaseNavigationManager getINSTANCE()
    {
        if (INSTANCE == null)
        {
            int layoutMode = SettingsManager.getINSTANCE().getLayoutMode();

            // Linear ordinal match: a stored 1 selects WITHOUT_TITLE_IMAGE, while an out-of-range
            // value such as 5 or -1 matches nothing and leaves m_layoutMode unchanged.
            for (int i = 0; i < LAYOUT_MODE.values().length; i++)
            {
                if (i == layoutMode)
                {
                    m_layoutMode = LAYOUT_MODE.values()[i];
                    break;
                }
            }

            // The preference is consulted only in debug builds. With its default of 1 and NORMAL
            // as the sole constant at ordinal 0, no match is found and the mode stays NORMAL; only
            // a stored 0 matches.
            if (SlitteApp.Companion.isDebug())
            {
                int navigationMode = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_INTERNAL_NAVIGATION_MODE", 1);

                for (int i = 0; i < NAVIGATION_MODE.values().length; i++)
                {
                    if (i == navigationMode)
                    {
                        m_navigationMode = NAVIGATION_MODE.values()[i];
                        break;
                    }
                }
            }

            // Every navigation mode, including the default branch, resolves to
            // NormalNavigationManager's own singleton.
            switch (m_navigationMode)
            {
                case NORMAL:
                default:
                    INSTANCE = NormalNavigationManager.getINSTANCE();
                    break;
            }
        }

        return INSTANCE;
    }

    public NAVIGATION_MODE getNavigationMode()
    {
        return m_navigationMode;
    }

    public LAYOUT_MODE getLayoutMode()
    {
        return m_layoutMode;
    }

    /**
     * Key passed to getFragmentNew by most base methods to find the current fragment; it is 0
     * until a selection or setLastSelectedTappId assigns it.
     */
    private int m_lastSelectedTappId;
    protected OnPageChanged m_onpageChanged;

    public abstract void init(AppCompatActivity activity, int fragmentContainerID, OnPageChanged onpagechanged);

    public abstract boolean isShowLocation();

    public abstract void setShowLocation(boolean value);

    public abstract boolean isChaynsLocationFragmentCreated();

    public abstract void update(ArrayList<TabGroup> tabGroups);

    public abstract void clearAllFragments();

    /**
     * Resets only the shared static cache, although it is an instance method; m_layoutMode and
     * m_navigationMode keep their values.
     */
    public void clearINSTANCE()
    {
        INSTANCE = null;
    }

    public abstract Fragment getFragmentById(int tappID);

    public abstract Fragment setFragmentNew(int tappID, boolean selectPageOnCompleted);

    public abstract void showFragment(Fragment fragment);

    public abstract void detachFragment(Fragment fragment);

    protected abstract void reattachFragment(Fragment fragment);

    /**
     * Lookup that the base methods depend on; callers guard its result with instanceof, which is
     * also false for null.
     */
    protected abstract Fragment getFragmentNew(int tappID);

    public abstract ChaynsLocationFragment getOpenChaynsLocationFragment();

    public abstract ChaynsLocationFragment getChaynsLocationFragment();

    public abstract Fragment createChaynsLocation(Bundle extras);

    public abstract Fragment setChaynsLocationFragment(Bundle tappArgs, boolean hideCurrentFrag);

    public abstract Fragment setChaynsStickyLocationFragment(Bundle tappArgs, boolean hideCurrentFrag);

    public abstract Fragment closeChaynsLocationFragment(int tappId);

    public abstract void setFragmentsColorMode();

    public abstract View getRootView();

    public abstract int getInfoCenterTappId();

    public abstract void hideInfoCenterFragment();

    public abstract SparseArray<Fragment> getFragmentsList();

    public abstract void removeFragment(int tappId);

    public abstract List<Fragment> getAllFragments();

    public abstract void showHideChaynsLocationFragment(int tapId, boolean show);

    public abstract ChaynsCodesWebView getChaynsCodesWebView();

    /**
     * getFragmentNew is called repeatedly here, so this relies on the subclass returning the same
     * fragment for the same id between calls; the web view is reloaded only when it exists.
     */
    public void onResume()
    {
        if (getFragmentNew(m_lastSelectedTappId) instanceof NewURLFragment)
        {
            if (getFragmentNew(m_lastSelectedTappId) != null && ((NewURLFragment) getFragmentNew(m_lastSelectedTappId)).getWebView() != null)
                ((NewURLFragment) getFragmentNew(m_lastSelectedTappId)).getWebView().facebookReload();
        }
    }

    /**
     * On restart the current tapp's web view is told it has focus again and its timers are
     * resumed.
     */
    public void onRestart()
    {
        if (getFragmentNew(m_lastSelectedTappId) instanceof NewURLFragment)
        {
            final ChaynsWebView webView = ((NewURLFragment) getFragmentNew(m_lastSelectedTappId)).getWebView();
            if (webView != null)
            {
                webView.getChaynsCalls().tappVisibilityChanged("onFocus");
                webView.resumeTimers();
            }
        }
    }

    /**
     * Stops live geo-location only if a GPS scan is running, and then removes the GEO_LOCATION
     * callback from the web view's calls object.
     */
    public void onBackground()
    {
        ChaynsWebView webView = null;
        final Fragment fragment = getFragmentNew(m_lastSelectedTappId);
        if (fragment instanceof NewURLFragment)
        {
            webView = ((NewURLFragment) fragment).getWebView();
            if (webView != null)
            {
                if (webView.getChaynsCalls().isGPSScanning())
                {
                    webView.getChaynsCalls().stopLiveGeoLocation();
                    webView.getChaynsCalls().removeCallback(ChaynsWebViewCallback.GEO_LOCATION);
                }
            }
        }
    }

    /**
     * Does two things: it flags a web-view tab to reload on its next display, and it saves the
     * current tapp id for any fragment type. getArguments is dereferenced directly, so fragments
     * reaching here are expected to carry arguments.
     */
    public void onStop()
    {
        ChaynsWebView webView = null;
        final Fragment fragment = getFragmentNew(m_lastSelectedTappId);
        if (fragment instanceof NewURLFragment)
        {
            webView = ((NewURLFragment) fragment).getWebView();
            if (webView != null)
            {
                webView.getChaynsCalls().tappVisibilityChanged();

                // The next time the webview is shown, we will load the original URL again
                Tab tab = fragment.getArguments().getParcelable("TAB_ARGS_PARCEL");
                if (tab != null)
                {
                    tab.setLoadOnFirstShow(true);

                    // The updated Tab is written back under the same key, so the arguments bundle
                    // holds the changed flag.
                    Bundle args = new Bundle();
                    args.putParcelable("TAB_ARGS_PARCEL", tab);
                    fragment.getArguments().putAll(args);
                }
            }
        }

        if (fragment != null)
        {
            Tab tab = fragment.getArguments().getParcelable("TAB_ARGS_PARCEL");

            if (tab != null)
            {
                // Stores the tapp id under PREF_LAST_SELECTED_TAPP in app preferences.
                Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_LAST_SELECTED_TAPP", tab.getTappID());
            }
        }
    }

    /**
     * Acts only when the web view is still attached to a window. It marks the tab as not loaded
     * and to load on first show, changing the Tab object in place without writing it back to the
     * arguments, then signals focus and resumes timers.
     */
    public void onDestroy()
    {
        ChaynsWebView webView = null;
        final Fragment fragment = getFragmentNew(m_lastSelectedTappId);
        if (fragment instanceof NewURLFragment)
        {
            webView = ((NewURLFragment) fragment).getWebView();
            if (webView != null)
            {
                if (webView.isAttachedToWindow())
                {
                    Tab tab = fragment.getArguments().getParcelable("TAB_ARGS_PARCEL");

                    if (tab != null)
                    {
                        tab.setUrlLoaded(false);
                        tab.setLoadOnFirstShow(true);
                    }

                    webView.getChaynsCalls().tappVisibilityChanged("onFocus");
                    webView.resumeTimers();
                }
            }
        }
    }

    /**
     * Ignores both lists and reports true whatever they contain.
     */
    public boolean checkIfUpdateNeeded(ArrayList<Tab> newSubMenu, ArrayList<Tab> oldSubMenu)
    {
        return true;
    }

    /**
     * Sends a scan result back to the codes web view in one of three forms. If
     * getChaynsCodesWebView returns null, the result is dropped.
     */
    public void onActivityResult(Intent data)
    {
        ChaynsCodesWebView chaynsCodesWebView = getChaynsCodesWebView();
        if (chaynsCodesWebView != null)
        {
            // data can be null --> scan aborted
            if (data != null && data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT))
            {
                RequestGeoLocationCall.GeoLocation loc = null;

                // we just care about a normal QR code INTENT here
                if (data.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT))
                    loc = (RequestGeoLocationCall.GeoLocation) data.getSerializableExtra(QRScannerActivity.INTENT_QR_GEO_RESULT);

                // getExtras cannot be null here because hasExtra already found the key; loc stays
                // null unless the geo extra was present.
                chaynsCodesWebView.fireQRCodeResult(data.getExtras().getString(CameraActivity.INTENT_QR_CODE_RESULT), loc);
            }
            else if (data != null && data.hasExtra("INTENT_CC_ACTION_RESULT"))
            {
                // The CC action result arrives as a JSON string, is parsed into a generic
                // JsonElement with the shared Gson instance, and is wrapped for the web view.
                JsonElement jsonElement = BaseUtil.gson.fromJson(data.getStringExtra("INTENT_CC_ACTION_RESULT"), JsonElement.class);
                CCAction.CCActionResultWrapper ccActionResultWrapper = new CCAction.CCActionResultWrapper(jsonElement);
                chaynsCodesWebView.fireQRCodeResult(ccActionResultWrapper);
            }
            else
            {
                // A null intent or one without either result key is reported as a result with null
                // code and null location.
                chaynsCodesWebView.fireQRCodeResult(null, null);
            }
        }
    }

    public void clearQRScannerCallback()
    {
        Fragment fragment = getFragmentNew(m_lastSelectedTappId);
        if (fragment instanceof NewURLFragment)
        {
            if (((NewURLFragment) fragment).getWebView() != null)
            {
                ((NewURLFragment) fragment).getWebView().clearQRScannerCallback();
            }
        }
    }

    /**
     * Returns true only when the current web view had history and stepped back; false leaves back
     * handling to the caller.
     */
    public boolean onBackPressed()
    {
        boolean isBackHandled = false;

        Fragment fragment = getFragmentNew(m_lastSelectedTappId);
        if (fragment instanceof NewURLFragment)
        {
            if (((NewURLFragment) fragment).getWebView() != null && ((NewURLFragment) fragment).getWebView().canGoBack())
            {
                ((NewURLFragment) fragment).getWebView().goBack();
                isBackHandled = true;
            }
        }

        return isBackHandled;
    }

    public void openChaynsLocation(Bundle extras, boolean hideCurrentFrag)
    {
        setChaynsLocationFragment(extras, hideCurrentFrag);
    }

    /**
     * Order matters. lastId is captured before m_lastSelectedTappId changes, and the camera
     * preview is stopped and stashed with false. Tab position 0 is selected even if the id later
     * proves unknown, in which case the method returns before changing the selection.
     */
    public void closeChaynsLocation(int tappId)
    {
        final int lastId = m_lastSelectedTappId;

        if (TransparencyBarcodeScannerDialog.getInstance().isCameraStarted())
        {
            TransparencyBarcodeScannerDialog.getInstance().stopCameraPreview();
            TransparencyBarcodeScannerDialog.getInstance().stashCameraPreview(false);
        }

        if (SlitteApp.Companion.isChaynsApp())
            ChaynsScreenRecordingFactory.getInstance().setCurrentChaynsLocationWebview(null);

        SlitteActivity.getInstance().setSelectedTabPosition(0);

        // The id is resolved from TabManager first, then from the activity's bottom tabs.
        Tab tab = TabManager.getINSTANCE().getTapp(tappId);
        if (tab == null)
        {
            tab = SlitteActivity.getInstance().getBottomTabById(tappId);
        }

        if (tab == null)
        {
            return;
        }

        if (SlitteApp.Companion.isChaynsApp())
            SlitteActivity.getInstance().setToolbarBackgroundColor(true);

        WebDialog.getInstance().setWebViewDialogServerUrl();

        // Set before closeChaynsLocationFragment so the subclass and the listener both see the new
        // id.
        m_lastSelectedTappId = tappId;

        Fragment newFragment = closeChaynsLocationFragment(tappId);

        // If closing yields no fragment, the regular fragment for tappId is used; the listener is
        // called only if one of them exists.
        if (newFragment == null)
            newFragment = getFragmentNew(tappId);

        Fragment oldFragment = getFragmentNew(lastId);

        if (newFragment != null)
        {
            m_onpageChanged.onPageChanged(newFragment, oldFragment, m_lastSelectedTappId, lastId);
        }
    }

    /**
     * Routes a tab selection. Non-web fragments go straight to onPageSelectedNew, while web
     * fragments first have their URL rebuilt with additionalParams and may be force-reloaded.
     */
    public void selectTapp(Tab tab, String additionalParams, boolean forceReload)
    {
        if (tab == null)
            return;

        // The camera preview is stashed with true, unlike closeChaynsLocation, when the site view
        // is visible or the id is one of the two listed values.
        if (TransparencyBarcodeScannerDialog.getInstance().isCameraStarted() && ((SlitteActivity.getInstance() != null && SlitteActivity.getInstance().isChaynsSiteViewVisible()) || tab.getTappID() == -2 || tab.getTappID() == 394940))
        {
            TransparencyBarcodeScannerDialog.getInstance().stopCameraPreview();
            TransparencyBarcodeScannerDialog.getInstance().stashCameraPreview(true);
        }

        Fragment f = getFragmentNew(tab.getTappID());

        // Covers both a missing fragment (null) and a fragment of another type.
        if (f instanceof NewURLFragment == false)
        {
            onPageSelectedNew(tab.getTappID());
            return;
        }

        final ChaynsWebView webView = ((NewURLFragment) f).getWebView();

        if (webView == null)
        {
            onPageSelectedNew(tab.getTappID());
            return;
        }

        // Special case for the first tapp of the general group: when the location fragment exists
        // and is sticky, when the site view is not visible, or when the fragment cannot be
        // resolved, the location is shown and the method returns without any URL handling.
        if (SlitteApp.Companion.isChaynsApp() && tab.getTappID() == TabManager.getINSTANCE().findFirstTappInGroup(SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.general_group_tappid)).getTappID())
        {
            if (isChaynsLocationFragmentCreated())
            {
                // if sticky and is on chayns_location open chayns area
                if (SlitteActivity.getInstance() == null || !SlitteActivity.getInstance().isChaynsSiteViewVisible() || getChaynsLocationFragment() == null || getChaynsLocationFragment().isStickyLocation())
                {
                    showHideChaynsLocationFragment(tab.getTappID(), true);
                    return;
                }
                else
                {
                    // if open chayns area
                    closeChaynsLocation(tab.getTappID());
                }
            }
            else
            {
                // full
                showHideChaynsLocationFragment(tab.getTappID(), false);
            }
        }

        // Any non-null additionalParams, even an empty string, forces a reload. For example,
        // forceReload false with "" gives forcedReload true.
        boolean appSearchParamAdded = additionalParams != null;
        boolean forcedReload = forceReload || appSearchParamAdded;

        webView.setAdditionalParams(additionalParams != null ? additionalParams : "");

        try
        {
            String tabUrl = webView.getUrl();

            Uri url = Uri.parse(tabUrl);

            // One leading separator is stripped so encodedQuery gets a bare query: "&q=2" becomes
            // "q=2".
            if (additionalParams != null && (additionalParams.startsWith("?") || additionalParams.startsWith("&")))
                additionalParams = additionalParams.substring(1);

            Uri.Builder builder = new Uri.Builder()
                    .scheme(url.getScheme())
                    .authority(url.getAuthority())
                    .path(url.getPath())
                    .encodedQuery(additionalParams)
                    .fragment(url.getFragment());

            url = builder.build();

            // If the web view's tapp action callback handles the URL, the stored URL param for
            // this tapp is removed and no forced reload is scheduled; otherwise the force flag is
            // set for the next load.
            boolean urlHandleBySearch = webView.executeTappActionCallBack(url);

            if (!urlHandleBySearch)
                webView.setForceReloadOnNextLoad(forcedReload);
            else
                SlitteApp.Companion.removeTappURLParam(tab.getTappID());

            // Selection happens before the optional reload, so the reload runs on the fragment
            // already being shown.
            onPageSelectedNew(tab.getTappID());

            if (!urlHandleBySearch)
            {
                if (appSearchParamAdded)
                    webView.reload();
            }

        } catch (Exception e)
        {
            // Any exception during URL handling still selects the page, so the tab switch is not
            // lost.
            onPageSelectedNew(tab.getTappID());
            e.printStackTrace();
        }
    }

    /**
     * Resolves the tab like closeChaynsLocation does and returns without changing the selection if
     * the id is unknown. It then picks the fragment to show, with getFragmentNew as the fallback.
     */
    protected void onPageSelectedNew(int tappId)
    {
        int lastTappID = m_lastSelectedTappId;

        Tab tapp = TabManager.getINSTANCE().getTapp(tappId);
        if (tapp == null)
        {
            tapp = SlitteActivity.getInstance().getBottomTabById(tappId);
        }

        if (tapp == null)
            return;

        m_lastSelectedTappId = tappId;

        Fragment newFragment;
        // In the app variant the subclass creates or fetches the fragment and selects it;
        // otherwise the location fragment is used.
        if (SlitteApp.Companion.isChaynsApp())
            newFragment = setFragmentNew(m_lastSelectedTappId, true);
        else newFragment = getChaynsLocationFragment();
        if (newFragment == null)
            newFragment = getFragmentNew(m_lastSelectedTappId);
        // The old fragment follows the same split: the fragment of the previous id in the app
        // variant, the location fragment otherwise.
        Fragment oldFragment = SlitteApp.Companion.isChaynsApp() ? getFragmentNew(lastTappID) : getChaynsLocationFragment();

        // open and show chayns location/call area fragments!
        if (SlitteApp.Companion.isChaynsApp() && tapp.getTappID() == TabManager.getINSTANCE().findFirstTappInGroup(SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.general_group_tappid)).getTappID())
        {
            // Tapping the general tapp toggles the location area. Because m_lastSelectedTappId is
            // already the new id, closeChaynsLocation sees lastId equal to tappId and reports the
            // change itself; the return skips the listener below.
            if (isChaynsLocationFragmentCreated())
            {
                if (isShowLocation())
                {
                    // close chayns area
                    closeChaynsLocation(tapp.getTappID());
                }
                else
                {
                    // open chayns area
                    showHideChaynsLocationFragment(tapp.getTappID(), true);
                }
                return;
            }
            else
            {
                // full
                showHideChaynsLocationFragment(tapp.getTappID(), false);
            }
        }
        // The listener fires only when some fragment was found.
        if (newFragment != null)
            m_onpageChanged.onPageChanged(newFragment, oldFragment, m_lastSelectedTappId, lastTappID);
    }

    public int getCurrentTappId()
    {
        return m_lastSelectedTappId;
    }

    /**
     * Saves or removes the action-bar web button for a tapp only when that tapp's web view is
     * tagged with an equal Tab; a null holder removes the entry.
     */
    public void onSaveWebButton(Tab tabInfo, ActionBarWebButtonManager.WebButtonDataHolder holder)
    {
        if (tabInfo != null)
        {
            Fragment fragment = getFragmentNew(tabInfo.getTappID());
            if (fragment instanceof NewURLFragment)
            {
                if (((NewURLFragment) fragment).getWebView() != null && ((NewURLFragment) fragment).getWebView().getTag() instanceof Tab && ((Tab) ((NewURLFragment) fragment).getWebView().getTag()).equals(tabInfo))
                {
                    if (holder != null)
                        ActionBarWebButtonManager.getInstance().putItem(tabInfo.getTappID(), holder);
                    else
                        ActionBarWebButtonManager.getInstance().removeItem(tabInfo.getTappID());
                }
            }
        }
    }

    /**
     * Enables or disables pull-to-refresh. Changes are posted to the view so setEnabled runs on
     * the view's thread later, which is why on and the views are final.
     */
    public void pullToRefresh(final boolean on, ChaynsUIFactory.WebviewType type, final int tappId)
    {
        if (type == ChaynsUIFactory.WebviewType.CHAYNSLOCATION_WEBVIEW)
        {
            ChaynsLocationFragment chaynsLocationFragment = getChaynsLocationFragment();
            if (chaynsLocationFragment == null)
                chaynsLocationFragment = (ChaynsLocationFragment) getFragmentById(SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.david3_tappid));

            if (chaynsLocationFragment != null && chaynsLocationFragment.getSwipeRefreshLayout() != null)
            {
                final SwipeRefreshLayout swipeRefreshLayout = chaynsLocationFragment.getSwipeRefreshLayout();
                swipeRefreshLayout.post(() ->
                {
                    try
                    {
                        swipeRefreshLayout.setEnabled(on);
                    } catch (NullPointerException e)
                    {
                        // A NullPointerException inside the posted call is logged with the
                        // requested state instead of propagating.
                        Log.e(TAG, e, "NullPointerException in pullToRefresh()", new LogData().add("on", on));
                    }
                });
            }
        }
        else
        {
            // Unlike most methods here, the fragment is looked up by the given tappId, not the
            // current selection.
            Fragment f = getFragmentById(tappId);

            Log.d("pullToRefresh: ", on + ", webviewType: " + type + ", TappId: " + tappId);

            if (f instanceof NewURLFragment)
                if (((NewURLFragment) f).getRefreshableView() != null)
                {
                    final NewURLFragment urlFragment = ((NewURLFragment) f);
                    ((NewURLFragment) f).getRefreshableView().post(new Runnable()
                    {
                        public void run()
                        {
                            urlFragment.getRefreshableView().setEnabled(on);
                        }
                    });
                }
        }
    }

    /**
     * Reports false whenever the current fragment is not a NewURLFragment or has no refreshable
     * view.
     */
    public boolean isPTREnabled()
    {
        Fragment f = getFragmentNew(m_lastSelectedTappId);

        if (f instanceof NewURLFragment)
            if (((NewURLFragment) f).getRefreshableView() != null)
            {
                return ((NewURLFragment) f).getRefreshableView().getRefreshableViewEnabled();
            }

        return false;
    }

    /**
     * Builds a shortcut from the Tab stored in the current fragment's arguments; nothing happens
     * when there is no current fragment.
     */
    public void createShortcut()
    {
        Fragment f = getFragmentNew(m_lastSelectedTappId);

        if (f != null)
        {
            Tab tab = f.getArguments().getParcelable("TAB_ARGS_PARCEL");
            ShortcutBuilder.createShortcut(tab);
        }
    }

    /**
     * Returns true only when an ExclusiveActivity was started for a tab whose view mode is
     * EXCLUSIVE. Null inputs, other modes and any exception while starting return false.
     */
    public boolean startExclusiveView(Activity sendingActivity, Tab tab)
    {
        if (sendingActivity != null && tab != null && tab.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE)
        {
            try
            {
                Intent exclusiveIntent = new Intent(sendingActivity, ExclusiveActivity.class);
                exclusiveIntent.putExtra("INTENT_EXTRA_TAPP", tab);
                sendingActivity.startActivity(exclusiveIntent);
                return true;
            } catch (Exception e)
            {
                return false;
            }
        }
        else
            return false;
    }

    public Fragment getCurrentFragment()
    {
        return getFragmentNew(m_lastSelectedTappId);
    }

    public int getLastSelectedTappId()
    {
        return m_lastSelectedTappId;
    }

    /**
     * Changes only the stored id; no fragment is shown and the listener is not notified.
     */
    public void setLastSelectedTappId(int tappId)
    {
        m_lastSelectedTappId = tappId;
    }
}
