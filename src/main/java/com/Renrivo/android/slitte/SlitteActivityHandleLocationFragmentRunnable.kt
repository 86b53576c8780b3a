/*
 * Reloads the location fragment with the task's external URL, addition parameter and bundle, and
 * does nothing while the navigation manager or fragment is null.
 */
package com.Renrivo.android.slitte

internal class SlitteActivityHandleLocationFragmentRunnable(private val task: SlitteActivityHandleLocationFragmentTask) :
    Runnable {

    override fun run() {
        if (task.activity.navigationManager != null) {
            // The task posts this a second later, after emptying BUNDLE_CUSTOM_DOMAIN in the same
            // bundle.
            if (task.activity.navigationManager!!.chaynsLocationFragment != null) task.activity.navigationManager!!.chaynsLocationFragment!!.loadLocationUrl(
                task.activity.externalUrl,
                task.activity.additionParam,
                task.bundle
            )
        }
    }
}
