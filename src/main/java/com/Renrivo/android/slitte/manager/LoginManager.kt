package com.Renrivo.android.slitte.manager

import android.app.Activity
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnLoggedInEvent
import com.Renrivo.android.slitte.events.OnLoggedOutEvent
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import signin.SignInService

/** Login state: the bearer web token, the user's name and the Facebook id, kept in the app's preferences. */
class LoginManager private constructor() {

    val webToken: String?
        get() = Preferences.getPreference(SlitteApp.getAppContext(), PREF_WEB_TOKEN, null as String?)

    /**
     * An empty token counts as logged out, the same as no token.
     */
    fun isLoggedIn(): Boolean = !webToken.isNullOrEmpty()

    fun isFBLoggedIn(): Boolean = !getFBID().isNullOrEmpty()

    fun getFBID(): String? = Preferences.getPreference(SlitteApp.getAppContext(), PREF_FB_ID, null as String?)

    /**
     * Never null; a missing name reads as "".
     */
    fun getName(): String = Preferences.getPreference(SlitteApp.getAppContext(), PREF_NAME, null as String?) ?: ""

    /** Signs in (through Facebook when [facebook] is set); a success stores the token, and OnLoggedInEvent tells SUCCESS or FAILED. */
    fun login(activity: Activity, facebook: Boolean) {
        // With facebook set, only the Facebook id is checked, so a token login alone does not
        // count as already logged in.
        if (if (facebook) isFBLoggedIn() else isLoggedIn()) {
            EventBus.getInstance().post(OnLoggedInEvent(TobitLoginCall.STATES.ALREADY_LOGGED_IN))
            return
        }
        SignInService.signIn(activity, facebook) { result ->
            if (result.token.isNullOrEmpty()) {
                EventBus.getInstance().post(OnLoggedInEvent(TobitLoginCall.STATES.FAILED))
                return@signIn
            }
            val context = SlitteApp.getAppContext()
            // All three values are stored before SUCCESS is posted, so listeners read the new
            // login.
            Preferences.setPreference(context, PREF_WEB_TOKEN, result.token)
            Preferences.setPreference(context, PREF_NAME, result.name)
            Preferences.setPreference(context, PREF_FB_ID, result.facebookId)
            EventBus.getInstance().post(OnLoggedInEvent(TobitLoginCall.STATES.SUCCESS))
        }
    }

    fun logout() {
        val context = SlitteApp.getAppContext()
        // Cleared before OnLoggedOutEvent is posted, so a listener reading them sees the logout.
        Preferences.setPreference(context, PREF_WEB_TOKEN, null as String?)
        Preferences.setPreference(context, PREF_NAME, null as String?)
        Preferences.setPreference(context, PREF_FB_ID, null as String?)
        EventBus.getInstance().post(OnLoggedOutEvent())
    }

    companion object {
        private const val PREF_WEB_TOKEN = "PREF_WEB_TOKEN"
        private const val PREF_NAME = "PREF_USER_NAME"
        private const val PREF_FB_ID = "PREF_FB_ID"

        private val instance = LoginManager()

        fun getInstance(): LoginManager? = instance
    }
}
