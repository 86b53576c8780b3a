/*
 * Finishes showing a location. It hides the wait cursor, works out the site colour mode and colour
 * from the current fragment, and sets the status bar colour and text colour. It then posts a
 * follow-up runnable after half a second and marks the location as shown. On a
 * ChaynsLocationFragment on the david3_tappid tapp, the mode is dark if either the activity's
 * location mode or the system dark mode is dark. Other fragments use their own mode, or light if
 * that is null. Outside the chayns app, the shared ColorManager's tapp background and mode are
 * used instead.
 */
package com.Renrivo.android.slitte

import android.os.Build
import android.os.Handler
import android.view.View
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment

internal class SlitteActivityOnLocationAnimationInEndTask(private val activity: SlitteActivity) :
    Runnable {

    override fun run() {
        val currentFragment = activity.navigationManager?.getCurrentFragment()
        var isDavid3Location = false
        var isStickyLocation = false
        activity.hideWaitCursor()

        // In the chayns app, a non-sticky location clears the bottom navigation selection.
        if (SlitteApp.isChaynsApp() && currentFragment is ChaynsLocationFragment && !currentFragment.isStickyLocation) activity.customBottomNavigationView?.clearSelection()

        if (currentFragment is ChaynsLocationFragment) {
            isDavid3Location = currentFragment.fragmentTappId == activity.resources.getInteger(
                R.integer.david3_tappid
            )
            activity.chaynsSiteColorMode = if (isDavid3Location) {
                if (activity.locationColorMode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(
                        SlitteActivity.instance
                    )
                ) ColorManager.MODE.DARK else ColorManager.MODE.LIGHT
            } else {
                currentFragment.colorMode ?: ColorManager.MODE.LIGHT
            }
            activity.setChaynsSiteViewColor(currentFragment.mainColor)

            isStickyLocation = currentFragment.isStickyLocation
        }

        if (activity.customBottomNavigationView != null) {
            if (!isStickyLocation) {
                // isStickyLocation stays false for any other fragment, so the first tapp is
                // reselected there too when another tab index is current.
                if (activity.customBottomNavigationView?.getCurrentTabIndex() != 0) {
                    activity.customBottomNavigationView?.selectTapp(SlitteActivity.firstTappId)
                }
            }
        }

        // Needs Android M or later and both colour values set; otherwise the status bar colour is
        // left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.chaynsSiteColorMode != null && activity.chaynsSiteViewColor != null) {
            var color = activity.getTappBackground(
                activity.chaynsSiteColorMode!!,
                activity.chaynsSiteViewColor
            )
            if (!SlitteApp.isChaynsApp()) {
                color = ColorManager.getINSTANCE().tappBackground
            }
            //Auf David3 wird die Standard-StatusBar-Color statt des Tapp-Hintergrunds gesetzt
            if (isDavid3Location) {
                activity.setStatusBarColor()
            } else {
                SlitteApp.setStatusBarColor(
                    SlitteActivity.instance,
                    color
                )
            }
        }

        if (!SlitteApp.isChaynsApp()) {
            activity.chaynsSiteColorMode = ColorManager.getINSTANCE().mode
        }
        // The flag is true only for DARK; a null mode passes false.
        SlitteApp.setStatusBarTextColor(
            SlitteActivity.instance,
            activity.chaynsSiteColorMode != null && activity.chaynsSiteColorMode!! == ColorManager.MODE.DARK
        )

        Handler().postDelayed(SlitteActivityOnLocationAnimationInEndRunnable(this), 500)

        activity.navigationManager?.setShowLocation(true)
        // The info center is hidden only while the location fragment's view is visible and the
        // fragment is not sticky.
        if (activity.navigationManager?.chaynsLocationFragment?.view != null && activity.navigationManager?.chaynsLocationFragment?.view?.visibility == View.VISIBLE && activity.navigationManager?.chaynsLocationFragment?.isStickyLocation == false) {
            activity.navigationManager?.hideInfoCenterFragment()
        }
    }
}
