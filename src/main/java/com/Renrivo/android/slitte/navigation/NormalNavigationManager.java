package com.Renrivo.android.slitte.navigation;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment;
import com.Renrivo.android.slitte.fragments.IntercomThreadFragment;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog;
import com.Renrivo.android.slitte.web.ChaynsCodesWebView;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.List;

public class NormalNavigationManager extends BaseNavigationManager {

    private static NormalNavigationManager INSTANCE = null;

    private boolean showLocation;
    private boolean chaynsLocationFragmentCreated;
    private SparseArray<Fragment> m_fragments = new SparseArray<>();
    private SparseArray<Integer> tappIds = new SparseArray<>();

    private static final String TAG = NormalNavigationManager.class.getName();

    private AppCompatActivity m_activity;
    private int m_fragmentContainerID;
    private FragmentManager m_fragmentManager;


    /**
     * Singleton design pattern.
     * Creates the Instance on first access.
     *
     * @return Instance of NavigationManager.
     */
    public static NormalNavigationManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new NormalNavigationManager();
        }
        return INSTANCE;
    }

    /**
     * Sets corresponding variables once.
     *
     * @param activity           SlitteActivity.
     * @param fragmentContainerID The viewID (int) where the Fragment should be loaded
     * @param onPageChanged      Callback for page changes.
     */
    @Override
    public void init(AppCompatActivity activity, int fragmentContainerID,
                     OnPageChanged onPageChanged) {
        m_activity = activity;
        m_fragmentContainerID = fragmentContainerID;
        m_onpageChanged = onPageChanged;
        m_fragmentManager = m_activity.getSupportFragmentManager();
    }

    @Override
    public int getInfoCenterTappId() {
        return SlitteActivity.getFirstTappId();
    }

    /**
     * Adds a new Fragment to the FragmentHosts layout and caches it in an array.
     * Fragment will spawn as history root.
     *
     * @param tappId    ID of the TAPP which should be viewed.
     * @param switchToFragment True if the Fragment should be displayed.
     * @return the new Fragment
     */
    @Override
    public Fragment setFragmentNew(int tappId, boolean switchToFragment) {
        // Outside the chayns app every request is redirected to the first TAPP, so only that one
        // fragment is ever created there.
        if (!SlitteApp.Companion.isChaynsApp()) {
            tappId = SlitteActivity.getFirstTappId();
        }
        Fragment fragment = getFragmentNew(tappId);
        Tab tab = TabManager.getINSTANCE().getTapp(tappId);
        if (tab != null) {
            tab.setInjectHeader(true);
            // Only the key matters in tappIds; update() iterates its keys to decide which cached
            // fragments are stale, so every TAPP opened here becomes a removal candidate.
            tappIds.put(tab.getTappID(), null);
            tab.setLoadOnFirstShow(switchToFragment);
            if (fragment == null) {
                fragment = TabManager.createViewFragment(tab, switchToFragment);
            }
        }

        FragmentTransaction ft = m_fragmentManager.beginTransaction();
        if (!SlitteApp.Companion.isChaynsApp()) {
            ft.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
        }
        if (fragment != null && tab != null) {
            try {
                // Skips add/attach when the FragmentManager already holds this instance; adding
                // the same fragment twice would throw.
                if (!m_fragmentManager.getFragments().contains(fragment)) {
                    // A fragment cached but no longer in the FragmentManager is reattached rather
                    // than re-added, so its state and tag are reused.
                    Fragment storedFragment = m_fragments.get(tab.getTappID());
                    if (storedFragment != null) {
                        ft.attach(storedFragment);
                    } else {
                        ft.add(m_fragmentContainerID, fragment, tab.getTappID() + "");
                        m_fragments.append(tab.getTappID(), fragment);
                    }
                    // Committed also while the activity is not resumed (its state may then be
                    // saved), so the fragment cached in m_fragments is really added or attached.
                    ft.commitNowAllowingStateLoss();
                }
                if (switchToFragment) {
                    showFragment(fragment);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e, "setFragmentNew exception", new LogData().add("tappId", tappId));
            }
            return fragment;
        } else {
            return null;
        }
    }

    /**
     * Returns false when no SlitteActivity instance exists, so all commits guarded by it are
     * skipped before the activity is created or after it is gone.
     */
    private boolean isActivityAtLeastResumed() {
        if (SlitteActivity.getInstance() == null) {
            return false;
        }
        return SlitteActivity.getInstance().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Returns whether location is shown or not.
     *
     * @return True if location fragment is shown.
     */
    public boolean isShowLocation() {
        return showLocation;
    }

    /**
     * If location is shown it will be closed and and the Fragment with given tappId will be shown.
     *
     * @return the new Fragment with given ID.
     */
    @Override
    public Fragment closeChaynsLocationFragment(int tappId) {
        Fragment fragment = getFragmentNew(tappId);
        Fragment oldLocationFragment = getFragmentNew(-200);
        Tab tab = TabManager.getINSTANCE().getTapp(tappId);
        if (tab != null) {
            tab.setInjectHeader(true);
            tappIds.put(tab.getTappID(), null);
            tab.setLoadOnFirstShow(true);
            if (fragment == null) {
                fragment = TabManager.createViewFragment(tab, true);
            }
        }

        FragmentTransaction ft = m_fragmentManager.beginTransaction();
        if (SlitteActivity.getInstance() != null) {
            if (SlitteActivity.getInstance().getShowLocationOutAnimation()) {
                ft.setCustomAnimations(R.anim.no_anim, R.anim.chaynssite_scale_down);
            } else {
                SlitteActivity.getInstance().onLocationAnimationOutEnd();
            }
        }
        if (oldLocationFragment != null) {
            try {
                ft.remove(oldLocationFragment);
                // Without a Tab for tappId and nothing cached, fragment is null and only the
                // location is removed.
                if (fragment != null && fragment.isDetached()) {
                    ft.attach(fragment);
                }
                if (isActivityAtLeastResumed()) {
                    ft.commitNow();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e, "closeChaynsLocationFragment exception", new LogData().add("tappId", tappId));
            }
            // The -200 entry is dropped even if the removing transaction failed or was skipped, so
            // the cache never points at a location fragment that is being closed.
            m_fragments.delete(-200);
        }
        showLocation = false;
        chaynsLocationFragmentCreated = false;

        if (getFragmentById(SlitteActivity.getFirstTappId()) != null) {
            showFragment(getFragmentById(SlitteActivity.getFirstTappId()));
        }
        return fragment;
    }

    /**
     * Shows or hides the location Fragment.
     *
     * @param tappId        ID of the TAPP where the Location Fragment was opened.
     * @param show          True if the Fragment should be displayed.
     */
    @Override
    public void showHideChaynsLocationFragment(int tappId, boolean show) {
        showLocation = show;
        Fragment backpagingFragment = null;
        Fragment locationFragment = null;

        // A sticky location lives under its own tappId, so it is located by that id; the -200
        // fragment then serves as the page to go back to only while it is visible.
        if (getFragmentById(tappId) instanceof ChaynsLocationFragment && ((ChaynsLocationFragment) getFragmentById(tappId)).isStickyLocation()) {
            locationFragment = getFragmentById(tappId);
            backpagingFragment = getFragmentNew(-200);
            if (backpagingFragment == null || !backpagingFragment.isVisible()) {
                backpagingFragment = getCurrentFragment();
            }
        } else {
            locationFragment = getFragmentNew(-200);
            backpagingFragment = getCurrentFragment();
        }
        // With no location fragment found, the current fragment is used, so the show/hide below
        // still runs when the current page is itself a ChaynsLocationFragment.
        if (locationFragment == null) {
            locationFragment = backpagingFragment;
        }

        try {
            if (locationFragment instanceof ChaynsLocationFragment) {
                FragmentTransaction ft = m_fragmentManager.beginTransaction();
                if (show) {
                    // The page being covered is told it is left, so its web content gets an
                    // "onLeave" visibility change before the location appears.
                    if (backpagingFragment instanceof NewURLFragment && ((NewURLFragment) backpagingFragment).getWebView() != null && ((NewURLFragment) backpagingFragment).getWebView().getChaynsCalls() != null) {
                        ((NewURLFragment) backpagingFragment).getWebView().getChaynsCalls().tappVisibilityChanged("onLeave");
                    }
                    ft.show(locationFragment);
                    hideAllFragmentsExcept(ft, locationFragment);
                    if (isActivityAtLeastResumed()) {
                        ft.commitNow();
                    }
                    // commitNow must have run before this, so the fragment is shown when its
                    // paused web view is resumed.
                    if (((ChaynsLocationFragment) locationFragment).isWebviewPaused()) {
                        locationFragment.onResume();
                    }
                    // Sticky locations record their real tappId as last selected; non-sticky ones
                    // record the shared key -200.
                    if (((ChaynsLocationFragment) locationFragment).isStickyLocation()) {
                        setLastSelectedTappId(tappId);
                    } else {
                        setLastSelectedTappId(-200);
                    }

                    if (SlitteActivity.getInstance() != null) {
                        SlitteActivity.getInstance().onLocationAnimationInEnd();
                    }
                } else {
                    if (locationFragment.isVisible()) {
                        if (SlitteActivity.getInstance() != null) {
                            SlitteActivity.getInstance().onLocationAnimationOutEnd();
                        }
                    }
                    // When hiding returns to the first TAPP and the last selection was the TAPP id
                    // from R.integer.david3_tappid, the first TAPP fragment is reattached and made
                    // the only visible one instead of just hiding the location.
                    if (tappId == SlitteActivity.getFirstTappId() && getFragmentById(SlitteActivity.getFirstTappId()) instanceof NewURLFragment
                            && getLastSelectedTappId() == m_activity.getResources().getInteger(R.integer.david3_tappid)) {
                        Fragment fragment = getFragmentById(SlitteActivity.getFirstTappId());
                        ft.attach(fragment);
                        hideAllFragmentsExcept(ft, fragment);
                        if (isActivityAtLeastResumed()) {
                            ft.commitNow();
                        }
                    } else {
                        if (isActivityAtLeastResumed()) {
                            ft.hide(locationFragment).commitNow();
                        }
                    }
                }
            }

            if (SlitteApp.Companion.isChaynsApp() && TabManager.getINSTANCE().getCurrentTappId() == SlitteActivity.getFirstTappId()) {
                if (show) {
                    TransparencyBarcodeScannerDialog.getInstance().restartStashedPreview();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "showHideChaynsLocationFragment exception", new LogData().add("tappId", tappId).add("show", show));
        }
    }

    /**
     * Hides all Fragment's from the FragmentHost Layout expect of the given one.
     *
     * @param ft        FragmentTransaction which is running.
     * @param fragment Fragment which should stay shown.
     */
    private void hideAllFragmentsExcept(FragmentTransaction ft, Fragment fragment) {
        for (Fragment fragmentToHide : m_fragmentManager.getFragments()) {
            // Compared by identity; already hidden fragments are skipped so no redundant hide
            // operations are queued.
            if (fragmentToHide != fragment && !fragmentToHide.isHidden()) {
                ft.hide(fragmentToHide);
            }
        }
    }

    /**
     * Returns the location chayns fragment.
     *
     * @return the location chayns fragment.
     */
    public ChaynsLocationFragment getChaynsLocationFragment() {
        // Only returns a location fragment when it is the current fragment; use
        // getOpenChaynsLocationFragment to find one that exists but is not on top.
        ChaynsLocationFragment chaynsLocationFragment = null;
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof ChaynsLocationFragment) {
            chaynsLocationFragment = (ChaynsLocationFragment) currentFragment;
        }
        return chaynsLocationFragment;
    }

    /**
     * Returns the location chayns fragment if one was created.
     *
     * @return the created location chayns fragment or null.
     */
    public ChaynsLocationFragment getOpenChaynsLocationFragment() {
        Fragment fragment = null;
        // The flag gates the lookup, so a -200 entry left in the cache after closing is not
        // reported as open.
        if (chaynsLocationFragmentCreated) {
            fragment = getFragmentById(-200);
        }

        ChaynsLocationFragment openLocationFragment = null;
        if (fragment instanceof ChaynsLocationFragment) {
            openLocationFragment = (ChaynsLocationFragment) fragment;
        }
        return openLocationFragment;
    }

    /**
     * Sets if the location Fragment should be shown.
     *
     * @param isShowLocation True if location should be displayed.
     */
    public void setShowLocation(boolean isShowLocation) {
        this.showLocation = isShowLocation;
    }

    public boolean isChaynsLocationFragmentCreated() {
        return chaynsLocationFragmentCreated;
    }

    /**
     * Creates a new chayns-location Fragment.
     *
     * @param bundle  Bundle which should be given to the Fragment.
     * @param hideCurrentFrag Passed on to setChaynsStickyLocationFragment for sticky locations.
     * @return The new location Fragment.
     */
    @Override
    public Fragment setChaynsLocationFragment(Bundle bundle, boolean hideCurrentFrag) {
        // Sticky locations are handled entirely separately and never set
        // chaynsLocationFragmentCreated.
        if (bundle.getBoolean("BUNDLE_STICKY_LOCATION", false)) {
            return setChaynsStickyLocationFragment(bundle, hideCurrentFrag);
        }
        // The first TAPP is restored and shown first so it sits beneath the new location fragment.
        reattachFragment(getFragmentById(SlitteActivity.getFirstTappId()));
        showFragment(getFragmentById(SlitteActivity.getFirstTappId()));
        Fragment chaynsLocationFragment = createChaynsLocation(bundle);
        try {
            FragmentTransaction ft = m_fragmentManager.beginTransaction();
            if (chaynsLocationFragment != null) {
                // Without the in-animation the info center fragment is detached immediately
                // instead of being covered by the scale-up.
                if (bundle.getBoolean("BUNDLE_SHOW_ANIMATION_IN", true)) {
                    ft.setCustomAnimations(R.anim.chaynssite_scale_up, R.anim.chaynssite_scale_down);
                } else {
                    hideInfoCenterFragment();
                }
                if (!chaynsLocationFragment.isAdded()) {
                    ft.add(m_fragmentContainerID, chaynsLocationFragment);
                } else {
                    ft.attach(chaynsLocationFragment);
                }
                // Uses asynchronous commit without the lifecycle check used elsewhere.
                ft.commit();
                // The non-sticky location fragment is cached under the fixed key -200, which
                // closeChaynsLocationFragment, getOpenChaynsLocationFragment and
                // showHideChaynsLocationFragment look up; a sticky location is cached under its
                // own tappId instead.
                m_fragments.append(-200, chaynsLocationFragment);
                setLastSelectedTappId(-200);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "setChaynsLocationFragment exception");
        }
        // Set even when creation or the transaction failed.
        chaynsLocationFragmentCreated = true;

        return chaynsLocationFragment;
    }

    @Override
    public void hideInfoCenterFragment() {
        FragmentTransaction ft = m_fragmentManager.beginTransaction();
        if (getFragmentById(SlitteActivity.getFirstTappId()) instanceof NewURLFragment) {
            ft.detach(getFragmentById(SlitteActivity.getFirstTappId()));
            if (isActivityAtLeastResumed()) {
                ft.commit();
            }
        }
    }

    /**
     * Creates a new sticky chayns-location Fragment or shows the existing one.
     *
     * @param bundle          Bundle which should be given to the Fragment.
     * @param hideCurrentFrag True if the current Fragment should be hidden.
     * @return The location Fragment.
     */
    public Fragment setChaynsStickyLocationFragment(Bundle bundle, boolean hideCurrentFrag) {
        // Missing INTENT_FRAGMENT_TAPPID yields -1, which then becomes the cache key and last
        // selected id.
        final int tappId = bundle.getInt("INTENT_FRAGMENT_TAPPID", -1);
        Fragment sticky = null;

        try {
            FragmentTransaction ft = m_fragmentManager.beginTransaction();
            if (getCurrentFragment() instanceof NewURLFragment && hideCurrentFrag) {
                ft.hide(getCurrentFragment());
            }
            sticky = getFragmentById(tappId);
            if (sticky == null) {
                sticky = createChaynsLocation(bundle);
                if (sticky != null) {
                    // A freshly instantiated fragment is normally not added, so the show branch is
                    // reached only if it is already attached somewhere.
                    if (!sticky.isAdded()) {
                        ft.add(m_fragmentContainerID, sticky);
                        m_fragments.append(tappId, sticky);
                    } else {
                        ft.show(sticky);
                        if (SlitteActivity.getInstance() != null) {
                            // Start and end callbacks fire back to back because the already
                            // existing sticky location is shown without an animation.
                            SlitteActivity.getInstance().onLocationAnimationInStart();
                            SlitteActivity.getInstance().onLocationAnimationInEnd();
                        }
                    }
                    setLastSelectedTappId(tappId);
                }
            } else {
                ft.show(sticky);
                setLastSelectedTappId(tappId);
                if (SlitteActivity.getInstance() != null) {
                    SlitteActivity.getInstance().onLocationAnimationInStart();
                    SlitteActivity.getInstance().onLocationAnimationInEnd();
                }
            }
            // The fragment is cached above, so its add is committed even after the state was saved.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "setChaynsStickyLocationFragment exception");
        }
        return sticky;
    }

    /**
     * Reattach the given Fragment to the manager and show it if it's not displayed.
     *
     * @param fragment the Fragment which should be shown.
     */
    @Override
    protected void reattachFragment(final Fragment fragment) {
        if (fragment == null) {
            return;
        }
        try {
            // Posted to the UI thread because fragment transactions must run there; exceptions
            // thrown inside the posted block are not caught by this try.
            m_activity.runOnUiThread(() -> {
                FragmentTransaction ft = m_fragmentManager.beginTransaction();
                Fragment oldFrag = getFragmentById(-700);
                if (fragment != null) {
                    if (fragment.isDetached()) {
                        ft.attach(fragment);
                    }
                    ft.show(fragment);
                }
                if (oldFrag instanceof ChaynsLocationFragment) {
                    ft.hide(oldFrag);
                }
                if (isActivityAtLeastResumed()) {
                    ft.commitNow();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "reattachFragment exception");
        }
    }

    /**
     * Detaches the given fragment.
     *
     * @param fragment Fragment which will be detached.
     */
    public void detachFragment(final Fragment fragment) {
        // Does nothing unless the current fragment is a location fragment.
        if (getChaynsLocationFragment() != null) {
            try {
                m_activity.runOnUiThread(() -> {
                    FragmentTransaction ft = m_fragmentManager.beginTransaction();
                    Fragment oldFrag = getFragmentById(-700);
                    if (!fragment.isDetached()) {
                        ft.detach(fragment);
                    }
                    if (oldFrag instanceof ChaynsLocationFragment) {
                        ft.show(oldFrag);
                    }
                    if (isActivityAtLeastResumed()) {
                        ft.commitNow();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e, "detachFragment exception");
            }
        }
    }

    /**
     * Reloads the color mode of all cached Fragment's.
     */
    @Override
    public void setFragmentsColorMode() {
        // m_fragments is replaced, never set to null, in the shown code.
        if (m_fragments == null) {
            return;
        }
        try {
            for (int i = 0; i < m_fragments.size(); i++) {
                Fragment fragment = m_fragments.valueAt(i);
                if (fragment instanceof NewURLFragment) {
                    ((NewURLFragment) fragment).reloadColormode();
                } else if (fragment instanceof IntercomThreadFragment) {
                    ((IntercomThreadFragment) fragment).reloadColorMode();
                } else if (fragment instanceof ChaynsLocationFragment) {
                    ((ChaynsLocationFragment) fragment).reloadColormode();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "setFragmentsColorMode exception");
        }
    }

    /**
     * Shows the given Fragment from the FragmentHost Layout and hides the others.
     *
     * @param fragment Fragment which should be shown.
     */
    @Override
    public void showFragment(Fragment fragment) {
        try {
            List<Fragment> fragmentList = m_fragmentManager.getFragments();
            for (Fragment listedFragment : fragmentList) {
                // Only web-based fragments (NewURLFragment and ChaynsLocationFragment) are
                // toggled; other fragment types keep their visibility.
                if (!(listedFragment instanceof NewURLFragment) && !(listedFragment instanceof ChaynsLocationFragment)) {
                    continue;
                }
                if (listedFragment == fragment) {
                    if (isActivityAtLeastResumed()) {
                        // Each fragment gets its own transaction with asynchronous commit, so show
                        // and hide take effect on the next frame rather than immediately.
                        m_fragmentManager.beginTransaction().show(listedFragment).commit();
                    }
                } else {
                    if (listedFragment instanceof NewURLFragment && ((NewURLFragment) listedFragment).getWebView() != null) {
                        ((NewURLFragment) listedFragment).getWebView().onPause();
                    }
                    if (isActivityAtLeastResumed()) {
                        m_fragmentManager.beginTransaction().hide(listedFragment).commit();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "showFragment exception");
        }
        // Showing any fragment while a location is flagged as shown hides it; the fragment's TAPP
        // id is its key in m_fragments (fragment.getId() would be the container view id).
        if (showLocation && fragment != null) {
            showHideChaynsLocationFragment(m_fragments.keyAt(m_fragments.indexOfValue(fragment)), false);
        }
    }

    /**
     * Creates a new ChaynsLocationFragment.
     * This function does not save the Fragment.
     *
     * @param bundle Bundle which will be given as argument to the Fragment.
     * @return the new ChaynsLocationFragment.
     */
    @Override
    public Fragment createChaynsLocation(Bundle bundle) {
        return Fragment.instantiate(SlitteApp.Companion.getAppContext(), ChaynsLocationFragment.class.getName(), bundle);
    }

    /**
     * Return the fragment to the given Id if exists.
     *
     * @param fragmentId The id of the Fragment which should be returned.
     * @return the Fragment to the given Id
     */
    @Override
    public Fragment getFragmentNew(int fragmentId) {
        return getFragmentById(fragmentId);
    }

    /**
     * Returns the fragment to the given Id.
     *
     * @param fragmentId   The id of the Fragment which should be returned.
     * @return The Fragment to the given Id.
     */
    @Override
    public Fragment getFragmentById(int fragmentId) {
        if (m_fragmentManager == null) {
            return null;
        }
        return m_fragments.get(fragmentId);
    }

    /**
     * Remove all no more existing fragments (url has changed).
     *
     * @param groups New Tapps from new TAB/s request.
     */
    @Override
    public void update(ArrayList<TabGroup> groups) {
        ArrayList<Tab> currentTapps = null;
        // An empty or null group list leaves currentTapps null, so nothing is removed.
        if (groups != null && groups.size() > 0) {
            currentTapps = new ArrayList<>();
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getChildren() != null) {
                    for (int j = 0; j < groups.get(i).getChildren().size(); j++) {
                        // EXCLUSIVE view-mode tabs and SubTapps are left out, so their cached
                        // fragments are treated as no longer existing and removed.
                        if (groups.get(i).getChildren().get(j) != null && groups.get(i).getChildren().get(j).getLayoutOptions().getViewMode() != LayoutOptions.ViewModes.EXCLUSIVE && !(groups.get(i).getChildren().get(j) instanceof SubTapp)) {
                            currentTapps.add(groups.get(i).getChildren().get(j));
                        }
                    }
                }
            }
        }

        if (tappIds != null && currentTapps != null) {
            ArrayList<Integer> notExistingFragments = new ArrayList<>();
            for (int i = 0; i < tappIds.size(); i++) {
                final int tappId = tappIds.keyAt(i);
                boolean exists = false;

                // Get only the tapp which fits to the corresponding old and new fragment.
                for (Tab tab : currentTapps) {
                    if (tab.getTappID() == tappId) {
                        Fragment fragment = getFragmentNew(tab.getTappID());
                        if (fragment != null) {
                            // The previous Tab is compared with the new one; a changed tab forces
                            // its fragment to be removed and recreated later.
                            Tab oldTab = fragment.getArguments().getParcelable("TAB_ARGS_PARCEL");
                            exists = !tab.hasChanged(oldTab);
                        } else {
                            // A tracked id with no cached fragment counts as existing, so it stays
                            // tracked.
                            exists = true;
                        }
                        break;
                    }
                }
                if (!exists) {
                    notExistingFragments.add(tappId);
                }
            }

            // Removal is deferred until iteration ends because removeFragment mutates tappIds.
            for (Integer id : notExistingFragments) {
                removeFragment(id);
            }
        }
    }

    /**
     * Return root view (view 'android.R.id.content' & getRootView()).
     *
     * @return the root view
     */
    @Override
    public View getRootView() {
        return m_activity.findViewById(android.R.id.content).getRootView();
    }

    private void removeAllFragments() {
    }

    /**
     * Removes all fragments.
     */
    @Override
    public void clearAllFragments() {
        if (m_fragmentManager != null) {
            for (Fragment fragment : m_fragmentManager.getFragments()) {
                if (fragment != null) {
                    removeFragment(fragment);
                }
            }
        }
        // Replacing the cache discards cached fragments even when their removal transactions were
        // skipped; tappIds is kept.
        m_fragments = new SparseArray<>();
    }

    /**
     * Remove the Fragment with the given Id if exists.
     *
     * @param tappId The Id of the Fragment which should be removed.
     */
    @Override
    public void removeFragment(int tappId) {
        final Fragment fragment = m_fragments.get(tappId);
        if (fragment != null) {
            removeFragment(fragment);
        }
        // Both caches are cleared even if the fragment was absent, keeping the id out of the next
        // update().
        m_fragments.remove(tappId);
        tappIds.remove(tappId);
    }

    /**
     * Removes the given Fragment from FragmentHost Layout.
     *
     * @param fragment         Fragment which should be removed from Layout.
     */
    private void removeFragment(Fragment fragment) {
        // Beginning a transaction on a destroyed FragmentManager would throw, so removal is
        // skipped then, but web callbacks below are still released. Otherwise it is committed
        // even while the activity is not resumed, as the callers drop the fragment from the caches.
        if (!m_fragmentManager.isDestroyed()) {
            try {
                FragmentTransaction ft = m_fragmentManager.beginTransaction();
                ft.remove(fragment).commitNowAllowingStateLoss();
                m_fragmentManager.getFragments().remove(fragment);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e, "removeFragment exception");
            }
        }
        // Web view callbacks are removed so the detached web content no longer calls back into the
        // removed fragment.
        if (fragment instanceof NewURLFragment) {
            NewURLFragment urlFragment = ((NewURLFragment) fragment);
            if (urlFragment.getWebView() != null) {
                urlFragment.getWebView().getChaynsCalls().removeCallbacks();
            }
        } else if (fragment instanceof ChaynsLocationFragment) {
            ChaynsLocationFragment locationFragment = ((ChaynsLocationFragment) fragment);
            if (locationFragment.getWebView() != null) {
                locationFragment.getWebView().getChaynsCalls().removeCallbacks();
            }
        }
    }

    /**
     * Returns the Fragment's of the FragmentManager.
     *
     * @return List<Fragment> that includes all Fragment's of the FragmentManager.
     */
    @Override
    public List<Fragment> getAllFragments() {
        return m_fragmentManager.getFragments();
    }

    /**
     * Returns the already loaded Fragment's list.
     *
     * @return array List<Fragment> that includes all cached Fragment's.
     */
    @Override
    public SparseArray<Fragment> getFragmentsList() {
        return m_fragments;
    }

    @Override
    public ChaynsCodesWebView getChaynsCodesWebView() {
        return SlitteActivity.getChaynsCodesWebView();
    }

}
