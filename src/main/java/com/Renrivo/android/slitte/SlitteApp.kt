package com.Renrivo.android.slitte

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.Renrivo.android.slitte.events.OnDavidServerChangedEvent
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus

/** The application: holds the app context and the app-wide state the screens and web views share. */
class SlitteApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first: the companion's lateinit context throws for any getter called before this
        // point.
        appCtx = applicationContext
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // A count rather than a flag: the next activity starts before the previous stops,
                // so a switch never reads as background.
                startedActivities++
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities--
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // registerDefaultNetworkCallback exists from API 24; below that no network events are
        // posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // the pages' web views take the event, so it is posted on the main thread
            val main = Handler(Looper.getMainLooper())
            (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    // Also fires when the default network switches, so true can arrive several
                    // times in a row.
                    override fun onAvailable(network: Network) {
                        main.post { EventBus.getInstance().post(OnNetworkChangeEvent(true)) }
                    }

                    override fun onLost(network: Network) {
                        main.post { EventBus.getInstance().post(OnNetworkChangeEvent(false)) }
                    }
                })
        }
    }

    companion object {
        private lateinit var appCtx: Context
        private var startedActivities = 0
        private var playingStream = false
        /**
         * -2 means no orientation was requested; see setCurrentScreenOrientation.
         */
        private var screenOrientation = -2
        private val tappURLParams = HashMap<Int, String>()
        private val tappCallbacks = HashMap<Int, String>()

        var isEnableSlidingQrScanner: Boolean? = false

        fun getAppContext(): Context = appCtx

        fun isChaynsApp(): Boolean = true

        /**
         * Reads the installed package's debuggable flag, so it follows the build type, not a code
         * constant.
         */
        fun isDebug(): Boolean = (appCtx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        /** System night mode, unless the user switched off following the system colour mode. */
        fun isDarkModeOn(context: Context?): Boolean {
            val ctx = context ?: appCtx
            // Defaults to true: the system mode is followed until the user turns that off.
            if (!Preferences.getPreference(ctx, "PREF_ENABLE_SYSTEMCOLORMODE", true)) {
                return false
            }
            return (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }

        fun getDefaultColorSchemeColor(): Int = ContextCompat.getColor(appCtx, R.color.default_color_scheme)

        fun setStatusBarColor(activity: Activity?, color: Int) {
            val window = activity?.window ?: return
            // statusBarColor only takes effect while the window draws the system bar backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }

        /** lowlightMode = dark bar, so the status bar icons are drawn light. */
        fun setStatusBarTextColor(activity: Activity?, lowlightMode: Boolean) {
            // The light status bar flag exists from API 23; older devices keep their icon colour.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return
            }
            val decorView = activity?.window?.decorView ?: return
            val flags = decorView.systemUiVisibility
            decorView.systemUiVisibility = if (lowlightMode) {
                // Clears only the light-status-bar bit; the other system UI flags stay as they
                // were.
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            } else {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        fun getHuaweiServicesVersionCode(): Int = -1

        fun getStatusBarHeight(): Int {
            val id = appCtx.resources.getIdentifier("status_bar_height", "dimen", "android")
            // 0 when the platform has no such dimension.
            return if (id > 0) appCtx.resources.getDimensionPixelSize(id) else 0
        }

        /**
         * e.g. "123" and "456" give "123-456".
         */
        fun getSiteID(): String = appCtx.getString(R.string.site_id1) + "-" + appCtx.getString(R.string.site_id2)

        fun isPlayStream(): Boolean = playingStream

        fun setPlayStream(playStream: Boolean) {
            playingStream = playStream
        }

        fun isActivityInForeground(): Boolean = startedActivities > 0

        /** Package of the app that opens web links, or "" when there is none. */
        fun getDefaultBrowser(): String {
            // The URI only selects the web scheme. With several browsers and no default, this can
            // be the system chooser's package.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
            val info = appCtx.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            return info?.activityInfo?.packageName ?: ""
        }

        fun getDefaultServer(): String =
            Preferences.getPreference(appCtx, "PREF_DAVID_SERVER", appCtx.getString(R.string.default_server))

        fun setDefaultServer(server: String) {
            // Saved before posting, so listeners that call getDefaultServer already see the new
            // value.
            Preferences.setPreference(appCtx, "PREF_DAVID_SERVER", server)
            EventBus.getInstance().post(OnDavidServerChangedEvent())
        }

        /** WebView 79 could lose its caches on update. */
        fun isWebViewWithKnownCachingIssues(): Boolean {
            // getCurrentWebViewPackage exists from API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return false
            }
            val versionName = WebView.getCurrentWebViewPackage()?.versionName ?: return false
            // e.g. "79.0.3945.93" matches, while "179.0" and "7.9" do not.
            return versionName.startsWith("79.")
        }

        fun clearCache() {
            WebStorage.getInstance().deleteAllData()
            // Empties the cache directory but keeps the directory itself; listFiles gives null
            // when it cannot be read.
            appCtx.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        }

        fun getCurrentScreenOrientation(): Int = screenOrientation

        /** -2 resets the activity to the unspecified orientation. */
        fun setCurrentScreenOrientation(activity: Activity, orientation: Int) {
            screenOrientation = orientation
            // Any other value is passed on unchanged, so it must be an ActivityInfo orientation
            // constant.
            activity.requestedOrientation = if (orientation == -2) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else orientation
        }

        fun getTappURLParam(tappId: Int): String? = tappURLParams[tappId]

        /** Kept without a leading "?"/"&" (the tapp URL's loader adds the separator); no params removes the entry. */
        fun addTappURLParam(tappId: Int, params: String) {
            // e.g. "?a=1&b=2" is kept as "a=1&b=2", and "?" alone removes the entry.
            val query = params.trimStart('?', '&')
            if (query.isEmpty()) tappURLParams.remove(tappId) else tappURLParams[tappId] = query
        }

        fun removeTappURLParam(tappId: Int) {
            tappURLParams.remove(tappId)
        }

        fun getTappCallbacks(tappId: Int): String? = tappCallbacks[tappId]

        fun addTappCallback(tappId: Int, js: String?) {
            // One script per tapp: null removes it, and a new one replaces the old.
            if (js == null) {
                tappCallbacks.remove(tappId)
            } else {
                tappCallbacks[tappId] = js
            }
        }

        fun removeTappCallbacks(tappId: Int) {
            tappCallbacks.remove(tappId)
        }
    }
}
