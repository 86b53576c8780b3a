/*
 * Decides how to show a requested location in the activity's location fragment. When the site view
 * exists and the request is not sticky, a fragment with a webview that is not on the david3_tappid
 * tapp is reused. For a different location the page is blanked and a reload is posted one second
 * later. Otherwise a tapp is selected by script after two seconds, or the URL is loaded again. In
 * the other cases the location is opened through the navigation manager and then loaded. Each of
 * the four branches ends by making the bottom navigation container and the QR scanner layout fully
 * opaque.
 */
package com.Renrivo.android.slitte

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.tobit.utilities.logger.Log

internal class SlitteActivityHandleLocationFragmentTask(val activity: SlitteActivity, private val stickyLocation: Boolean, val bundle: Bundle) :
    Runnable {

    override fun run() {
        // A sticky request, or a site view not yet created, skips reuse and goes to the last
        // branch.
        if (activity.isChaynsSiteViewCreated && !stickyLocation) {
            val david3Tappid = activity.resources.getInteger(R.integer.david3_tappid)
            // A fragment already on the david3_tappid tapp is not reused and is opened again in
            // the else branch below.
            if (activity.navigationManager?.chaynsLocationFragment == null || activity.navigationManager!!.chaynsLocationFragment!!.fragmentTappId != david3Tappid) {
                // Only a fragment with a webview is reused; without one, the location is opened
                // instead.
                if ((if (activity.navigationManager != null) activity.navigationManager!!.chaynsLocationFragment?.webView else null) != null) {
                    activity.navigationManager?.chaynsLocationFragment?.webView?.onResume()
                    activity.setChaynsWebviewSettings()
                    if (activity.navigationManager?.chaynsLocationFragment == null || !activity.navigationManager!!.chaynsLocationFragment!!.isStickyLocation) {
                        // Takes the fragment's centre icon and keeps the current one when that is
                        // null; a sticky fragment leaves it unchanged.
                        activity.centerIcon = activity.navigationManager?.chaynsLocationFragment?.centerIcon ?: activity.centerIcon
                    }
                    if (activity.differentLocation) {
                        activity.getChaynsViewIcon(activity.getCurrentSiteId())
                        activity.onLocationAnimationInEnd()
                        // The old page is cleared before the delayed reload.
                        if (activity.navigationManager != null) activity.navigationManager!!.chaynsLocationFragment?.webView?.loadUrl("about:blank")
                        bundle.putString(
                            "BUNDLE_CUSTOM_DOMAIN",
                            ""
                        )
                        // The reload runs one second later on a Handler bound to the current
                        // thread's looper.
                        Handler().postDelayed(
                            SlitteActivityHandleLocationFragmentRunnable(
                                this
                            ), 1000
                        )
                        activity.centerIcon?.visibility = View.VISIBLE
                    } else {
                        // Same location: the page is kept, and only the tapp is switched or the
                        // URL is reloaded.
                        if (activity.centerIcon != null) activity.centerIcon!!.visibility =
                            View.GONE
                        // With a TAPP_ID the page is told to select that tapp; without one the URL
                        // is loaded again directly.
                        val tappId = bundle.getString("TAPP_ID")
                        if (!TextUtils.isEmpty(tappId)) {
                            try {
                                // For TAPP_ID "42" and additionParam "x" this builds
                                // window.chayns.selectTapp({"id":42}, "x"); a null additionParam
                                // is written as null.
                                val jsCode = String.format(
                                    "window.chayns.selectTapp({\"id\":%d}, \"%s\")",
                                    tappId!!.toInt(),
                                    activity.additionParam
                                )
                                Handler().postDelayed(
                                    SlitteActivityHandleLocationFragmentTextRunnable(
                                        this,
                                        jsCode
                                    ), 2000
                                )
                            } catch (exception: java.lang.Exception) {
                                // A TAPP_ID that is not an integer makes toInt throw, and the
                                // error is only logged, so neither the script nor a reload
                                // happens.
                                Log.e(SlitteActivity.TAG, exception, "handleLocationFragment: String.format")
                            }
                        } else
                            if (activity.navigationManager != null) activity.navigationManager!!.chaynsLocationFragment?.loadLocationUrl(
                            activity.externalUrl, activity.additionParam, bundle
                        )
                        activity.onLocationAnimationInEnd()
                    }

                    // After either case the location fragment is shown for the first tapp id.
                    if (activity.navigationManager != null) activity.navigationManager!!.showHideChaynsLocationFragment(SlitteActivity.firstTappId, true)

                    activity.rlBottomNavigationViewContainer?.alpha = 1F
                    activity.slidingQRScannerLayout?.alpha = 1F
                } else {
                    // No webview to reuse: the location is opened, then loaded into whatever
                    // fragment the manager holds after that call.
                    if (activity.navigationManager != null) activity.navigationManager!!.openChaynsLocation(bundle, true)
                    if (activity.navigationManager != null) activity.navigationManager!!.chaynsLocationFragment?.loadLocationUrl(
                        activity.externalUrl,
                        activity.additionParam,
                        bundle
                    )
                    activity.rlBottomNavigationViewContainer?.alpha = 1F
                    activity.slidingQRScannerLayout?.alpha = 1F
                }
            } else {
                // A fragment on the david3_tappid tapp is opened and loaded again rather than
                // reused.
                if (activity.navigationManager != null) activity.navigationManager!!.openChaynsLocation(bundle, true)
                if (activity.navigationManager != null) activity.navigationManager!!.chaynsLocationFragment?.loadLocationUrl(
                    activity.externalUrl,
                    activity.additionParam,
                    bundle
                )

                activity.rlBottomNavigationViewContainer?.alpha = 1F
                activity.slidingQRScannerLayout?.alpha = 1F
            }
        } else {
            (activity.navigationManager?.getCurrentFragment() as? NewURLFragment)?.webView?.chaynsCalls?.tappVisibilityChanged(
                "onLeave"
            )
            // The current NewURLFragment page has just been sent onLeave; the first tapp is
            // recorded as last selected before the location opens.
            if (activity.navigationManager != null) activity.navigationManager!!.setLastSelectedTappId(
                SlitteActivity.firstTappId
            )
            if (activity.navigationManager != null) activity.navigationManager!!.openChaynsLocation(bundle, true)
            if (activity.navigationManager != null) activity.navigationManager!!.chaynsLocationFragment?.loadLocationUrl(
                activity.externalUrl,
                activity.additionParam,
                bundle
            )

            // Unlike the reuse branch, the centre icon is read after opening, so it comes from the
            // fragment held now.
            if (activity.navigationManager?.chaynsLocationFragment == null || !activity.navigationManager!!.chaynsLocationFragment!!.isStickyLocation) {
                activity.centerIcon = activity.navigationManager?.chaynsLocationFragment?.centerIcon ?: activity.centerIcon
            }

            activity.rlBottomNavigationViewContainer?.alpha = 1F
            activity.slidingQRScannerLayout?.alpha = 1F
        }
    }
}
