package com.Renrivo.android.slitte

/** Follow-up of the location "in" animation: the navigation bar takes the site's colour mode. */
internal class SlitteActivityOnLocationAnimationInEndRunnable(
    @Suppress("unused") private val task: SlitteActivityOnLocationAnimationInEndTask
) : Runnable {

    override fun run() {
        // Goes through the static instance, so nothing happens when no activity is alive.
        SlitteActivity.instance?.setNavigationBarColor()
    }
}
