package com.Renrivo.android.slitte

/** Runs jsCode in the web view of the open location. */
internal class SlitteActivityHandleLocationFragmentTextRunnable(
    private val task: SlitteActivityHandleLocationFragmentTask,
    private val jsCode: String
) : Runnable {

    override fun run() {
        // Nothing runs when there is no navigation manager, location fragment or web view; the
        // script's result is not read.
        task.activity.navigationManager?.chaynsLocationFragment?.webView?.evaluateJavascript(jsCode, null)
    }
}
