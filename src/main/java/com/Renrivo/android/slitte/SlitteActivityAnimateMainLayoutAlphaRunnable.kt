/*
 * A Runnable that, when the bottom navigation's first menu item has an icon, starts the APNG
 * animation and then sets the navigation bar colour.
 */
package com.Renrivo.android.slitte

internal class SlitteActivityAnimateMainLayoutAlphaRunnable(private val listener: SlitteActivityAnimateMainLayoutAlphaListener) :
    Runnable {

    override fun run() {
        if (listener.activity.customBottomNavigationView != null) {
            // A missing first item or a null icon ends the run with nothing done.
            val drawable = listener.activity.customBottomNavigationView?.getMenuItemAt(0)?.icon
            if (drawable != null) {
                listener.activity.animateChaynsAPNG(true)
                listener.activity.setNavigationBarColor()
            }
        }
    }
}
