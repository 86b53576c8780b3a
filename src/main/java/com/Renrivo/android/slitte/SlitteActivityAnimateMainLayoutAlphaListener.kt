package com.Renrivo.android.slitte

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.os.Looper

/** Listener of the main-layout alpha animation; when it ends the bottom bar is recoloured. */
internal class SlitteActivityAnimateMainLayoutAlphaListener(val activity: SlitteActivity) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        // Posting defers the recolouring until this end callback has returned, and runs it on the
        // main thread.
        Handler(Looper.getMainLooper()).post(SlitteActivityAnimateMainLayoutAlphaRunnable(this))
    }
}
