package com.Renrivo.android.slitte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.FileViewHelper;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.widgets.RefreshableView;

/**
 * One URL tapp: its ChaynsWebView inside a pull-to-refresh view. The Tab comes from the arguments
 * ("TAB_ARGS_PARCEL"); its URL is loaded when the fragment resumes visible with loadOnFirstShow set.
 */
public class NewURLFragment extends Fragment {

    private ChaynsWebView webView;
    private RefreshableView refreshableView;
    private int currentColorMode = -1;

    private Tab getTab() {
        // Arguments must be set before this is called. A bundle without the key yields null, which
        // callers check.
        return getArguments().getParcelable("TAB_ARGS_PARCEL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built once and then reused. A later onCreateView returns the same web
        // view with its loaded page.
        if (refreshableView == null) {
            refreshableView = new RefreshableView(requireContext());
            // The passed callback turns the refresh spinner off.
            webView = new ChaynsWebView(requireActivity(), null, null, null, () -> refreshableView.setRefreshing(false), getTab(), null);
            refreshableView.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            refreshableView.setOnRefreshListener(() -> webView.checkReload());
            webView.setDownloadListener(this::onDownloadStart);
        }
        return refreshableView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment stays paused here; onHiddenChanged resumes it when it is shown. Only a
        // visible fragment loads its first URL on resume.
        if (webView != null && !isHidden()) {
            webView.onResume();
            loadOnFirstShow();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (webView == null) {
            return;
        }
        if (hidden) {
            webView.onPause();
        } else {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Destroyed with the fragment rather than its view, because the web view is kept across
        // onCreateView calls.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /** A page's download: saved to Downloads with a banner when sent as an attachment, else opened. */
    private void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        FileViewHelper fileViewHelper = new FileViewHelper(requireActivity(), requireActivity().findViewById(R.id.downloadInfoContainer));
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        // Only an "attachment" Content-Disposition is saved, in any case and with surrounding
        // spaces ignored. "inline" or no header opens the file.
        if (contentDisposition != null && contentDisposition.trim().toLowerCase().startsWith("attachment")) {
            fileViewHelper.downloadFile(url, fileName, mimeType);
        } else {
            fileViewHelper.downloadAndOpenFile(url, fileName, mimeType);
        }
    }

    private void loadOnFirstShow() {
        Tab tab = getTab();
        if (tab != null && tab.isLoadOnFirstShow()) {
            // Cleared first, so later resumes on this Tab don't load it again.
            tab.setLoadOnFirstShow(false);
            // Records the mode the page is loaded with, so reloadColormode acts only when the mode
            // really differs.
            currentColorMode = colorMode();
            webView.loadUrl(tab.getUrl());
            tab.setUrlLoaded(true);
        }
    }

    public ChaynsWebView getWebView() {
        return webView;
    }

    public RefreshableView getRefreshableView() {
        return refreshableView;
    }

    /**
     * On a colour-mode change the page gets the new mode through its DESIGN_SETTING_CHANGE callback,
     * or, without one, the tapp URL is loaded again with the new ##colormode##.
     */
    public void reloadColormode() {
        int newColorMode = colorMode();
        // Does nothing before the view exists or when the mode is unchanged. currentColorMode
        // starts at -1 and colorMode() returns only 0 or 1, so a call before any load always
        // counts as a change.
        if (webView == null || newColorMode == currentColorMode) {
            return;
        }
        currentColorMode = newColorMode;
        if (webView.getChaynsCalls().hasCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)) {
            webView.getChaynsCalls().getCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE).callback(new DesignSettingsChanged.DesignSettingsResponse(newColorMode));
        } else if (getTab() != null) {
            webView.loadUrl(getTab().getUrl());
        }
    }

    /** Same rule as ChaynsWebView.loadUrl uses for ##colormode##: 1 dark, 0 light. */
    private static int colorMode() {
        // A null activity gives dark (1), as does a location colour mode of DARK.
        SlitteActivity activity = SlitteActivity.getInstance();
        boolean dark = SlitteApp.Companion.isDarkModeOn(activity) || activity == null || activity.getLocationColorMode() == ColorManager.MODE.DARK;
        return dark ? 1 : 0;
    }
}
